/*
 * Checks that the first command-line argument is "load" and exits with status 1 otherwise. It then
 * resolves BrowserStack credentials, from environment variables or else from a YAML file in the
 * working directory, into the shared BrowserStackConfig singleton. Configuration errors are only
 * logged, so the command still runs. Finally it hands the full original argument list to
 * LoadCliRunner, and any exception from that step exits with status 1.
 */
package com.browserstack.load;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Load CLI Entry Point
 */
public class LoadCli {

  private static final Logger log = BrowserstackLoggerFactory.getLogger(LoadCli.class);
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

  /**
   * Main entry point
   *
   * @param args Command line arguments that are passed directly to the actual implementation class
   */
  public static void main(String[] args) {
    // Store original command line arguments
    List<String> originalArgs = new ArrayList<>(Arrays.asList(args));

    // An empty argument list gives a null action, which fails the check below and exits.
    String action = originalArgs.isEmpty() ? null : originalArgs.get(0);
    if (!("load".equals(action))) {
      String errorMsg = "Invalid command. Please run using: load <command>";
      log.error(errorMsg);
      stdoutLogger.error(errorMsg);
      System.exit(1);
    }

    // System.exit above ends the JVM, so the list always holds at least one element here and the
    // size is never negative; for example ["load", "run", "-x"] becomes ["run", "-x"].
    String[] additionalArgs = new String[originalArgs.size() - 1];
    for (int i = 1; i < originalArgs.size(); i++) {
      additionalArgs[i - 1] = originalArgs.get(i);
    }

    try {
      try {
        // Get BrowserStackConfig singleton instance
        BrowserStackConfig config = BrowserStackConfig.getInstance();

        // Try to get credentials from environment variables first
        String userName = System.getenv("BROWSERSTACK_USERNAME");
        // The alternative variable is read only when the first one is unset or empty.
        if (userName == null || userName.isEmpty()) {
          userName = System.getenv("BROWSERSTACK_USER_NAME"); // Alternative naming
        }
        String accessKey = System.getenv("BROWSERSTACK_ACCESS_KEY");
        // A non-empty environment user name skips the YAML files entirely, even when no access key
        // is set in the environment.
        if (userName != null && !userName.isEmpty()) {
          log.debug("Using credentials from environment variables");
          config.setUserName(userName);
          if (accessKey != null && !accessKey.isEmpty()) {
            config.setAccessKey(accessKey);
          }
        } else {
          log.info("Trying to load credentials from yml files");
          Map<String, Object> ymlConfig = loadYamlConfig();
          if (ymlConfig != null) {
            // The casts throw ClassCastException for non-string YAML values, which the catch below
            // logs as a warning.
            String yamlUserName = (String) ymlConfig.get("userName");
            String yamlAccessKey = (String) ymlConfig.get("accessKey");
            // Both YAML values must be non-empty; otherwise the config is left unchanged.
            if (yamlUserName != null
                && !yamlUserName.isEmpty()
                && yamlAccessKey != null
                && !yamlAccessKey.isEmpty()) {
              log.debug("Using credentials from yml file");
              config.setUserName(yamlUserName);
              config.setAccessKey(yamlAccessKey);
            }
          }
        }

        // Log configuration status
        log.info(
            "BrowserStack CLI initialized with user: {}",
            config.getUserName() != null ? config.getUserName() : "Not configured");

        // Validate configuration
        if (config.getUserName() == null || config.getAccessKey() == null) {
          // Missing credentials only produce a warning; the command still runs.
          stdoutLogger.warn(
              "BrowserStack credentials not configured. Please set this in"
                  + " browserstack-load.yml or as environment variables.");
        }

      } catch (Exception e) {
        // Any configuration failure is reported on both loggers, and execution continues to the
        // runner.
        String warnMsg = "Could not initialize BrowserStack configuration: " + e.getMessage();
        log.warn(warnMsg, e);
        stdoutLogger.warn(warnMsg);
        // Continue execution
      }

      log.info(
          "BrowserStack CLI initialized with action: {}, command: {}, additionalArgs: {}",
          action,
          Arrays.toString(additionalArgs));

      LoadCliRunner runner = new LoadCliRunner();
      // The runner receives the original list including the leading "load", not additionalArgs.
      runner.executeCommand(originalArgs);
    } catch (Exception e) {
      log.error("Failed to execute CLI command", e);
      System.exit(1);
    }
  }

  /**
   * Load configuration from YAML files. Tries multiple file names: browserstack-load.yml,
   * browserstack-load.yaml, browserstack.yml, browserstack.yaml
   *
   * @return Map containing configuration or null if no config found or error occurs
   */
  private static Map<String, Object> loadYamlConfig() {
    // File names are resolved against the JVM working directory.
    String currentDir = System.getProperty("user.dir");
    String[] configFiles = {
      "browserstack-load.yml",
      "browserstack-load.yaml",
      "browserstack.yml",
      "browserstack.yaml"
    };
    // The array order sets precedence: the first file that parses to a non-empty map wins.
    for (String configFile : configFiles) {
      try {
        File file = new File(currentDir, configFile);
        if (file.exists()) {
          try (InputStream inputStream = new FileInputStream(file)) {
            Yaml yaml = new Yaml();
            Map<String, Object> config = yaml.load(inputStream);
            // An empty file parses to null, so the loop moves on to the next name.
            if (config != null && !config.isEmpty()) {
              log.info("Successfully loaded configuration from {}", configFile);
              stdoutLogger.info("Loading Browserstack credentials from {}", configFile);
              return config;
            } else {
              log.debug("Configuration file {} is empty or invalid", configFile);
            }
          }
        } else {
          log.info("{} file not found", configFile);
        }
      } catch (Exception e) {
        // A read or parse error for one file is logged, and the loop still tries the remaining
        // names.
        log.warn("Error loading configuration from {}: {}", configFile, e);
        stdoutLogger.warn("Error loading configuration from {}: {}", configFile, e.getMessage());
      }
    }
    log.debug("No valid configuration files found. Checked: {}", Arrays.toString(configFiles));
    // Null tells main that no file supplied a non-empty map.
    return null;
  }
}
