package com.browserstack.logger;

import browserstack.shaded.org.slf4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;

/**
 * Bridges the stdout of a surefire forked JVM to surefire's console info log,
 * one complete line per call, when the fork does not use a TCP channel.
 *
 * All surefire classes are referenced by string and resolved reflectively
 * through the system class loader. If no supported console encoder is found,
 * the bridge does not install and the fork keeps using the default System.out.
 */
public final class SurefireForkConsole extends OutputStream {

    private static final Logger logger =
        BrowserstackLoggerFactory.getLogger(SurefireForkConsole.class);

    // Console encoder classes tried in order when the surefire channel API is present.
    private static final String[] encoderClassNames = {
        "org.apache.maven.surefire.booter.spi.EventChannelEncoder",
        "org.apache.maven.surefire.booter.spi.LegacyMasterProcessChannelEncoder"
    };

    /**
     * Set at most once by install; release disables the bridge but keeps the instance, so a later
     * install does nothing.
     */
    private static SurefireForkConsole instance;
    private static PrintStream installedStream;
    // Whether the surefire channel API is loadable; shutdown output routing
    // only applies then.
    private static boolean channelsAvailable;

    private final PrintStream originalOut;
    private final Object encoder;
    private final Method consoleInfoMethod;
    private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    private boolean bridgeActive = true;

    private SurefireForkConsole(PrintStream originalOut, Object encoder, Method consoleInfoMethod) {
        this.originalOut = originalOut;
        this.encoder = encoder;
        this.consoleInfoMethod = consoleInfoMethod;
    }

    /**
     * Installs the console bridge when running in a surefire fork. Does nothing
     * when already installed, when not in a fork, when the fork channel is TCP,
     * or when no supported console encoder is found.
     */
    public static synchronized void install() {
        try {
            if (instance != null || !isSurefireFork()) {
                return;
            }
            ClassLoader surefireLoader = ClassLoader.getSystemClassLoader();
            // Recorded before the TCP check so that routeShutdownOutput has an answer even when
            // the bridge is not installed.
            channelsAvailable = isClassAvailable(
                "org.apache.maven.surefire.api.util.internal.Channels", surefireLoader);

            String javaCommand = System.getProperty("sun.java.command", "");
            // A TCP fork does not carry events over stdout, so there is nothing to bridge.
            if (isTcpForkChannel(javaCommand)) {
                return;
            }

            PrintStream rawOut = System.out;
            Object encoder = null;
            Method consoleInfoMethod = null;

            try {
                // Newer surefire: encoders wrap a buffered channel over stdout.
                Class<?> channels = Class.forName(
                    "org.apache.maven.surefire.api.util.internal.Channels", false, surefireLoader);
                Object rawChannel = channels.getMethod("newBufferedChannel", OutputStream.class)
                    .invoke(null, rawOut);
                Class<?> channelType = Class.forName(
                    "org.apache.maven.surefire.api.util.internal.WritableBufferedByteChannel",
                    false, surefireLoader);
                for (String className : encoderClassNames) {
                    try {
                        Class<?> encoderClass = Class.forName(className, false, surefireLoader);
                        Object candidate = encoderClass.getConstructor(channelType).newInstance(rawChannel);
                        consoleInfoMethod = candidate.getClass().getMethod("consoleInfoLog", String.class);
                        encoder = candidate;
                        break;
                    } catch (ReflectiveOperationException candidateFailure) {
                        // The next candidate is tried; if every one fails, encoder stays null and
                        // the method only logs at the end.
                        encoder = null;
                    }
                }
            } catch (ClassNotFoundException channelsAbsent) {
                try {
                    // Older surefire: the encoder writes to stdout directly.
                    Class<?> forkedEncoder = Class.forName(
                        "org.apache.maven.surefire.booter.ForkedChannelEncoder", false, surefireLoader);
                    encoder = forkedEncoder.getConstructor(OutputStream.class).newInstance(rawOut);
                    consoleInfoMethod = forkedEncoder.getMethod("consoleInfoLog", String.class);
                } catch (ClassNotFoundException legacyAbsent) {
                    // Oldest surefire: report through the run listener, if it
                    // supports warnings.
                    Class<?> listenerClass = Class.forName(
                        "org.apache.maven.surefire.booter.ForkingRunListener", false, surefireLoader);
                    try {
                        listenerClass.getMethod("warning", String.class);
                    } catch (NoSuchMethodException methodAbsent) {
                        return;
                    }
                    encoder = listenerClass
                        .getConstructor(PrintStream.class, int.class, boolean.class)
                        .newInstance(rawOut, 1, Boolean.FALSE);
                    consoleInfoMethod = listenerClass.getMethod("info", String.class);
                }
            }
            if (encoder != null && consoleInfoMethod != null) {
                instance = new SurefireForkConsole(rawOut, encoder, consoleInfoMethod);
                // autoflush is true, but the bridge forwards only whole lines, so a partial line
                // stays buffered until a newline arrives or release is called.
                installedStream = new PrintStream(instance, true);
                System.setOut(installedStream);
                return;
            }
            logger.debug("Surefire console bridge not installed, no supported surefire console encoder found; keeping default stdout");
        } catch (Throwable t) {
            // Any reflection failure (renamed class, removed method, changed
            // signature, stricter-module access) lands here. Leave stdout as is.
            logger.debug("Surefire console bridge not installed, keeping default stdout: {}", t.toString());
        }
    }

    /**
     * Flushes any partial line, disables the bridge and restores the original
     * stdout if the bridge stream is still installed.
     */
    public static synchronized void release() {
        try {
            if (instance == null) {
                return;
            }
            instance.flushAndDisable();
            // stdout is restored only if nobody replaced it after install, so another component's
            // stream is not overwritten.
            if (System.out == installedStream) {
                System.setOut(instance.originalOut);
            }
        } catch (Throwable t) {
            logger.debug("Surefire console bridge release failed: {}", t.toString());
        }
    }

    /**
     * Sends output of the calling thread straight to the process's stderr
     * descriptor, while other threads keep the current System.out and
     * System.err. Skipped when the surefire channel API is not available or
     * when the bridge stream is the current System.out.
     */
    public static synchronized void routeShutdownOutput() {
        try {
            if (!channelsAvailable) {
                return;
            }
            // While the bridge is the active stdout, routing is skipped so that bridged lines keep
            // reaching the encoder.
            if (installedStream != null && System.out == installedStream) {
                return;
            }
            // Wraps the raw stderr descriptor, which bypasses any System.err replacement, so
            // writes from this thread still reach the process's stderr.
            PrintStream errSurvivor = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
            final Thread mainThread = Thread.currentThread();
            final PrintStream parked = errSurvivor;
            // System.out is read before System.err is replaced, so each routing stream keeps the
            // stream it wraps for other threads.
            System.setOut(createThreadRoutingStream(mainThread, parked, System.out));
            System.setErr(createThreadRoutingStream(mainThread, parked, System.err));
        } catch (Throwable t) {
            logger.debug("Surefire shutdown console routing skipped: {}", t.toString());
        }
    }

    // Routes writes from the given thread to mainStream and writes from every
    // other thread to otherStream
    private static PrintStream createThreadRoutingStream(final Thread mainThread,
                                                         final PrintStream mainStream,
                                                         final PrintStream otherStream) {
        return new PrintStream(new OutputStream() {
            private PrintStream selectTargetStream() {
                return Thread.currentThread() == mainThread ? mainStream : otherStream;
            }

            @Override
            public void write(int value) {
                selectTargetStream().write(value);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                selectTargetStream().write(bytes, offset, length);
            }

            @Override
            public void flush() {
                selectTargetStream().flush();
            }
        }, true);
    }

    private static boolean isClassAvailable(String className, ClassLoader classLoader) {
        try {
            Class.forName(className, false, classLoader);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isTcpForkChannel(String javaCommand) {
        try {
            // Locate the surefire properties file among the booter arguments: the
            // directory follows the main class or jar, and the file name starts
            // with "surefire" and ends with "tmp".
            String[] tokens = javaCommand.split(" ");
            int mainIndex = -1;
            for (int i = 0; i < tokens.length && mainIndex < 0; i++) {
                if (tokens[i].equals("org.apache.maven.surefire.booter.ForkedBooter")
                    || tokens[i].endsWith(".jar")) {
                    mainIndex = i;
                }
            }
            // Starts three tokens past the main entry: the directory is at least one token,
            // followed by one more token just before the properties file name.
            for (int i = mainIndex + 3; mainIndex >= 0 && i < tokens.length; i++) {
                if (tokens[i].startsWith("surefire") && tokens[i].endsWith("tmp")) {
                    // The token just before the file name (i - 1) is excluded from the directory.
                    File buildDir = new File(String.join(" ", Arrays.copyOfRange(tokens, mainIndex + 1, i - 1)));
                    Properties properties = new Properties();
                    try (InputStream in = new FileInputStream(new File(buildDir, tokens[i]))) {
                        properties.load(in);
                    }
                    // Only a forkNodeConnectionString starting with "tcp:" counts; if the property
                    // is missing, the channel is treated as non-TCP.
                    return properties.getProperty("forkNodeConnectionString", "").startsWith("tcp:");
                }
            }
            return false;
        } catch (Throwable t) {
            // An unreadable command line or properties file counts as a non-TCP channel.
            logger.debug("Surefire fork channel not resolved: {}", t.toString());
            return false;
        }
    }

    private static boolean isSurefireFork() {
        String javaCommand = System.getProperty("sun.java.command", "");
        if (!javaCommand.startsWith("org.apache.maven.surefire.booter.ForkedBooter")
            && !javaCommand.contains("surefirebooter")) {
            return false;
        }
        // The booter class must actually be present, so we never mistake an
        // unrelated process that happens to share the command name.
        try {
            Class.forName("org.apache.maven.surefire.booter.ForkedBooter", false,
                ClassLoader.getSystemClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public synchronized void write(int b) {
        if (!bridgeActive) {
            originalOut.write(b);
            return;
        }
        // A newline ends the line and is never buffered; the encoder receives the line without it.
        if (b == '\n') {
            flushBufferedLine();
        } else {
            lineBuffer.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] bytes, int offset, int length) {
        if (!bridgeActive) {
            originalOut.write(bytes, offset, length);
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            // Each byte goes through write(int) so that newline detection sees every byte.
            write(bytes[i]);
        }
    }

    @Override
    public synchronized void flush() {
        // Buffered partial lines are not sent here; only release sends them.
        originalOut.flush();
    }

    private synchronized void flushAndDisable() {
        if (lineBuffer.size() > 0) {
            flushBufferedLine();
        }
        // Once this is false, later writes go straight to originalOut.
        bridgeActive = false;
        originalOut.flush();
    }

    private void flushBufferedLine() {
        byte[] raw = lineBuffer.toByteArray();
        lineBuffer.reset();
        // Strip a trailing carriage return left by CRLF line endings.
        int length = raw.length;
        if (length > 0 && raw[length - 1] == '\r') {
            length--;
        }
        if (length == 0) {
            return;
        }
        try {
            // Bytes are decoded with the platform default charset; the text is not re-encoded.
            String line = new String(raw, 0, length, Charset.defaultCharset());
            consoleInfoMethod.invoke(encoder, line);
            originalOut.flush();
        } catch (Throwable t) {
            // The encoder call failed. Degrade to plain stdout so the
            // log is not silently dropped.
            logger.debug("Surefire console bridge failed, falling back to raw stdout: {}", t.toString());
            bridgeActive = false;
            // Writes the raw buffer, including any stripped carriage return, and then a newline,
            // so the line shows up on plain stdout.
            originalOut.write(raw, 0, raw.length);
            originalOut.println();
            originalOut.flush();
        }
    }
}
