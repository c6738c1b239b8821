package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Notes which signal ended the run (Ctrl-C, kill, closed terminal), reports it, and then lets the
 * JVM go down as it would have, so the shutdown hooks still run and can report the reason.
 */
public class ExitSignalHandler {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(ExitSignalHandler.class);
    private static final String[] SIGNALS = {"INT", "TERM", "HUP"};

    /**
     * Volatile because it is written on the signal thread and read from other threads.
     */
    private static volatile String signalName = null;
    /**
     * Only read and written inside the synchronized register, so repeated calls install the
     * handlers only once.
     */
    private static boolean registered = false;

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        for (String name : SIGNALS) {
            try {
                Signal signal = new Signal(name);
                Handler handler = new Handler();
                // Signal.handle installs this handler and returns the one it replaced, which the
                // handler later passes the signal on to.
                handler.previous = Signal.handle(signal, handler);
                // A signal the process ignored (e.g. HUP under nohup) stays ignored.
                if (handler.previous == SignalHandler.SIG_IGN) {
                    // Puts SIG_IGN back, replacing the handler just installed.
                    Signal.handle(signal, SignalHandler.SIG_IGN);
                }
            } catch (Throwable t) {
                // Not every platform has every signal (no HUP on Windows), and -Xrs reserves them.
                logger.debug("Unable to register handler for signal {}: {}", name, t.toString());
            }
        }
    }

    private static class Handler implements SignalHandler {
        private SignalHandler previous;

        @Override
        public void handle(Signal sig) {
            // The first signal is the reason; a second one (e.g. Ctrl-C twice) does not replace it.
            if (signalName == null) {
                signalName = sig.getName();
            }
            try {
                // A failed report must not stop the signal from ending the process.
                ClientTroubleshootingService.reportProcessInterruptionSituation(sig);
            } catch (Throwable t) {
                logger.debug("Unable to report process interruption: {}", t.toString());
            }
            // SIG_DFL cannot be called as a handler, so the exit code is built by hand instead,
            // e.g. TERM (15) gives 143 and INT (2) gives 130.
            if (previous != null && previous != SignalHandler.SIG_DFL) {
                previous.handle(sig);
            } else {
                // What the JVM does itself for a process ended by a signal.
                System.exit(128 + sig.getNumber());
            }
        }
    }

    public static String getSignalName() {
        return signalName;
    }
}
