package com.browserstack.courgetteListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Links Courgette's worker threads and child JVMs to the TestNG thread that started them. The
 * TestNG thread name ends in "@<platformIndex>", so a child that knows it can report under the
 * right platform. A child process is told through its environment: BROWSERSTACK_COURGETTE_CHILD
 * and BROWSERSTACK_COURGETTE_TESTNG_THREAD.
 */
public class CourgetteContext {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CourgetteContext.class);

    public static final String COURGETTE_CHILD_ENV = "BROWSERSTACK_COURGETTE_CHILD";
    public static final String COURGETTE_TESTNG_THREAD_ENV = "BROWSERSTACK_COURGETTE_TESTNG_THREAD";

    /**
     * Inheritable, so the worker threads Courgette starts from inside parallelRun see the TestNG
     * thread's name.
     */
    private static final ThreadLocal<String> testNGThreadName = new InheritableThreadLocal<>();

    /**
     * Keyed by thread id; Java may reuse the id of a thread that has ended, so stale entries are
     * removed through clearForCurrentThread.
     */
    private static final Map<Long, String> testNGThreadByCourgetteThread = new ConcurrentHashMap<>();

    /**
     * In the parent of a Courgette run, creates the error-report and data directories that child
     * processes write their per-platform files to, unless the run already has them (for example
     * when this JVM is itself a platform child).
     */
    public static void initializeTempDirectoriesForParent() {
        try {
            // A child never creates directories; only the parent of a Courgette run does.
            if (!isCourgetteRun() || isCourgetteChildProcess()) {
                return;
            }
            // A directory already given in the environment or system properties is kept as it is.
            if (UtilityMethods.isNullOrEmpty(UtilityMethods.getPropertyFromEnvOrSystem("browserstackErrorReportsDirectory"))) {
                File errorReportsDir = Files.createTempDirectory("browserstack-courgette-errors").toFile();
                // deleteOnExit removes a directory only when it is empty at exit, so files the
                // children left behind keep it on disk.
                errorReportsDir.deleteOnExit();
                System.setProperty("browserstackErrorReportsDirectory", errorReportsDir.getAbsolutePath());
            }
            if (UtilityMethods.isNullOrEmpty(UtilityMethods.getPropertyFromEnvOrSystem("browserStackDataFile"))) {
                File dataDir = Files.createTempDirectory("browserstack-courgette-data").toFile();
                dataDir.deleteOnExit();
                System.setProperty("browserStackDataFile", dataDir.getAbsolutePath());
            }
            logger.debug("[courgette-debug] Temp directories for Courgette children: errors={}, data={}",
                    System.getProperty("browserstackErrorReportsDirectory"), System.getProperty("browserStackDataFile"));
        } catch (Throwable t) {
            logger.debug("[courgette-debug] Unable to create temp directories for Courgette children: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    public static boolean isCourgetteChildProcess() {
        // Any value other than "true" (case ignored), including an unset variable, means this is
        // not a child.
        return "true".equalsIgnoreCase(System.getenv(COURGETTE_CHILD_ENV));
    }

    /**
     * A Courgette child, or a JVM with Courgette-JVM on its classpath.
     */
    public static boolean isCourgetteRun() {
        if (isCourgetteChildProcess()) {
            return true;
        }
        // Before the config is loaded getInstance may give null, and then only the child variable
        // can mark a Courgette run.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        return config != null && config.getFrameworkVersionMap() != null
                && !UtilityMethods.isNullOrEmpty(config.getFrameworkVersionMap().get("courgette"));
    }

    /**
     * The TestNG thread name handed down by the parent; null outside a Courgette child.
     */
    public static String getParentTestNGThreadName() {
        return System.getenv(COURGETTE_TESTNG_THREAD_ENV);
    }

    /**
     * The text after the last "@" of a TestNG thread name, e.g. "TestNG-methods-1@2" gives "2";
     * "0" for a name without "@", null for no name.
     */
    public static String getPlatformIndexFromThread(String threadName) {
        if (threadName == null) {
            return null;
        }
        int at = threadName.lastIndexOf('@');
        if (at < 0) {
            // A name without an index counts as the first platform.
            return "0";
        }
        // A trailing "@" gives an empty string, e.g. "TestNG-1@" gives "".
        return threadName.substring(at + 1);
    }

    public static void setTestNGThreadNameForCurrentThread(String threadName) {
        // Only threads started after this call inherit the value; workers that already exist keep
        // what they had.
        testNGThreadName.set(threadName);
    }

    /**
     * Forgets this thread's TestNG name and every Courgette worker thread mapped to it.
     */
    public static void clearForCurrentThread() {
        String threadName = testNGThreadName.get();
        // Removed rather than left in place, so a reused thread does not carry the name into its
        // next test.
        testNGThreadName.remove();
        if (threadName != null) {
            // Removing through the values view deletes the entries from the map itself; every
            // worker mapped to this name goes.
            testNGThreadByCourgetteThread.values().removeIf(threadName::equals);
        }
    }

    public static String getTestNGThreadNameForCurrentThread() {
        return testNGThreadName.get();
    }

    public static void mapCourgetteThreadToTestNG(long courgetteThreadId, String testngThreadName) {
        testNGThreadByCourgetteThread.put(courgetteThreadId, testngThreadName);
    }

    public static String getTestNGThreadNameByCourgetteThreadId(long courgetteThreadId) {
        return testNGThreadByCourgetteThread.get(courgetteThreadId);
    }
}
