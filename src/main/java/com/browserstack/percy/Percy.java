package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.v2.PreinstalledBinaries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the percy binary's local snapshot server ({@code exec:start} / {@code exec:stop}),
 * and names, per capture mode, the driver and element methods whose calls lead to a snapshot.
 */
public class Percy {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Percy.class);

    private static final long COMMAND_TIMEOUT_SECONDS = 120;

    /**
     * RemoteWebElement methods patched per mode, plus the wire names of the same commands, which the
     * Percy module matches under the CLI. Modes without an entry hook no element method.
     */
    public static final Map<PercyCaptureMode, List<String>> elementTransforms;

    /**
     * RemoteWebDriver methods patched per mode. Modes without an entry hook no driver method.
     */
    public static final Map<PercyCaptureMode, List<String>> driverTransforms;

    static {
        // Both maps and their lists are fixed after class initialisation; any attempt to change
        // them throws.
        Map<PercyCaptureMode, List<String>> element = new EnumMap<>(PercyCaptureMode.class);
        element.put(PercyCaptureMode.AUTO, Collections.unmodifiableList(
                Arrays.asList("click", "sendKeys", "clickElement", "sendKeysToElement")));
        element.put(PercyCaptureMode.CLICK, Collections.unmodifiableList(
                Arrays.asList("click", "clickElement")));
        elementTransforms = Collections.unmodifiableMap(element);

        Map<PercyCaptureMode, List<String>> driver = new EnumMap<>(PercyCaptureMode.class);
        // AUTO and SCREENSHOT hook getScreenshotAs; CLICK, TESTCASE and MANUAL hook no driver
        // method.
        driver.put(PercyCaptureMode.AUTO, Collections.singletonList("getScreenshotAs"));
        driver.put(PercyCaptureMode.SCREENSHOT, Collections.singletonList("getScreenshotAs"));
        driverTransforms = Collections.unmodifiableMap(driver);
    }

    private PercyBinary binary;
    private volatile boolean running = false;

    public Percy() {
    }

    /**
     * Runs {@code percy exec:start} with the project token ({@code token}) in PERCY_TOKEN and, when
     * given, {@code --config <config>}; it returns once the snapshot server is up.
     */
    public synchronized void start(Map<String, Object> options) throws PercyException {
        // A second start while running does nothing. running is set only after exit code 0, so a
        // failed start can be retried.
        if (running) {
            return;
        }
        String binaryPath = getBinaryPath();

        List<String> command = new ArrayList<>();
        command.add(binaryPath);
        command.add("exec:start");
        Object config = options.get("config");
        if (config != null) {
            command.add("--config");
            command.add(String.valueOf(config));
        }
        // The "app" option only changes this log line.
        logger.debug("Starting percy ({} build) with config {}",
                Boolean.TRUE.equals(options.get("app")) ? "app" : "web", config);

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        Object token = options.get("token");
        if (token != null) {
            // The token goes in the environment, not on the command line. Without it, the child
            // inherits any PERCY_TOKEN this process has.
            processBuilder.environment().put("PERCY_TOKEN", String.valueOf(token));
        }
        CommandResult result = run(processBuilder);
        if (result.exitCode != 0) {
            throw new PercyException("Percy failed to start (exit code " + result.exitCode + "): " + result.output);
        }
        running = true;
        logger.info("Percy started");
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Runs {@code percy exec:stop}, which finalises the build and stops the snapshot server.
     */
    public synchronized void stop() throws PercyException {
        if (!running) {
            return;
        }
        CommandResult result = run(new ProcessBuilder(getBinaryPath(), "exec:stop"));
        if (result.exitCode != 0) {
            throw new PercyException("Percy failed to stop (exit code " + result.exitCode + "): " + result.output);
        }
        // When stop fails, running stays true, so stop can be called again.
        running = false;
    }

    /** The checked binary, found once per instance and reused for the stop. */
    private String getBinaryPath() throws PercyException {
        if (binary == null) {
            binary = new PercyBinary(PreinstalledBinaries.resolve(PreinstalledBinaries.PERCY));
        }
        return binary.getBinaryPath();
    }

    /**
     * Runs a percy command to its exit. The output is read on its own thread, so a server left
     * running in the background that still holds the pipe cannot block the caller.
     */
    private static CommandResult run(ProcessBuilder processBuilder) throws PercyException {
        // Merging stderr into stdout lets one reader drain both, and puts the error text in the
        // exception message.
        processBuilder.redirectErrorStream(true);
        logger.debug("Running percy command {}", processBuilder.command());
        final Process process;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            throw new PercyException("Could not run percy: " + e.getMessage());
        }
        // StringBuffer is synchronized; the reader thread appends to it while this thread reads it
        // afterwards.
        final StringBuffer output = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    logger.debug("percy: {}", line);
                    output.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // the stream closes when the process is killed
            }
        }, "percy-output");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                // Index 1 is the percy subcommand, such as "exec:start"; index 0 is the binary
                // path.
                throw new PercyException("Percy command " + processBuilder.command().get(1)
                        + " did not finish in " + COMMAND_TIMEOUT_SECONDS + "s");
            }
            // This waits at most one second for the reader. If a background server still holds the
            // pipe, the output gathered so far is returned.
            reader.join(1000);
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the child killed before the failure is reported.
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            throw new PercyException("Interrupted while running percy");
        }
        // exitValue does not throw here, since waitFor confirmed the process has exited.
        return new CommandResult(process.exitValue(), output.toString().trim());
    }

    private static final class CommandResult {
        private final int exitCode;
        private final String output;

        private CommandResult(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }
}
