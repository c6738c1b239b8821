package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.gaugeHub.GaugeEventsHub;
import com.browserstack.gaugeListeners.GaugePatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.testOps.Listener;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.module.ObservabilityModule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for System.out or System.err: everything printed still reaches the original stream,
 * and each complete line printed while a test or hook runs is also sent as a log of that test or
 * hook (INFO from stdout, ERROR from stderr). Also the entry point for the agent's own reporting
 * diagnostics and for log calls caught by patches.
 */
public class LogReportingAPI extends PrintStream {
    public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);
    public static final Logger CONSOLE_LOGGER = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static final Logger fileDebugLogger = BrowserstackLoggerFactory.getLogger("browserStackFileDebugger");

    /**
     * Set while this thread sends a log or prints the agent's own messages: what gets printed
     * meanwhile is passed on but not captured, so sending can never feed itself.
     */
    private static final ThreadLocal<Boolean> sending = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Whether this process reports to a test reporting session; settled before tests print, so it
     * is asked once rather than for every line.
     */
    private static volatile Boolean testOpsSession = null;

    private final PrintStream original;
    private final String level;
    /**
     * Per thread, so text from threads printing at the same time never merges into one line.
     */
    private final ThreadLocal<ByteArrayOutputStream> lineBuffer = ThreadLocal.withInitial(ByteArrayOutputStream::new);
    private final ThreadLocal<List<String>> completedLines = ThreadLocal.withInitial(ArrayList::new);
    /**
     * Nesting depth of call() on this thread: super.print writes back through this stream's write,
     * so one println runs at depth 2. An int[] can be changed in place without set().
     */
    private final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

    public LogReportingAPI(PrintStream original, boolean isStdErr) {
        super(original, true);
        // Wrapping a wrapper would send every line twice; wrap what it wraps instead.
        this.original = original instanceof LogReportingAPI ? ((LogReportingAPI) original).original : original;
        this.level = isStdErr ? "ERROR" : "INFO";
    }

    /**
     * Installs the capturing streams as System.out and System.err, once.
     */
    public static synchronized void startLogCapture() {
        try {
            // When log events are skipped, the streams are never replaced.
            if (ObservabilityUtilityMethods.shouldSkipEvent("Logs")) {
                return;
            }
            // A second call keeps the wrapper already installed.
            if (!(System.out instanceof LogReportingAPI)) {
                System.setOut(new LogReportingAPI(System.out, false));
            }
            if (!(System.err instanceof LogReportingAPI)) {
                System.setErr(new LogReportingAPI(System.err, true));
            }
        } catch (Throwable t) {
            // The failure is only reported; the run goes on with the streams it had.
            observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in starting log capture : "
                    + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * A diagnostic of the reporting code: always to the debug log; with toConsole also to the
     * console, as an error when isError.
     */
    public static void observabilityDebug(String message, boolean toConsole, boolean isError) {
        boolean wasSending = sending.get();
        // The previous value is restored afterwards, so a nested use does not clear an outer one.
        sending.set(Boolean.TRUE);
        try {
            LOGGER.debug(message);
            if (toConsole) {
                if (isError) {
                    CONSOLE_LOGGER.error(message);
                } else {
                    CONSOLE_LOGGER.info(message);
                }
            }
        } catch (Throwable ignore) {
            // A diagnostic must never fail its caller.
        } finally {
            sending.set(wasSending);
        }
    }

    /**
     * Records one request/response exchange of the agent (JSON) in the debug log file.
     */
    public static void logForAutomation(String json) {
        boolean wasSending = sending.get();
        sending.set(Boolean.TRUE);
        try {
            fileDebugLogger.debug("[AUTOMATION_LOG] {}", json);
        } catch (Throwable ignore) {
            // Logging must never fail the request it describes.
        } finally {
            sending.set(wasSending);
        }
    }

    /**
     * Sends one log line of the test or hook running on this thread: through the CLI when its
     * reporting module is loaded, otherwise as a LogCreated event of the reporting session. Lines
     * outside any test or hook are dropped.
     */
    public static void logToObservability(String level, Object message) {
        // While this thread is sending, whatever the sending code logs is dropped here rather than
        // sent again.
        if (message == null || sending.get()) {
            return;
        }
        String text = String.valueOf(message);
        // Blank and whitespace-only lines are not sent.
        if (text.trim().isEmpty()) {
            return;
        }
        sending.set(Boolean.TRUE);
        try {
            SdkCLI cli = SdkCLI.getInstance();
            // The CLI takes precedence. The return still runs the finally block that clears the
            // flag.
            if (cli.isModuleLoaded(ObservabilityModule.class)) {
                cli.getTestFramework().trackEvent(TestFrameworkState.LOG, HookState.PRE, level, text);
                return;
            }
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null) {
                return;
            }
            // The first answer is kept for the whole process; later changes to the config are not
            // seen.
            if (testOpsSession == null) {
                testOpsSession = config.isTestOpsSession();
            }
            if (!testOpsSession) {
                return;
            }
            if (config.isGaugeTestOpsSession()) {
                // Gauge checks the scenario or hook context itself; the lines its own Logger wrote
                // (recorded by the Logger.getJsonObject patch) are not test output.
                if (GaugePatchUtils.isBlacklistedLogLine(text)) {
                    return;
                }
                GaugeEventsHub.sendLogCreated(text, "TEST_LOG");
                return;
            }

            JSONObject log = new JSONObject();
            log.put("timestamp", Instant.now().toString());
            // Locale.ROOT keeps the level in plain ASCII whatever the default locale.
            log.put("level", level.toUpperCase(Locale.ROOT));
            log.put("message", text);
            log.put("kind", "TEST_LOG");
            log.put("http_response", new JSONObject());
            ArrayList<JSONObject> logs = new ArrayList<>();
            logs.add(log);
            JSONObject request = new JSONObject();
            request.put("event_type", "LogCreated");
            request.put("logs", logs);

            if (config.isTestOpsSerenitySession()) {
                // Serenity knows the test's id only when it finishes; the log waits until then.
                JSONObject banked = new JSONObject();
                banked.put("requestKind", "LogReportingAPI:LogCreated");
                banked.put("data", request);
                SerenityEventListener.bankDataForTestFinish(banked);
                return;
            }

            String hookId = CurrentTestMap.getHookForCurrentThread();
            String testId = CurrentTestMap.getTestForCurrentThread();
            // Some lookups give the text "null" for no id.
            if (hookId != null && !hookId.equals("null")) {
                log.put("hook_run_uuid", hookId);
            } else if (testId != null && !testId.equals("null")) {
                log.put("test_run_uuid", testId);
            } else {
                return;
            }
            Listener.getInstance().logCreated(request);
        } catch (Throwable t) {
            LOGGER.debug("Exception in sending log to test reporting: {}", UtilityMethods.getStackTraceAsString(t));
        } finally {
            // Clearing is the same as restoring here, because sending was false on entry.
            sending.set(Boolean.FALSE);
        }
    }

    // Every public way of printing runs through call(): the complete lines are sent only after
    // PrintStream has released its lock, so sending (which may log to the console itself) never
    // holds System.out's lock while it waits for another.

    private void call(Runnable print) {
        int[] calls = depth.get();
        calls[0]++;
        try {
            print.run();
        } finally {
            calls[0]--;
            // Only the outermost call sends, once the whole print has finished writing.
            if (calls[0] == 0) {
                sendCompletedLines();
            }
        }
    }

    private void capture(byte[] buf, int off, int len) {
        // While sending, bytes still reach the original stream but are not buffered, so the
        // agent's own messages never join a test's line.
        if (sending.get()) {
            return;
        }
        ByteArrayOutputStream line = lineBuffer.get();
        for (int i = off; i < off + len; i++) {
            // Only '\n' ends a line. Text without a final newline stays buffered until this thread
            // prints one and is never sent if none follows.
            if (buf[i] == '\n') {
                // Bytes are collected and decoded only per line, so a multi-byte character split
                // across two writes still decodes whole.
                String text = line.toString();
                line.reset();
                if (text.endsWith("\r")) {
                    // "done\r\n" gives "done".
                    text = text.substring(0, text.length() - 1);
                }
                completedLines.get().add(text);
            } else {
                line.write(buf[i]);
            }
        }
    }

    private void sendCompletedLines() {
        List<String> lines = completedLines.get();
        if (lines.isEmpty()) {
            return;
        }
        // Copied and cleared first: sending may print, and that nested print() reaches depth 0 and
        // calls this again. It must find the list empty, not resend the same lines.
        List<String> toSend = new ArrayList<>(lines);
        lines.clear();
        for (String text : toSend) {
            logToObservability(level, text);
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        call(() -> {
            original.write(buf, off, len);
            // The original stream gets the bytes first, whatever capture does.
            capture(buf, off, len);
        });
    }

    @Override
    public void write(int b) {
        call(() -> {
            original.write(b);
            // Only the low 8 bits are kept, as with OutputStream.write(int).
            capture(new byte[]{(byte) b}, 0, 1);
        });
    }

    @Override
    public void write(byte[] buf) {
        // Routed through the three-argument write, so the bytes are captured exactly once.
        write(buf, 0, buf.length);
    }

    @Override
    public void writeBytes(byte[] buf) {
        write(buf, 0, buf.length);
    }

    @Override
    public void flush() {
        // Only forwards; a partial line stays buffered and is not sent by a flush.
        original.flush();
    }

    @Override
    public void print(boolean b) {
        // super.print formats the value and writes it through this stream's write, which does the
        // output and capture. Wrapping it in call() only delays sending until the print is over.
        call(() -> super.print(b));
    }

    @Override
    public void print(char c) {
        call(() -> super.print(c));
    }

    @Override
    public void print(int i) {
        call(() -> super.print(i));
    }

    @Override
    public void print(long l) {
        call(() -> super.print(l));
    }

    @Override
    public void print(float f) {
        call(() -> super.print(f));
    }

    @Override
    public void print(double d) {
        call(() -> super.print(d));
    }

    @Override
    public void print(char[] s) {
        call(() -> super.print(s));
    }

    @Override
    public void print(String s) {
        call(() -> super.print(s));
    }

    @Override
    public void print(Object obj) {
        call(() -> super.print(obj));
    }

    @Override
    public void println() {
        // The text and the line separator may arrive in separate writes; one call() keeps them
        // together, so the line is sent whole.
        call(super::println);
    }

    @Override
    public void println(boolean x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(char x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(int x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(long x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(float x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(double x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(char[] x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(String x) {
        call(() -> super.println(x));
    }

    @Override
    public void println(Object x) {
        call(() -> super.println(x));
    }

    @Override
    public PrintStream printf(String format, Object... args) {
        call(() -> super.printf(format, args));
        return this;
    }

    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
        call(() -> super.printf(l, format, args));
        return this;
    }

    @Override
    public PrintStream format(String format, Object... args) {
        call(() -> super.format(format, args));
        return this;
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args) {
        call(() -> super.format(l, format, args));
        return this;
    }

    @Override
    public PrintStream append(CharSequence csq) {
        call(() -> super.append(csq));
        return this;
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        call(() -> super.append(csq, start, end));
        return this;
    }

    @Override
    public PrintStream append(char c) {
        call(() -> super.append(c));
        return this;
    }
}
