package com.browserstack.testOrchestration;

import browserstack.shaded.commons.io.FileUtils;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TestOrchestrationUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrchestrationUtils.class);

    // Thread-safe collections using ConcurrentHashMap and AtomicInteger
    private final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    private final AtomicInteger retriedTestsTotal = new AtomicInteger(0);
    private final AtomicInteger retriedTestsPassedTotal = new AtomicInteger(0);
    private final AtomicInteger executedTestsTotal = new AtomicInteger(0);
    /**
     * This stays at -1 until discovery sets it. Any value of 0 or less makes percentage math fall
     * back to the executed count.
     */
    private final AtomicInteger expectedTestsTotal = new AtomicInteger(-1); // -1 means not discovered yet
    /**
     * These fields are static, so they are shared across the class rather than held per instance.
     * Names are deduplicated, so a test that fails several times counts as one failure.
     */
    private static final ConcurrentHashMap.KeySetView<String, Boolean> failedTests = ConcurrentHashMap.newKeySet();
    private static Boolean buildAbortedOnFailure = Boolean.FALSE;
    private static String buildAbortedTime = null;
    TestOrchestrationOptions options;
    private final ObjectMapper objectMapper = new ObjectMapper();

    private String dataDir;
    private static final JSONParser jsonParser = new JSONParser();
    private Thread abortRunnerThread = null;
    private Path abortBuildFile = null;
    private TestOrchestrationHandler handler;

    // Singleton pattern implementation
    public static TestOrchestrationUtils getInstance() {
        return InstanceHolder.instance;
    }

    public static final String[] ABORT_BUILD_ON_FAILURE_SUPPORTED_FRAMEWORKS = {"testng", "junit5"};

    /**
     * Private constructor for singleton pattern
     * Initializes the test orchestration handler, options, and data directory
     * Handles TestNG-specific orchestration if applicable
     */
    private TestOrchestrationUtils() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        options = config.getTestOrchestrationOptions();
        
        if (config.isTestNgBasedFramework()) {
            TestOrchestrationHandler tmp = null;
            // Loading by name lets this class work when the TestNG listener classes are absent.
            // Any load or construction failure falls back to the default handler.
            try {
                // Load lazily & defensively
                Class<?> cls = Class.forName(
                        "com.browserstack.testNgListeners.TestNGOrchestrationHandler",
                        false,
                        TestOrchestrationUtils.class.getClassLoader());

                java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
                tmp = (TestOrchestrationHandler) ctor.newInstance();
            } catch (ClassNotFoundException | NoClassDefFoundError | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                // Class missing or not instantiable despite framework indicating TestNG – fall back gracefully
                logger.warn("TestNGOrchestrationHandler unavailable despite framework={}. Test-orchestration features will degrade to default handler. Cause: {}",
                        config.getFramework(), e.toString());
                tmp = new TestOrchestrationHandler();
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Constructor threw – log and fall back
                Throwable cause = e.getTargetException() != null ? e.getTargetException() : e;
                logger.warn("TestNGOrchestrationHandler constructor failed; falling back to default handler. Underlying cause: {}", cause.toString());
                tmp = new TestOrchestrationHandler();
            }
            handler = tmp;
        } else {
            handler = new TestOrchestrationHandler();
        }
        
        // Initialize test orchestration data directory
        dataDir = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TEST_ORCHESTRATION_DATA_DIR");
        if (dataDir != null) {
            // The abort marker path is fixed under the data directory, so all processes sharing
            // that directory see the same file.
            abortBuildFile = Paths.get(dataDir, String.valueOf("abortBuild")).toAbsolutePath();
        }
    }

    /**
     * Sets the retry count for the current thread
     * @param count Number of retries to set
     */
    public void setRetryCount(Integer count) {
        setRetryCount(UtilityMethods.getCurrentThreadId().toString(), count);
    }

    /**
     * Sets the retry count for a specific thread
     * @param threadId ID of the thread
     * @param count Number of retries to set
     */
    public void setRetryCount(String threadId, Integer count) {
        retryCounts.put(threadId, count);
    }

    /**
     * Gets the current retry count for the current thread
     * @return Current retry count
     */
    public Integer getCurrentTestRetryCount() {
        return getCurrentTestRetryCount(UtilityMethods.getCurrentThreadId().toString());
    }

    /**
     * Gets the current retry count for a specific thread
     * @param threadId ID of the thread
     * @return Current retry count
     */
    public Integer getCurrentTestRetryCount(String threadId) {
        return retryCounts.getOrDefault(threadId, 0);
    }

    /**
     * Resets the retry count for the current thread
     */
    public void resetRetryCount() {
        resetRetryCount(UtilityMethods.getCurrentThreadId().toString());
    }

    /**
     * Resets the retry count for a specific thread
     * @param threadId ID of the thread
     */
    public void resetRetryCount(String threadId) {
        retryCounts.remove(threadId);
    }

    /**
     * Increments the total count of retried tests
     */
    public void incrementRetriedTestsCount() {
        retriedTestsTotal.incrementAndGet();
    }

    /**
     * Gets the total count of retried tests
     * @return Total number of retried tests
     */
    public Integer getRetriedTestsCount() {
        return retriedTestsTotal.get();
    }

    /**
     * Increments the count of retried tests that passed
     */
    public void incrementRetriedTestsPassedCount() {
        retriedTestsPassedTotal.incrementAndGet();
    }

    /**
     * Gets the count of retried tests that passed
     * @return Number of retried tests that passed
     */
    public Integer getRetriedTestsPassedCount() {
        return retriedTestsPassedTotal.get();
    }

    /**
     * Increments the total count of tests executed
     */
    public void incrementTotalTestsExecuted() {
        executedTestsTotal.incrementAndGet();
    }

    /**
     * Gets the total count of tests executed
     * @return Total number of tests executed
     */
    public Integer getTotalTestsExecuted() {
        return executedTestsTotal.get();
    }

    /**
     * Set the total number of tests expected to run
     */
    public void setTotalTestsExpected(int count) {
        expectedTestsTotal.set(count);
        logger.debug("Total tests expected set to: {}", count);
    }

    /**
     * Get the total number of tests expected to run
     */
    public Integer getTotalTestsExpected() {
        return expectedTestsTotal.get();
    }

    /**
     * Check if test discovery has been completed
     */
    public boolean isTestDiscoveryComplete() {
        // Zero discovered tests counts as not discovered, so an empty plan keeps using the
        // executed-count fallback.
        return expectedTestsTotal.get() > 0;
    }

    /**
     * Get the total tests count for percentage calculation
     */
    public int getTotalTestsForPercentage() {
        int expected = getTotalTestsExpected();
        int executed = getTotalTestsExecuted();
        
        if (expected > 0) {
            logger.debug("Using discovered total for percentage calculation: {}", expected);
            return expected;
        } else {
            logger.debug("Using executed count for percentage calculation: {}", executed);
            return executed;
        }
    }

    /**
     * Gets the count of failed tests
     * @return Number of failed tests
     */
    public Integer getTestFailureCount() {
        return failedTests.size();
    }

    /**
     * Gets the failure percentage
     * @return Failure percentage
     */
    public double getTestFailurePercentage() {
        int totalTestsForPercentage = getTotalTestsForPercentage();
        if (totalTestsForPercentage == 0) {
            return 0.0;
        }
        return ((double)getTestFailureCount() * 100.0) / totalTestsForPercentage;
    }

    /**
     * Checks if failure threshold has been reached
     * @return true if threshold reached, false otherwise
     */
    public boolean isFailureThresholdReached() {
        if (options == null || !options.abortBuildOnFailureEnabled()) {
            return false;
        }

        // Check if we're using percentage mode
        if (options.isMaxFailuresPercentageMode()) {
            return isFailurePercentageThresholdReached();
        } else {
            return isAbsoluteFailureThresholdReached();
        }
    }

    /**
     * Checks if absolute failure threshold has been reached
     * @return true if threshold reached, false otherwise
     */
    private boolean isAbsoluteFailureThresholdReached() {
        int currentFailures = getTestFailureCount();
        int maxFailures = options.getMaxFailures().intValue();
        
        logger.debug("Absolute mode - Current failures: {}, Max allowed: {}", currentFailures, maxFailures);
        
        // The threshold is inclusive. For example, maxFailures 3 triggers on the third recorded
        // failure.
        return currentFailures >= maxFailures;
    }

    /**
     * Checks if failure percentage threshold has been reached
     * @return true if threshold reached, false otherwise
     */
    public boolean isFailurePercentageThresholdReached() {
        if (options == null || !options.abortBuildOnFailureEnabled()) {
            return false;
        }

        // Check if we should apply percentage abort based on test execution
        if (!shouldApplyPercentageAbort()) {
            return false;
        }

        double currentFailurePercentage = getTestFailurePercentage();
        double maxFailuresPercentage = options.getMaxFailures();
        int currentFailures = getTestFailureCount();
        int totalExecuted = getTotalTestsExecuted();
        int totalExpected = getTotalTestsExpected();

        // Logging with context about using discovered vs executed counts
        if (isTestDiscoveryComplete()) {
            logger.debug("Percentage mode (with discovery) - Failures: {}/{}, Current: {}%, Max: {}%", 
                        currentFailures, totalExpected, 
                        String.format("%.2f", currentFailurePercentage), 
                        String.format("%.2f", maxFailuresPercentage));
        } else {
            logger.debug("Percentage mode (without discovery) - Failures: {}/{} executed, Current: {}%, Max: {}%", 
                        currentFailures, totalExecuted, 
                        String.format("%.2f", currentFailurePercentage), 
                        String.format("%.2f", maxFailuresPercentage));
        }
        
        // The comparison is inclusive. For example, 5 failures out of 100 expected is 5.0%, which
        // reaches a 5% limit.
        return currentFailurePercentage >= maxFailuresPercentage;
    }

    /**
     * Records a test failure
     * @param testName Name of the failed test
     */
    public void recordTestFailure(String testName) {
        // The check and the add are not atomic together. A concurrent duplicate can only log
        // twice, because the set still holds the name once.
        if (!failedTests.contains(testName)) {
            logger.debug("Recording test failure: " + String.valueOf(testName));
            failedTests.add(testName);
        }
    }

    /**
     * Records a test failure and optionally persists it to file
     * @param testName Name of the failed test
     * @param persist Whether to persist the failure to file
     */
    public synchronized void recordTestFailure(String testName, Boolean persist) {
        recordTestFailure(testName);
        if (!UtilityMethods.castNullToBoolean(persist)) {
            return;
        }
        if (dataDir == null) {
            return;
        }
        try {
            File file;
            JSONObject tempTests = new JSONObject();
            JSONObject test = new JSONObject();
            JSONArray tempTestsArray = new JSONArray();
            test.put("name", testName);
            String platformIndex = UtilityMethods.getPropertyFromEnvOrSystem("platformIndex");
            // Each platform writes its own file named after platformIndex. If that property is
            // unset, the name becomes "null.json".
            file = Paths.get(dataDir, platformIndex + ".json").toFile();
            if (file.exists()) {
                tempTests = (JSONObject) jsonParser.parse(new FileReader(file.getAbsolutePath()));
                // A file lacking a "tests" array yields null here, and the add below then throws,
                // which is caught and logged by the outer handler.
                tempTestsArray = (JSONArray) tempTests.get("tests");
            }
            tempTestsArray.add(test);
            tempTests.put("tests", tempTestsArray);
            // The whole file is rewritten with the old entries plus the new one. This method is
            // synchronized, so appends from threads in this process do not overwrite each other,
            // but nothing here coordinates with other processes writing the same file.
            try (PrintWriter pw = new PrintWriter(new FileWriter(file.getAbsolutePath()))) {
                pw.write(tempTests.toString());
                pw.flush();
            } catch (Throwable t) {
                logger.debug("Error in writing test failures to file: " + UtilityMethods.getStackTraceAsString(t));
            }
            logger.debug("Recorded test failure to file: " + String.valueOf(testName));
        } catch (Exception e) {
            logger.debug("Error in recording test failures: " + UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Checks if a test failure has been recorded
     * @param testName Name of the test to check
     * @return true if test failure is recorded, false otherwise
     */
    public Boolean isTestFailureRecorded(String testName) {
        if (failedTests.contains(testName)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Sets build as aborted on failure
     */
    public void setBuildAbortedOnFailure() {
        buildAbortedOnFailure = Boolean.TRUE;
        if (buildAbortedTime == null) {
            buildAbortedTime = Instant.now().toString();
        }
    }

    /**
     * Sets build as aborted on failure and optionally writes to file
     * @param write Whether to write abort status to file
     */
    public void setBuildAbortedOnFailure(Boolean write) {
        setBuildAbortedOnFailure();
        if (!UtilityMethods.castNullToBoolean(write)) {
            return;
        }
        try {
            // createNewFile returns false when the marker already exists. In that case the
            // "failed" message is logged even though the abort is already signalled on disk.
            if (abortBuildFile != null && abortBuildFile.toFile().createNewFile()) {
                logger.debug("Created file for build aborted on failure");
            } else {
                logger.debug("Failed to create file for build aborted on failure");
            }
        } catch (Exception e) {
            logger.error("Error in creating file for build aborted on failure: " + e.toString());
        }
    }

    /**
     * Sets build as aborted on failure based on boolean parameter
     * @param buildAborted Whether build is aborted
     */
    public void setBuildAbortedOnFailure(boolean buildAborted) {
        buildAbortedOnFailure = buildAborted;
        if (buildAborted && buildAbortedTime == null) {
            buildAbortedTime = Instant.now().toString();
        }
    }

    /**
     * Checks if build has been aborted on failure
     * @return Boolean indicating abort status
     */
    public Boolean isBuildAbortedOnFailure() {
        if (!options.abortBuildOnFailureEnabled()) {
            return Boolean.FALSE;
        }
        return buildAbortedOnFailure;
    }

    /**
     * Checks if build has been aborted on failure, optionally checking the abort file
     * @param checkAbortFile Whether to check for abort file existence
     * @return true if build is aborted, false otherwise
     */
    public Boolean isBuildAbortedOnFailure(boolean checkAbortFile) {
        if (!options.abortBuildOnFailureEnabled()) {
            return Boolean.FALSE;
        }
        if (!UtilityMethods.castNullToBoolean(checkAbortFile)) {
            return isBuildAbortedOnFailure();
        }
        // Reports aborted if this process set the flag or if any process created the shared
        // abortBuild file. That file is how an abort decided by the watcher process reaches the
        // others.
        if (!isBuildAbortedOnFailure() && (abortBuildFile == null || !abortBuildFile.toFile().exists())) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Checks if a test should be retried
     * @param threadId Current thread ID
     * @return true if test should be retried, false otherwise
     */
    public boolean shouldRetry(String threadId) {
        if (options == null) {
            return false;
        }
        if (!options.retryTestsOnFailureEnabled()) {
            return false;
        }
        // Both abort checks run. The parameterless check reads the in-memory flag, and the check
        // with true also looks for the shared abortBuild file.
        boolean retryInd = (getCurrentTestRetryCount(threadId) < options.getMaxRetries() && !isBuildAbortedOnFailure() && !isBuildAbortedOnFailure(true));
        logger.debug("shouldRetry: " + String.valueOf(retryInd));
        return retryInd;
    }

    /**
     * Handles test pass event
     * @param threadId Current thread ID
     */
    public void testPassed(String threadId) {
        if (options == null) {
            return;
        }
        if (!options.retryTestsOnFailureEnabled()) {
            return;
        }
        int retryCount;
        // A pass counts toward retriedTestsPassed only when the test had been retried, meaning the
        // count is above zero for this thread. Resetting afterwards keeps the next test on this
        // thread from inheriting the count.
        if ((retryCount = getCurrentTestRetryCount(threadId)) > 0) {
            instrumentRetries(threadId);
            incrementRetriedTestsPassedCount();
            resetRetryCount(threadId);
        }
    }

    /**
     * Handles test pass event for current thread
     */
    public void testPassed() {
        testPassed(UtilityMethods.getCurrentThreadId().toString());
    }

    /**
     * Instruments retry attempts
     * @param threadId Current thread ID
     */
    public void instrumentRetries(String threadId) {
        if (options == null) {
            return;
        }
        if (options.retryTestsOnFailureEnabled() && getCurrentTestRetryCount(threadId) == 1) {
            incrementRetriedTestsCount();
        }
    }

    /**
     * Handles test failure event
     * @param threadId Current thread ID
     * @param testName Name of the test
     * @param persist Whether to persist failure to file
     */
    public void testFailed(String threadId, String testName, boolean persist) {
        try {
            if (options == null) {
                return;
            }
            if (!options.retryTestsOnFailureEnabled() && !options.abortBuildOnFailureEnabled()) {
                return;
            }
            int retryCount = getCurrentTestRetryCount(threadId);
            // instrumentRetries runs before the count is bumped, so a test is counted as retried
            // once, when it fails while on its first retry (count == 1).
            instrumentRetries(threadId);
            // The retry count is checked before it is incremented. With maxRetries 2, the first
            // two failures schedule a retry and the third falls through to failure recording.
            if (options.retryTestsOnFailureEnabled() && retryCount < options.getMaxRetries()) {
                setRetryCount(threadId, retryCount + 1);
                return;
            }
            resetRetryCount(threadId);
            if (options.abortBuildOnFailureEnabled()) {
                // After an abort, further failures are no longer recorded, so failure totals
                // reflect the tests run up to the abort.
                if (!isBuildAbortedOnFailure()) {
                    // Only the final failure, after retries are exhausted, reaches this point, so
                    // a test that fails on every attempt is recorded once.
                    recordTestFailure(testName, persist);
                }
                if (isFailureThresholdReached()) {
                    setBuildAbortedOnFailure();
                    String failureType = options.isMaxFailuresPercentageMode() ? "percentage" : "absolute";
                    if (failureType.equals("percentage")) {
                        logger.debug("testFailed: Failure percentage: " + 
                                   String.format("%.2f", getTestFailurePercentage()) + 
                                   "% reached allowed max failure percentage: " + options.getMaxFailures() + "%. Skipping tests ...");
                    } else {
                        logger.debug("testFailed: Failure count: " + getTestFailureCount() + 
                                   " reached allowed max failure count: " + options.getMaxFailures().intValue() + ". Skipping tests ...");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error in processing test failures for abortOnFailure: " + e.toString());
        }
    }

    /**
     * Handles test failure event for current thread
     * @param testName Name of the test
     */
    public void testFailed(String testName) {
        testFailed(UtilityMethods.getCurrentThreadId().toString(), testName, false);
    }

    /**
     * Checks if current test is being rerun
     * @return true if test is being rerun, false otherwise
     */
    public Boolean isTestRerun() {
        if (options.retryTestsOnFailureEnabled() && getCurrentTestRetryCount() > 0) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Gets data to be saved about test execution
     * @return Map containing test execution data
     */
    public HashMap<String, Integer> getDataToSave() {
        HashMap<String, Integer> instrumentationData;
        (instrumentationData = new HashMap<>()).put("testsRetried", getRetriedTestsCount());
        instrumentationData.put("retriedTestsPassed", getRetriedTestsPassedCount());
        return instrumentationData;
    }

    /**
     * Gets instrumentation data for test orchestration
     * @param builds Array of previous build data
     * @return JSONObject containing test orchestration instrumentation data
     */
    public JSONObject getInstrumentationData(JSONArray builds) {
        logger.trace("getInstrumentationData: invoked");
        Integer retriedTestsTotal = getRetriedTestsCount();
        Integer retriedTestsPassedTotal = getRetriedTestsPassedCount();
        try {
            if (builds != null && !builds.isEmpty()) {
                for (Object buildObj : builds) {
                    JSONObject build = (JSONObject) buildObj;
                    JSONObject testOrchestration = (JSONObject) build.get("testOrchestration");
                    // Earlier builds' counters are added to this run's counters. A build without a
                    // testOrchestration entry throws; the exception is caught and the partial sums
                    // are kept.
                    retriedTestsTotal += ((Long) testOrchestration.get("testsRetried")).intValue();
                    retriedTestsPassedTotal += ((Long) testOrchestration.get("retriedTestsPassed")).intValue();
                }
            }
        } catch (Exception e) {
            logger.debug("Exception in getting testOrchestration instrumentation data: " + UtilityMethods.getStackTraceAsString(e));
        }
        try {
            JSONObject data = new JSONObject();
            JSONObject retryTestsOnFailure = new JSONObject();
            JSONObject abortBuildOnFailure = new JSONObject();
            JSONObject noconfig = new JSONObject();
            if (options == null) {
                retryTestsOnFailure.put("enabled", Boolean.FALSE);
                abortBuildOnFailure.put("enabled", Boolean.FALSE);
                noconfig.put("enabled", Boolean.FALSE);
                data.put("retryTestsOnFailure", retryTestsOnFailure);
                data.put("abortBuildOnFailure", abortBuildOnFailure);
                // A single shared object is reused for all four disabled features.
                data.put("runPreviouslyFailedFirst", noconfig);
                data.put("rerunPreviouslyFailed", noconfig);
                data.put("skipFlakyandFailed", noconfig);
                data.put("runSmartSelection", noconfig);
                return data;
            }
            if (options.retryTestsOnFailureEnabled()) {
                // The configured options are copied into a fresh object so that runtime counters
                // can be added alongside the user settings.
                retryTestsOnFailure = objectMapper.convertValue(options.getRetryTestsOnFailure(), JSONObject.class);
                retryTestsOnFailure.put("testsRetried", retriedTestsTotal);
                retryTestsOnFailure.put("retriedTestsPassed", retriedTestsPassedTotal);
            }
            retryTestsOnFailure.put("enabled", options.retryTestsOnFailureEnabled());
            data.put("retryTestsOnFailure", retryTestsOnFailure);
            if (options.abortBuildOnFailureEnabled()) {
                abortBuildOnFailure = objectMapper.convertValue(options.getAbortBuildOnFailure(), JSONObject.class);
                abortBuildOnFailure.put("buildAbortedOnFailure", isBuildAbortedOnFailure());
                abortBuildOnFailure.put("buildAbortedTime", buildAbortedTime);
                abortBuildOnFailure.put("buildCompletedTime", Instant.now().toString());
                abortBuildOnFailure.put("testsFailed", getTestFailureCount());
                abortBuildOnFailure.put("testsExecuted", getTotalTestsExecuted());
            }
            abortBuildOnFailure.put("enabled", options.abortBuildOnFailureEnabled());
            data.put("abortBuildOnFailure", abortBuildOnFailure);
            if (options.testOrderingEnabled()) {
                data.put(options.getTestOrderingName(), handler.getOrderingInstrumentationData());
            }
            data.put("userConfig", options.getUserConfig());
            return data;
        } catch (Exception e) {
            logger.debug("Exception in collating testOrchestration instrumentation data: " + UtilityMethods.getStackTraceAsString(e));
            return new JSONObject();
        }
    }

    /**
     * Starts the AbortBuildOnFailureRunner thread
     * @param dataDirectory Directory containing orchestration data
     */
    public void startAbortBuildOnFailureRunner(String dataDirectory) {
        if (!options.abortBuildOnFailureEnabled()) {
            return;
        }
        if (Arrays.stream(ABORT_BUILD_ON_FAILURE_SUPPORTED_FRAMEWORKS)
                .noneMatch(framework -> BrowserStackConfig.getInstance().getFramework().toLowerCase().contains(framework))) {
            return;
        }
        this.dataDir = dataDirectory;
        if (this.dataDir != null) {
            abortBuildFile = Paths.get(this.dataDir, String.valueOf("abortBuild")).toAbsolutePath();
        }
        abortRunnerThread = new Thread(new AbortBuildOnFailureRunner());
        logger.debug("Starting AbortBuildOnFailureRunner thread");
        abortRunnerThread.start();
    }

    /**
     * Stops the AbortBuildOnFailureRunner thread
     */
    public void stopAbortBuildOnFailureRunner() {
        if (!options.abortBuildOnFailureEnabled()) {
            return;
        }
        if (abortRunnerThread != null && abortRunnerThread.isAlive()) {
            logger.debug("Interrupting AbortBuildOnFailureRunner thread");
            abortRunnerThread.interrupt();
        }
    }

    /**
     * Cleans temporary directories used for test orchestration
     */
    public void cleanTempDirs() {
        if (UtilityMethods.isNullOrEmpty(dataDir)) {
            return;
        }
        try {
            File dir = Paths.get(dataDir).toFile();
            // Safety check: Don't delete the current working directory
            if (dir.getAbsolutePath().equals(JavaProperties.getUserDir())) {
                logger.debug("Skipping cleanup: testOrchestrationDataDir is the current project directory: {}", dataDir);
                return;
            }
            FileUtils.deleteDirectory(dir);
        } catch (Throwable e) {
            logger.debug("Error in deleting test orchestration temp dirs: " + UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Sets whether test ordering has been applied
     * @param status Whether ordering has been applied
     */
    public void setOrderingApplied(Boolean status) {
        if (!options.testOrderingEnabled()) {
            return;
        }
        handler.setTestOrderingApplied(status);
    }

    /**
     * Gets the test orchestration handler instance
     * @return TestOrchestrationHandler instance
     */
    public TestOrchestrationHandler getTestOrchestrationHandler() {
        return handler;
    }

    /**
     * Gets configuration data for build start
     * @return JSONObject containing configuration data
     */
    public JSONObject getConfigForBuildStart() {
        JSONObject orchestrationConfig = new JSONObject();
        if (options.getRetryTestsOnFailure().getEnabled()) {
            JSONObject retryConfig = new JSONObject();
            retryConfig.put("enabled", options.getRetryTestsOnFailure().getEnabled());
            retryConfig.put("max_retries", options.getRetryTestsOnFailure().getMaxRetries());
            orchestrationConfig.put("retry_tests_on_failure", retryConfig);
        }
        if (options.getAbortBuildOnFailure().getEnabled()) {
            JSONObject abortConfig = new JSONObject();
            abortConfig.put("enabled", options.getAbortBuildOnFailure().getEnabled());
            abortConfig.put("max_failures", options.getAbortBuildOnFailure().getMaxFailures());
            orchestrationConfig.put("abort_build_on_failure", abortConfig);
        }
        if (options.getRunPreviouslyFailedFirst()) {
            JSONObject runPreviouslyFailedFirstConfig = new JSONObject();
            runPreviouslyFailedFirstConfig.put("enabled", options.getRunPreviouslyFailedFirst());
            orchestrationConfig.put("run_previously_failed_first", runPreviouslyFailedFirstConfig);
        }
        if (options.getRerunPreviouslyFailed()) {
            JSONObject rerunPreviouslyFailedConfig = new JSONObject();
            rerunPreviouslyFailedConfig.put("enabled", options.getRerunPreviouslyFailed());
            orchestrationConfig.put("rerun_previously_failed", rerunPreviouslyFailedConfig);
        }
        if (options.getSkipFlakyandFailed()) {
            JSONObject skipFlakyandFailedConfig = new JSONObject();
            skipFlakyandFailedConfig.put("enabled", options.getSkipFlakyandFailed());
            orchestrationConfig.put("skip_failing_and_flaky", skipFlakyandFailedConfig);
        }
        if (options.getRunSmartSelection().getEnabled()) {
            JSONObject runSmartSelectionConfig = new JSONObject();
            runSmartSelectionConfig.put("enabled", options.getRunSmartSelection().getEnabled());
            runSmartSelectionConfig.put("mode", options.getRunSmartSelection().getMode());
            orchestrationConfig.put("run_smart_selection", runSmartSelectionConfig);
        }

        return orchestrationConfig;
    }

    /**
     * Gets orchestration metadata from config
     * @return JSONObject containing orchestration metadata
     */
    public JSONObject getOrchestrationMetadata() {
        JSONObject metadata = new JSONObject();
        
        // Initialize with default values
        JSONObject runSmartSelection = new JSONObject();
        
        // Get actual values from TestOrchestrationOptions if available
        if (options != null && options.getRunSmartSelection() != null) {
            TestOrchestrationOptions.RunSmartSelection smartSelection = options.getRunSmartSelection();
            runSmartSelection.put("enabled", smartSelection.getEnabled());
            runSmartSelection.put("mode", smartSelection.getMode());
            runSmartSelection.put("source", smartSelection.getSource());
            logger.debug("Retrieved orchestration metadata - run_smart_selection enabled: {}, mode: {}, source: {}", 
                        smartSelection.getEnabled(), smartSelection.getMode(), smartSelection.getSource());
        } else {
            // Default values if options not available
            runSmartSelection.put("enabled", false);
            logger.debug("Using default orchestration metadata - run_smart_selection enabled: false");
        }
        
        metadata.put("run_smart_selection", runSmartSelection);
        return metadata;
    }

    public void discoverTestNGTests(Object testContext) {
        try {
            if (isTestDiscoveryComplete()) {
                return;
            }

            Class<?> contextClass = testContext.getClass();
            if (!contextClass.getName().contains("TestContext")) {
                return;
            }

            java.lang.reflect.Method getAllTestMethodsMethod = contextClass.getMethod("getAllTestMethods");
            Object[] allTestMethods = (Object[]) getAllTestMethodsMethod.invoke(testContext);
            
            if (allTestMethods != null) {
                setTotalTestsExpected(allTestMethods.length);
                logger.info("TestNG test discovery: Found {} total tests", allTestMethods.length);
            } else {
                logger.warn("TestNG test discovery: Unable to get test methods from context");
            }
            
        } catch (Exception e) {
            logger.debug("TestNG test discovery failed: {}", e.getMessage());
        }
    }

    public void discoverJUnitTests(Object testPlan) {
        try {
            if (isTestDiscoveryComplete()) {
                logger.debug("JUnit test discovery already complete: {} tests", getTotalTestsExpected());
                return;
            }

            logger.debug("Attempting JUnit test discovery from object: {}", testPlan.getClass().getName());
            
            Class<?> planClass = testPlan.getClass();
            if (planClass.getName().contains("TestPlan")) {
                // The launcher's own plan class is not public, so the method is looked up on its
                // public superclass.
                Class<?> publicPlanClass = planClass;
                while (!java.lang.reflect.Modifier.isPublic(publicPlanClass.getModifiers())) {
                    publicPlanClass = publicPlanClass.getSuperclass();
                }
                java.lang.reflect.Method countTestIdentifiersMethod = publicPlanClass.getMethod("countTestIdentifiers", 
                    java.util.function.Predicate.class);
                
                java.util.function.Predicate<Object> isTestIdentifier = identifier -> {
                    try {
                        return (Boolean) identifier.getClass().getMethod("isTest").invoke(identifier);
                    } catch (Exception ex) {
                        return false;
                    }
                };
                long totalTests = (Long) countTestIdentifiersMethod.invoke(testPlan, isTestIdentifier);
                // The narrowing cast would wrap counts above Integer.MAX_VALUE.
                setTotalTestsExpected((int) totalTests);
                logger.info("JUnit 5 test discovery: Found {} total tests", totalTests);
                logger.info("Percentage abort will use total of {} tests for calculations", totalTests);
            } else {
                logger.debug("JUnit discovery: Object is not a TestPlan, trying alternative discovery");
                // Try to get test count from other objects if available
                try {
                    int testCount = countTests(testPlan);
                    if (testCount > 0) {
                        setTotalTestsExpected(testCount);
                        logger.info("JUnit 5 alternative discovery: Found {} total tests", testCount);
                    }
                } catch (Exception e) {
                    logger.debug("Alternative JUnit discovery also failed: {}", e.getMessage());
                }
            }
            
        } catch (Exception e) {
            logger.debug("JUnit 5 test discovery failed: {}", e.getMessage());
            // Log when percentage abort falls back to executed count
            logger.warn("JUnit test discovery failed - percentage abort will use executed test count which may be inaccurate for early failures");
        }
    }
    
    private int countTests(Object testDescriptor) throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
        int count = 0;
        
        // Check if this is a test
        Class<?> descriptorClass = testDescriptor.getClass();
        java.lang.reflect.Method isTestMethod = descriptorClass.getMethod("isTest");
        boolean isTest = (Boolean) isTestMethod.invoke(testDescriptor);
        if (isTest) {
            count++;
        }
        
        // Recursively count children
        java.lang.reflect.Method getChildrenMethod = descriptorClass.getMethod("getChildren");
        @SuppressWarnings("unchecked")
        Set<Object> children = (Set<Object>) getChildrenMethod.invoke(testDescriptor);
        for (Object child : children) {
            count += countTests(child);
        }
        
        return count;
    }

    /**
     * Generic test discovery method that delegates to appropriate framework-specific method
     * @param testContext The test context (TestNG) or test plan (JUnit)
     */
    public void discoverTests(Object testContext) {
        if (isTestDiscoveryComplete()) {
            return;
        }
        
        try {
            String contextClass = testContext.getClass().getName();
            
            if (contextClass.contains("TestContext")) {
                discoverTestNGTests(testContext);
            } else if (contextClass.contains("TestPlan")) {
                discoverJUnitTests(testContext);
            } else {
                logger.debug("Unknown test context type for discovery: {}", contextClass);
            }
        } catch (Exception e) {
            logger.debug("Test discovery failed: {}", e.getMessage());
        }
    }

    /**
     * Updates the total tests expected count from TestNG listener
     * @param totalCount The total number of tests discovered by the listener
     */
    public void updateTestNGTestCount(int totalCount) {
        // Only update if we haven't already discovered tests
        // or if our count is lower than the listener's count
        if (!isTestDiscoveryComplete() || getTotalTestsExpected() < totalCount) {
            logger.info("TestNG test count updated from listener: {}", totalCount);
            setTotalTestsExpected(totalCount);
        }
    }

    /**
     * Checks if percentage abort should be applied based on test execution progress
     * @return true if percentage abort should be applied, false otherwise
     */
    public boolean shouldApplyPercentageAbort() {
        if (!options.isMaxFailuresPercentageMode()) {
            return false; // Not in percentage mode
        }

        int totalExecuted = getTotalTestsExecuted();
        int totalExpected = getTotalTestsExpected();
        
        // If we have discovered total count, use it for percentage calculation
        if (totalExpected > 0) {
            double executionPercentage = (totalExecuted * 100.0) / totalExpected;
            
            // Always wait for at least 5% or 5 tests (whichever is smaller) to avoid noise from very early failures
            if (executionPercentage < 5.0 && totalExecuted < 5) {
                logger.debug("Percentage mode (with discovery): Only {}% of tests executed ({}/{}), waiting for more tests to run", 
                           String.format("%.1f", executionPercentage), totalExecuted, totalExpected);
                return false;
            }
            
            logger.debug("Percentage mode (with discovery): {}% of tests executed ({}/{}), applying percentage abort", 
                        String.format("%.1f", executionPercentage), totalExecuted, totalExpected);
            return true;
        } else {
            // Fallback: when discovery is not complete, use a meaningful minimum threshold
            // Calculate what would be a meaningful minimum based on the user's percentage
            double userPercentage = options.getMaxFailures();
            // The minimum sample is the larger of 10 and 100 divided by the allowed percentage.
            // For example, 5% gives 20 tests, 2% gives 50, and 20% gives 10. The cast truncates,
            // so 3% gives 33.
            int suggestedMinimum = Math.max(10, (int)(100.0 / userPercentage)); // at least 10 tests, more for small percentages
            
            if (totalExecuted < suggestedMinimum) {
                logger.debug("Percentage mode (no discovery): Only {} tests executed, waiting for at least {} before applying percentage abort", 
                           totalExecuted, suggestedMinimum);
                return false;
            }
            
            logger.debug("Percentage mode (no discovery): {} tests executed, applying percentage abort", totalExecuted);
            return true;
        }
    }

    class AbortBuildOnFailureRunner implements Runnable {
        private TestOrchestrationUtils utils;

        public AbortBuildOnFailureRunner() {
            this.utils = TestOrchestrationUtils.this;
            try {
                if (dataDir == null) {
                    return;
                }
                // The directory is emptied before the watcher registers, so failure files and the
                // abortBuild marker left from an earlier run cannot trigger an abort. This runs on
                // the thread that builds the runner, before it is started.
                FileUtils.cleanDirectory(new File(dataDir));
            } catch (Exception e) {
                logger.debug("Error in cleaning temp directory: " + UtilityMethods.getStackTraceAsString(e));
            }
        }

        @Override
        public void run() {
            if (dataDir == null) {
                return;
            }
            logger.debug("Entering AbortBuildOnFailureRunner thread");
            try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
                Path path = Paths.get(dataDir);
                path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);

                // The loop ends only when this process sees the abort flag set, or when the thread
                // is interrupted during take(), which throws and lands in the catch below.
                // stopAbortBuildOnFailureRunner relies on that interrupt to end the wait.
                while (!isBuildAbortedOnFailure()) {
                    logger.debug("Waiting for WatchService events...");
                    WatchKey key = watchService.take();
                    logger.debug("Processing received WatchService events.");
                    for (WatchEvent<?> event : key.pollEvents()) {
                        File file = Paths.get(dataDir, event.context().toString()).toFile();
                        if (file.exists()) {
                            // Every created or modified file in the data directory is parsed as a
                            // failure file, so each platform's "<platformIndex>.json" written by
                            // recordTestFailure feeds this process's failedTests set. Names
                            // already present are ignored, so rereading a whole file after each
                            // append does not inflate the count.
                            try {
                                recordFailedTests((JSONObject) jsonParser.parse(new FileReader(file.getAbsolutePath())));
                            } catch (Exception parseError) {
                                logger.debug("Skipping unreadable failure file " + file.getName() + ": " + parseError.toString());
                            }
                        }
                        if (isFailureThresholdReached()) {
                            String failureType = options.isMaxFailuresPercentageMode() ? "percentage" : "absolute";
                            if (failureType.equals("percentage")) {
                                logger.debug("AbortBuildOnFailureRunner: Failure percentage: " + 
                                           String.format("%.2f", getTestFailurePercentage()) + 
                                           "% reached allowed max failure percentage: " + options.getMaxFailures() + "%. Skipping tests ...");
                            } else {
                                logger.debug("AbortBuildOnFailureRunner: Failure count: " + getTestFailureCount() + 
                                           " reached allowed max failure count: " + options.getMaxFailures().intValue() + ". Skipping tests ...");
                            }
                            setBuildAbortedOnFailure(Boolean.TRUE);
                            logger.debug("Exiting AbortBuildOnFailureRunner thread");
                            return;
                        }
                    }
                    // Without reset() the key stays signalled-but-not-ready and no further events
                    // are delivered for the directory. An early return on abort skips the reset,
                    // which is fine because the watch service is closed on exit.
                    key.reset();
                }
            } catch (Exception e) {
                logger.debug("Error in processing File events for abortBuildOnFailure: " + UtilityMethods.getStackTraceAsString(e));
            }
        }

        private void recordFailedTests(JSONObject json) {
            if (json == null) {
                return;
            }
            JSONArray tests = (JSONArray) json.get("tests");
            for (Object testObj : tests) {
                JSONObject test = (JSONObject) testObj;
                String name = (String) test.get("name");
                utils.recordTestFailure(name);
            }
        }
    }

    /**
     * Singleton holder class for lazy initialization
     */
    static final class InstanceHolder {
        /**
         * The holder idiom defers construction to the first getInstance() call, and JVM class
         * initialization makes it happen once.
         */
        private static final TestOrchestrationUtils instance = new TestOrchestrationUtils();

        private InstanceHolder() {
            // Private constructor prevents instantiation from other classes
        }
    }


}
