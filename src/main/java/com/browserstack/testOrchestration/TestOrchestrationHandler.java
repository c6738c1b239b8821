/*
 * Works out whether grid test reordering and splitting can run for this session, and then runs it
 * on a list of test files. The constructor reads the shared BrowserStackConfig once and caches the
 * prerequisite checks in orderingEnabled, and logTestOrderingChecks explains why ordering is off
 * when the config asks for it. reorderTestFiles asks the SDK CLI for this node's share of the
 * files first, falls back to TestOrderingServerHandler, and returns null whenever no usable split
 * is obtained. Counts and flags from each run go into a per-instance map that callers read through
 * getOrderingInstrumentationData. Two helpers convert between class names and file paths on either
 * side of the split.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Responsible for helper methods for grid test orchestration ie. test reordering, test splitting
 */
public class TestOrchestrationHandler {
    private static final Logger logger;
    /**
     * Every user-facing message is written twice, once to the class logger and once to this
     * console logger.
     */
    private static final Logger stdoutLogger;
    /**
     * Read once from the JVM, so that file paths can be turned into dotted class-name form on any
     * platform.
     */
    private static String fileSeparator;
    private BrowserStackConfig config;
    /**
     * Filled by setTestOrderingApplied and by a successful reorderTestFiles, and handed out by
     * reference through getOrderingInstrumentationData.
     */
    private HashMap<String, Object> orderingInstrumentationData = new HashMap<String, Object>();
    private boolean testOrderingApplied = false;
    private boolean orderingEnabled;

    static {
        logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationHandler.class);
        stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
        fileSeparator = System.getProperty("file.separator");
    }

    public TestOrchestrationHandler() {
        this.config = BrowserStackConfig.getInstance();
        // Computed only here, so config changes made after construction do not affect this flag.
        // All four conditions must hold: a TestOps session, ordering requested, and non-null
        // project and build names.
        this.orderingEnabled = this.config.isTestOpsSession() &&
                this.config.getTestOrchestrationOptions().testOrderingEnabled() &&
                this.config.getProjectName() != null &&
                this.config.getBuildName() != null;
    }

    public boolean testOrderingEnabled() {
        // Also check for all the supported frameworks.
        if(this.orderingEnabled &&
                this.isFrameworkVersionSupportedForTestOrdering()) {
            // All framework checks have passed.
            return true;
        }

        return false;
    }

    /**
     * Returns true with no checks, so testOrderingEnabled currently depends only on
     * orderingEnabled.
     */
    public boolean isFrameworkVersionSupportedForTestOrdering() {
        return true;
    }

    /**
     * Should the test reordering checks be logged.
     */
    protected boolean shouldLogTestOrderingChecks(){
        // True only when the config asks for ordering but a prerequisite failed. This keeps
        // logTestOrderingChecks quiet when ordering was never requested.
        return !this.testOrderingEnabled() &&
                this.config.getTestOrchestrationOptions().testOrderingEnabled();
    }

    /**
     * Logs why test reordering cannot work although it was requested in the config.
     * For example, buildName is null, then test reordering should not work.
     */
    public void logTestOrderingChecks() {
        if(!this.shouldLogTestOrderingChecks()) {
            return;
        }

        // This check and the one below are independent, so a single call can log both reasons.
        if(this.config.getBuildName() == null ||
                this.config.getProjectName() == null) {
            logger.info("Test Reordering can't work as buildName or projectName is null. Please set a non-null value.");
            stdoutLogger.info("Test Reordering can't work as buildName or projectName is null. Please set a non-null value.");
        }

        if(!this.config.isTestOpsSession()) {
            logger.info("Test Reordering can't work as testReporting is disabled. Please enable it from browserstack.yml file.");
            stdoutLogger.info("Test Reordering can't work as testReporting is disabled. Please enable it from browserstack.yml file.");
        }
    }

    public boolean isTestOrderingApplied() {
        return testOrderingApplied;
    }

    public void setTestOrderingApplied(boolean testOrderingApplied) {
        this.testOrderingApplied = testOrderingApplied;
        // Each call overwrites the "applied" entry, so the map always holds the latest value.
        this.addToOrderingInstrumentationData("applied", testOrderingApplied);
    }

    /**
     * Get the test files from the test class names.
     * Convert the test class names to file paths.
     */
    public List<String> getTestFilesFromTestClasses(List<String> testClassNames) {
        // A null list gives null and an empty list gives an empty list. Output order follows input
        // order.
        if (testClassNames == null) {
            return null;
        } else {
            ArrayList testFiles = new ArrayList();
            testClassNames.forEach((testClassName) -> {
                testFiles.add(UtilityMethods.getFilePathFromClassName(testClassName));
            });
            return testFiles;
        }
    }

    /**
     * Get the test class names from the test file paths and the test class names.
     * Decide for each inputted test class if they will be ran or not.
     * If a test class will run, then add it to the matchedClasses.
     */
    public List<String> getTestClassesFromTestFiles(List<String> testFiles, List<String> testClassNames) {
        if (testFiles != null && testClassNames != null) {
            ArrayList matchedClasses = new ArrayList();
            testFiles.forEach((testFile) -> {
                String fileExtension = Files.getFileExtension(testFile);
                // For example, with separator "/" the path "com/acme/LoginTest.java" becomes
                // "com.acme.LoginTest.java" and the extension is "java". Class name "LoginTest"
                // then matches because the dotted path ends with "LoginTest.java".
                String withDots = testFile.replace(fileSeparator, ".");
                // Every class name is compared with every file, so results are grouped by file
                // order and then by class-name order, and one class can be added once for each
                // file that matches.
                for(String testClassName : testClassNames) {
                    if (withDots.endsWith(testClassName + "." + fileExtension)) {
                        matchedClasses.add(testClassName);
                    }
                }
            });
            return matchedClasses;
        } else {
            return null;
        }
    }

    /**
     * Get the test ordering from the testfiles.
     */
    public List<String> reorderTestFiles(List<String> testFiles) {
        if (testFiles == null) {
            return null;
        }

        try {
            TestOrderingServerHandler handler = new TestOrderingServerHandler();

            List<String> splitTestFiles = null;

            boolean usedOrderingService = false;
            boolean cliEnabled = SdkCLI.isCLIEnabled();

            // The CLI is tried first. When it is disabled, splitTestFiles stays null and the
            // server handler below is used.
            if (cliEnabled) {
                SdkCLI sdkCLI = SdkCLI.getInstance();
                splitTestFiles = sdkCLI.testOrchestrationSession(
                    testFiles,
                    this.config.getTestOrchestrationOptions().getTestOrderingName(),
                    TestOrchestrationUtils.getInstance().getOrchestrationMetadata().toString()
                );
            }

            // The ordering service runs only when the CLI gave no list at all. An empty list from
            // the CLI skips it and is caught by the emptiness check below.
            if (splitTestFiles == null) {
                if (cliEnabled) {
                    String msg = "[BrowserStack] test split unavailable from the CLI; falling back to the ordering service";
                    logger.warn(msg);
                    stdoutLogger.warn(msg);
                }
                usedOrderingService = true;
                JSONObject response = handler.splitTests(
                    testFiles,
                    this.config.getTestOrchestrationOptions().getTestOrderingName(),
                    TestOrchestrationUtils.getInstance().getOrchestrationMetadata()
                );

                if (response != null) {
                    splitTestFiles = handler.getOrderedTestFiles(response);
                }
            }

            // An empty split is handled the same way as a missing one. The source text tells apart
            // three cases: both paths were tried, only the service was tried, or only the CLI
            // answered with an empty list.
            if (splitTestFiles == null || splitTestFiles.isEmpty()) {
                String source;
                if (cliEnabled && usedOrderingService) {
                    source = "both the CLI and the ordering service";
                } else if (usedOrderingService) {
                    source = "the ordering service (the CLI was disabled or not running)";
                } else {
                    source = "the CLI (empty split returned; the ordering service was not attempted)";
                }
                String warning = String.format(
                    "[BrowserStack] test split unavailable from %s (node %s/%s); "
                        + "this node will run the ENTIRE suite instead of its shard",
                    source,
                    UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0"),
                    UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")
                );
                logger.warn(warning);
                stdoutLogger.warn(warning);
                // Null tells the caller there is no split. The warning says the node then runs the
                // whole suite.
                return null;
            }

            // These counts are recorded only after a non-empty split. A non-numeric node index or
            // node count makes parseInt throw, and the catch below turns that into a null result.
            this.addToOrderingInstrumentationData("uploadedTestFilesCount", testFiles.size());
            this.addToOrderingInstrumentationData("nodeIndex", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0")));
            this.addToOrderingInstrumentationData("totalNodes", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")));
            this.addToOrderingInstrumentationData("downloadedTestFilesCount", splitTestFiles.size());
            this.addToOrderingInstrumentationData("splitTestsAPICallCount", handler.getSplitTestsAPICallCount());

            return splitTestFiles;
        } catch (Exception ex) {
            // Any failure, including one from the CLI or the server handler, is logged only at
            // debug level and gives the same null as an unavailable split.
            logger.debug("[reorderTestFiles] Error in ordering test classes: {}", UtilityMethods.getStackTraceAsString(ex));
            return null;
        }
    }

    public void addToOrderingInstrumentationData(String key, Object value) {
        this.orderingInstrumentationData.put(key, value);
    }

    public Map<String, Object> getOrderingInstrumentationData() {
        // Returns the internal map itself, so callers see later additions and can also change its
        // contents.
        return this.orderingInstrumentationData;
    }

    public void updateBuildIdentifier() {
        // A non-numeric BROWSERSTACK_TOTAL_NODE_COUNT makes parseInt throw here, and nothing in
        // this method catches it.
        int totalNodes = Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1"));
        String buildRunIdentifier = UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_BUILD_RUN_IDENTIFIER", null);

        // The build identifier is replaced only when a run identifier is set and more than one
        // node is running. With the default count of 1 nothing changes.
        if(buildRunIdentifier != null && totalNodes > 1) {
            logger.debug("[orchestrate] Setting buildIdentifier to buildRunIdentifier: " + buildRunIdentifier);
            this.config.setBuildIdentifier(buildRunIdentifier);
        }
    }
}
