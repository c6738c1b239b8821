/*
 * Locates the browserstack.yml configuration file, parses it into a map and collects configuration
 * passed as JVM properties, caching each result in a single shared loader. getPropertiesFromCLI
 * reads either a Surefire properties file or the system properties, and its result can be fed to
 * getBrowserStackYmlFile as the argument map. That file is then passed to convertYamlFileToMap,
 * which merges the YAML over a caller's defaults. resetState clears all three caches so the next
 * build reads everything again.
 */
package com.browserstack.config;

import browserstack.shaded.commons.exec.util.StringUtils;
import browserstack.shaded.commons.io.IOUtils;

import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfigLoader {
    private static YamlConfigLoader instance = null;
    private File browserStackYmlFile;
    private Map<String, Object> yamlMap;
    /**
     * Static, unlike the file and map fields, so the cache is shared even by callers that never go
     * through getInstance.
     */
    private static HashMap<String, String> propertiesFromCLI = null;

    private YamlConfigLoader() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two loaders with separate caches.
     */
    public synchronized static YamlConfigLoader getInstance() {
        if (instance == null)
            instance = new YamlConfigLoader();
        return instance;
    }

    /**
     * Reset cached state so the next build re-reads YAML and CLI properties.
     */
    final synchronized void resetState() {
        this.browserStackYmlFile = null;
        this.yamlMap = null;
        propertiesFromCLI = null;
    }

    /**
     * Fetches the CLI caps passed with the command
     *
     * @return A HashMap of CLI variables and their values with variables converted to lower case
     */
    public static HashMap<String, String> getPropertiesFromCLI() {
        // A cached map is returned as is, so later changes to system properties are not seen until
        // resetState runs.
        if (propertiesFromCLI != null) {
            return propertiesFromCLI;
        }
        HashMap<String, String> cli_args = new HashMap<String, String>();
        try {
            String classpath = JavaProperties.getClassPath();
            // When running inside a Surefire fork, the properties are read from Surefire's file
            // instead of System.getProperties.
            if (classpath.contains("surefirebooter")) {
                String[] commandParts = JavaProperties.getProcessCommandLine();
                BufferedReader cmdReader = null;
                String classpathPrefix = "";
                // String.split takes a regex, so a Windows backslash separator must be doubled to
                // match literally.
                String SEPARATOR = File.separator.replace("\\", "\\\\");
                for (int i = 0; i < commandParts.length; i++) {
                    // The text before "surefirebooter" in the first matching argument becomes the
                    // directory prefix, e.g. "/tmp/s1/surefirebooter9.jar" gives "/tmp/s1/".
                    if (classpathPrefix.equals("") && commandParts[i].contains("surefirebooter")) {
                        classpathPrefix = (commandParts[i].split("surefirebooter"))[0];
                        continue;
                    }
                    String[] commandArray = commandParts[i].split(SEPARATOR);
                    String lastString = commandArray[commandArray.length - 1];
                    // With that prefix, a later argument "/tmp/s1/surefire_3tmp" has last segment
                    // "surefire_3tmp" and opens "/tmp/s1/surefire_3tmp"; only the first such
                    // argument is read.
                    if (lastString.startsWith("surefire_")) {
                        cmdReader = new BufferedReader(new FileReader(classpathPrefix + lastString));
                        break;
                    }
                }
                if (cmdReader != null) {
                    // Surefire writes the file with Properties.store, so it is read back with
                    // Properties.load, which undoes its escaping ("bs\://id" is "bs://id"); keys
                    // are lower-cased, values are not.
                    Properties fileProps = new Properties();
                    fileProps.load(cmdReader);
                    for (String key : fileProps.stringPropertyNames()) {
                        cli_args.put(key.toLowerCase(), fileProps.getProperty(key));
                    }
                    cmdReader.close();
                }

            } else {
                // Only system properties whose name matches, ignoring case, one of the aliases
                // listed in CLI_CAPS_TO_CONFIG are kept, stored under the lower-cased name.
                Properties props = System.getProperties();
                Set<String> propKeys = props.stringPropertyNames();
                for (String key : propKeys) {
                    for (String s : Constants.CLI_CAPS_TO_CONFIG.keySet()) {
                        List<String> interimList = Constants.CLI_CAPS_TO_CONFIG.get(s);
                        List<String> propList = new ArrayList<String>();
                        for (String prop : interimList) {
                            propList.add(prop.toLowerCase());
                        }
                        if (propList.contains(key.toLowerCase())) {
                            cli_args.put(key.toLowerCase(), props.getProperty(key));
                        }
                    }
                }
            }
            // The map is cached only on success; after an exception the partial map is returned
            // uncached, so the next call tries again.
            propertiesFromCLI = cli_args;
        } catch (Throwable t) {
            System.err.println(String.format("Error in getting CLI caps - %s", t));
            return cli_args;
        }
        return propertiesFromCLI;
    }

    /**
     * Gets the file object for browserstack.yml file
     *
     * @param processedArgs CLI args passed
     * @return File Object for the yml file
     */
    public File getBrowserStackYmlFile(HashMap<String, String> processedArgs) {
        if (this.browserStackYmlFile == null) {
            try {
                String yamlPath = "";
                // The browserstack.config key is checked before browserstackconfigfile; a named
                // file that does not exist falls through to the next source.
                if (processedArgs.containsKey("browserstack.config"))
                    this.browserStackYmlFile = new File(processedArgs.get("browserstack.config"));
                else if(processedArgs.containsKey("browserstackconfigfile"))
                    this.browserStackYmlFile = new File(processedArgs.get("browserstackconfigfile"));
                if (this.browserStackYmlFile == null || !this.browserStackYmlFile.exists()) {
                    // A system property takes precedence over an environment variable of the same
                    // name.
                    if (System.getProperty("BROWSERSTACK_CONFIG_FILE") != null)
                        yamlPath = System.getProperty("BROWSERSTACK_CONFIG_FILE");
                    else
                        yamlPath = System.getenv("BROWSERSTACK_CONFIG_FILE");
                    if (yamlPath != null) {
                        this.browserStackYmlFile = new File(yamlPath);
                        if (this.browserStackYmlFile == null || !this.browserStackYmlFile.exists()) {
                            // A configured but missing path is reported and the search continues
                            // with the directory walk below.
                            System.err.println(String.format("Not able to resolve Yml Path %s, falling back to default browserstack.yml file", this.browserStackYmlFile.getAbsolutePath()));
                        } else
                            return this.browserStackYmlFile;
                    }
                } else
                    return this.browserStackYmlFile;
                // Search order: working directory upward, then the Gradle project directory, then
                // the Gradle worker temp directory, each walking up to the root.
                String startPath = JavaProperties.getUserDir();
                this.browserStackYmlFile = getBrowserStackYmlRecursively(startPath);
                if (this.browserStackYmlFile == null || !this.browserStackYmlFile.exists()) {
                    String gradleDir = UtilityMethods.getPropertyFromEnvOrSystem("browserstack.gradle.projectDir");
                    this.browserStackYmlFile = getBrowserStackYmlRecursively(gradleDir);
                    if (this.browserStackYmlFile == null || !this.browserStackYmlFile.exists()) {
                        String gradleTempDir = UtilityMethods.getPropertyFromEnvOrSystem("org.gradle.internal.worker.tmpdir");
                        this.browserStackYmlFile = getBrowserStackYmlRecursively(gradleTempDir);
                    }
                }
                // This can be a File that does not exist, the last candidate checked, and it is
                // cached, so later calls return it without searching again.
                return this.browserStackYmlFile;
            } catch (Throwable t) {
                System.err.println(String.format("Error in getting config file - %s.", t));
            }
            // Reached only after an exception; the field may already hold a partly resolved file
            // that later calls will return.
            return null;
        } else
            return this.browserStackYmlFile;
    }

    public File getBrowserStackYmlRecursively(String startPath) {
        String path = startPath;
        File yamlFile = null;
        // At each directory .yaml is preferred to .yml; e.g. starting at /a/b it checks
        // /a/b/browserstack.yaml, /a/b/browserstack.yml, then /a, then /. If nothing is found the
        // nonexistent root .yml is returned; a null start returns null.
        while ((yamlFile == null || !yamlFile.exists()) && path != null) {
            yamlFile = new File(path + "/browserstack.yaml");
            if (!yamlFile.exists())
                yamlFile = new File(path + "/browserstack.yml");
            path = new File(path).getParent();
        }
        return yamlFile;
    }

    /**
     * Converts the yml file configs into a Map
     *
     * @param browserStackYmlFile yml file object
     * @param defaultTestConfigs  default configs to be used
     * @return yaml configuration map with properties from yml file and default
     *         configs
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> convertYamlFileToMap(File browserStackYmlFile, Map<String, Object> defaultTestConfigs) {
        // The file is parsed again whenever the cached map is empty, so an empty or malformed file
        // is re-read on every call.
        if (this.yamlMap == null || this.yamlMap.isEmpty()) {
            try {
                InputStream ymlInputStream = Files.newInputStream(browserStackYmlFile.toPath());
                String yamlStr = IOUtils.toString(ymlInputStream);
                // Environment variables are substituted first, so they win over a system property
                // of the same name.
                yamlStr = StringUtils.stringSubstitution(yamlStr, System.getenv(), true).toString();
                yamlStr = StringUtils.stringSubstitution(yamlStr, System.getProperties(), true).toString();

                // Use the SafeConstructor(LoaderOptions) constructor where available and
                // fall back to the no-arg constructor on SnakeYAML versions without it.
                SafeConstructor safeConstructor;
                // Reflection picks the SafeConstructor constructor the SnakeYAML on the classpath
                // provides.
                try {
                    safeConstructor = SafeConstructor.class.getConstructor(LoaderOptions.class)
                            .newInstance(new LoaderOptions());
                } catch (NoSuchMethodException e) {
                    safeConstructor = SafeConstructor.class.getConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Unable to initialise SnakeYAML SafeConstructor for the SnakeYAML version on the classpath", e);
                }
                Yaml yaml = new Yaml(safeConstructor);
                // A document whose top level is not a mapping fails this cast and ends in the
                // catch below with an empty map.
                Map<String, Object> map = (Map<String, Object>) yaml.load(yamlStr);
                if (map != null)
                    this.yamlMap = new HashMap<String, Object>(map);
                else
                    this.yamlMap = new HashMap<>();
                // YAML values overwrite defaults with the same key; the caller's map is modified
                // in place and returned.
                defaultTestConfigs.putAll(this.yamlMap);
            } catch (Throwable t) {
                System.err.println(String.format("Malformed browserstack.yml file - %s.", t));
                // The defaults are returned untouched, and the empty cache makes the next call
                // retry the parse.
                this.yamlMap = new HashMap<String, Object>();
            }
        } else
            defaultTestConfigs.putAll(this.yamlMap);
        return defaultTestConfigs;
    }
}
