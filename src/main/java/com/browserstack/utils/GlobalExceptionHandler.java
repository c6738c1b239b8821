package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;

/**
 * Default handler for uncaught errors: records them for the run's reports, then lets the handler
 * that was there before (or the JVM's usual printout) deal with them.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(GlobalExceptionHandler.class);

    private BrowserStackConfig config;
    /**
     * Null when no default handler was set before init.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    public GlobalExceptionHandler() {
    }

    public void init(BrowserStackConfig config) {
        this.config = config;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not chain the handler to itself.
        if (current != this) {
            this.previousHandler = current;
        }
        // Replaces the process-wide default. A thread with its own handler never reaches this one.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // A failure while recording must not stop the error from reaching the earlier handler
        // below.
        try {
            logger.debug("Uncaught exception in thread {}: {}", thread.getName(), UtilityMethods.getStackTraceAsString(throwable));
            // The message is sent with the run's instrumentation, the error with its key metrics.
            if (config != null) {
                // getMessage may be null; it is passed on as it is.
                config.setGlobalExceptionMessage(throwable.getMessage());
            }
            PerformanceTester.captureError(throwable);
        } catch (Throwable t) {
            logger.debug("Failed to record uncaught exception: {}", t.toString());
        }

        // Recording comes first, so it is done even if the earlier handler ends the process.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            // What ThreadGroup.uncaughtException prints when no default handler is set; calling it
            // would come back here, since this is now the default handler.
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            throwable.printStackTrace(System.err);
        }
    }
}
