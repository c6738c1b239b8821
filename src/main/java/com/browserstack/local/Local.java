package com.browserstack.local;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.v2.PreinstalledBinaries;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the local tunnel binary as a child process.
 *
 * <p>Each option becomes a command-line flag: a leading '-' is dropped and the camelCase name is
 * written in kebab case ({@code localIdentifier} gives {@code --local-identifier <value>},
 * {@code -proxyUser} gives {@code --proxy-user <value>}); "true" gives the bare flag and "false"
 * leaves it out. {@code binarypath} names the binary instead. The binary reports its state as JSON
 * lines on stdout ({@code {"state":"connected","message":...}}); it is stopped with SIGTERM.</p>
 */
public class Local {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(Local.class);

    private static final String BINARY_PATH_OPTION = "binarypath";
    private static final long CONNECT_TIMEOUT_SECONDS = 60;
    private static final long STOP_TIMEOUT_SECONDS = 10;
    // Marks the end of the output in the queue of lines read while connecting.
    private static final String END_OF_OUTPUT = "\u0000eof";

    private Process process;
    private volatile boolean connected = false;

    public Local() {
    }

    public synchronized void start(Map<String, String> options) throws Exception {
        if (isRunning()) {
            return;
        }
        List<String> command = new ArrayList<>();
        command.add(findBinary(options));
        for (Map.Entry<String, String> option : options.entrySet()) {
            String name = option.getKey();
            String value = option.getValue();
            if (name == null || BINARY_PATH_OPTION.equalsIgnoreCase(name) || value == null
                    || "false".equalsIgnoreCase(value)) {
                continue;
            }
            command.add("--" + toFlag(name));
            if (!"true".equalsIgnoreCase(value)) {
                command.add(value);
            }
        }

        ProcessBuilder processBuilder = new ProcessBuilder(command).redirectErrorStream(true);
        process = processBuilder.start();
        final Process started = process;
        final BlockingQueue<String> lines = new ArrayBlockingQueue<>(1024);
        // Reads the binary's output for its whole life, so a full pipe never blocks it; lines are
        // handed over only while start is waiting for the connection.
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(
                    new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = output.readLine()) != null) {
                    logger.debug("BrowserStackLocal: {}", line);
                    if (!connected) {
                        lines.offer(line);
                    }
                }
            } catch (IOException ignored) {
                // the stream closes when the binary is stopped
            } finally {
                lines.offer(END_OF_OUTPUT);
            }
        }, "browserstack-local-output");
        reader.setDaemon(true);
        reader.start();

        StringBuilder output = new StringBuilder();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(CONNECT_TIMEOUT_SECONDS);
        JSONParser parser = new JSONParser();
        while (true) {
            String line = lines.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                stopProcess();
                throw new Exception("BrowserStackLocal did not connect within " + CONNECT_TIMEOUT_SECONDS + "s");
            }
            if (END_OF_OUTPUT.equals(line)) {
                stopProcess();
                throw new Exception("BrowserStackLocal exited before connecting: " + output.toString().trim());
            }
            output.append(line).append('\n');
            JSONObject state;
            try {
                Object parsed = parser.parse(line);
                if (!(parsed instanceof JSONObject)) {
                    continue;
                }
                state = (JSONObject) parsed;
            } catch (Exception notJson) {
                continue;
            }
            if ("connected".equalsIgnoreCase(String.valueOf(state.get("state")))) {
                connected = true;
                lines.clear();
                return;
            }
            if (state.get("state") != null) {
                stopProcess();
                throw new Exception("BrowserStackLocal could not connect: "
                        + (state.get("message") != null ? state.get("message") : state.get("state")));
            }
        }
    }

    public boolean isRunning() {
        return connected && process != null && process.isAlive();
    }

    public synchronized void stop() throws Exception {
        if (process == null) {
            return;
        }
        stopProcess();
    }

    private void stopProcess() throws InterruptedException {
        connected = false;
        Process running = process;
        process = null;
        if (running == null || !running.isAlive()) {
            return;
        }
        running.destroy();
        if (!running.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            logger.debug("BrowserStackLocal did not stop within {}s, killing it", STOP_TIMEOUT_SECONDS);
            running.destroyForcibly();
            running.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        }
    }

    /** The binary named by the binarypath option, else a copy preinstalled next to the agent jar. */
    private static String findBinary(Map<String, String> options) throws Exception {
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (BINARY_PATH_OPTION.equalsIgnoreCase(option.getKey()) && option.getValue() != null
                    && !option.getValue().isEmpty()) {
                File binary = new File(option.getValue());
                if (!binary.isFile()) {
                    throw new Exception("BrowserStackLocal binary not found at binarypath " + option.getValue());
                }
                return binary.getAbsolutePath();
            }
        }
        String preinstalled = PreinstalledBinaries.resolve(PreinstalledBinaries.LOCAL);
        if (preinstalled == null) {
            throw new Exception("BrowserStackLocal binary not found: set the local option binarypath"
                    + " or place BrowserStackLocal next to the agent jar");
        }
        return preinstalled;
    }

    /** "localIdentifier" and "-localProxyUser" give "local-identifier" and "local-proxy-user". */
    private static String toFlag(String option) {
        String name = option.startsWith("-") ? option.substring(1) : option;
        StringBuilder flag = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                if (flag.length() > 0) {
                    flag.append('-');
                }
                flag.append(Character.toLowerCase(c));
            } else {
                flag.append(c);
            }
        }
        return flag.toString();
    }
}
