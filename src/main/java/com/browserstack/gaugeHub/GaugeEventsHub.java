/*
 * Turns Gauge lifecycle callbacks into JSON test-run, hook-run and log events and sends them to
 * the shared listener, while also updating the remote driver's session name and status. Each
 * callback runs on the thread that executes the scenario. Per-thread state is held in three maps
 * keyed by thread id: step maps, a GaugeContainer, and the step texts expected for the scenario.
 * scenarioStarted creates these entries, stepStarted and stepFinished add to them and update them,
 * and scenarioFinished reads them to fill in skipped steps and build the result before removing
 * them. So on one thread, scenarioStarted must come first and scenarioFinished last. The static
 * fields gaugeRunActive, specsDirectory and processedScenarios are shared by all threads and live
 * for the whole run.
 */
package com.browserstack.gaugeHub;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.gaugeListeners.GaugeReportParser;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyUtils;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.GaugeContainer;
import com.browserstack.utils.GaugeTestLifecycleTracker;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.utils.CustomTagManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Direct event hub for Gauge framework
 * Handles Gauge-specific events directly.
 */
public class GaugeEventsHub {
    
    /**
     * Test event listener interface for communicating with BrowserStack test reporting
     */
    private static final ServiceInterface testListener = Listener.getInstance();
    
    /**
     * Logger instance for this class
     */
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(GaugeEventsHub.class);

    /**
     * Thread-safe mapping of threads to their corresponding step data lists
     * Used to track test steps during execution for different threads
     */
    private static final Map<Long, List<Map<String, Object>>> threadStepsMap = new ConcurrentHashMap<>();
    /**
     * GaugeContainer for the scenario running on each thread. It is created in scenarioStarted and
     * removed in scenarioFinished. Event meta, hooks, tags and start time are read from it.
     */
    private static final Map<Long, GaugeContainer> containersByThread = new ConcurrentHashMap<>();
    /**
     * Trimmed step texts expected for each thread's scenario. They are seeded from eventsData,
     * grown by stepStarted when a new text appears, and may be replaced by a longer parsed list on
     * failure. scenarioFinished compares this list with the executed steps to find skipped steps.
     */
    private static final Map<Long, List<String>> scenarioStepsByThread = new ConcurrentHashMap<>();

    /**
     * Identifiers of the form filePath::scenarioName for every scenario started in this JVM. The
     * shown code never removes an entry, so the set only grows during the run. It is a concurrent
     * key set so that parallel threads can add to it and read it without locking.
     */
    private static final Set<String> processedScenarios = ConcurrentHashMap.newKeySet();
    
    /**
     * Flag to track if we're in a Gauge run context
     * Set to true when first Gauge execution is detected
     */
    private static volatile boolean gaugeRunActive = false;
    
    /**
     * Captured specs directory from Gauge execution
     * Stored from scenario file paths during execution
     */
    private static volatile String specsDirectory = null;
    
    /**
     * Determine if this is a Gauge run or not based on configuration.
     * When gaugeRunActive is still false but framework is set to gauge in config,
     * we treat it as active for CLI-based flows.
     */
    public static boolean isGaugeRun() {
        // Once any scenarioStarted call has set the flag, the configuration is no longer
        // consulted.
        if (gaugeRunActive) {
            return true;
        }
        // Fallback: detect gauge via BrowserStackConfig for CLI runs
        return "gauge".equalsIgnoreCase(BrowserStackConfig.getInstance().getFramework());
    }

    /**
     * Generate a unique identifier for a scenario.
     * @param specName Specification name
     * @param scenarioName Scenario name
     * @return Unique scenario identifier string
     */
    public static String getScenarioIdentifier(String specName, String scenarioName) {
        // Returns null if either part is missing. isScenarioProcessed treats null as "not
        // processed", so such scenarios are never tracked.
        if (specName == null || scenarioName == null) {
            return null;
        }
        // Example: "/proj/specs/login.spec" and "Valid login" give "/proj/specs/login.spec::Valid
        // login". scenarioStarted passes the spec file path as the first argument, not the spec
        // heading.
        return specName + "::" + scenarioName;
    }
    
    /**
     * Check if a scenario has already been processed.
     * @param scenarioIdentifier The scenario identifier from getScenarioIdentifier()
     * @return true if scenario has been processed, false otherwise
     */
    public static boolean isScenarioProcessed(String scenarioIdentifier) {
        // A null identifier short-circuits to false before the set is queried.
        return scenarioIdentifier != null && processedScenarios.contains(scenarioIdentifier);
    }
    
    /**
     * Get the captured specs directory from Gauge execution.
     */
    public static String getSpecsDirectory() {
        // Lookup order: the value captured from a scenario file path, then the gauge_specs_dir
        // environment variable, then the system property of the same name. The first non-blank
        // value is cached in the field, so later calls return it without another lookup.
        if (specsDirectory != null) {
            return specsDirectory;
        }
        
        // Fallback: Try to get from environment or system properties
        String envDir = System.getenv("gauge_specs_dir");
        // Values that are empty or whitespace only are ignored, and the lookup moves on to the
        // next source.
        if (envDir != null && !envDir.trim().isEmpty()) {
            specsDirectory = envDir;
            logger.debug("[GaugeEventsHub] Captured specs directory from environment: {}", specsDirectory);
            return specsDirectory;
        }
        
        String systemDir = System.getProperty("gauge_specs_dir");
        if (systemDir != null && !systemDir.trim().isEmpty()) {
            specsDirectory = systemDir;
            logger.debug("[GaugeEventsHub] Captured specs directory from system property: {}", specsDirectory);
            return specsDirectory;
        }
        
        // Reached when neither source gives a non-blank value, so the field is still unset and
        // callers get null.
        return specsDirectory;
    }

    /**
     * Sets up per-thread state and reports TestRunStarted. The order is: lifecycle-tracker
     * handling, sync, log capture, fresh step lists, specs directory, processed id, container,
     * test UUID, session name, then the event and finally the accessibility scan start.
     * prepareTestEvents reads the container and the UUID, so both must exist before the event is
     * built.
     */
    public static void scenarioStarted(HashMap<String, Object> eventsData) {
        logger.debug("[GaugeEventsHub] scenarioStarted called for: {} in Thread: {}", eventsData.get("scenarioName"), Thread.currentThread().getId());
        
        // Handle GaugeTestOpsSession scenario initialization - only reset state if no existing driver
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        // In a GaugeTestOps session with a live driver, only the driver-quit flag is cleared and
        // the creation count is kept, so that a later step does not create a second driver.
        // Without a live driver, the tracker is fully reset.
        if (browserStackConfig.isGaugeTestOpsSession()) {
            TestNgCurrentRemoteWebdriver existingDriver = getCurrentDriver();
            if (existingDriver != null && existingDriver.getSessionId() != null) {
                // Preserve existing driver state
                GaugeTestLifecycleTracker.setDriverQuitInStep(false);
                logger.debug("[GaugeEventsHub] Existing driver found (session: {}), only reset driverQuitInStep but preserve creation count to prevent duplicate driver creation", existingDriver.getSessionId());
            } else {
                // No driver - complete reset
                GaugeTestLifecycleTracker.reset();
                logger.debug("[GaugeEventsHub] No existing driver found, reset GaugeTestLifecycleTracker completely");
            }
        } else {
            logger.debug("[GaugeEventsHub] Not a Gauge TestOps session, skipping GaugeTestLifecycleTracker operations");
        }
        
        // The driver is looked up again after the tracker handling. The lookup is per thread
        // through BrowserStackDriverMap.
        TestNgCurrentRemoteWebdriver driver = getCurrentDriver();

        if (driver != null) {
            logger.debug("[GaugeEventsHub] testNgCurrentRemoteWebdriver session id: {}", driver.getSessionId());
            // The sync for a live driver is sent before any scenario event for this thread goes
            // out.
            ObservabilityUtilityMethods.sendSync(driver, browserStackConfig);
        } else {
            logger.debug("[GaugeEventsHub] testNgCurrentRemoteWebdriver is null, could not send O11ySync");
        }
        
        // From here on, isGaugeRun answers true without reading the framework from the
        // configuration.
        gaugeRunActive = true;
        // Log capture starts only in TestOps sessions. Any Throwable is written through
        // observabilityDebug and does not stop the rest of scenario setup.
        try {
            if (BrowserStackConfig.getInstance() != null && BrowserStackConfig.getInstance().isTestOpsSession()) {
                LogReportingAPI.startLogCapture();
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString() + "]" +
                            "[ OBSERVABILITY ] Exception in patching log stream : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
        // The thread id keys all three maps. A thread that runs several scenarios in turn reuses
        // the same key, so each put below replaces whatever the previous scenario left.
        long threadId = Thread.currentThread().getId();
        
        // Start a fresh step list for this thread
        threadStepsMap.put(threadId, new ArrayList<>());
        
        // Store scenario steps from eventsData for this thread
        List<String> scenarioSteps = extractScenarioSteps(eventsData);
        // extractScenarioSteps always returns a new mutable ArrayList, which stepStarted later
        // appends dynamic steps to.
        scenarioStepsByThread.put(threadId, scenarioSteps);
        logger.debug("[GaugeEventsHub] Stored {} scenario steps for thread: {}", scenarioSteps.size(), threadId);
        
        // Extract specs directory and scenario identifier for duplicate prevention
        String specName = (String) eventsData.get("specName");
        String filePath = (String) eventsData.get("filePath");
        String scenarioName = (String) eventsData.get("scenarioName");
        
        // Capture specs directory from scenario file path
        if (filePath != null && specsDirectory == null) {
            try {
                // Only the first scenario that has a path sets the shared directory, and it uses
                // the parent of the spec file. For example, "/proj/specs/login.spec" gives
                // "/proj/specs". Scenarios in other directories later leave it unchanged.
                Path path = Paths.get(filePath);
                Path parent = path.getParent();
                if (parent != null) {
                    specsDirectory = parent.toString();
                    logger.debug("[GaugeEventsHub] Captured specs directory: {}", specsDirectory);
                }
            } catch (Exception e) {
                logger.debug("[GaugeEventsHub] Failed to extract specs directory from path: {}", filePath);
            }
        }
        
        // Track scenario as processed to prevent duplicates
        String scenarioId = getScenarioIdentifier(filePath, scenarioName);
        // The identifier uses the file path rather than the spec heading, so two spec files with
        // the same heading and scenario name stay distinct.
        if (scenarioId != null) {
            processedScenarios.add(scenarioId);
            logger.debug("[GaugeEventsHub] Tracking scenario as processed: {}", scenarioId);
        }
        // These casts check only that the value is a List. Either list may be null when eventsData
        // lacks the key, and the container receives it as is.
        List<String> specTags = (List<String>) eventsData.get("specTagsList");
        List<String> scenarioTags = (List<String>) eventsData.get("scenarioTagsList");

        // Initialize container for this thread
        GaugeContainer container = new GaugeContainer(specName, filePath, scenarioName, specTags, scenarioTags);
        // The container starts empty of steps and hooks. stepStarted, stepFinished and hookStarted
        // fill it while the scenario runs.
        containersByThread.put(threadId, container);
        logger.debug("[GaugeEventsHub] Created step list and GaugeContainer for thread: {}", threadId);
        
        // Generate and store UUID
        String uuid = UUID.randomUUID().toString();
        // Registers a fresh random UUID as this thread's current test. prepareTestEvents reads it
        // back through getTestForCurrentThread and stores it again keyed by the int thread id.
        CurrentTestMap.addToCurrentTestMapFromThreadId(uuid, null);
        
        // Store the scenario name for session naming
        BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
        // The long thread id is narrowed to int for the session-name map. A missing scenarioName
        // is stored as an empty string.
        BrowserStackDriverMap.addToSessionNameMap((int) Thread.currentThread().getId(),
                Objects.toString(eventsData.get("scenarioName"), ""));
        
        // Create and send TestRunStarted event immediately
        JSONObject testStartedEvent = prepareTestEvents(
                eventsData, "TestRunStarted", CurrentTestMap.getTestForCurrentThread());
        logger.debug("[GaugeEventsHub] Sending TestRunStarted event to Observability");
        logger.debug("Final Test Event: {}", testStartedEvent.toJSONString());
        // TestRunStarted is sent in both branches below, before the accessibility scan start is
        // called.
        testListener.testStarted(testStartedEvent);

        // Without a driver, the scan start is still called with nulls and the full eventsData, and
        // the method returns without logging a scan result.
        if (driver == null) {
            logger.debug("[GaugeEventsHub] No RemoteWebDriver found for current thread");
            AccessibilityUtilityMethods.onAccessibilityScanStart(null, null, null, eventsData);
            return;
        }
        // Returns a Boolean that is only logged here. The same call is repeated in stepStarted for
        // each step.
        Boolean scanStarted = AccessibilityUtilityMethods.onAccessibilityScanStart(
                driver.getRemoteWebDriver(), browserstackConfig, null, eventsData);
        
        logger.info("Accessibility Scan started: {}", scanStarted);
    }

    /**
     * Closes the scenario on this thread. Here result is true when the scenario failed. It names
     * the session and sets its status, sends platform details and the sync, runs the test-case
     * capture, fills in skipped steps for failures, builds the result, sends TestRunFinished, then
     * clears the per-thread entries. It must run on the same thread as scenarioStarted, because
     * every piece of state it reads is keyed by the current thread id.
     */
    public static void scenarioFinished(HashMap<String, Object> eventsData, boolean result) {
        logger.debug("[GaugeEventsHub] scenarioFinished called for: {}, isFailed: {}", eventsData.get("scenarioName"), result);
        
        long threadId = Thread.currentThread().getId();
        TestNgCurrentRemoteWebdriver driver = getCurrentDriver();
        
        // Check if driver was quit intentionally in a step (GaugeTestOpsSession only)
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        // Outside GaugeTestOps sessions the flag stays false, and the driver is always treated as
        // still running.
        boolean driverQuitInStep = false;
        if (browserStackConfig.isGaugeTestOpsSession()) {
            driverQuitInStep = GaugeTestLifecycleTracker.isDriverQuitInStep();
            if (driverQuitInStep) {
                logger.info("[GaugeEventsHub] Driver was quit intentionally within a step. Skipping session status setting to prevent zombie session creation, but continuing with test reporting.");
            }
        }
        if (driver != null) {
            // Mark session name
            String name = Objects.toString(eventsData.get("scenarioName"), "");
            // An empty or missing scenario name skips both ways of naming the session.
            if (!name.isEmpty()) {
                if (!driverQuitInStep) {
                    // Normal flow - driver still alive
                    driver.updateSessionName(name);
                } else {
                    // Driver was quit - use REST API to mark session name
                    String sessionId = driver.getSessionId();
                    if (sessionId != null && !sessionId.isEmpty()) {
                        // After the driver was quit in a step, the name is set through a REST call
                        // keyed by the remembered session id instead of through the driver. This
                        // is skipped when there is no id.
                        SeleniumMethodUtils.markSessionNameRestApi(sessionId, name);
                    }
                }
                logger.debug("[GaugeEventsHub] Marked session name: {}", name);
            }
            
            // Set session status
            // Skip session status setting if driver was quit intentionally in a step
            if (!driverQuitInStep) {
                // result is true when the scenario failed, which is the reverse of what the name
                // suggests.
                // A passed scenario never overwrites an earlier status, so a failure on a session
                // that several scenarios share sticks.
                if (result) {
                    driver.setSessionStatus("failed");
                } else if (driver.getSessionStatus() == null) {
                    driver.setSessionStatus("passed");
                }
            }
        }
        
        // Send platform details and observability sync event
        if (driver != null && !driverQuitInStep) {
            // Platform details read capabilities from the running driver, so this whole block is
            // skipped once the driver was quit in a step.
            logger.debug("[GaugeEventsHub] Sending platform details to Observability");
            ObservabilitySeleniumUtilityMethods.sendPlatformDetails(
                driver.getRemoteWebDriver(),
                driver.getRemoteWebDriver().getCapabilities()
            );
            ObservabilityUtilityMethods.sendSync(driver, browserStackConfig);


            // Capture runs only when the configured capture mode is TESTCASE. The AUTO mode is
            // handled per step in stepFinished.
            capturePercyForGauge(driver, Objects.toString(eventsData.get("scenarioName"), ""), PercyCaptureMode.TESTCASE, "testcase");
        }
        
        // Handle skipped steps for failed scenarios
        String testUuid = CurrentTestMap.getTestForCurrentThread();
        // The UUID is read here, before the CurrentTestMap entry is removed at the end of this
        // method, and it becomes the uuid of the finished event.
        logger.debug("[GaugeEventsHub] Current test UUID: {}", testUuid);
        
        // Skipped-step reconstruction runs only for failed scenarios. Every exception inside it is
        // caught and logged, so TestRunFinished is still sent.
        if (result) {
            logger.debug("[GaugeEventsHub] Processing skipped steps for failed scenario on thread: {}", threadId);
            try {
                List<String> storedScenarioSteps = scenarioStepsByThread.get(threadId);
                List<Map<String, Object>> executedSteps = threadStepsMap.get(threadId);
                GaugeContainer container = containersByThread.get(threadId);
                
                // Try to get the complete step list for the scenario
                if (container != null) {
                    String filePath = container.getSpecFilePath();
                    String scenarioName = container.getScenarioName();
                    
                    if (filePath != null && scenarioName != null) {
                        logger.debug("[GaugeEventsHub] Attempting to get complete step list for scenario '{}' using JSON-first approach", scenarioName);
                        try {
                            // Use the JSON-first approach
                            List<String> parsedSteps = GaugeReportParser.getStepsForScenario(filePath, scenarioName);
                            // The parsed list replaces the stored one only when it is longer. For
                            // example, 2 stored steps seen at runtime against 5 parsed steps gives
                            // 5. If the parsed list has equal or fewer steps, the stored list is
                            // kept.
                            if (parsedSteps != null && !parsedSteps.isEmpty()) {
                                logger.debug("[GaugeEventsHub] Successfully retrieved {} complete steps for scenario '{}' using JSON-first approach", parsedSteps.size(), scenarioName);
                                
                                if (storedScenarioSteps == null || parsedSteps.size() > storedScenarioSteps.size()) {
                                    storedScenarioSteps = parsedSteps;
                                    scenarioStepsByThread.put(threadId, storedScenarioSteps);
                                    logger.debug("[GaugeEventsHub] Updated scenario steps list with {} complete steps", storedScenarioSteps.size());
                                }
                            } else {
                                logger.warn("[GaugeEventsHub] No steps found for scenario '{}' using JSON-first approach", scenarioName);
                            }
                        } catch (Exception e) {
                            logger.error("[GaugeEventsHub] Error getting steps for scenario '{}': {}", scenarioName, e.getMessage(), e);
                        }
                    } else {
                        logger.warn("[GaugeEventsHub] Cannot parse spec file - specFilePath: '{}', scenarioName: '{}'", filePath, scenarioName);
                    }
                }
                
                // An empty or missing list of expected steps falls through to the else branch,
                // which only ensures a failed step exists.
                if (storedScenarioSteps != null && !storedScenarioSteps.isEmpty()) {
                    // Find which steps were actually executed
                    Set<String> actuallyExecutedSteps = new HashSet<>();
                    // Executed texts are trimmed to match the trimmed expected texts. Because this
                    // is a set, a text that runs twice counts once.
                    if (executedSteps != null) {
                        for (Map<String, Object> executedStep : executedSteps) {
                            String stepText = (String) executedStep.get("text");
                            if (stepText != null) {
                                actuallyExecutedSteps.add(stepText.trim());
                            }
                        }
                    }
                    
                    logger.debug("[GaugeEventsHub] Found {} executed steps out of {} total scenario steps", actuallyExecutedSteps.size(), storedScenarioSteps.size());
                    
                    // Find the failed step index
                    int failedStepIndex = -1;
                    // The failed index is the first step in execution order whose result is
                    // "failed".
                    if (executedSteps != null) {
                        for (int i = 0; i < executedSteps.size(); i++) {
                            Map<String, Object> step = executedSteps.get(i);
                            if ("failed".equals(step.get("result"))) {
                                failedStepIndex = i;
                                break;
                            }
                        }
                    }
                    
                    // If no failed step was found, mark the last executed step as failed
                    if (failedStepIndex == -1 && executedSteps != null && !executedSteps.isEmpty()) {
                        // If the scenario failed but no step is marked failed, for instance
                        // because the failure came from outside any step, the last executed step
                        // is turned into a failed step with type UnhandledError. This changes the
                        // map held in the thread's step list.
                        Map<String, Object> lastStep = executedSteps.get(executedSteps.size() - 1);
                        lastStep.put("result", "failed");
                        lastStep.put("failure_type", "UnhandledError");
                        failedStepIndex = executedSteps.size() - 1;
                        logger.debug("[GaugeEventsHub] Marked last executed step as failed");
                    }
                    
                    // Process all steps and add skipped ones
                    boolean foundFailedStep = false;
                    // Worked example. Expected steps are A, B, C, D. Executed are A (passed) and B
                    // (failed), so the failed index is 1. At i=1, B is executed and failed, which
                    // sets foundFailedStep. C and D were not executed and are added as skipped.
                    // The executed list ends as A, B, C, D. The i index is applied to both lists,
                    // so the failed-step check assumes the i-th expected step is the i-th executed
                    // one.
                    for (int i = 0; i < storedScenarioSteps.size(); i++) {
                        String scenarioStepText = storedScenarioSteps.get(i).trim();
                        
                        if (actuallyExecutedSteps.contains(scenarioStepText)) {
                            // This step was executed - check if it's the failed step
                            if (failedStepIndex != -1 && executedSteps != null && i < executedSteps.size()) {
                                Map<String, Object> executedStep = executedSteps.get(i);
                                if ("failed".equals(executedStep.get("result"))) {
                                    foundFailedStep = true;
                                }
                            }
                            // Executed steps keep the result set in stepFinished
                        } else {
                            // This step was NOT executed - mark as skipped if we've seen the failure
                            if (foundFailedStep || failedStepIndex != -1) {
                                // The failed index is set whenever any step ran. So every expected
                                // step missing from the executed set is added as skipped, wherever
                                // it sits in the list. With no executed steps at all, none is
                                // added. Skipped entries have the same keys as started steps, with
                                // null timestamps and duration.
                                Map<String, Object> skippedStep = new HashMap<>();
                                skippedStep.put("id", UUID.randomUUID().toString());
                                skippedStep.put("text", scenarioStepText);
                                skippedStep.put("keyword", "Step");
                                skippedStep.put("step_argument", null);
                                skippedStep.put("started_at", null);
                                skippedStep.put("finished_at", null);
                                skippedStep.put("duration", null);
                                skippedStep.put("result", "skipped");
                                
                                // Add skipped step to executedSteps list for consistency
                                if (executedSteps != null) {
                                    // Appending here is safe while looping, because the loop walks
                                    // storedScenarioSteps, not executedSteps.
                                    executedSteps.add(skippedStep);
                                }
                                
                                // Add skipped step to container
                                if (container != null) {
                                    // The container gets its own add, so its step list, which
                                    // becomes the event meta, also shows the skipped steps.
                                    container.addStepData(skippedStep);
                                }
                                
                                logger.debug("[GaugeEventsHub] Added skipped step: {}", scenarioStepText);
                            }
                        }
                    }
                    
                    logger.debug("[GaugeEventsHub] Finished processing skipped steps for failed scenario");
                } else {
                    logger.debug("[GaugeEventsHub] No scenario steps available after spec file parsing attempt, ensuring failed step is properly marked");
                    // Without a complete step list no skipped steps are added;
                    // only make sure the last executed step is marked as failed
                    
                    if (executedSteps != null && !executedSteps.isEmpty()) {
                        Map<String, Object> lastStep = executedSteps.get(executedSteps.size() - 1);
                        // An existing failed result is left untouched. Otherwise the last executed
                        // step gets the same UnhandledError marking as in the branch above.
                        if (!"failed".equals(lastStep.get("result"))) {
                            logger.debug("[GaugeEventsHub] Last executed step is not marked as failed, marking it as failed");
                            lastStep.put("result", "failed");
                            lastStep.put("failure_type", "UnhandledError");
                        }
                    }
                }
            } catch (Exception e) {
                // Errors here leave the step lists as they were at the moment of failure.
                // Reporting continues below.
                logger.error("[GaugeEventsHub] Error processing skipped steps for failed scenario: {}", e.getMessage(), e);
            }
        }
        
        // Get the GaugeContainer for this thread
        GaugeContainer container = containersByThread.get(threadId);
        
        // Create test run data
        TestData testCase = new TestData();
        // The test UUID may be null if scenarioStarted never ran on this thread. It is used as is.
        testCase.setUuid(testUuid);
        testCase.setName((String) eventsData.get("scenarioName"));
        
        // Use setFilePathFromAbsolutePath to ensure proper VCS filepath computation
        String filePath = (String) eventsData.get("filePath");
        if (filePath != null) {
            // The file path is left unset when eventsData has no path.
            testCase.setFilePathFromAbsolutePath(filePath);
        }
        
        testCase.setFramework("gauge");
        
        // Set started_at time from container if available, otherwise use current time
        if (container != null && container.getTestStartTime() != null) {
            // Without a container start time, started_at falls back to the time this method runs.
            testCase.setStartedAt(container.getTestStartTime());
        } else {
            testCase.setStartedAt(Instant.now());
        }

        // Set tags from container
        List<String> allTags = new ArrayList<>();
        if (container != null) {
            // Spec tags come first, then scenario tags. Duplicates between the two are kept.
            allTags.addAll(container.getSpecTags());
            allTags.addAll(container.getScenarioTags());
        }
        testCase.setTags(allTags);
        
        // Set scope to include spec name
        List<String> scopes = new ArrayList<>();
        // A one-element scope list holding the spec name. A missing specName gives a list
        // containing null.
        scopes.add((String) eventsData.get("specName"));
        testCase.setScope(scopes);
        
        // Set meta information from container
        if (container != null) {
            testCase.setMeta(container.getMeta());
        }

        TestData data = testCase;
        
        // Add hook data to test case
        if (container != null && !container.getHooks().isEmpty()) {
            // Hooks are added only when the container recorded at least one. An empty list leaves
            // the TestData hooks unset.
            data.setHooks(container.getHooks());
            logger.debug("[GaugeEventsHub] Added {} hooks to test data", container.getHooks().size());
        }

        // Set the result
        data.stop(createTestResult(result, eventsData, container));
        
        // Use prepareTestEvents for consistency but update with our data
        JSONObject testFinishedEvent = prepareTestEvents(
                eventsData, "TestRunFinished", testUuid);
        
        // Update the test_run object directly
        try {
            // prepareTestEvents builds the base event with meta, body, tags and product map, and
            // it re-registers the UUID in CurrentTestMap. The test_run object is then changed in
            // place below.
            JSONObject testRun = (JSONObject) testFinishedEvent.get("test_run");
            
            // Add hooks to the actual event being sent
            if (container != null && !container.getHooks().isEmpty()) {
                // hookStarted records hook UUIDs in the container, and those entries are copied
                // into the event's hooks array.
                JSONArray eventHooks = new JSONArray();
                eventHooks.addAll(container.getHooks());
                testRun.put("hooks", eventHooks);
                logger.debug("[GaugeEventsHub] Added {} hooks to test run event", eventHooks.size());
            }
            
            // Set the result and other fields from our test case
            Map<String, Object> resultDetails = data.resultDetails();

            // Keys from resultDetails overwrite any key of the same name that prepareTestEvents
            // set, so the TestData values win for fields such as the result.
            for (Map.Entry<String, Object> entry : resultDetails.entrySet()) {
                testRun.put(entry.getKey(), entry.getValue());
            }

            // Integrations data is added only to the finished event. The started event built by
            // prepareTestEvents does not carry it.
            testRun.put("integrations", ObservabilityUtilityMethods.getIntegrationsData());

            // Identifier is sent as null
            testRun.put("identifier", null);

            
            logger.debug("[GaugeEventsHub] Set test result to: {} with proper failure details", data.getResultStatus());
            
        } catch (Exception e) {
            // Any failure while updating test_run is logged, and the event is still sent with
            // whatever fields were set before the failure.
            logger.error("[GaugeEventsHub] Error setting test result: {}", e.getMessage(), e);
        }
        
        logger.debug("[GaugeEventsHub] About to call listener.testFinished with event: {}", testFinishedEvent.toJSONString());
        logger.debug("Final Test Event: {}", testFinishedEvent.toJSONString());
        testListener.testFinished(testFinishedEvent);
        logger.debug("[GaugeEventsHub] Successfully called listener.testFinished");

        try {
            // Test-level custom metadata was copied into the event by prepareTestEvents. It is
            // cleared after sending so the next scenario on this thread starts without it. Any
            // Throwable here is only logged.
            CustomTagManager.clearTestLevelCustomMetadata();
        } catch (Throwable t) {
            logger.debug("[GaugeEventsHub][SDK-6445] Skipped custom_metadata reset: {}", t.getMessage());
        }

        logger.debug("[GaugeEventsHub] Called listener.testFinished for Thread ID: {}.", threadId);

        logger.debug("[GaugeEventsHub] Calling AccessibilityUtilityMethods.onAccessibilityScanEnd for Thread ID: {}.", threadId);
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // The scan end is called even without a driver, with a null driver, mirroring the start
        // call in scenarioStarted.
        AccessibilityUtilityMethods.onAccessibilityScanEnd(
                driver != null ? driver.getRemoteWebDriver() : null, 
                config, 
                null, 
                eventsData
        );
        logger.debug("[GaugeEventsHub] Called AccessibilityUtilityMethods.onAccessibilityScanEnd for Thread ID: {}.", threadId);
        // The current-test entry is removed first, then the three per-thread maps. After this,
        // calls on this thread no longer see the scenario's state.
        CurrentTestMap.removeFromCurrentTestMapFromThreadId();
        logger.debug("[GaugeEventsHub] Removed test from CurrentTestMap for current Thread ID: {}.", threadId);
        containersByThread.remove(threadId);
        threadStepsMap.remove(threadId);
        scenarioStepsByThread.remove(threadId);
        logger.debug("[GaugeEventsHub] Removed GaugeContainer, threadStepsMap, and threadScenarioStepsMap for thread: {}", threadId);
        
        // Clean up GaugeTestOpsSession state
        BrowserStackConfig browserStackConfigCleanup = BrowserStackConfig.getInstance();
        // Cleanup runs only in GaugeTestOps sessions, matching the reset done in scenarioStarted.
        if (browserStackConfigCleanup.isGaugeTestOpsSession()) {
            GaugeTestLifecycleTracker.cleanup();
        }
        
        logger.debug("[GaugeEventsHub] scenarioFinished EXITING for Thread ID: {}.", threadId);
    }

    /**
     * Starts an accessibility scan for the step, then records a pending step map in both the
     * container and the thread's step list. It needs scenarioStarted to have run on this thread;
     * otherwise it only logs warnings and records nothing.
     */
    public static void stepStarted(HashMap<String, Object> eventsData) {
        logger.debug("[GaugeEventsHub] stepStarted called for step: {} in Thread: {}", 
                    eventsData.get("stepText"), Thread.currentThread().getId());
        
        TestNgCurrentRemoteWebdriver driver = getCurrentDriver();
        if (driver != null) {
            logger.debug("[GaugeEventsHub] testNgCurrentRemoteWebdriver session id: {}",
                         driver.getSessionId());
            BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
            Boolean scanStarted = AccessibilityUtilityMethods.onAccessibilityScanStart(
                    driver.getRemoteWebDriver(), browserstackConfig, null, eventsData);
            logger.info("Accessibility Scan started: {}", scanStarted);
        } else {
            logger.debug("[GaugeEventsHub] No RemoteWebDriver found for current thread");
            AccessibilityUtilityMethods.onAccessibilityScanStart(null, null, null, eventsData);
        }
        
        long threadId = Thread.currentThread().getId();
        GaugeContainer container = containersByThread.get(threadId);
        List<Map<String, Object>> steps = threadStepsMap.get(threadId);
        List<String> scenarioSteps = scenarioStepsByThread.get(threadId);
        
        try {
            // The random id is the key that stepFinished later uses to find this step in the
            // thread's list.
            Map<String, Object> stepData = new HashMap<>();
            stepData.put("id", UUID.randomUUID().toString());
            
            // Ensure text is never null
            String stepText = (String) eventsData.get("stepText");
            // A missing step text is stored as an empty string, but it is not added to the list of
            // expected steps.
            stepData.put("text", stepText != null ? stepText : "");
            
            // Add step to scenario steps list if not already present (for dynamic scenarios)
            if (scenarioSteps != null && stepText != null && !scenarioSteps.contains(stepText.trim())) {
                // Steps not known when the scenario started are added once, by trimmed text. A
                // repeated step text is therefore listed only once, matching the executed set
                // built in scenarioFinished.
                scenarioSteps.add(stepText.trim());
                logger.debug("[GaugeEventsHub] Added step to scenario steps list: {}", stepText.trim());
            }
            
            // Ensure keyword is always "Step"
            stepData.put("keyword", "Step");
            
            // No step argument is recorded
            stepData.put("step_argument", null);

            // Ensure started_at is never null
            stepData.put("started_at", Instant.now().toString());

            // Remaining fields are filled in when the step finishes
            stepData.put("finished_at", null);
            stepData.put("duration", null);
            // Every step starts as pending. Only stepFinished changes it to passed or failed, and
            // scenarioFinished may later change it to failed or add skipped steps.
            stepData.put("result", "pending"); // Default result status
            
            // Add to GaugeContainer if available
            if (container != null) {
                // The same map instance is handed to the container and to the thread list below.
                container.addStepData(stepData);
                logger.debug("[GaugeEventsHub] Added step data to GaugeContainer: {}", stepData);
            } else {
                logger.warn("[GaugeEventsHub] No GaugeContainer found for thread: {} in stepStarted", threadId);
            }
            
            // Also add to threadStepsMap
            if (steps != null) {
                steps.add(stepData);
                logger.debug("[GaugeEventsHub] Added step data to threadStepsMap: {}", stepData);
            } else {
                logger.warn("[GaugeEventsHub] No threadSteps found for thread: {} in stepStarted", threadId);
            }
        } catch (Exception e) {
            // Errors while recording the step are logged and not thrown back to the Gauge
            // callback.
            logger.error("[GaugeEventsHub] Error in stepStarted: {}", e.getMessage(), e);
        }
    }

    /**
     * Records the end of a step on this thread. Here result is true when the step failed. It sets
     * the session status, refreshes the session name, may run the AUTO capture, marks a Playwright
     * session failed on failure, then writes the finish time, result and any failure into the last
     * started step.
     */
    public static void stepFinished(HashMap<String, Object> eventsData, boolean result) {
        logger.debug("[GaugeEventsHub] stepFinished called for step: {}, isFailed: {} in Thread: {}",
                     eventsData.get("stepText"), result, Thread.currentThread().getId());
        
        TestNgCurrentRemoteWebdriver driver = getCurrentDriver();
        if (driver != null) {
            logger.debug("[GaugeEventsHub] testNgCurrentRemoteWebdriver session id: {}",
                         driver.getSessionId());
        }
        
        long threadId = Thread.currentThread().getId();
        GaugeContainer container = containersByThread.get(threadId);
        List<Map<String, Object>> steps = threadStepsMap.get(threadId);

        // A failed step marks the session failed, and a passed step marks it passed only while it
        // has no status yet.
        if (result && driver != null) {
            // A failure always overwrites the session status. A pass sets it only while no status
            // exists, so one failed step keeps the session failed.
            driver.setSessionStatus("failed");
        } else if (!result && driver != null && driver.getSessionStatus() == null) {
            driver.setSessionStatus("passed");
        }
        // The session name is refreshed from eventsData on every step. A missing scenarioName
        // stores an empty string.
        BrowserStackDriverMap.addToSessionNameMap(
                (int) Thread.currentThread().getId(),
                Objects.toString(eventsData.get("scenarioName"), "")
        );

        // Capture runs only when the configured mode is AUTO and a driver exists. The guard inside
        // the helper checks both.
        capturePercyForGauge(driver, Objects.toString(eventsData.get("scenarioName"), ""), PercyCaptureMode.AUTO, "auto");
        
        if (result) {
            // Called on every failed step, whether or not a Selenium driver was found. The step
            // text is appended to the message.
            PlaywrightUtils.markCurrentSessionFailed("Gauge step failed: " + eventsData.getOrDefault("stepText", "").toString());
        }
        // Update the step data with result information
        try {
            // updatedStep holds only the step id and the changed fields. It stays empty, with no
            // id, when no container step exists.
            Map<String, Object> updatedStep = new HashMap<>();
            
            // Update in GaugeContainer if available
            if (container != null) {
                List<Map<String, Object>> containerSteps = container.getStepsHash();
                if (!containerSteps.isEmpty()) {
                    // Get the last step and update it
                    Map<String, Object> lastStep = containerSteps.get(containerSteps.size() - 1);
                    // The step being finished is taken to be the last one stepStarted added to the
                    // container on this thread.
                    String stepId = (String) lastStep.get("id");
                    
                    updatedStep.put("id", stepId);
                    updatedStep.put("finished_at", Instant.now().toString());
                    updatedStep.put("result", result ? "failed" : "passed");

                    if (result) {
                        String failure = (String) eventsData.get("failureMessage");
                        if (failure != null) {
                            // Newlines in the step's stored failure become spaces. The driver's
                            // session error list gets the unchanged message.
                            updatedStep.put("failure", failure.replaceAll("\n", " "));
                            // Add error message to GaugeTestOpsSession for REST API fallback
                            if (driver != null) {
                                driver.addSessionErrorMessage(failure);
                            }
                        }
                        // The failure type is set for every failed step, even when no failure
                        // message was given.
                        updatedStep.put("failure_type", "UnhandledError");
                    }
                    
                    container.updateStepData(updatedStep);
                    logger.debug("[GaugeEventsHub] Updated step data in GaugeContainer: {}", updatedStep);
                } else {
                    logger.warn("[GaugeEventsHub] No steps found in GaugeContainer for thread: {}", threadId);
                }
            } else {
                logger.warn("[GaugeEventsHub] No GaugeContainer found for thread: {} in stepFinished", threadId);
            }
            
            // Also update threadStepsMap
            if (steps != null && !steps.isEmpty() && updatedStep.get("id") != null) {
                // The thread list is updated only when the container supplied an id. Without a
                // container, or with no steps in it, this list is left unchanged.
                String stepId = (String) updatedStep.get("id");
                
                // Find the step with the matching ID and update it
                for (Map<String, Object> step : steps) {
                    // Steps are matched by the id set in stepStarted. The loop stops at the first
                    // match.
                    if (stepId.equals(step.get("id"))) {
                        step.put("finished_at", updatedStep.get("finished_at"));
                        step.put("result", updatedStep.get("result"));
                        if (updatedStep.containsKey("failure"))
                            step.put("failure", updatedStep.get("failure"));
                        if (updatedStep.containsKey("failure_type"))
                            step.put("failure_type", updatedStep.get("failure_type"));
                        
                        // Calculate duration if possible
                        if (step.containsKey("started_at") && step.containsKey("finished_at")) {
                            // Duration is whole milliseconds as a string. For example, started
                            // 10:00:00.000Z and finished 10:00:01.250Z give "1250".
                            try {
                                Instant start = Instant.parse(step.get("started_at").toString());
                                Instant end = Instant.parse(step.get("finished_at").toString());
                                long durationMs = Duration.between(start, end).toMillis();
                                step.put("duration", String.valueOf(durationMs));
                            } catch (Exception e) {
                                logger.warn("[GaugeEventsHub] Error calculating step duration: {}", e.getMessage());
                                // A timestamp that cannot be parsed records "0" instead of failing
                                // the step update.
                                step.put("duration", "0");
                            }
                        }
                        
                        logger.debug("[GaugeEventsHub] Updated step data in threadStepsMap: {}", step);
                        break;
                    }
                }
            } else {
                logger.warn("[GaugeEventsHub] No threadSteps found for thread: {} in stepFinished", threadId);
            }
        } catch (Exception e) {
            // Errors while updating step data are logged and do not reach the Gauge callback.
            logger.error("[GaugeEventsHub] Error in stepFinished: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Extract scenario steps from eventsData to enable skip step reporting.
     */
    private static List<String> extractScenarioSteps(HashMap<String, Object> eventsData) {
        // The result is a new list, so later appends in stepStarted never change the list inside
        // eventsData.
        List<String> steps = new ArrayList<>();
        
        try {
            // Get scenario steps from eventsData
            List<String> scenarioSteps = (List<String>) eventsData.get("scenarioSteps");
            if (scenarioSteps != null && !scenarioSteps.isEmpty()) {
                steps.addAll(scenarioSteps);
                logger.debug("[GaugeEventsHub] Extracted {} scenario steps from eventsData", scenarioSteps.size());
            } else {
                logger.debug("[GaugeEventsHub] No scenario steps found in eventsData, will be populated during step execution");
            }
        } catch (Exception e) {
            // On any error the returned list is empty, and steps are then collected only as they
            // run.
            logger.warn("[GaugeEventsHub] Error extracting scenario steps from eventsData: {}", e.getMessage());
        }
        
        // The result is never null. It is empty when eventsData has no steps.
        return steps;
    }
    
    /**
     * Get current running WebDriver instance for the current thread
     * Ensures no cross-thread contamination in parallel execution
     */
    public static TestNgCurrentRemoteWebdriver getCurrentDriver() {
        // The thread id is used only for logging. The driver lookup itself is delegated to
        // BrowserStackDriverMap for the current thread.
        long threadId = Thread.currentThread().getId();
        logger.debug("[GaugeEventsHub] getCurrentDriver called for Thread ID: {}.", threadId);
        TestNgCurrentRemoteWebdriver driver = BrowserStackDriverMap.getTestNGCurrentThreadDriver();
        logger.debug("[GaugeEventsHub] getCurrentDriver returning: {} for Thread ID: {}", driver, threadId);
        return driver;
    }

    /**
     * Runs a snapshot capture only when a driver exists, the percy setting is TRUE, and the
     * configured capture mode equals requiredMode. Any Throwable is logged at debug level, so a
     * failed capture never stops scenario or step reporting.
     */
    private static void capturePercyForGauge(
            TestNgCurrentRemoteWebdriver driver,
            String testName,
            PercyCaptureMode requiredMode,
            String context
    ) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (!(driver != null
                    && Boolean.TRUE.equals(config.getPercy())
                    && config.getPercyCaptureMode() == requiredMode)) {
                return;
            }

            // The context string ("auto" or "testcase") and the test name are passed together with
            // the driver's percy session and its remote driver.
            PercyUtils.autoCapturePercyForCli(
                    context,
                    testName,
                    driver.getPercySession(),
                    driver.getRemoteWebDriver()
            );
        } catch (Throwable e) {
            logger.debug("[GaugeEventsHub] Error in capturePercyForGauge: {}", e.getMessage());
        }
    }

    /**
     * Builds the event envelope with event_type set to kind and a test_run object holding
     * identity, location, body, meta, scopes, tags, product map, start time and any test-level
     * custom metadata. It also registers currentTestRunId for this thread in CurrentTestMap. Both
     * the started and the finished scenario events are built here.
     */
    private static JSONObject prepareTestEvents(HashMap<String, Object> eventsData, String kind, 
                                                String currentTestRunId) {
        logger.debug("[GaugeEventsHub] prepareTestEvents ENTERED. EventType: {}, TestUUID: {}, EventsData: {}", kind, currentTestRunId, eventsData);
        logger.debug("[GaugeEventsHub] Preparing {} event for scenario: {}", kind, eventsData.get("scenarioName"));
        
        long threadId = Thread.currentThread().getId();

        logger.debug("Adding Test UUID: {} to CurrentTestMap with Thread ID: {}", currentTestRunId, threadId);
        // The thread id is narrowed to int for this map key, as it is for the session-name map.
        CurrentTestMap.addToCurrentTestMap((int) threadId, currentTestRunId);

        JSONObject obj = new JSONObject();
        JSONObject testRun = new JSONObject();
        
        // Create body object with lang and code fields
        JSONObject body = new JSONObject();
        body.put("lang", "java");
        // code stays empty unless a scenario name is available below.
        body.put("code", "");
        
        // Create customRerunParam object with rerun_name field
        JSONObject customRerunParam = new JSONObject();
        String scenarioName = (String) eventsData.get("scenarioName");
        String specName = (String) eventsData.get("specName");
        String filePath = (String) eventsData.get("filePath");
        
        // Build rerun_name: filePath:scenarioName (without spec name)
        String rerunName = filePath + ":" + scenarioName;
        // Example: "/proj/specs/login.spec:Valid login". A missing part appears as the text
        // "null".
        customRerunParam.put("rerun_name", rerunName);
        logger.debug("[GaugeEventsHub] Set rerun_name to: {}", rerunName);
        
        // Populate body.code with spec and scenario headings in Gauge format
        if (scenarioName != null && !scenarioName.isEmpty()) {
            logger.debug("[GaugeEventsHub] Building scenario code with specName: '{}', scenarioName: '{}'", specName, scenarioName);
            // Example: spec "Login" and scenario "Valid login" give "# Login\n## Valid login".
            // Without a spec name the result starts with the newline: "\n## Valid login".
            StringBuilder codeBuilder = new StringBuilder();
            
            // Add spec name as Feature
            if (specName != null && !specName.isEmpty()) {
                codeBuilder.append("# ").append(specName);
                logger.debug("[GaugeEventsHub] Added spec name: '{}'", specName);
            }
            
            // Add scenario as Scenario
            codeBuilder.append("\n## ").append(scenarioName);
            logger.debug("[GaugeEventsHub] Added scenario name: '{}'", scenarioName);
            
            String finalCode = codeBuilder.toString();
            body.put("code", finalCode);
            logger.debug("[GaugeEventsHub] Populated body.code with final content: '{}'", finalCode);
        } else {
            logger.debug("[GaugeEventsHub] No scenarioName available, keeping body.code empty");
        }
        
        // Unlike the hook methods, no fallback product map is built here, so a null result is put
        // into test_run as null.
        JSONObject productMap = TestHubUtils.getProductMap(); 
        logger.debug("[GaugeEventsHub] Setting observability to true in product map for Gauge events");
        String vc_filepath = filePath;
        // The git config path is searched for from the normalized absolute working directory.
        String git_config_path = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
        logger.debug("[GaugeEventsHub] git_config_path found: {} for Thread ID: {}", git_config_path, threadId);
        
        // Calculate vc_filepath by removing the git config path
        if (git_config_path != null && vc_filepath != null && vc_filepath.startsWith(git_config_path + File.separator)) {
            // The git root prefix is removed and then the separator left behind is dropped.
            vc_filepath = vc_filepath.replace(git_config_path, "").substring(1);
            // Add vc_filepath under test_run
            testRun.put("vc_filepath", vc_filepath);
            // Example: git root "/proj" and path "/proj/specs/login.spec" give "/specs/login.spec"
            // after the prefix is removed, then "specs/login.spec". The separator in the
            // startsWith test keeps a sibling such as "/proj2/x.spec" from matching.
            logger.debug("[GaugeEventsHub] Set vc_filepath to: {}", vc_filepath);
        } else {
            logger.debug("[GaugeEventsHub] No git_config_path found or the spec file is not under it, skipping vc_filepath");
        }

        // Build meta object using actual data from GaugeContainer or manually build it
        JSONObject meta = new JSONObject();
        // When a container exists, its meta object is used as is and becomes the test_run meta.
        // The manual build below is used only without a container.
        GaugeContainer container = containersByThread.get(threadId);
        if (container != null) {
            // Use the actual meta object from GaugeContainer
            meta = container.getMeta();
            logger.debug("[GaugeEventsHub] Using meta object from GaugeContainer: {}", meta.toJSONString());
        } else {
            // Fallback: Build the meta object manually from eventsData
            // Build the feature object
            JSONObject feature = new JSONObject();
            // A missing spec name falls back to "Default Feature". The scenario name is taken as
            // is, even when null.
            feature.put("name", specName != null ? specName : "Default Feature");
            feature.put("description", "");
            meta.put("feature", feature);

            // Build the scenario object
            JSONObject scenario = new JSONObject();
            scenario.put("name", scenarioName);
            meta.put("scenario", scenario);

            // Build the steps array using steps stored in threadStepsMap
            JSONArray stepsArray = new JSONArray();
            // Each step map is copied key by key into a new JSONObject. The array holds the steps
            // in the order they were started.
            List<Map<String, Object>> currentSteps = threadStepsMap.get(threadId);

            if (currentSteps != null && !currentSteps.isEmpty()) {
                for (Map<String, Object> stepData : currentSteps) {
                    JSONObject stepObj = new JSONObject();
                    // Add all fields from the step data map
                    for (Map.Entry<String, Object> entry : stepData.entrySet()) {
                        stepObj.put(entry.getKey(), entry.getValue());
                    }
                    stepsArray.add(stepObj);
                }
                logger.debug("[GaugeEventsHub] Added {} steps to meta object from threadStepsMap", currentSteps.size());
            } else {
                logger.debug("[GaugeEventsHub] No steps found for thread: {}", threadId);
            }
            meta.put("steps", stepsArray);

            // Examples are sent as an empty array
            JSONArray examplesArray = new JSONArray();
            // examples is always an empty array in this fallback.
            meta.put("examples", examplesArray);

            logger.debug("[GaugeEventsHub] Built meta object manually: {}", meta.toJSONString());
        }

        // Add meta object under test_run
        testRun.put("meta", meta);
        logger.debug("[GaugeEventsHub] Added meta object to test_run: {}", meta.toJSONString());


        // Assign the created JSONObjects to the testRun JSONObject
        testRun.put("body", body);

        // scope holds the scenario name, while scopes is a one-element list holding the spec name.
        testRun.put("scope", eventsData.get("scenarioName"));
        List<String> scopes = Arrays.asList(
                (String) eventsData.get("specName")
        );
        testRun.put("scopes", scopes);
        // location and file_name both carry the raw absolute file path from eventsData.
        testRun.put("location", eventsData.get("filePath"));
        testRun.put("customRerunParam", customRerunParam);
        testRun.put("retry_of", "");
        testRun.put("product_map", productMap);
        testRun.put("framework", "gauge");
        // currentTestRunId ties this event to the UUID scenarioStarted registered and
        // scenarioFinished reads back.
        testRun.put("uuid", currentTestRunId);
        testRun.put("name", eventsData.get("scenarioName"));
        // Only scenario tags go here. scenarioFinished's overlay from resultDetails is applied
        // afterwards.
        testRun.put("tags", eventsData.get("scenarioTagsList"));
        testRun.put("file_name", eventsData.get("filePath"));
        
        // Set started_at time from container if available, otherwise use current time
        if (container != null && container.getTestStartTime() != null) {
            // The container's start time keeps started_at the same in the started and finished
            // events. Without it, each event gets the time it was built.
            testRun.put("started_at", container.getTestStartTime().toString());
            logger.debug("[GaugeEventsHub] Using actual test start time: {}", container.getTestStartTime().toString());
        } else {
            testRun.put("started_at", Instant.now().toString());
            logger.debug("[GaugeEventsHub] Using current time as fallback for started_at");
        }

        // Set custom_metadata on "test_run" for TestRunStarted and TestRunFinished events
        // Test-level: call custom_metadata only if data exists and non-empty
        try {
            // custom_metadata is added only when test-level data exists and is not empty. Any
            // Throwable leaves the event without it.
            Map<String, Map<String, Object>> testLevel = CustomTagManager.getTestLevelCustomMetadata();
            if (testLevel != null && !testLevel.isEmpty()) {
                testRun.put("custom_metadata", CustomTagManager.deepCopyMetadata(testLevel));
            }
        } catch (Throwable sdkEx) {
            logger.debug("[GaugeEventsHub][SDK-6445] Skipped custom_metadata: {}", sdkEx.getMessage());
        }

        obj.put("test_run", testRun);
        obj.put("event_type", kind);

        logger.debug("[GaugeEventsHub] Prepared {} event with UUID: {}", kind, currentTestRunId);
        logger.debug("[GaugeEventsHub] Prepared final event data: {} for Thread ID: {}. Returning.", obj.toJSONString(), threadId);
        logger.debug("[GaugeEventsHub] prepareTestEvents EXITING.");
        // Returns the envelope with test_run and event_type. The caller passes it to the listener
        // or changes it first.
        return obj;
    }

    /**
     * Create test result from event data
     */
    private static Result createTestResult(boolean isFailed, HashMap<String, Object> eventsData, GaugeContainer container) {
        // A passing scenario returns a passed Result straight away. For a failure, the throwable
        // is chosen in this order: the container's stored throwable, the first failed step with a
        // failure message, eventsData's failureMessage, and finally a generic "Test failed".
        if (!isFailed) {
            return Result.passed();
        }
        
        Throwable failureThrowable = null;
        
        // First try to get the failure throwable from GaugeContainer
        if (container != null && container.getFailureThrowable() != null) {
            failureThrowable = container.getFailureThrowable();
            logger.debug("[GaugeEventsHub] Found failure throwable in GaugeContainer: {}", failureThrowable.getMessage());
        }
        // If no throwable in GaugeContainer, try to create one from failed step data
        else if (container != null) {
            List<Map<String, Object>> steps = container.getStepsHash();
            for (Map<String, Object> step : steps) {
                // Only failed steps that carry a failure key qualify. stepFinished adds that key
                // only when a message was given.
                if ("failed".equals(step.get("result")) && step.containsKey("failure")) {
                    String failureMessage = (String) step.get("failure");
                    TestNgCurrentRemoteWebdriver driver = getCurrentDriver();
                    // The message is also added to the driver's session error list here, in
                    // addition to the add done in stepFinished.
                    if (driver != null)
                        driver.addSessionErrorMessage(failureMessage);
                    failureThrowable = new RuntimeException(failureMessage);
                    logger.debug("[GaugeEventsHub] Created synthetic exception from step failure: {}", failureMessage);
                    break;
                }
            }
        }
        
        // If still no throwable, try to create one from eventsData
        if (failureThrowable == null) {
            String failureMessage = (String) eventsData.get("failureMessage");
            if (failureMessage != null) {
                failureThrowable = new RuntimeException(failureMessage);
                logger.debug("[GaugeEventsHub] Created exception from eventsData failure message: {}", failureMessage);
            }
        }
        
        // Create a generic failure throwable if none available
        if (failureThrowable == null) {
            failureThrowable = new RuntimeException("Test failed");
            logger.debug("[GaugeEventsHub] Created generic failure exception");
        }
        
        // Every failing path reaches this call with a non-null throwable.
        return Result.failed(failureThrowable);
    }

    public static String getCurrentTestRunId(){
        logger.debug("[GaugeEventsHub] getCurrentTestRunId called for current thread");
        logger.debug("Returning: " + CurrentTestMap.getTestForCurrentThread());
        // Returns whatever UUID CurrentTestMap holds for this thread, which is null-valued once
        // scenarioFinished has removed it.
        return CurrentTestMap.getTestForCurrentThread();
    }

    /**
     * Builds and sends a HookRunStarted event from the caller's eventsData. It is sent even when
     * no scenario container exists on this thread. When a container exists, the hook's UUID is
     * recorded so that scenarioFinished can list it under the test run's hooks.
     */
    public static void hookStarted(HashMap<String, Object> eventsData) {
        logger.debug("[GaugeEventsHub] hookStarted called for: {}", eventsData.get("name"));
        long threadId = Thread.currentThread().getId();
        logger.debug("[GaugeEventsHub] Available Data: {}", eventsData);
        String testUuid = CurrentTestMap.getTestForCurrentThread();
        logger.debug("[GaugeEventsHub] [hookStarted] Current test UUID: {}", testUuid);
        
        try {
            String hookName = (String) eventsData.get("name");
            String hookType = (String) eventsData.get("hook_type");
            
            // Look up the GaugeContainer for this thread
            GaugeContainer container = containersByThread.get(threadId);
            if (container == null) {
                logger.debug("[GaugeEventsHub] No GaugeContainer found for thread ID: {} in hookStarted - will send hook event anyway", threadId);
            }
            
            // Send HookRunStarted event with full valid payload
            JSONObject hookEvent = new JSONObject();
            // The hook UUID comes from the caller. It may be null, and it is used in the event and
            // the container as is.
            String hookUuid = (String) eventsData.get("uuid");
            
            // Build hook_run payload, test_run_id only when known
            JSONObject hookRun = new JSONObject();
            hookRun.put("uuid", hookUuid);
            hookRun.put("type", "hook");
            hookRun.put("name", hookName);
            hookRun.put("hook_type", hookType);
            // test_run_id is left out when it is missing or equals the placeholder
            // "UNKNOWN_TEST_RUN_ID".
            if (eventsData.get("test_run_id") != null && !eventsData.get("test_run_id").equals("UNKNOWN_TEST_RUN_ID")) {
                hookRun.put("test_run_id", eventsData.get("test_run_id"));
            }
            // A started hook is always reported as pending. hookFinished sends the real result.
            hookRun.put("result", "pending"); // Set to pending for hook started event
            hookRun.put("started_at", eventsData.get("started_at"));
            

            // Get product map from TestHubUtils
            JSONObject productMap =  TestHubUtils.getProductMap();

            if (productMap == null) {
                logger.debug("Couldn't find product map from TestHubUtils, creating a new one");
                productMap = new JSONObject();
                logger.debug("[GaugeEventsHub] No product map found, creating a new one");
                // Boolean.parseBoolean gives true only for "true" in any letter case, so a null or
                // any other value turns accessibility off. Observability is always true in this
                // fallback.
                productMap.put("accessibility", Boolean.parseBoolean(CurrentTestMap.getA11yProductMap()));
                logger.debug("Setting O11y to True");
                productMap.put("observability", Boolean.TRUE);
                logger.debug("O11y set to true");
            }
            hookRun.put("product_map", productMap);
            
            // Set scope and scopes from eventsData
            List<String> scopes = (List<String>) eventsData.get("scopes");
            if (scopes != null && !scopes.isEmpty()) {
                // The last scope is taken as the most specific. For example, ["Login", "Valid
                // login"] gives "Valid login".
                hookRun.put("scope", scopes.get(scopes.size() - 1)); // Use the most specific scope
            } else {
                // Without scopes, the scope is declaring_class when present, else hook_type. That
                // value also becomes the only entry in scopes.
                Object scope = eventsData.get("declaring_class") != null ? 
                    eventsData.get("declaring_class") : eventsData.get("hook_type");
                hookRun.put("scope", scope);
                if (scopes == null) {
                    scopes = new ArrayList<>();
                }
                scopes.add(hookRun.get("scope").toString());
            }
            
            // Set body with actual method signature
            JSONObject body = new JSONObject();
            body.put("lang", "java");
            
            // Use actual method signature from eventsData if available
            HashMap<String, Object> eventsBody = (HashMap<String, Object>) eventsData.get("body");
            // The caller's body must be a HashMap for this cast. The code is copied only when
            // present, else it is an empty string.
            if (eventsBody != null && eventsBody.get("code") != null) {
                body.put("code", eventsBody.get("code"));
                logger.debug("[GaugeEventsHub] Added method signature to hook body: {}", eventsBody.get("code"));
            } else {
                body.put("code", "");
                logger.debug("[GaugeEventsHub] No method signature available for hook");
            }
            hookRun.put("body", body);
            
            // Set file_name and location
            hookRun.put("file_name", eventsData.get("file_name"));
            // These fields are copied straight from eventsData. Missing keys are sent as null.
            hookRun.put("location", eventsData.get("location"));
            
            // Set vc_filepath for VCS integration
            hookRun.put("vc_filepath", eventsData.get("vc_filepath"));
            
            // Set tags for categorization
            hookRun.put("tags", eventsData.get("tags"));
            
            // Set scopes field
            hookRun.put("scopes", scopes);
            
            hookEvent.put("event_type", "HookRunStarted");
            hookEvent.put("hook_run", hookRun);
            
            if (container != null) {
                // Only the UUID is stored in the container. The full hook event is not kept.
                container.addHookData(hookUuid); // Add UUID instead of JSON object
                logger.debug("[GaugeEventsHub] Added hook UUID: {} to GaugeContainer", hookUuid);
            }
            
            logger.debug("Final Hook Event created: " + hookEvent.toJSONString());
            testListener.hookStarted(hookEvent);
            logger.debug("[GaugeEventsHub] Sent HookRunStarted event for hook: {} with UUID: {}", hookName, hookUuid);
            
        } catch (Exception e) {
            // Any error while building or sending the hook event is logged, and the hook is not
            // reported.
            logger.error("[GaugeEventsHub] Error in hookStarted: {}", e.getMessage(), e);
        }
    }

    /**
     * Builds and sends HookRunFinished. It mirrors hookStarted but adds the result (default
     * passed), finished_at, failure details for failed hooks and a framework field. Unlike
     * hookStarted, it never changes the container.
     */
    public static void hookFinished(HashMap<String, Object> eventsData) {
        logger.debug("[GaugeEventsHub] hookFinished called for: {}", eventsData.get("name"));
        long threadId = Thread.currentThread().getId();
        logger.debug("[GaugeEventsHub] Available Data: {}", eventsData);
        String testUuid = CurrentTestMap.getTestForCurrentThread();
        logger.debug("[GaugeEventsHub] [hookFinished] Current test UUID: {}", testUuid);
        
        try {
            String hookName = (String) eventsData.get("name");
            String hookType = (String) eventsData.get("hook_type");
            String result = (String) eventsData.get("result");
            
            // Look up the GaugeContainer for this thread
            GaugeContainer container = containersByThread.get(threadId);
            if (container == null) {
                logger.debug("[GaugeEventsHub] No GaugeContainer found for thread ID: {} in hookFinished - will send hook event anyway", threadId);
            }
            
            // Send HookRunFinished event with full valid payload
            JSONObject hookEvent = new JSONObject();
            String hookUuid = (String) eventsData.get("uuid");
            
            // Build hook_run payload, test_run_id only when known
            JSONObject hookRun = new JSONObject();
            hookRun.put("uuid", hookUuid);
            hookRun.put("type", "hook");
            hookRun.put("name", hookName);
            hookRun.put("hook_type", hookType);
            if (eventsData.get("test_run_id") != null && !eventsData.get("test_run_id").equals("UNKNOWN_TEST_RUN_ID")) {
                hookRun.put("test_run_id", eventsData.get("test_run_id"));
            }
            // A missing result is reported as "passed".
            hookRun.put("result", result != null ? result : "passed");
            hookRun.put("started_at", eventsData.get("started_at"));

            // Get product map from TestHubUtils
            JSONObject productMap =  TestHubUtils.getProductMap();

            if (productMap == null) {
                logger.debug("Couldn't find product map from TestHubUtils, creating a new one");
                productMap = new JSONObject();
                logger.debug("[GaugeEventsHub] No product map found, creating a new one");
                productMap.put("accessibility", Boolean.parseBoolean(CurrentTestMap.getA11yProductMap()));
                logger.debug("Setting O11y to True");
                productMap.put("observability", Boolean.TRUE);
                logger.debug("O11y set to true");
            }
            hookRun.put("product_map", productMap);

            // Set scope and scopes from eventsData
            List<String> scopes = (List<String>) eventsData.get("scopes");
            if (scopes != null && !scopes.isEmpty()) {
                hookRun.put("scope", scopes.get(scopes.size() - 1)); // Use the most specific scope
            } else {
                // Here scopes is created before the scope is computed, but the result matches
                // hookStarted: one entry holding declaring_class or hook_type.
                if (scopes == null)
                    scopes = new ArrayList<>();
                Object scope = eventsData.get("declaring_class") != null ? 
                    eventsData.get("declaring_class") : eventsData.get("hook_type");
                hookRun.put("scope", scope);
                scopes.add(hookRun.get("scope").toString());
            }
            
            // started_at is set again with the same value. finished_at comes from the caller and
            // may be null.
            hookRun.put("started_at", eventsData.get("started_at"));
            hookRun.put("finished_at", eventsData.get("finished_at"));
            
            // Set body with actual method signature
            JSONObject body = new JSONObject();
            body.put("lang", "java");
            
            // Use actual method signature from eventsData if available
            HashMap<String, Object> eventsBody = (HashMap<String, Object>) eventsData.get("body");
            if (eventsBody != null && eventsBody.get("code") != null) {
                body.put("code", eventsBody.get("code"));
                logger.debug("[GaugeEventsHub] Added method signature to hook body: {}", eventsBody.get("code"));
            } else {
                body.put("code", "");
                logger.debug("[GaugeEventsHub] No method signature available for hook");
            }
            hookRun.put("body", body);
            
            // Set file_name and location
            hookRun.put("file_name", eventsData.get("file_name"));
            hookRun.put("location", eventsData.get("location"));
            
            // Set vc_filepath for VCS integration
            hookRun.put("vc_filepath", eventsData.get("vc_filepath"));
            
            // Set tags for categorization
            hookRun.put("tags", eventsData.get("tags"));
            
            // Set scopes field
            hookRun.put("scopes", scopes);
            
            // Add failure information if hook failed
            if ("failed".equals(result)) {
                // Failure details are added only when result is exactly "failed".
                String failureType = (String) eventsData.get("failure_type");
                if (failureType != null) {
                    hookRun.put("failure_type", failureType);
                }
                
                // Add failure data if available
                List<Map<String, Object>> failureData = (List<Map<String, Object>>) eventsData.get("failure_data");
                // Each failure map is copied key by key into a JSONObject, keeping the caller's
                // order.
                if (failureData != null && !failureData.isEmpty()) {
                    JSONArray failureArray = new JSONArray();
                    for (Map<String, Object> failure : failureData) {
                        JSONObject failureObj = new JSONObject();
                        for (Map.Entry<String, Object> entry : failure.entrySet()) {
                            failureObj.put(entry.getKey(), entry.getValue());
                        }
                        failureArray.add(failureObj);
                    }
                    hookRun.put("failure_data", failureArray);
                }
            }
            
            // The framework value here is "Gauge", while scenario events use "gauge".
            hookRun.put("framework", "Gauge");
            hookEvent.put("event_type", "HookRunFinished");
            hookEvent.put("hook_run", hookRun);
            
            logger.debug("Final Hook Event created: " + hookEvent.toJSONString());
            testListener.hookFinished(hookEvent);
            logger.debug("[GaugeEventsHub] Sent HookRunFinished event for hook: {} with UUID: {}", hookName, hookUuid);
            
        } catch (Exception e) {
            logger.error("[GaugeEventsHub] Error in hookFinished: {}", e.getMessage(), e);
        }
    }

    /**
     * Emit comprehensive TestRunSkipped event that contains all test data
     */
    public static void sendComprehensiveTestRunSkipped(Map<String, Object> testData) {
        // Reports a scenario that never ran as a TestRunStarted event followed by a
        // TestRunFinished event, both with result "skipped". It uses only the passed map and no
        // per-thread state, and does not touch CurrentTestMap. The configuration checks only log,
        // so the events are sent in every case.
        logger.debug("[GaugeEventsHub] sendComprehensiveTestRunSkipped called for: {}", testData.get("name"));
        logger.debug("[GaugeEventsHub] Available Data: {}", testData.toString());
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null) {
                logger.debug("[GaugeEventsHub] BrowserStackConfig is null, but will try to send skipped scenario event anyway");
            } else {
                boolean isTestOpsSession = config.isTestOpsSession();
                logger.debug("[GaugeEventsHub] TestOps session state: {}", isTestOpsSession);
                if (isTestOpsSession == false) {
                    logger.debug("[GaugeEventsHub] TestOps session is false, but continuing to send Gauge skipped scenario event");
                }
            }
            
            String testUuid = (String) testData.get("uuid");
            // A missing uuid is generated and written back into testData, so the caller's map
            // holds it afterwards.
            if (testUuid == null) {
                testUuid = java.util.UUID.randomUUID().toString();
                testData.put("uuid", testUuid);
            }
            
            logger.debug("[GaugeEventsHub] Creating comprehensive TestRunSkipped event for test UUID: {}", testUuid);
            
            // First, send TestRunStarted event
            JSONObject startedEvent = new JSONObject();
            startedEvent.put("event_type", "TestRunStarted");
            
            JSONObject testRunStarted = new JSONObject();
            testRunStarted.put("uuid", testUuid);
            // The started event fills each missing field with a default: empty strings, empty
            // lists or objects, "Gauge" for framework, and the current time for started_at.
            testRunStarted.put("name", testData.get("name") != null ? testData.get("name") : "");
            testRunStarted.put("scope", testData.get("scope") != null ? testData.get("scope") : "");
            testRunStarted.put("framework", testData.get("framework") != null ? testData.get("framework") : "Gauge");
            testRunStarted.put("started_at", testData.get("started_at") != null ? testData.get("started_at") : Instant.now().toString());
            testRunStarted.put("file_name", testData.get("file_name") != null ? testData.get("file_name") : "");
            testRunStarted.put("location", testData.get("location") != null ? testData.get("location") : "");
            testRunStarted.put("vc_filepath", testData.get("vc_filepath") != null ? testData.get("vc_filepath") : "");
            testRunStarted.put("scopes", testData.get("scopes") != null ? testData.get("scopes") : new ArrayList<String>());
            testRunStarted.put("body", testData.get("body") != null ? testData.get("body") : new JSONObject());
            testRunStarted.put("meta", testData.get("meta") != null ? testData.get("meta") : new JSONObject());
            testRunStarted.put("tags", testData.get("tags") != null ? testData.get("tags") : new ArrayList<String>());
            testRunStarted.put("product_map", testData.get("product_map") != null ? testData.get("product_map") : new JSONObject());
            testRunStarted.put("retry_of", "");
            testRunStarted.put("integrations", testData.get("integrations") != null ? testData.get("integrations") : new JSONObject());
            testRunStarted.put("result", "skipped");
            
            // Set custom rerun param
            JSONObject customRerunParam = new JSONObject();
            // rerun_name uses the raw values. For example, "/proj/specs/a.spec:Checkout", or
            // "null:null" when both are missing.
            customRerunParam.put("rerun_name", testData.get("file_name") + ":" + testData.get("name"));
            testRunStarted.put("customRerunParam", customRerunParam);
            
            startedEvent.put("test_run", testRunStarted);
            
            logger.debug("[GaugeEventsHub] Sending TestRunStarted for skipped scenario: {}", startedEvent.toJSONString());
            logger.debug("Final Test Event: {}", startedEvent.toJSONString());
            testListener.testStarted(startedEvent);
            
            // Then, send TestRunFinished event
            JSONObject finishedEvent = new JSONObject();
            finishedEvent.put("event_type", "TestRunFinished");
            
            JSONObject testRunFinished = new JSONObject();
            // The finished event copies raw values without defaults, so any absent key is sent as
            // null, unlike in the started event.
            testRunFinished.put("uuid", testUuid);
            testRunFinished.put("name", testData.get("name"));
            testRunFinished.put("scope", testData.get("scope"));
            testRunFinished.put("framework", testData.get("framework"));
            testRunFinished.put("started_at", testData.get("started_at"));
            testRunFinished.put("finished_at", testData.get("finished_at"));
            testRunFinished.put("file_name", testData.get("file_name"));
            testRunFinished.put("location", testData.get("location"));
            testRunFinished.put("vc_filepath", testData.get("vc_filepath"));
            testRunFinished.put("scopes", testData.get("scopes"));
            testRunFinished.put("body", testData.get("body"));
            testRunFinished.put("meta", testData.get("meta"));
            testRunFinished.put("tags", testData.get("tags"));
            testRunFinished.put("product_map", testData.get("product_map"));
            testRunFinished.put("retry_of", "");
            // Both events share the uuid and the customRerunParam object, so the pair stays
            // linked.
            testRunFinished.put("result", "skipped");
            
            // Add failure information if present
            testRunFinished.put("failure_type", testData.get("failure_type"));
            testRunFinished.put("failure", testData.get("failure"));
            
            // Add duration
            testRunFinished.put("duration_in_ms", testData.get("duration_in_ms"));
            
            // Add hooks if present
            testRunFinished.put("hooks", testData.get("hooks"));
            
            // Add custom rerun param
            testRunFinished.put("customRerunParam", customRerunParam);
            
            // Identifier is sent as null
            testRunFinished.put("identifier", null);

            // Add integrations data
            testRunFinished.put("integrations", testData.get("integrations"));

            finishedEvent.put("test_run", testRunFinished);
            
            logger.debug("[GaugeEventsHub] Sending TestRunFinished for skipped scenario: {}", finishedEvent.toJSONString());
            logger.debug("Final Test Event: {}", finishedEvent.toJSONString());
            // Started is always sent before Finished, with one uuid, on the calling thread.
            testListener.testFinished(finishedEvent);
            
            logger.debug("[GaugeEventsHub] Successfully sent comprehensive TestRunSkipped events for: {}", testData.get("name"));
            
        } catch (Throwable t) {
            // Any Throwable, including one from either listener call, is logged both here and
            // through observabilityDebug.
            logger.error("[GaugeEventsHub] Error in sendComprehensiveTestRunSkipped: {}", t.getMessage(), t);
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString() + "]" +
                            "[ OBSERVABILITY ] Exception in Gauge sendComprehensiveTestRunSkipped : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Send LogCreated event to Observability
     *
     * @param message The log message content
     * @param kind The log kind (TEST_LOG, TEST_SCREENSHOT, etc.)
     */
    public static void sendLogCreated(String message, String kind) {
        // Sends a single LogCreated entry only when the message is not empty, the session is a
        // TestOps session, and a hook or test UUID is active on this thread. Otherwise it returns
        // quietly.
        logger.debug("[GaugeEventsHub] sendLogCreated called with message: {}, kind: {}", message, kind);

        try {
            // Skip if message is null or empty
            if (message == null || message.isEmpty()) {
                logger.debug("[GaugeEventsHub] Skipping LogCreated event - message is null or empty");
                return;
            }

            // Check if this is a TestOps session
            if (BrowserStackConfig.getInstance() == null ||
                !BrowserStackConfig.getInstance().isTestOpsSession()) {
                logger.debug("[GaugeEventsHub] Skipping LogCreated event - not a TestOps session");
                return;
            }

            // Check if there's an active test or hook context
            // This prevents sending framework-level logs that occur outside test/hook execution
            String currentHookUuid = CurrentTestMap.getHookForCurrentThread();
            String currentTestUuid = CurrentTestMap.getTestForCurrentThread();

            // The literal string "null" is treated the same as a missing UUID.
            boolean hasActiveContext = (currentHookUuid != null && !currentHookUuid.equals("null")) ||
                                       (currentTestUuid != null && !currentTestUuid.equals("null"));

            if (!hasActiveContext) {
                logger.debug("[GaugeEventsHub] Skipping LogCreated event - no active test or hook context (framework log)");
                return;
            }

            logger.debug("[GaugeEventsHub] Sending LogCreated event - active context found (hookUUID: {}, testUUID: {})",
                         currentHookUuid, currentTestUuid);

            // Prepare LogCreated event
            JSONObject logEvent = new JSONObject();
            logEvent.put("event_type", "LogCreated");

            // Create log entry
            JSONObject logEntry = new JSONObject();
            logEntry.put("timestamp", Instant.now().toString());
            logEntry.put("kind", kind);
            logEntry.put("message", message);

            // Set log level based on kind
            if ("TEST_LOG".equals(kind)) {
                // All three branches set the level to INFO, whatever the kind.
                logEntry.put("level", "INFO");
            } else if ("TEST_SCREENSHOT".equals(kind)) {
                logEntry.put("level", "INFO");
            } else {
                logEntry.put("level", "INFO");
            }

            // Add HTTPResponse (empty for logs)
            logEntry.put("http_response", new JSONObject());

            // Get current test/hook context
            // Priority: Check if hook is active first, then test
            String hookUuid = CurrentTestMap.getHookForCurrentThread();
            // Both UUIDs are read again here. An active hook takes priority, so a log written
            // inside a hook is tied to the hook run rather than the test.
            String testUuid = CurrentTestMap.getTestForCurrentThread();

            // Use hook_run_uuid if a hook is currently executing, otherwise use test_run_uuid
            if (hookUuid != null && !hookUuid.equals("null")) {
                logEntry.put("hook_run_uuid", hookUuid);
                logger.debug("[GaugeEventsHub] Added hook_run_uuid: {}", hookUuid);
            } else {
                // Reached only when no hook is active. The earlier context check ensures a test
                // UUID is present here.
                logEntry.put("test_run_uuid", testUuid);
                logger.debug("[GaugeEventsHub] Added test_run_uuid: {}", testUuid);
            }

            // Create logs array
            ArrayList<Object> logsArray = new ArrayList<>();
            // Each call sends a one-element logs array.
            logsArray.add(logEntry);

            logEvent.put("logs", logsArray);

            logger.debug("[GaugeEventsHub] Sending LogCreated event: {}", logEvent.toJSONString());

            // Send to Observability
            testListener.logCreated(logEvent);

            logger.debug("[GaugeEventsHub] Successfully sent LogCreated event for kind: {}", kind);

        } catch (Throwable t) {
            // Errors are logged and also written through observabilityDebug. The caller never sees
            // them.
            logger.error("[GaugeEventsHub] Error in sendLogCreated: {}", t.getMessage(), t);
            LogReportingAPI.observabilityDebug(
                    "\n[" + Instant.now().toString() + "]" +
                            "[ OBSERVABILITY ] Exception in Gauge sendLogCreated : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }
}
