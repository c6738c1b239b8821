package com.browserstack.load;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.v2.PreinstalledBinaries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs a {@code load …} command line through the CLI binary, which does the load-testing work.
 * The binary is found the way the CLI layer finds it (beside the agent jar), gets the credentials
 * LoadCli resolved in its environment and shares this process's console.
 */
public class LoadCliRunner {

  private static final Logger log = BrowserstackLoggerFactory.getLogger(LoadCliRunner.class);
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

  public LoadCliRunner() {
  }

  /**
   * Runs {@code <cli binary> load <command> …} (the list keeps its leading "load") and waits for
   * it. A zero exit returns; any other exit code ends this JVM with that code.
   */
  public void executeCommand(List<String> args) throws Exception {
    // The agent has no download path for the binary, so only a preinstalled copy is looked up.
    PreinstalledBinaries.setAutoUpdateDisabled(true);
    String binaryPath = PreinstalledBinaries.resolve(PreinstalledBinaries.CLI);
    if (binaryPath == null) {
      String message = PreinstalledBinaries.CLI + " binary not found next to the agent jar; it is needed to run load commands";
      stdoutLogger.error(message);
      throw new IllegalStateException(message);
    }

    List<String> command = new ArrayList<>();
    command.add(binaryPath);
    command.addAll(args);
    log.debug("Running load command {} with {}", args, binaryPath);

    // inheritIO lets the binary write straight to this console, so no pipe needs draining and
    // waitFor cannot stall on a full buffer.
    ProcessBuilder processBuilder = new ProcessBuilder(command).inheritIO();
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    Map<String, String> environment = processBuilder.environment();
    // Each credential is set only when resolved; otherwise the child keeps whatever value it
    // inherited from this process's environment.
    if (config.getUserName() != null) {
      environment.put("BROWSERSTACK_USERNAME", config.getUserName());
    }
    if (config.getAccessKey() != null) {
      environment.put("BROWSERSTACK_ACCESS_KEY", config.getAccessKey());
    }

    Process process = processBuilder.start();
    int exitCode;
    try {
      exitCode = process.waitFor();
    } catch (InterruptedException e) {
      // The child is stopped and the interrupt flag restored before rethrowing, so callers still
      // see the interrupt.
      process.destroy();
      Thread.currentThread().interrupt();
      throw e;
    }
    log.debug("Load command exited with code {}", exitCode);
    if (exitCode != 0) {
      // Buffered output is flushed before exit so the console gets everything printed so far.
      System.out.flush();
      System.err.flush();
      System.exit(exitCode);
    }
  }
}
