/*
 * Turns Cucumber feature, scenario, step and hook callbacks into tracked test instances and hook
 * records, and passes every other lifecycle state to the JUnit5 parent. A FEATURE PRE callback
 * registers the parsed feature source in the shared `testSources` model. A SCENARIO PRE callback
 * creates a fresh instance keyed by file:line and platform index, then fills the per-thread
 * feature, URI, test case and `CucumberContainer`. STEP callbacks, SCENARIO POST and hook
 * callbacks then read that per-thread state. Hook callbacks append started/finished records to the
 * instance and move files dropped into per-platform upload folders under the user home into a
 * HookLevel folder, where they become attachment logs. The thread-locals are cleared at scenario
 * finish, while `scenarioIds` and `bufferedBeforeAllHooks` are static maps shared by all threads.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.cucumberListeners.TestSourcesModelProxy;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CucumberInstanceSupport;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;
import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FolderMonitor;

import io.cucumber.core.backend.StaticHookDefinition;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.HookTestStep;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.StepArgument;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CucumberJunit5Framework extends Junit5Framework implements CucumberFramework {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberJunit5Framework.class);
    /**
     * Working-directory URI used by `relativeUri` as a prefix to strip, so scenario locations and
     * context keys come out relative to where the run was launched.
     */
    private static final String baseUri = Paths.get("").toUri().toString();
    /**
     * Filled only by FEATURE PRE events in `trackEvent`, and read later for the feature, the
     * scenario definition and step keywords. A scenario whose feature source was never registered
     * here goes down the fallback metadata path in `handleScenarioStart`.
     */
    public static final TestSourcesModelProxy testSources = new TestSourcesModelProxy();
    /**
     * Inheritable, so threads spawned while a scenario runs see the same feature, URI and test
     * case. `handleScenarioStart` sets these three and `handleScenarioFinish` removes them. Step
     * ids and keyword lookups read them in between.
     */
    private static final ThreadLocal<Feature> currentFeature = new InheritableThreadLocal<>();
    private static final ThreadLocal<URI> currentFeatureUri = new InheritableThreadLocal<>();
    private static final ThreadLocal<TestCase> currentTestCase = new InheritableThreadLocal<>();
    /**
     * Maps a scenario location such as "features/login.feature:12" to a random UUID. It is shared
     * across threads and never pruned, so the same location gets the same id for the whole run.
     */
    private static final ConcurrentHashMap<String, String> scenarioIds = new ConcurrentHashMap<>();
    /**
     * Written by `CucumberInstanceSupport.bufferStaticHook` when a hook finishes, and read when
     * each scenario instance is built, so static hooks that ran before a scenario can be merged
     * into that scenario's finished-hook entries.
     */
    private static final ConcurrentHashMap<Long, List<Object>> bufferedBeforeAllHooks = new ConcurrentHashMap<>();
    /**
     * Plain (non-inheritable) thread-locals holding this thread's attachment folder monitors. They
     * are started on a hook PRE, and stopped and removed after an AFTER_EACH or AFTER_ALL hook
     * POST.
     */
    private static final ThreadLocal<FolderMonitor> hookTestLevelMonitor = new ThreadLocal<>();
    private static final ThreadLocal<FolderMonitor> hookBuildLevelMonitor = new ThreadLocal<>();
    /**
     * `trackEvent` matches these names against `TestFrameworkState.name()` to classify a callback
     * as a hook. They are state names, so Cucumber's "BEFORE"/"AFTER" hook types must first pass
     * through `hookStateForCucumberHookType`.
     */
    public String[] hookEvents = new String[] { "BEFORE_ALL", "BEFORE_EACH", "BEFORE_STEP", "AFTER_STEP", "AFTER_EACH",
        "AFTER_ALL" };

    public CucumberJunit5Framework(List<String> frameworks, Map<String, String> versions, String runName) {
        super(frameworks, versions, runName);
        logger.info("Setting up Cucumber-Junit5 Framework, frameworks={} versions={}", frameworks, versions);
    }

    /**
     * Translates Cucumber's hook type strings into lifecycle states. For example, "BEFORE" becomes
     * BEFORE_EACH and "AFTER" becomes AFTER_EACH. A null or unknown type returns null, which
     * `trackEvent` rejects with a warning.
     */
    public static TestFrameworkState hookStateForCucumberHookType(String hookType) {
        if (hookType == null) {
            return null;
        }
        switch (hookType) {
            case "BEFORE_ALL":
                return TestFrameworkState.BEFORE_ALL;
            case "BEFORE":
                return TestFrameworkState.BEFORE_EACH;
            case "BEFORE_STEP":
                return TestFrameworkState.BEFORE_STEP;
            case "AFTER_STEP":
                return TestFrameworkState.AFTER_STEP;
            case "AFTER":
                return TestFrameworkState.AFTER_EACH;
            case "AFTER_ALL":
                return TestFrameworkState.AFTER_ALL;
            default:
                return null;
        }
    }

    @Override
    public void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args) {
        if (testFrameworkState == null || hookState == null) {
            logger.warn("trackEvent: ignored callback testFrameworkState={} hookState={}",
                testFrameworkState, hookState);
            return;
        }

        // FEATURE, SCENARIO and STEP, plus the six hook states, are handled here. Everything else
        // falls through to the JUnit5 parent.
        boolean isTestOrChildEvent = TestFrameworkState.FEATURE.equals(testFrameworkState)
            || TestFrameworkState.SCENARIO.equals(testFrameworkState)
            || TestFrameworkState.STEP.equals(testFrameworkState);
        boolean isHookEvent = Arrays.asList(hookEvents).contains(testFrameworkState.name());
        boolean handledByCucumber = isTestOrChildEvent || isHookEvent;
        if (!handledByCucumber) {
            // States outside the Cucumber feature/scenario/step/hook lifecycle use the JUnit5 handling.
            super.trackEvent(testFrameworkState, hookState, args);
            return;
        }
        logger.debug("trackEvent: testFrameworkState={} hookState={} argsLength={}",
            testFrameworkState, hookState, args.length);
        try {
            if (TestFrameworkState.FEATURE.equals(testFrameworkState)) {
                if (HookState.PRE.equals(hookState)) {
                    // A TestSourceRead is expected at index 3. A missing or wrongly typed argument
                    // fails the cast or the `getUri` call, and the catch logs it instead of
                    // aborting the run.
                    Object featureSource = argumentAt(args, 3);
                    try {
                        TestSourceRead testSourceRead = (TestSourceRead) featureSource;
                        testSources.addTestSourceReadEvent(testSourceRead.getUri(), testSourceRead);
                    } catch (Exception e) {
                        logger.error("registerFeatureSource: Error handling feature start: {}", e.getMessage(), e);
                    }
                }
                // FEATURE events never create an instance or run hooks, and FEATURE POST does
                // nothing at all.
                return;
            }

            // Any missing or non-`Instant` value at index 4 falls back to the current time, so
            // `time` is never null below.
            Instant time = args.length > 4 && args[4] instanceof Instant ? (Instant) args[4] : Instant.now();
            Object event = argumentAt(args, 3);
            TestFrameworkInstance instance;
            if (isHookEvent) {
                // Hooks attach to the running test instance, else to a per-thread static-hook instance.
                instance = getCurrentTestInstance();
                if (instance == null) {
                    // The key holds the platform index and thread id, so static hooks on different
                    // threads or platforms get separate contexts. For example, platform 0 on
                    // thread 17 gives "cucumber-junit5-static-hooks@0@17".
                    String contextKey = getStaticHookTarget();
                    TrackedContext ctx = TrackedInstance.createContext(contextKey);
                    // It is created in BEFORE_ALL/PRE whatever the real hook state is.
                    // `updateInstanceState` below overwrites that with the actual state.
                    instance = new TestFrameworkInstance(ctx, getTestFrameworks(), getTestFrameworksVersions(),
                        TestFrameworkState.BEFORE_ALL, HookState.PRE);
                    final String fw = frameworkName();
                    final String fwv = frameworkVersion();
                    TestFramework.setInstanceEntries(instance, new InitialTestEntries(this, fw, fwv));
                    TestFramework.setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX,
                        instance.getPlatformIndex());
                    // The instance is registered both by context and under the current thread id,
                    // the same way scenario instances are registered below.
                    setInstance(ctx, instance);
                    setInstanceWithThreadId(ctx, instance);
                    logger.info("resolveHookInstance: created static-hook instance target={} instance={}",
                        contextKey, instance.ref());
                }
            } else if (TestFrameworkState.SCENARIO.equals(testFrameworkState) && HookState.PRE.equals(hookState)) {
                // Without a TestCaseStarted there is no test case to key the instance on, so the
                // callback is dropped before any instance is created.
                if (!(event instanceof TestCaseStarted)) {
                    logger.error("trackEvent: SCENARIO PRE without a TestCaseStarted event, got={}", event);
                    return;
                }
                TestCaseStarted testCaseStarted = (TestCaseStarted) event;
                // Clearing before the snapshot at `KEY_CUSTOM_TAGS` means the new scenario starts
                // without custom metadata left over from the previous scenario on this thread.
                CustomTagManager.clearTestLevelCustomMetadata();
                TestCase tc = testCaseStarted.getTestCase();
                String contextKey = "cucumber-junit5@" + scenarioLocation(tc) + "@"
                    + UtilityMethods.getRunningPlatformIndex();
                TrackedContext ctx = TrackedInstance.createContext(contextKey);
                instance = new TestFrameworkInstance(ctx, getTestFrameworks(), getTestFrameworksVersions(),
                    TestFrameworkState.SCENARIO, HookState.PRE);
                // The start time comes from the event timestamp. The finished-hooks entry merges
                // in the buffered static hooks, so BEFORE_ALL hooks appear on the scenario they
                // preceded.
                Map<String, Object> entries = CucumberInstanceSupport.baseScenarioEntries(
                    frameworkName(), frameworkVersion(), time != null ? time.toString() : LocalDateTime.now().toString(),
                    CucumberInstanceSupport.hooksFinishedWithBufferedBeforeAll(bufferedBeforeAllHooks));
                entries.put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
                    CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                TestFramework.setInstanceEntries(instance, entries);
                TestFramework.setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX,
                    instance.getPlatformIndex());
                setInstance(ctx, instance);
                setInstanceWithThreadId(ctx, instance);
                logger.info("createScenarioInstance: contextId={} target={} instance={}",
                    ctx.getId(), contextKey, instance.ref());
                // `handleScenarioStart` must run after the instance is registered, because it
                // writes tags and `bdd_meta_info` onto it. Its returned container, which is null
                // on failure, supplies the identity entries.
                applyScenarioIdentity(instance, tc, handleScenarioStart(testCaseStarted, instance));
            } else {
                // Scenario POST and step events reuse whatever instance is current for this
                // thread. If none is found, the callback is logged and dropped below.
                instance = getCurrentTestInstance();
            }

            if (instance == null) {
                logger.error("trackEvent: unable to find instance, testFrameworkState={} hookState={}",
                    testFrameworkState, hookState);
                return;
            }

            // The state is updated before the hook, step or scenario handling and before
            // `runHooks`, so everything after sees the new state.
            updateInstanceState(instance, testFrameworkState, hookState);

            if (isHookEvent) {
                List<java.nio.file.Path> testLevelUploadedFiles = new ArrayList<>();
                List<java.nio.file.Path> buildLevelUploadedFiles = new ArrayList<>();
                // Per-platform upload root, for example ~/.browserstack/UploadedAttachments-0. Its
                // TestLevel and BuildLevel subfolders are watched for files written while a hook
                // runs.
                java.nio.file.Path rootUploadHooks = Paths.get(System.getProperty("user.home"), ".browserstack",
                    "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex());
                if (HookState.PRE.equals(hookState)) {
                    // Each hook PRE gets a new hook id. `trackHookEvent` copies it into the
                    // started record, and `collectAttachmentLogs` later copies it into the
                    // attachment log entries.
                    instance.updateData(TestFrameworkConstants.KEY_HOOK_ID, java.util.UUID.randomUUID().toString());
                    startAttachmentMonitors(instance, rootUploadHooks);
                } else {
                    // On POST, files written since PRE are gathered into the two lists and moved
                    // under HookLevel before `trackHookEvent` turns them into log entries. On PRE
                    // both lists stay empty.
                    collectHookAttachments(instance, testFrameworkState, rootUploadHooks, testLevelUploadedFiles,
                        buildLevelUploadedFiles);
                }
                trackHookEvent(instance, testFrameworkState, hookState, testLevelUploadedFiles,
                    buildLevelUploadedFiles, args);
            } else if (TestFrameworkState.SCENARIO.equals(testFrameworkState) && HookState.POST.equals(hookState)) {
                if (!(event instanceof TestCaseFinished)) {
                    logger.error("finishScenario: SCENARIO POST without a TestCaseFinished event, got={}", event);
                } else {
                    TestCaseFinished testCaseFinished = (TestCaseFinished) event;
                    // The result entries are written first, then the container's status and
                    // `bdd_meta_info` are refreshed. The per-thread scenario state is cleared only
                    // after both.
                    loadScenarioResult(instance, testCaseFinished);
                    handleScenarioFinish(instance, testCaseFinished);
                }
            } else if (TestFrameworkState.STEP.equals(testFrameworkState)) {
                if (HookState.PRE.equals(hookState)) {
                    try {
                        String sessionName = null;
                        String stepResult = null;
                        String failureReason = null;

                        // With a `StepData` payload, the session name is the step text. Otherwise
                        // it is the current scenario's name, taken from this thread's container.
                        if (event instanceof StepData) {
                            StepData stepData = (StepData) event;
                            sessionName = stepData.getStepText();
                        } else {
                            CucumberContainer cucumberData = CurrentCucumberDataMap.currentCucumberTestData.get();
                            if (cucumberData != null) {
                                sessionName = cucumberData.getScenarioName();
                            }
                        }

                        String currentStepName = null;
                        if (event instanceof TestStepStarted) {
                            TestStepStarted testStepStarted = (TestStepStarted) event;
                            CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();

                            // Only Gherkin steps are recorded in the container. Hook steps
                            // arriving as STEP events leave `currentStepName` null.
                            if (testStepStarted.getTestStep() instanceof PickleStepTestStep) {
                                PickleStepTestStep testStep = (PickleStepTestStep) testStepStarted.getTestStep();
                                String keyword = "UNDEFINED";
                                try {
                                    // The keyword is looked up from the feature source at the
                                    // step's line. A missing source, a null keyword or a linkage
                                    // error from an absent Gherkin library all fall back to
                                    // "UNDEFINED".
                                    keyword = Optional.ofNullable(testSources.getKeywordFromSource(
                                            currentFeatureUri.get(), testStep.getStep().getLine())).orElse("UNDEFINED");
                                } catch (LinkageError | Exception e) {
                                    logger.debug("handleStepStart: gherkin keyword lookup unavailable ({}); reporting step with UNDEFINED keyword", e.toString());
                                }
                                // A data table becomes tab-separated text and a doc string keeps
                                // its raw content. A step with neither has "" here, which is
                                // stored as null.
                                String stepArgument = "";
                                StepArgument argument = testStep.getStep().getArgument();
                                if (argument instanceof DataTableArgument) {
                                    DataTableArgument dataTableArgument = (DataTableArgument) argument;
                                    stepArgument = tableToText(dataTableArgument);
                                } else if (argument instanceof DocStringArgument) {
                                    stepArgument = ((DocStringArgument) argument).getContent();
                                }
                                currentStepName = testStep.getStep().getText();

                                if (cucumberContainer != null) {
                                    Map<String, Object> stepData = new HashMap<>();
                                    // The id must be computed the same way at finish (see
                                    // `stepId`), because `updateStepData` uses it to find this
                                    // pending entry.
                                    stepData.put("id", stepId(testStep));
                                    stepData.put("keyword", keyword);
                                    stepData.put("text", testStep.getStep().getText());
                                    stepData.put("step_argument", stepArgument.equals("") ? null : stepArgument);
                                    stepData.put("started_at", time.toString());
                                    stepData.put("finished_at", null);
                                    stepData.put("duration", null);
                                    // The entry starts as pending with no finish time or duration.
                                    // The STEP POST branch fills in finished_at and the result
                                    // under the same id.
                                    stepData.put("result", "pending");

                                    cucumberContainer.addStepData(stepData);
                                }
                            }
                        } else if (event instanceof StepData) {
                            StepData stepData = (StepData) event;
                            stepResult = stepData.getStatus();
                            failureReason = stepData.getErrorMessage();
                        }

                        // At step start `stepResult` is usually null, so the step result state is
                        // written as "unknown" until the finish callback replaces it.
                        TestFrameworkInstance stepInstance = getCurrentTestInstance();
                        if (stepInstance != null) {

                            TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_SESSION_NAME, sessionName);
                            TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_RESULT,
                                (stepResult != null ? stepResult.toLowerCase() : "unknown"));
                            TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON,
                                failureReason);
                            TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_ENDED_AT,
                                time.toString());
                            if (currentStepName != null) {
                                TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_NAME,
                                    currentStepName);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("handleStepStart: Error handling step start: {}", e.getMessage(), e);
                    }
                } else {
                    try {
                        String stepName = null;
                        String finalStatus = null;
                        String errorMessage = null;

                        // With no event there is nothing to read, so the step state is left
                        // unchanged.
                        if (event == null) {
                            logger.debug("No instance provided for step finish handling");
                        } else {
                            Object driver = null;

                            // The driver is only looked up so that its absence can be logged. Step
                            // finish handling continues without it.
                            if (AutomationFramework.getTrackedInstance() != null) {
                                driver = AutomationFramework.getTrackedInstance().getDriver();
                            }
                            if (driver == null) {
                                logger.debug("No driver/page available for step finish handling");
                            }

                            if (event instanceof TestStepFinished) {
                                TestStepFinished testStepFinished = (TestStepFinished) event;
                                CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
                                if (testStepFinished.getTestStep() instanceof PickleStepTestStep) {
                                    PickleStepTestStep testStep = (PickleStepTestStep) testStepFinished.getTestStep();
                                    if (cucumberContainer != null) {
                                        Map<String, Object> stepData = new HashMap<>();
                                        stepData.put("id", stepId(testStep));
                                        stepData.put("finished_at", time.toString());
                                        // The result is the translated Cucumber status of this
                                        // step.
                                        stepData.put("result", CucumberInstanceSupport.translateTestCaseStatus(
                                            testStepFinished.getResult()));
                                        Throwable error = testStepFinished.getResult().getError();
                                        if (error != null) {
                                            stepData.put("failure_reason", error.toString() != null ? error.toString()
                                                : error.getMessage().replaceAll("\n", " "));
                                            // The failure type is "AssertionError" whenever the
                                            // error's text contains that class name. For example,
                                            // "java.lang.AssertionError: expected 2" gives
                                            // AssertionError, while a NullPointerException gives
                                            // UnhandledError.
                                            stepData.put("failure_type",
                                                (error.toString().indexOf("AssertionError") != -1) ? "AssertionError"
                                                    : "UnhandledError");
                                        }
                                        // These values are set only for Gherkin steps with a
                                        // container. Other TestStepFinished events leave the step
                                        // state at "unknown" with no failure reason.
                                        finalStatus = CucumberInstanceSupport.translateTestCaseStatus(
                                            testStepFinished.getResult());
                                        errorMessage = (error != null) ? error.toString() : null;
                                        stepName = testStep.getStep().getText();

                                        cucumberContainer.updateStepData(stepData);
                                    }
                                }
                            } else if (event instanceof StepData) {
                                StepData stepData = (StepData) event;
                                finalStatus = stepData.getStatus();
                                errorMessage = stepData.getErrorMessage();
                            } else {
                                logger.debug(
                                    "Instance is neither TestStepFinished nor StepData, cannot extract step details");
                            }
                            // The state is written onto the current instance in lower case, with
                            // null statuses becoming "unknown", matching the step-start branch.
                            TestFrameworkInstance currentInstance = getCurrentTestInstance();
                            if (currentInstance != null) {
                                TestFramework.setState(currentInstance, TestFrameworkConstants.KEY_STEP_RESULT,
                                    (finalStatus != null ? finalStatus.toLowerCase() : "unknown"));
                                TestFramework.setState(currentInstance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON,
                                    errorMessage);
                                TestFramework.setState(currentInstance, TestFrameworkConstants.KEY_STEP_ENDED_AT,
                                    time.toString());
                                if (stepName != null) {
                                    TestFramework.setState(currentInstance, TestFrameworkConstants.KEY_STEP_NAME,
                                        stepName);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("handleStepFinish: Error handling step finish: {}", e.getMessage(), e);
                    }
                }
            }

            // Registered listeners receive the instance inside an Event. This runs for every
            // handled hook, scenario and step callback once an instance was found.
            Event hookEvent = new Event();
            hookEvent.addData("testInstance", instance);
            runHooks(instance, testFrameworkState, hookState, hookEvent);
        } catch (Throwable t) {
            logger.error("trackEvent: Exception testFrameworkState={} hookState={} exception={}",
                testFrameworkState, hookState, UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Returns null for indexes past the end. For example, a two-element `args` with index 3 gives
     * null rather than throwing.
     */
    private static Object argumentAt(Object[] args, int index) {
        if (args.length > index) {
            return args[index];
        }
        return null;
    }

    /**
     * Identity entries are built from the test case, its file:line location and the container. The
     * container may be null when `handleScenarioStart` failed.
     */
    private static void applyScenarioIdentity(TestFrameworkInstance instance, TestCase tc,
                                              CucumberContainer cucumberContainer) {
        try {
            TestFramework.setInstanceEntries(instance,
                CucumberInstanceSupport.scenarioIdentityEntries(tc, scenarioLocation(tc), cucumberContainer));
        } catch (Exception e) {
            logger.error("applyScenarioIdentity: Error loading scenario identity: {}", e.getMessage(), e);
        }
    }

    /**
     * The ended-at time is always set. The result-at time is set only when the status differs from
     * the default result, and failure entries are added only when the Result reports a failure.
     * The custom tags are then re-snapshotted.
     */
    private void loadScenarioResult(TestFrameworkInstance instance, TestCaseFinished testCaseFinished) {
        try {
            String status = CucumberInstanceSupport.translateTestCaseStatus(testCaseFinished.getResult());
            com.browserstack.testOps.Result result = new com.browserstack.testOps.Result(status,
                testCaseFinished.getResult().getError(), null);

            Map<String, Object> resultEntries = new HashMap<>();
            resultEntries.put(TestFrameworkConstants.KEY_TEST_RESULT, status);
            resultEntries.put(TestFrameworkConstants.KEY_TEST_ENDED_AT, LocalDateTime.now().toString());
            if (!status.equals(TestFrameworkConstants.DEFAULT_TEST_RESULT)) {
                resultEntries.put(TestFrameworkConstants.KEY_TEST_RESULT_AT, LocalDateTime.now().toString());
            }
            if (result.isFailed()) {
                CucumberInstanceSupport.putFailureEntries(resultEntries, result);
            }
            TestFramework.setInstanceEntries(instance, resultEntries);
            refreshThreadInfo(instance);
        } catch (Exception e) {
            logger.error("loadScenarioResult: Error loading scenario result: {}", e.getMessage(), e);
        }
    }

    /**
     * Copies the current test-level custom metadata onto the instance, so tags added while the
     * scenario ran replace the empty snapshot taken at scenario start.
     */
    private static void refreshThreadInfo(TestFrameworkInstance instance) {
        Map<String, Object> threadInfo = new HashMap<>();
        threadInfo.put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
            CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
        TestFramework.setInstanceEntries(instance, threadInfo);
    }

    /** Reads the feature name from the feature file, else derives it from the file name. */
    private static String resolveFeatureName(URI featureUri) {
        // `Paths.get` throws for non-file URIs such as "classpath:" ones and for a null URI. Those
        // cases, and unreadable files, fall to the name derived from the path.
        try {
            java.nio.file.Path path = Paths.get(featureUri);
            for (String line : Files.readAllLines(path)) {
                String trimmed = line.trim();
                if (trimmed.startsWith("Feature:")) {
                    String name = trimmed.substring("Feature:".length()).trim();
                    // A bare "Feature:" line with no name is skipped, and the next "Feature:"
                    // line, if any, is tried.
                    if (!name.isEmpty()) return name;
                }
            }
        } catch (Throwable ignored) {
            // file not readable from here - fall through to a default below
        }
        // For example, "/repo/features/checkout.feature" gives "checkout". A null URI gives the
        // literal "Feature".
        String path = featureUri != null && featureUri.getPath() != null && !featureUri.getPath().isEmpty()
            ? featureUri.getPath()
            : (featureUri != null ? featureUri.toString() : "Feature");
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String fileName = slash >= 0 ? path.substring(slash + 1) : path;
        return fileName.endsWith(".feature") ? fileName.substring(0, fileName.length() - ".feature".length()) : fileName;
    }

    /**
     * Hierarchical URIs return their path. An opaque one such as "classpath:features/a.feature"
     * has no path, so its scheme-specific part is used with a leading slash:
     * "/features/a.feature". A null URI gives "".
     */
    private static String uriToPath(URI uri) {
        if (uri == null) {
            return "";
        }

        String path = uri.getPath();
        if (path != null && !path.isEmpty()) {
            return path;
        }

        String schemeSpecificPart = uri.getSchemeSpecificPart();
        if (schemeSpecificPart == null || schemeSpecificPart.isEmpty()) {
            return "";
        }
        return schemeSpecificPart.startsWith("/")
            ? schemeSpecificPart
            : "/" + schemeSpecificPart;
    }

    /**
     * Sets this thread's feature URI, test case and feature, builds the scenario's
     * `CucumberContainer`, and stores tags and `bdd_meta_info` on the instance. Returns the
     * container, or null if anything outside the inner fallback fails.
     */
    private CucumberContainer handleScenarioStart(TestCaseStarted event, TestFrameworkInstance instance) {
        try {
            URI uri = event.getTestCase().getUri();
            currentFeatureUri.set(uri);
            currentTestCase.set(event.getTestCase());
            // The tags are copied into a new list before being stored in the container and on the
            // instance.
            List<String> testTags = new ArrayList<>(currentTestCase.get().getTags());
            String testName = currentTestCase.get().getName();
            CucumberContainer cucumberData;
            try {
                currentFeature.set(testSources.getFeature(currentFeatureUri.get()));
                Feature currentFeatureObj = currentFeature.get();

                String featureName = currentFeatureObj.getName();
                String featureDescription = currentFeatureObj.getDescription();

                // The scenario definition is found by the test case's line, which for an outline
                // row is the row's line rather than the outline's.
                Scenario scenario = testSources.getScenarioDefinition(currentFeatureUri.get(),
                    currentTestCase.get().getLocation().getLine());

                String featurePath = uriToPath(currentFeatureUri.get());
                String scenarioName = scenario.getName();
                String scenarioType = scenario.getKeyword();

                // Picks the Examples table containing a body row on the test case's line. A plain
                // scenario matches none, so its parameter list is empty.
                Optional<Examples> examples = scenario.getExamples().stream()
                    .filter(item -> item.getTableBody().stream()
                        .anyMatch(child -> child.getLocation().getLine() == currentTestCase.get().getLocation()
                            .getLine()))
                    .findFirst();

                // Pairs each header cell with the same-index cell of the matching row. For
                // example, header | user | pass | with row | bob | x | gives ["user : bob", "pass
                // : x"].
                List<String> scenarioParameters = !examples.isPresent() ? Collections.emptyList()
                    : examples.get().getTableBody().stream()
                    .filter(item -> item.getLocation().getLine() == currentTestCase.get().getLocation().getLine())
                    .findFirst()
                    .map(example -> IntStream.range(0, examples.get().getTableHeader().get().getCells().size())
                        .mapToObj(i -> {
                            String exampleHeader = examples.get().getTableHeader().get().getCells().get(i).getValue();
                            String exampleValue = example.getCells().get(i).getValue();
                            return exampleHeader + " : " + exampleValue;
                        })
                        .collect(Collectors.toList()))
                    .orElse(Collections.emptyList());

                cucumberData = new CucumberContainer(featureName, featureDescription,
                    featurePath, testName, scenarioName, scenarioType, testTags, scenarioParameters);
            } catch (LinkageError | Exception e) {
                // Without the Gherkin source model, fall back to minimal metadata from the TestCase API.
                logger.warn("Gherkin source parse unavailable ({}); attaching minimal bdd_meta_info from TestCase API for scenario '{}'",
                    e.toString(), testName);
                // The fallback uses the test case name both as test name and scenario name,
                // "Scenario" as the type, an empty description and no parameters.
                String featureName = resolveFeatureName(currentFeatureUri.get());
                cucumberData = new CucumberContainer(featureName, "", uriToPath(currentFeatureUri.get()),
                    testName, testName, "Scenario", testTags, new ArrayList<String>());
            }
            // Published per thread, so the step branches of `trackEvent` and
            // `handleScenarioFinish` can update the same container.
            CurrentCucumberDataMap.currentCucumberTestData.set(cucumberData);

            instance.updateData(TestFrameworkConstants.KEY_TEST_TAGS, testTags);
            instance.updateData("bdd_meta_info", cucumberData.getMeta());
            return cucumberData;
        } catch (Exception e) {
            logger.error("handleScenarioStart: Error handling scenario start: {}", e.getMessage(), e);
        }
        return null;
    }

    /**
     * The container gets the final status and error, and `bdd_meta_info` is rewritten with the
     * step results gathered during the run. The finally block clears the feature, URI and test
     * case thread-locals even when this fails, while the container itself stays set.
     */
    private void handleScenarioFinish(TestFrameworkInstance instance, TestCaseFinished event) {
        try {
            CucumberContainer cucumberData = CurrentCucumberDataMap.currentCucumberTestData.get();
            if (cucumberData != null) {
                String status = CucumberInstanceSupport.translateTestCaseStatus(event.getResult());
                cucumberData.updateTestCaseStatus(status, event.getResult().getError());
                instance.updateData("bdd_meta_info", cucumberData.getMeta());
            }
        } catch (Throwable t) {
            logger.error("handleScenarioFinish: Error handling scenario finish: {}", t.getMessage(), t);
        } finally {
            currentFeature.remove();
            currentFeatureUri.remove();
            currentTestCase.remove();
        }
    }

    /**
     * Each non-empty row becomes its cells joined by tabs plus a newline. For example,
     * [["a","b"],["c"]] gives "a\tb\nc\n", and empty rows are dropped.
     */
    private static String tableToText(DataTableArgument argument) {
        List<List<String>> cells = argument.cells();
        StringBuilder builder = new StringBuilder();
        for (List<String> row : cells) {
            if (!row.isEmpty()) {
                for (int i = 0; i < row.size(); i++) {
                    if (i == row.size() - 1) {
                        builder.append(row.get(i));
                    } else {
                        builder.append(row.get(i));
                        builder.append('\t');
                    }
                }
                builder.append('\n');
            }
        }
        return builder.toString();
    }
    
    /** Builds the cucumber framework's typed step payload. */
    @Override
    public Object newStepData(String stepText, String status, String errorMessage) {
        // The returned `StepData` is what the STEP branches of `trackEvent` check for at index 3,
        // to take the text, status and error from it.
        return new StepData(stepText, status, errorMessage);
    }

    
    /**
     * Immutable carrier for a step's text, status and error message, for callers that have no
     * Cucumber event object.
     */
    public static class StepData {
        private final String stepText;
        private final String status;
        private final String errorMessage;
        
        public StepData(String stepText, String status, String errorMessage) {
            this.stepText = stepText;
            this.status = status;
            this.errorMessage = errorMessage;
        }
        
        public String getStepText() { return stepText; }
        public String getStatus() { return status; }
        public String getErrorMessage() { return errorMessage; }
    }

    /**
     * For example, with base "file:/repo/", "file:/repo/features/a.feature" becomes
     * "features/a.feature". URIs outside the base are returned whole.
     */
    private static String relativeUri(TestCase tc) {
        String uri = tc.getUri().toString();
        if (uri.startsWith(baseUri)) {
            return uri.substring(baseUri.length());
        }
        return uri;
    }

    // file:line identity of a scenario instance
    private static String scenarioLocation(TestCase tc) {
        return relativeUri(tc) + ":" + tc.getLocation().getLine();
    }

    // random id per scenario location, reused for the same location
    private static String scenarioId(TestCase tc) {
        // `computeIfAbsent` is atomic on the concurrent map, so two threads asking for the same
        // location get the same UUID.
        return scenarioIds.computeIfAbsent(scenarioLocation(tc), key -> UUID.randomUUID().toString());
    }

    /**
     * Concatenates the feature name (or the feature URI if no feature is set), the scenario id,
     * the step text and the step line. This makes the ids built at step start and step finish
     * identical. It depends on the thread-locals set by `handleScenarioStart`.
     */
    private static String stepId(PickleStepTestStep s) {
        Feature feature = currentFeature.get();
        String featurePart = feature != null ? feature.getName() : String.valueOf(currentFeatureUri.get());
        return featurePart + scenarioId(currentTestCase.get()) + s.getStep().getText() + s.getStep().getLine();
    }

    private static String getStaticHookTarget() {
        return "cucumber-junit5-static-hooks@" + UtilityMethods.getRunningPlatformIndex() + "@"
            + UtilityMethods.getCurrentThreadId();
    }

    /**
     * Chooses a name from the configured frameworks, with "Cucumber-Junit5" passed as the default.
     */
    private String frameworkName() {
        return CucumberInstanceSupport.resolveFrameworkName(getTestFrameworks(), "Cucumber-Junit5");
    }

    /**
     * The candidate names for the version lookup are the resolved framework name, then "cucumber",
     * then every configured framework, in that order.
     */
    private String frameworkVersion() {
        List<String> frameworkDetails = new ArrayList<>();
        frameworkDetails.add(frameworkName());
        frameworkDetails.add("cucumber");
        if (getTestFrameworks() != null) {
            frameworkDetails.addAll(getTestFrameworks());
        }
        return CucumberInstanceSupport.resolveFrameworkVersion(getTestFrameworksVersions(), frameworkDetails);
    }

    /**
     * Hook records live in two instance maps keyed by state name, "test_hooks_started" and
     * "test_hooks_finished". PRE appends a new record to the started list, and POST pops the most
     * recent started record of that state, completes it and appends it to the finished list.
     */
    public void trackHookEvent(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState, List<java.nio.file.Path> uploadedTestLevelFiles, List<java.nio.file.Path> uploadedBuildLevelFiles, Object... args) {
        String state = testFrameworkState.name();
        Object hookRef = argumentAt(args, 0);
        Object result = argumentAt(args, 1);

        // Both maps are read with an empty map as the default. Each state key is created on first
        // use, and both maps are written back through `setInstanceEntries` at the end.
        HashMap<String, List<HashMap<String, Object>>> startedHooks = (HashMap<String, List<HashMap<String, Object>>>) TestFramework.getState(instance, "test_hooks_started", new HashMap<>());
        if (!startedHooks.containsKey(state)) {
            startedHooks.putIfAbsent(state, new ArrayList<HashMap<String, Object>>());
        }

        HashMap<String, List<HashMap<String, Object>>> finishedHooks = (HashMap<String, List<HashMap<String, Object>>>) TestFramework.getState(instance, "test_hooks_finished", new HashMap<>());
        if (!finishedHooks.containsKey(state)) {
            finishedHooks.putIfAbsent(state, new ArrayList<HashMap<String, Object>>());
        }

        HashMap<String, Object> trackedHooks = new HashMap<>();
        trackedHooks.put("test_hooks_started", startedHooks);
        trackedHooks.put("test_hooks_finished", finishedHooks);

        // When no Method can be reflected from the hook reference, the callback returns before
        // writing any hook entries, so a later POST finds no started record to finish.
        Method method = resolveHookMethod(hookRef);
        if (method == null) {
            logger.warn("trackHookEvent: unable to resolve hook method, testFrameworkState={} hookState={} source={}",
                testFrameworkState, hookState, hookRef);
            return;
        }
        String hookName = method.getName();
        String testLocationClassName = method.getDeclaringClass().getName();
        // The declaring class of the hook method gives both the file path and the test location
        // recorded with the hook.
        String testLocationPath = UtilityMethods.getFilePathFromClassName(testLocationClassName);

        if (HookState.PRE.equals(hookState)) {
            HashMap<String, Object> hook = new HashMap<String, Object>() {
                {
                    put("key", state);
                    // The hook id was set on the instance just before this call in `trackEvent`.
                    // The default "" applies only if it is absent.
                    put(TestFrameworkConstants.KEY_HOOK_ID, instance.getData(TestFrameworkConstants.KEY_HOOK_ID, ""));
                    put(TestFrameworkConstants.KEY_HOOK_RESULT, TestFrameworkConstants.DEFAULT_HOOK_RESULT);
                    put(TestFrameworkConstants.KEY_EVENT_STARTED_AT, LocalDateTime.now().toString());
                    put(TestFrameworkConstants.KEY_HOOK_LOGS, new ArrayList<Object>());
                    put(TestFrameworkConstants.KEY_HOOK_NAME, hookName);
                    put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
                        CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                    put(TestFrameworkConstants.KEY_TEST_FILE_PATH, testLocationPath);
                    put(TestFrameworkConstants.KEY_TEST_LOCATION, testLocationPath);
                }
            };
            // Records are appended to the started list, so nested hooks of the same state are
            // finished in reverse (last-in, first-out) order by the POST branch.
            startedHooks.get(state).add(hook);

            trackedHooks.put("test_hook_last_started", state);
        } else {
            HashMap<String, Object> hook;
            List<HashMap<String, Object>> stateHooks = startedHooks.getOrDefault(state, new ArrayList<>());

            // A POST with no matching started record is ignored, apart from writing back the maps.
            if (!stateHooks.isEmpty()) {
                hook = stateHooks.remove(stateHooks.size() - 1);
                String hookResult = CucumberInstanceSupport.resolveHookResult(result);
                // The started record already holds the default result, so only a resolved
                // non-default result overwrites it.
                if (hookResult != null && !hookResult.equals(TestFrameworkConstants.DEFAULT_HOOK_RESULT)) {
                    hook.put(TestFrameworkConstants.KEY_HOOK_RESULT, hookResult);
                }
                hook.put(TestFrameworkConstants.KEY_CUSTOM_TAGS,
                    CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                hook.put(TestFrameworkConstants.KEY_EVENT_ENDED_AT, LocalDateTime.now().toString());
                // Attachment logs are added before the log event is sent, so the event carries the
                // files moved during this hook.
                collectAttachmentLogs(hook, uploadedTestLevelFiles, uploadedBuildLevelFiles);
                // A failing send is logged, and the record is still moved to the finished list and
                // buffered.
                try {
                    sendLogCreatedEvent(instance, testFrameworkState, hook);
                } catch (RuntimeException e) {
                    logger.error("trackHookEvent: sendLogCreatedEvent failed for hook key={} exception={}",
                            state, UtilityMethods.getStackTraceAsString(e));
                }
                finishedHooks.get(state).add(hook);

                trackedHooks.put("test_hook_last_finished", state);

                // Completed static hooks are buffered here, so later scenario instances can
                // include them through `hooksFinishedWithBufferedBeforeAll`.
                CucumberInstanceSupport.bufferStaticHook(bufferedBeforeAllHooks, testFrameworkState, hook);
            }
        }

        TestFramework.setInstanceEntries(instance, trackedHooks);

        logger.debug("trackHookEvent: state={}.{} framework={} hooksStarted={} hooksFinished={}",
            state, hookState, "Cucumber-Junit5", startedHooks.get(state), finishedHooks.get(state));
    }

    /**
     * Reads the private "method" field, either directly from a static hook definition or through
     * the definitionMatch → hookDefinition → delegate chain of a hook test step. Any other type,
     * or any reflection failure, yields null.
     */
    private static Method resolveHookMethod(Object hookRef) {
        try {
            if (hookRef instanceof StaticHookDefinition) {
                return (Method) ReflectionUtils.getFieldFromSuperClass("method", hookRef);
            } else if (hookRef instanceof HookTestStep) {
                Object definitionMatch = ReflectionUtils.getDeclaredField("definitionMatch", hookRef);
                Object hookDefinition = ReflectionUtils.getDeclaredField("hookDefinition", definitionMatch);
                Object delegate = ReflectionUtils.getDeclaredField("delegate", hookDefinition);
                return (Method) ReflectionUtils.getFieldFromSuperClass("method", delegate);
            }
            return null;
        } catch (Throwable t) {
            logger.error("resolveHookMethod: unable to reflect hook method from {}: {}", hookRef, t.getMessage());
            return null;
        }

    }

    /**
     * A monitor is created only when this thread has none or its monitor has stopped, so repeated
     * PRE callbacks between scenarios reuse the running monitors. Missing folders are created
     * first.
     */
    private static void startAttachmentMonitors(TestFrameworkInstance testFrameworkInstance, java.nio.file.Path rootUploadHooks) {
        try {
            if (hookTestLevelMonitor.get() == null || !hookTestLevelMonitor.get().isRunning()) {
                java.nio.file.Path testPath = rootUploadHooks.resolve("TestLevel");
                if (!Files.exists(testPath)) {
                    Files.createDirectories(testPath);
                }
                hookTestLevelMonitor.set(new FolderMonitor(testPath.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                hookTestLevelMonitor.get().start();
            }
            if (hookBuildLevelMonitor.get() == null || !hookBuildLevelMonitor.get().isRunning()) {
                java.nio.file.Path buildPath = rootUploadHooks.resolve("BuildLevel");
                if (!Files.exists(buildPath)) {
                    Files.createDirectories(buildPath);
                }
                hookBuildLevelMonitor.set(new FolderMonitor(buildPath.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                hookBuildLevelMonitor.get().start();
            }
            if (hookTestLevelMonitor.get() != null) {
                // Both monitors are called before the start time is recorded, and their return
                // values are not used here.
                hookTestLevelMonitor.get().getNewFilesSinceStart();
            }
            if (hookBuildLevelMonitor.get() != null) {
                hookBuildLevelMonitor.get().getNewFilesSinceStart();
            }
            // Start time for the fallback scan in `collectHookAttachments`, which adds TestLevel
            // files modified at or after this moment.
            testFrameworkInstance.updateData("hookAttachStartMs", System.currentTimeMillis());
        } catch (Throwable t) {
            logger.error("startAttachmentMonitors: failed to start folder monitors: {}", t.getMessage());
        }
    }

    /**
     * Moves each file into the target folder under the same file name. A failed move is logged,
     * and the remaining files are still tried.
     */
    private static void migrateAttachments(List<java.nio.file.Path> files, java.nio.file.Path targetDir) {
        for (java.nio.file.Path source : files) {
            try {
                Files.move(source, targetDir.resolve(source.getFileName()));
            } catch (IOException e) {
                logger.error("Attachment migration failed for {}: {}", source, e.getMessage());
            }
        }
    }

    /**
     * Gathers files reported by this thread's monitors, adds TestLevel files modified since the
     * hook began, and moves them under HookLevel (build-level files into
     * HookLevel/BuildLevelHookEvent). The lists are filled in place for `trackHookEvent`.
     */
    private void collectHookAttachments(TestFrameworkInstance testFrameworkInstance, TestFrameworkState testFrameworkState,
            java.nio.file.Path rootUploadHooks, List<java.nio.file.Path> uploadedTestLevelFiles, List<java.nio.file.Path> uploadedBuildLevelFiles) {
        try {
            FolderMonitor bl = hookBuildLevelMonitor.get();
            FolderMonitor tl = hookTestLevelMonitor.get();
            if (bl != null) {
                uploadedBuildLevelFiles.addAll(bl.getNewFilesSinceStart());
            }
            if (tl != null) {
                uploadedTestLevelFiles.addAll(tl.getNewFilesSinceStart());
            }
            // With the default of 0, the scan is skipped when no hook PRE recorded a start time on
            // this instance.
            long startMs = ((Number) testFrameworkInstance.getData("hookAttachStartMs", 0L)).longValue();
            if (startMs > 0) {
                File tlDir = rootUploadHooks.resolve("TestLevel").toFile();
                File[] tlFiles = tlDir.isDirectory() ? tlDir.listFiles() : null;
                if (tlFiles != null) {
                    for (File f : tlFiles) {
                        // The scan picks up files the monitor did not report. The `contains` check
                        // prevents the same path from being listed twice.
                        if (f.isFile() && f.lastModified() >= startMs && !uploadedTestLevelFiles.contains(f.toPath())) {
                            uploadedTestLevelFiles.add(f.toPath());
                        }
                    }
                }
            }
            java.nio.file.Path hookLevelPath = rootUploadHooks.resolve("HookLevel");
            try {
                Files.createDirectories(hookLevelPath);
                migrateAttachments(uploadedTestLevelFiles, hookLevelPath);
                java.nio.file.Path buildLevelHookPath = hookLevelPath.resolve("BuildLevelHookEvent");
                Files.createDirectories(buildLevelHookPath);
                migrateAttachments(uploadedBuildLevelFiles, buildLevelHookPath);
            } catch (IOException e) {
                logger.error("Attachment migration failed: {}", e.getMessage());
            }
        } catch (Throwable t) {
            logger.error("collectHookAttachments: failed to collect hook attachments: {}", t.getMessage());
        } finally {
            // Monitors are stopped and removed only after AFTER_EACH or AFTER_ALL hooks, so the
            // next hook PRE on this thread starts new ones.
            if (TestFrameworkState.AFTER_EACH.equals(testFrameworkState) || TestFrameworkState.AFTER_ALL.equals(testFrameworkState)) {
                FolderMonitor.stopQuietly(hookTestLevelMonitor.get());
                FolderMonitor.stopQuietly(hookBuildLevelMonitor.get());
                hookTestLevelMonitor.remove();
                hookBuildLevelMonitor.remove();
            }
        }
    }

    /**
     * Adds a TEST_ATTACHMENT log entry to the hook record for each file in HookLevel that matches
     * a moved TestLevel file. For example, …/UploadedAttachments-0/TestLevel/shot.png is expected
     * at …/HookLevel/shot.png. It does the same for BuildLevel files moved into
     * HookLevel/BuildLevelHookEvent.
     */
    private static void collectAttachmentLogs(HashMap<String, Object> record, List<java.nio.file.Path> testLevelFiles, List<java.nio.file.Path> buildLevelFiles) {
        String userHome = System.getProperty("user.home");
        String rootPath = userHome + File.separator + ".browserstack" + File.separator + "UploadedAttachments-"
            + UtilityMethods.getRunningPlatformIndex();
        File hookAttachmentsDir = new File(rootPath + File.separator + "HookLevel");
        // Without a HookLevel folder the record is returned unchanged, with no "logs" key added.
        if (!hookAttachmentsDir.exists() || !hookAttachmentsDir.isDirectory()) {
            logger.info("No HookLevel attachments directory found at: {}", hookAttachmentsDir.getAbsolutePath());
            return;
        }
        // Existing "logs" on the record are kept and appended to.
        List<Map<String, Object>> logs = (List<Map<String, Object>>) record.getOrDefault("logs", new ArrayList<Map<String, Object>>());

        List<java.nio.file.Path> expectedHookLevelPaths = new ArrayList<>();
        for (java.nio.file.Path testLevelPath : testLevelFiles) {
            String pathStr = testLevelPath.toString().replace("TestLevel", "HookLevel");
            expectedHookLevelPaths.add(Paths.get(pathStr));
        }
        
        File[] atts = hookAttachmentsDir.listFiles();
        if (atts != null) {
            for (File file : atts) {
                if (!file.isFile()) continue;
                
                java.nio.file.Path filePath = file.toPath();
                // Files already in HookLevel from earlier hooks are skipped unless they are among
                // the paths moved for this hook.
                if (!expectedHookLevelPaths.contains(filePath)) {
                    continue;
                }
                
                Map<String, Object> log = new HashMap<>();
                log.put("kind", "TEST_ATTACHMENT");
                log.put("timestamp", java.time.Instant.ofEpochMilli(file.lastModified()).toString());
                // Test-level entries carry the hook id as "hook_run_uuid" with an empty level. The
                // build-level loop below uses "build_run_uuid" and level "BuildLevel".
                log.put("hook_run_uuid", record.get(TestFrameworkConstants.KEY_HOOK_ID));
                log.put("fileName", file.getName());
                log.put("fileSize", file.length());
                log.put("attachmentType", "MANUAL_UPLOAD");
                log.put("level", "");
                log.put("filePath", file.getAbsolutePath());
                logs.add(log);
            }
        }
        File buildLevelHookDir = new File(rootPath + File.separator + "HookLevel" + File.separator + "BuildLevelHookEvent");
        if (buildLevelHookDir.exists() && buildLevelHookDir.isDirectory()) {
            List<java.nio.file.Path> expectedBuildLevelHookPaths = new ArrayList<>();
            for (java.nio.file.Path buildLevelPath : buildLevelFiles) {
                // Maps a BuildLevel path to where `collectHookAttachments` moved it. For example,
                // …/BuildLevel/log.txt becomes …/HookLevel/BuildLevelHookEvent/log.txt.
                String pathStr = buildLevelPath.toString().replace("BuildLevel", "HookLevel/BuildLevelHookEvent");
                expectedBuildLevelHookPaths.add(Paths.get(pathStr));
            }

            File[] buildLevelAtts = buildLevelHookDir.listFiles();
            if (buildLevelAtts != null) {
                for (File file : buildLevelAtts) {
                    if (!file.isFile()) continue;

                    java.nio.file.Path filePath = file.toPath();
                    if (!expectedBuildLevelHookPaths.contains(filePath)) {
                        continue;
                    }

                    Map<String, Object> log = new HashMap<>();
                    log.put("kind", "TEST_ATTACHMENT");
                    log.put("timestamp", java.time.Instant.ofEpochMilli(file.lastModified()).toString());
                    log.put("build_run_uuid", record.get(TestFrameworkConstants.KEY_HOOK_ID));
                    log.put("fileName", file.getName());
                    log.put("fileSize", file.length());
                    log.put("attachmentType", "MANUAL_UPLOAD");
                    log.put("level", "BuildLevel");
                    log.put("filePath", file.getAbsolutePath());
                    logs.add(log);
                }
            }
        }
        // The list is written back even when it is empty.
        record.put("logs", logs);
    }
}
