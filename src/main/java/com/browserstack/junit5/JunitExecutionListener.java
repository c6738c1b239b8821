/*
 * Reports JUnit 5 test and lifecycle-hook events by turning engine callbacks into TestData and
 * HookData records and sending them to the testOps listener. When the SDK CLI is running, the same
 * lifecycle is also sent as trackEvent calls on its test framework. Tests are keyed by JUnit
 * unique id in testEvents, which links executionStarted, executionFinished, executionSkipped and
 * retry detection. Open hooks are keyed by thread id in hookDataByThread, so hookFinish or
 * hookFail must run on the thread that ran hookStart. Finished results also update test
 * orchestration counters, which can flag the build as aborted. The test and hook entry points
 * catch throwables and only log them, so reporting errors do not reach the test run.
 */
package com.browserstack.junit5;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.Junit5Framework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds only static state and static entry points, so every caller in the JVM shares one
 * testEvents map and one hook-per-thread map.
 */
public class JunitExecutionListener {
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * Not final and read once at class load; later methods still test it for null before using it.
     */
    private static BrowserStackConfig config = BrowserStackConfig.getInstance();
    /**
     * Unique id to the latest event recorded for that test. Callers synchronize on the map itself
     * because tests may run on several threads. This class only puts entries and never removes
     * them, so finished tests stay available for retry lookups.
     */
    private static final HashMap<String, EventData> testEvents;
    /**
     * Thread id to the hook currently open on that thread. There is one slot per thread, so a
     * second hookStart on a thread before its finish replaces the first record.
     */
    private static final HashMap<Integer, HookData> hookDataByThread;
    private static ServiceInterface listener;
    private static final Logger logger;
    private static final Config testOpsConfig;

    static {
        // Runs first during class initialization, before the maps and singletons are set up; its
        // return value is discarded.
        UtilityMethods.isSeleniumInstalled();

        testEvents = new HashMap<>();
        hookDataByThread = new HashMap<>();
        Boolean hasObserver = false;
        listener = Listener.getInstance();
        logger = BrowserstackLoggerFactory.getLogger(JunitExecutionListener.class);
        testOpsConfig = Config.getInstance();
    }

    // Determine retry metadata from the engine's TestDescriptor
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> getRetryInfo(Object testDescriptor, String uniqueId) {
        // Returns null when the descriptor is not a @RepeatedTest invocation. Otherwise it returns
        // a map with retryIndex and, from the second repetition on, retryOf set to the uuid of
        // repetition #1. If a reflective read or the lookup throws, the exception is logged and
        // the map is returned as filled so far, so it can hold retryIndex without retryOf.
        HashMap info = new HashMap<String, Object>();
        try {
            String className = testDescriptor.getClass().getName();
            // Only test-template invocations can be repetitions; plain test methods and containers
            // leave here with null.
            if (!className.equals("org.junit.jupiter.engine.descriptor.TestTemplateInvocationTestDescriptor")) {
                return null;
            }

            Object invocationContext = ReflectionUtils.getDeclaredField("invocationContext", testDescriptor);
            String invocationClassName = invocationContext.getClass().getName();
            // Parameterized and other template invocations have a different context class and also
            // return null, so they are never treated as retries.
            if (!invocationClassName.equals("org.junit.jupiter.engine.extension.RepeatedTestInvocationContext")) {
                return null;
            }

            // Reads the private 1-based invocation index by reflection; the first repetition has
            // index 1.
            int retryIndex = (int) ReflectionUtils.getDeclaredField("index", testDescriptor);
            info.put("retryIndex", retryIndex);
            if (retryIndex <= 1) { // first run, nothing to link back to
                return info;
            }

            ArrayList<String> uniqueIdParts = new ArrayList<String>(Arrays.asList(uniqueId.split("/")));
            if (uniqueIdParts.size() > 0) {
                String lastPart = uniqueIdParts.remove(uniqueIdParts.size() - 1);
                // Rewrites every "#n" in the last id segment to "#1". For example,
                // ".../[test-template-invocation:#3]" becomes ".../[test-template-invocation:#1]",
                // the key under which executionStarted stored the first repetition.
                lastPart = lastPart.replaceAll("#\\d+", "#1");
                uniqueIdParts.add(lastPart);

                String originalUniqueId = String.join("/", uniqueIdParts);
                EventData originalEvent;
                synchronized (testEvents) {
                    originalEvent = testEvents.get(originalUniqueId);
                }
                info.put("retryOf", originalEvent.uuid());
            }
        } catch (Exception e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in getting retry information : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
        return info;
    }

    /**
     * Reverses the list in place, so [a, b, c] becomes [c, b, a]. The caller's own list changes,
     * and both the CLI event map and the TestData then carry the reversed order.
     */
    private static void processScopeInfo(ArrayList<String> scopes) {
        logger.debug("processScopeInfo: Original scopes: {}", scopes);
        Collections.reverse(scopes);
        logger.debug("processScopeInfo: Scopes after processing: {}", scopes);
    }

    public static void executionStarted(boolean hasObserver, String uniqueId, String displayName,
                                        String className, ArrayList<String> tags, Method testCode,
                                        ArrayList<String> scope, Object testDescriptor, String retryTitle) {
        try {
            logger.debug("executionStarted: with " + uniqueId + " - " + hasObserver);
            // Log capture starts before the observer check, so it begins for every started
            // execution, including ones that are not reported.
            LogReportingAPI.startLogCapture();
            if (!hasObserver) {
                return;
            }

            // The CLI INIT_TEST event is sent before the duplicate-start check below, so it goes
            // out even for a start that is later ignored.
            if (SdkCLI.getInstance().isRunning()) {
            Map initMap = new HashMap<String, Object>();
            initMap.put("testDescriptor", testDescriptor);
            initMap.put("uniqueId", uniqueId);
            SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.INIT_TEST, HookState.PRE, initMap);
            }

            // Check if this is the first test execution and trigger discovery
            TestOrchestrationUtils orchestrationUtils = TestOrchestrationUtils.getInstance();
            // Discovery runs only until the orchestration helper reports it complete. Each start
            // before that repeats the walk to the root descriptor.
            if (!orchestrationUtils.isTestDiscoveryComplete() && testDescriptor != null) {
                // Try to get the TestPlan from the execution context
                try {
                    // Walk up the descriptor tree to find the root (TestPlan)
                    Object currentDescriptor = testDescriptor;
                    // getParent is looked up on the leaf's class and then invoked on each
                    // ancestor. The engine descriptors return an Optional that is empty at the
                    // root.
                    java.lang.reflect.Method getParentMethod = testDescriptor.getClass().getMethod("getParent");
                    
                    // Traverse to root
                    while (true) {
                        Optional<?> parent = (Optional<?>) getParentMethod.invoke(currentDescriptor);
                        if (parent.isPresent()) {
                            currentDescriptor = parent.get();
                        } else {
                            break;
                        }
                    }
                    
                    // If we found the root and it's a TestPlan, discover tests
                    if (currentDescriptor.getClass().getName().contains("TestPlan") || 
                        currentDescriptor.getClass().getName().contains("Engine")) {
                        logger.debug("Attempting JUnit test discovery from first test execution");
                        orchestrationUtils.discoverJUnitTests(currentDescriptor);
                    }
                } catch (Exception e) {
                    logger.debug("Failed to discover tests from execution context: {}", e.getMessage());
                }
            }

            EventData startedEvent;
            synchronized (testEvents) {
                startedEvent = testEvents.get(uniqueId);
            }
            // A start is ignored while an earlier start for the same id is still open.
            // executionFinished resets the started flag, so a re-execution of a finished id passes
            // this check.
            if (startedEvent != null && startedEvent.isTestRunStartedSent()) {
                return;
            }

            // Increment total test count for orchestration tracking
            orchestrationUtils.incrementTotalTestsExecuted();

            processScopeInfo(scope);

            if (SdkCLI.getInstance().isRunning()) {
            HashMap<String, Object> testStartMap = new HashMap<String, Object>();
            testStartMap.put("displayName", displayName);
            testStartMap.put("testCode", testCode);
            testStartMap.put("className", className);
            testStartMap.put("tags", tags);
            testStartMap.put("scopes", scope);
            testStartMap.put("uniqueId", uniqueId);
            testStartMap.put("testDescriptor", testDescriptor);
            SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.PRE, testStartMap);
            }
            // Each accepted start gets a fresh random uuid, even for a re-executed id. The JUnit
            // unique id is kept as the rerun id.
            TestData data = (TestData) new TestData()
                    .setName(displayName)
                    .setCode(ObservabilityUtilityMethods.recreateMethodBody(testCode))
                    .setUuid(UUID.randomUUID().toString())
                    .setFilePathFromClassName(className)
                    .setStartedAt()
                    .setFramework(BrowserStackConfig.getInstance().getO11yJunitFrameworkName())
                    .setTags(tags)
                    .setScope(scope)
                    .setRerunId(uniqueId);
            // Marks the start as sent so that later duplicate calls for this id stop at the check
            // above.
            data.setTestRunStartedSent(true);

            // Check if this execution is a retry
            HashMap<String, Object> retryInfo = getRetryInfo(testDescriptor, uniqueId);
            if (retryInfo != null) {
                // Any repetition with a known index, including the first, takes the supplied retry
                // title as its name.
                if (retryInfo.get("retryIndex") != null && retryTitle != null) {
                    data.setName(retryTitle);
                }
                if (retryInfo.get("retryOf") != null) {
                    data.setRetryOf((String) retryInfo.get("retryOf"));
                }
            }

            // Replaces any earlier record for the same id, so executionFinished and later retry
            // lookups see this run's record.
            synchronized (testEvents) {
                testEvents.put(uniqueId, data);
            }
            // Registers the test for the current thread. hookStart reads this to attach
            // BEFORE_EACH and AFTER_EACH hooks to this test.
            CurrentTestMap.addToCurrentTestMapFromThreadId(data.uuid(), data);

            // Start the accessibility scan for this test
            try {
                // Failures here go to stdout only and do not reach the outer catch, so the
                // testStarted call below still happens.
                AccessibilityUtilityMethods.onAccessibilityScanStart(null, config, data, null);
            } catch (Throwable t) {
                String errMessage = String.format("Exception in starting accessibility automation scan for this test case. Error: %s", t.toString());
                stdoutLogger.error(errMessage);
            }

            // The Playwright-specific scan start is outside the inner try. If it throws, the outer
            // catch logs the error and testStarted is skipped.
            if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) && PlaywrightUtils.isPlaywrightSession()){
                AccessibilityUtilityMethods.onAccessibilityScanStart(data);
            }

            logger.trace("executionStarted: Collected data, calling listener");
            // The start reaches the listener only with build credentials present and when the
            // TestHub helper accepts the event.
            if (config != null && testOpsConfig.isBuildAndAuthPresent() && TestHubUtils.shouldProcessEventForTesthub()) {
                listener.testStarted(data);
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] Exception in populating data for test start : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    private static List<String> getScopeHooks(String uniqueId) {
        // Returns the stored list itself when the id has hook uuids, so records given it keep
        // seeing later additions. An unknown id gets a new empty list.
        Map<String, List<String>> hooksMap = CurrentTestMap.getScopeHooksMap();
        if (hooksMap.containsKey(uniqueId)) {
            return hooksMap.get(uniqueId);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Signals the {@link Junit5Framework} that {@code uniqueId} is about to be
     * re-executed.
     *
     * Best-effort: any error is swallowed so test execution can never fail here.
     */
    public static void markRetryBoundary(String uniqueId) {
        try {
            SdkCLI sdkCli = SdkCLI.getInstance();
            if (sdkCli == null || !sdkCli.isRunning()) {
                return;
            }
            TestFramework framework = sdkCli.getTestFramework();
            // Only the JUnit 5 framework object takes retry boundaries; any other framework
            // returns here without effect.
            if (!(framework instanceof Junit5Framework)) {
                return;
            }
            ((Junit5Framework) framework).markRetryBoundary(uniqueId);
        } catch (Throwable t) {
            logger.debug("markRetryBoundary: bridge failed (non-fatal): {}", t.toString());
        }
    }

    public static void executionFinished(boolean handleTest, String uniqueId, String parentUniqueId, String status, Throwable error) {
        logger.debug("executionFinished: with " + uniqueId + " - " + handleTest);
        if (!handleTest) {
            return;
        }
        try {
            Result result;
            // Maps the engine status to a result. A null status makes the String switch throw
            // NullPointerException, which the outer catch logs.
            switch (status) {
                case "SUCCESSFUL":
                    result = Result.passed();
                    break;
                case "FAILED":
                    result = Result.failed(error);
                    break;
                case "ABORTED":
                    result = Result.skipped();
                    break;
                // Any status other than the three named ones is reported as passed.
                default:
                    result = Result.passed();
                    break;
            }

            // The finish comes from both patched paths (ExecutionListenerAdapter and
            // TestMethodTestDescriptor.execute); only the first one of a started test counts.
            TestData data;
            synchronized (testEvents) {
                data = (TestData) testEvents.get(uniqueId);
            }
            // With no stored record, the dedupe is skipped and the finish is processed as a first
            // finish.
            if (data != null) {
                if (data.isTestRunFinishedSent()) {
                    return;
                }
                // The two flags make a second finish for this run return above. They also let a
                // later re-execution of the same id pass executionStarted's duplicate check, so
                // start, finish and start again yields two runs.
                data.setTestRunFinishedSent(Boolean.TRUE);
                data.setTestRunStartedSent(Boolean.FALSE);
            }

            // Orchestration counters change before the CLI event and the TH-session check, so they
            // are updated even when the rest of reporting stops.
            handleTestOrchestration(uniqueId, result);

            if (SdkCLI.getInstance().isRunning()) {
            HashMap<String, Object> testPostMap = new HashMap<String, Object>();
            testPostMap.put("testStatus", result.getResult());
            testPostMap.put("result", result);
            testPostMap.put("uniqueId", uniqueId);
            SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, testPostMap);
            }

            // Non-TH sessions stop after the CLI event, without stopping the record or clearing
            // the thread's current test.
            if  (!config.isTHJunitSession()) return;

            // Assumes executionStarted stored this id; if it did not, the null dereference is
            // caught and the finish is only logged.
            // Hooks are taken from the parent's scope-hook list, which hookStart fills with
            // BEFORE_ALL hook uuids.
            data.setHooks(getScopeHooks(parentUniqueId));

            // Attaches the result to the record before the accessibility scan end and the listener
            // read it.
            data.stop(result);
            if(config!=null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                AccessibilityUtilityMethods.onAccessibilityScanEnd(null, config, data, null);
            }
            if (config != null && testOpsConfig.isBuildAndAuthPresent()) {
                logger.trace("executionFinished: Collected data, calling listener");
                listener.testFinished(data);
            }
            // Clears the thread's current test only on the full reporting path above.
            CurrentTestMap.removeFromCurrentTestMapFromThreadId();
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for test end : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Reports a test the engine skipped as a finished, skipped test. No testStarted is sent for
     * it.
     */
    public static void executionSkipped(Object testDescriptor, boolean handleTest, String uniqueId, String displayName,
                                        String className, ArrayList<String> tags, String parentUniqueId, Method testCode,
                                        ArrayList<String> scope) {
        if (!handleTest) {
            return;
        }
        try {
            EventData skippedEvent;
            synchronized (testEvents) {
                skippedEvent = testEvents.get(uniqueId);
            }
            // A skip is ignored while a start for this id is still open; that test is reported by
            // executionFinished instead.
            if (skippedEvent != null && skippedEvent.isTestRunStartedSent()) {
                return;
            }

            processScopeInfo(scope);

            if (SdkCLI.getInstance().isRunning()) {
                // With no earlier record, the CLI first gets the INIT_TEST and TEST PRE events
                // with skipReported set. An id that already ran and finished gets only the POST
                // event below.
                if (skippedEvent == null) {
                    HashMap<String, Object> initMap = new HashMap<String, Object>();
                    initMap.put("testDescriptor", testDescriptor);
                    initMap.put("uniqueId", uniqueId);
                    SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.INIT_TEST, HookState.PRE, initMap);

                    HashMap<String, Object> skipMap = new HashMap<String, Object>();
                    skipMap.put("displayName", displayName);
                    skipMap.put("className", className);
                    skipMap.put("uniqueId", uniqueId);
                    skipMap.put("testCode", testCode);
                    skipMap.put("tags", tags);
                    skipMap.put("scopes", scope);
                    skipMap.put("testDescriptor", testDescriptor);
                    skipMap.put("skipReported", true);
                    SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.PRE, skipMap);
                }
                HashMap<String, Object> skipResultMap = new HashMap<String, Object>();
                skipResultMap.put("result", Result.skipped());
                skipResultMap.put("uniqueId", uniqueId);
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, skipResultMap);
            }

            // No start time is set here, unlike a started test; the record goes straight to skip.
            TestData data = (TestData) new TestData()
                    .setName(displayName)
                    .setCode(ObservabilityUtilityMethods.recreateMethodBody(testCode))
                    .setUuid()
                    .setFilePathFromClassName(className)
                    .setFramework(BrowserStackConfig.getInstance().getO11yJunitFrameworkName())
                    .setTags(tags)
                    .setScope(scope);

            // The started flag is never reset on this path, so a later executionStarted for the
            // same id stops at its duplicate check.
            data.setTestRunStartedSent(true);

            data.skip();

            // Like a finished test, the skipped one carries the BEFORE_ALL hook uuids registered
            // under its parent.
            data.setHooks(getScopeHooks(parentUniqueId));

            synchronized (testEvents) {
                testEvents.put(uniqueId, data);
            }

            // Without build credentials the record is still stored for later lookups, but nothing
            // is sent.
            if (config == null || !testOpsConfig.isBuildAndAuthPresent()) {
                return;
            }
            logger.trace("executionSkipped: Collected data, calling listener");
            listener.testFinished(data);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for test skip : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    private static String getHookType(Method m) {
        Annotation[] annotations = m.getAnnotations();
        for (int i = 0; i < annotations.length; i ++) {
            Annotation annotation = annotations[i];
            String annotationName = annotation.toString();
            if (annotationName.contains("BeforeEach")) {
                return "BEFORE_EACH";
            } else if (annotationName.contains("AfterEach")) {
                return "AFTER_EACH";
            } else if (annotationName.contains("BeforeAll")) {
                return "BEFORE_ALL";
            } else if (annotationName.contains("AfterAll")) {
                return "AFTER_ALL";
            }
        }
        return null;
    }

    public static void hookStart(Method testCode, Class<?> testClass, String parentUniqueId) {
        try {
            // With the CLI the reporting build is the CLI's: there is no build auth of our own.
            if (null == config || !config.isTestOpsSession() || (!testOpsConfig.isBuildAndAuthPresent() && !SdkCLI.getInstance().isRunning())) {
                return;
            }
            // May be null for a method without a lifecycle annotation; the record below then has
            // no hook type.
            String hookType = getHookType(testCode);

            if (SdkCLI.getInstance().isRunning()) {
                HashMap<String, Object> hookStartMap = new HashMap<String, Object>();
                hookStartMap.put("hookType", hookType);
                hookStartMap.put("hookName", testCode.getName());
                hookStartMap.put("testClass", testClass.getName());
                hookStartMap.put("file_path", UtilityMethods.getFilePathFromClassName(testClass.getName()));
                // The hook type string must match a TestFrameworkState constant name, which holds
                // for the four values getHookType returns.
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.valueOf(hookType), HookState.PRE, hookStartMap);
            }

            HookData data = (HookData) new HookData()
                    .setHookType(hookType)
                    .setName(testCode.getName())
                    .setUuid()
                    .setFilePathFromClassName(testClass.getName())
                    .setStartedAt()
                    .setFramework(BrowserStackConfig.getInstance().getO11yJunitFrameworkName())
                    .setScope(new ArrayList<>());

            // Per-test hooks attach to the thread's current test. BEFORE_ALL hooks are registered
            // under the parent id for the tests that finish later. AFTER_ALL hooks attach to the
            // last test run on this thread.
            if (Objects.equals(hookType, "BEFORE_EACH") || Objects.equals(hookType, "AFTER_EACH")) {
                //only setting test run id for Hooks executing before/after each type.
                data.setTestRunId(CurrentTestMap.getTestForCurrentThread());
            } else if (Objects.equals(hookType, "BEFORE_ALL")) {
                // Directly attaching before all hook data to scopeHooks map, for test finish API to send only scope hooks to backend
                CurrentTestMap.addToScopeHooksMap(parentUniqueId, data.uuid());

            } else if(Objects.equals(hookType, "AFTER_ALL")){
                // Setting test run id for last test executed in the current Test Class
                data.setTestRunId(CurrentTestMap.getLastTestForCurrentThread());
            }

            logger.trace("hookStart: Collected data, calling listener");
            // Sent whenever the gate above passes, including CLI runs that have no build
            // credentials of their own.
            listener.hookStarted(data);

            // Tracked under the thread so that hookFinish or hookFail on the same thread can find
            // and close this record.
            CurrentTestMap.addHookToCurrentThread(data.uuid());
            synchronized (hookDataByThread) {
                hookDataByThread.put(UtilityMethods.getCurrentThreadId(), data);
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for hook start : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    public static void hookFinish(Method method, Object display) {
        try {
            // With the CLI the reporting build is the CLI's: there is no build auth of our own.
            if (null == config || !config.isTestOpsSession() || (!testOpsConfig.isBuildAndAuthPresent() && !SdkCLI.getInstance().isRunning())) {
                return;
            }

            if (SdkCLI.getInstance().isRunning()) {
                HashMap<String, Object> hookFinishMap = new HashMap<String, Object>();
                hookFinishMap.put("result", Result.passed());
                // The CLI hook state is worked out again from the method, so it matches the PRE
                // event only when the same method is passed.
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.valueOf(getHookType(method)), HookState.POST, hookFinishMap);
            }

            // Takes the thread's open hook out of the map, so each hookStart is closed at most
            // once.
            Integer currentThreadId = UtilityMethods.getCurrentThreadId();
            HookData data;
            synchronized (hookDataByThread) {
                data = hookDataByThread.get(currentThreadId);
                hookDataByThread.remove(currentThreadId);
            }
            // A normal finish always records a passed result.
            data.stop(Result.passed());

            CurrentTestMap.removeHookFromCurrentThread();

            logger.trace("hookFinish: Collected data, calling listener");
            listener.hookFinished(data);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for hook finish : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Closes the thread's open hook as failed. Unlike hookFinish, it takes the CLI hook state from
     * the stored record rather than from a method.
     */
    public static void hookFail(Object display, Throwable error) {
        try {
            // With the CLI the reporting build is the CLI's: there is no build auth of our own.
            if (null == config || !config.isTestOpsSession() || (!testOpsConfig.isBuildAndAuthPresent() && !SdkCLI.getInstance().isRunning())) {
                return;
            }
            Integer currentThreadId = UtilityMethods.getCurrentThreadId();
            HookData data;
            synchronized (hookDataByThread) {
                data = hookDataByThread.get(currentThreadId);
                hookDataByThread.remove(currentThreadId);
            }
            // The failure is recorded on the record before the CLI event and before the listener
            // is called.
            data.stop(Result.failed(error));

            if (SdkCLI.getInstance().isRunning()) {
                HashMap<String, Object> hookFailMap = new HashMap<String, Object>();
                hookFailMap.put("result", Result.failed(error));
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.valueOf(data.getHookType()), HookState.POST, hookFailMap);
            }
            CurrentTestMap.removeHookFromCurrentThread();

            logger.trace("hookFail: Collected data, calling listener");
            listener.hookFinished(data);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Exception in populating data for hook fail : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Splits on commas only, without trimming, so "a, b" yields "a" and " b".
     */
    public static String[] getRerunTests(String rerunTestString){
        return rerunTestString.split(",");
    }
    
    /**
     * Handle test orchestration for a single test result  
     */
    public static void handleTestOrchestration(String uniqueId, Result result) {
        // Passed and failed are checked on their own, so a skipped result updates neither counter.
        if (result.isPassed()) {
            // Track test passed for orchestration
            TestOrchestrationUtils.getInstance().testPassed(uniqueId);
        }
        if (result.isFailed()) {
            // Track test failed for orchestration
            logger.debug("JUnit test failed: {} - calling TestOrchestrationUtils.testFailed", uniqueId);
            TestOrchestrationUtils orchestrationUtils = TestOrchestrationUtils.getInstance();
            // The unique id is given both as the identifier and as the name.
            orchestrationUtils.testFailed(uniqueId, uniqueId, true);
            
            // Set abort flag if failure threshold reached
            if (orchestrationUtils.isFailureThresholdReached() && !orchestrationUtils.isBuildAbortedOnFailure()) {
                logger.warn("JUnit: Setting abort flag after test failure - threshold reached. Failures: {}", 
                           orchestrationUtils.getTestFailureCount());
                orchestrationUtils.setBuildAbortedOnFailure(true);
            }
        }
    }

    /**
     * Discover JUnit tests from TestPlan at execution start
     * @param testPlan The JUnit TestPlan object
     */
    public static void testPlanExecutionStarted(Object testPlan) {
        // Catches only Exception; discovery errors are logged at debug level and execution goes
        // on.
        try {
            logger.debug("JUnit test plan execution started");
            TestOrchestrationUtils.getInstance().discoverJUnitTests(testPlan);
        } catch (Exception e) {
            logger.debug("Exception in testPlanExecutionStarted: " + ObservabilityUtilityMethods.getStackTraceAsString(e));
        }
    }

}
