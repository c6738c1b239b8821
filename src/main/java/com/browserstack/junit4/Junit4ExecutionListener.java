/*
 * Turns JUnit 4 lifecycle callbacks, which arrive as parameter maps or reflected hook methods,
 * into test and hook records and reports them to the listener, to the CLI test framework when that
 * is running, and to the accessibility scan helpers. testStarted builds a TestData, keeps it in
 * runningTests under a key made from class, method and display name, and binds its uuid to the
 * current thread. testFinished finds that record again by the same key, attaches scope hooks and a
 * result, reports it and clears the per-test state. Hooks are tracked one per thread in
 * runningHooks between hookStart and hookFinish or hookFail. Every entry point catches Throwable
 * and logs it, so a reporting failure never breaks the test run.
 */
package com.browserstack.junit4;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.EspressoUtils;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.RequestBatcher;
import com.browserstack.utils.TestOwnerThread;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.module.ObservabilityModule;
import com.browserstack.v2.utils.CustomTagManager;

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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class Junit4ExecutionListener {
    /**
     * Tests started but not yet finished, keyed by the string from buildUniqueId; every read and
     * write synchronizes on the map itself, because callbacks can come from several threads.
     */
    private static final HashMap<String, EventData> runningTests = new HashMap<String, EventData>();
    /**
     * Holds one open hook per thread, keyed by thread id, so a second hookStart on the same thread
     * replaces the first before it is finished.
     */
    private static final HashMap<Integer, HookData> runningHooks = new HashMap<>();
    /**
     * Set once the first test starts, so System.out and System.err are wrapped only once per JVM
     * rather than once for each test.
     */
    private static Boolean logCaptureEnabled = false;
    private static ServiceInterface listener = Listener.getInstance();
    private static final Logger log = BrowserstackLoggerFactory.getLogger(Junit4ExecutionListener.class);
    private final static Logger stdoutLog = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    private static boolean seleniumInstalled = UtilityMethods.isSeleniumInstalled();
    private static final Config testOpsConfig = Config.getInstance();
    /**
     * For each key, the parameter rows as joined strings, in the order they were stored;
     * resolveParameterizedName uses the bracket index from a test name as a position in this list.
     */
    private static final HashMap<String, ArrayList<String>> paramsByTest = new HashMap<String, ArrayList<String>>();
    /**
     * Uuids of tests whose accessibility scan was already ended by preRuleTeardownA11yScan;
     * testFinished removes the uuid and skips its own scan end when it finds one here.
     */
    private static final Set<String> accessibilityScanTests =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Appends one string per parameter row, so calling it twice for the same id adds the rows
     * twice. A row [1, "x"] becomes "1, x". A null element makes toString throw; the loop then
     * stops and the error is only logged.
     */
    public static void storeParametersForTest(String uniqueId, List<Object[]> params) {
        try {
            for (Object[] paramArr : params) {
                String paramStr = Arrays.stream(paramArr).map(Object::toString).collect(Collectors.joining(", "));
                // getOrDefault with put keeps appending to the same list once the key exists, and
                // creates the list on first use.
                ArrayList<String> existing = paramsByTest.getOrDefault(uniqueId, new ArrayList<>());
                existing.add(paramStr);
                paramsByTest.put(uniqueId, existing);
            }
            log.debug("TestParams Map: " + paramsByTest);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in enable log capturing : " + ObservabilityUtilityMethods.getStackTraceAsString(t)
                    + "\n", false, true);
        }
    }

    /**
     * Reads the text between the first '(' and the first ')' and splits it on dots, so
     * "testFoo(pkg.FooTest)" gives ["pkg", "FooTest"]; a name without both parentheses gives an
     * empty list.
     */
    public static ArrayList<String> getScopes(String methodName) {
        int startIndex = methodName.indexOf('(');
        int endIndex = methodName.indexOf(')');

        ArrayList<String> scopes = new ArrayList<>();

        if (startIndex != -1 && endIndex != -1) {
            String scopeString = methodName.substring(startIndex + 1, endIndex);
            String[] scopeArray = scopeString.split("\\.");
            scopes = new ArrayList<>(Arrays.asList(scopeArray));
        }

        return scopes;
    }

    /**
     * Changes the test's own tag list in place, which works only because getTags returns an
     * ArrayList. It adds SkipReason="msg" only when the ignore message is non-empty.
     */
    public static void updateTestTag(TestData testData, HashMap<String, Object> params) {
        ArrayList<String> tags = (ArrayList<String>) testData.getTags();
        String skipReason = (String) params.getOrDefault("ignoreMessage", null);
        if (UtilityMethods.isNullOrEmpty(skipReason))
            return;
        tags.add(String.format("SkipReason=\"%s\"", skipReason));
        testData.setTags(tags);
    }

    /**
     * Keeps only the simple name of each category class, so "pkg.Slow" becomes "Category=Slow". An
     * empty entry splits to a single empty part and is skipped. On any error the tags gathered so
     * far are returned.
     */
    public static ArrayList<String> getTagsFromCategoryAnnotation(HashMap<String, Object> params) {
        ArrayList<String> allTags = new ArrayList<String>();
        try {
            if (params.get("categoryAnnotation") == null) {
                return allTags;
            }
            ArrayList<String> categoryTags = (ArrayList<String>) params.get("categoryAnnotation");
            for (String category : categoryTags) {
                String[] parts = category.split("\\.");
                String lastPart = parts[parts.length - 1];
                if (!lastPart.isEmpty()) {
                    allTags.add(String.format("Category=%s", lastPart));
                }
            }
            return allTags;
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in getting test tags : " + ObservabilityUtilityMethods.getStackTraceAsString(t)
                    + "\n", false, true);
        }
        return allTags;
    }

    /**
     * The same key is built at start and at finish, so all three values must match between the two
     * calls. Missing values become empty strings, for example "Cls_m_" when there is no display
     * name.
     */
    private static String buildUniqueId(HashMap<String, Object> params) {
        String methodName = (String) params.getOrDefault("methodName", "");
        String className = (String) params.getOrDefault("className", "");
        String displayName = (String) params.getOrDefault("displayName", "");
        return String.format("%s_%s_%s", className, methodName, displayName);
    }

    /**
     * Returns the hook uuids that BEFORE_ALL hooks registered for this class, followed by those of
     * each superclass in order. For FooTest extends BaseTest, FooTest's hooks come first, then
     * BaseTest's.
     */
    private static ArrayList<String> collectScopeHooks(String className, HashMap<String, Object> params) {
        ArrayList<String> allHooks = new ArrayList<>();

        // Gather hooks declared for the exact class first
        Map<String, List<String>> scopedHooksMap = CurrentTestMap.getScopeHooksMap();
        if (scopedHooksMap.containsKey(className)) {
            allHooks.addAll(scopedHooksMap.get(className));
        }

        try {
            // If originalClassObject is absent this dereference throws; the catch then logs it and
            // the method still returns the hooks of the exact class gathered above.
            Class clazz = (Class) params.get("originalClassObject");
            clazz = clazz.getSuperclass();

            // Traverse superclasses until you reach java.lang.Object
            while (!clazz.getName().equals("java.lang.Object")) {
                List<String> parentHooks = scopedHooksMap.get(clazz.getName());
                if (parentHooks != null) {
                    allHooks.addAll(parentHooks);
                }
                clazz = clazz.getSuperclass();
            }
            return allHooks;
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in getting test tags : " + ObservabilityUtilityMethods.getStackTraceAsString(t)
                    + "\n", false, true);
        }
        return allHooks;
    }

    /**
     * Turns a bracketed name into a readable one. With "testAdd[2]", the split gives ["testAdd",
     * "2]"], the index is 2, and the third stored row for className is appended: "testAdd (a, b)".
     * A name without '[' is returned as it is. A name whose suffix is not a number, or an index
     * past the list, falls into the catch and returns the raw name.
     */
    private static String resolveParameterizedName(String className, String testName) {
        try {
            String[] parts = testName.split("\\[");
            String cleaned = parts[parts.length - 1];
            String testNoParameters = parts[0];
            if (cleaned.equals(testNoParameters))
                return testNoParameters;
            int paramIdx = Integer.valueOf(cleaned.replace("]", ""));
            // The lookup key here is the class name, so rows stored with storeParametersForTest
            // are found only if they were stored under that same string.
            ArrayList<String> params = paramsByTest.getOrDefault(className, new ArrayList<>());
            if (params.isEmpty())
                return testNoParameters;
            String paramToAdd = params.get(paramIdx);
            return String.format("%s (%s)", testNoParameters, paramToAdd);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in getting test tags : " + ObservabilityUtilityMethods.getStackTraceAsString(t)
                    + "\n", false, true);
            return testName;
        }
    }

    /**
     * Strips any "[n]" parameter suffix and returns the source text rebuilt for the first declared
     * method with that name; with overloads, whichever getDeclaredMethods returns first is used.
     * Without a class object it returns methodName itself; with no match or an error it returns
     * "".
     */
    public static String getTestBody(HashMap<String, Object> params, String methodName) {
        try {
            String baseMethodName = methodName.split("\\[")[0];
            Class<?> clazz = (Class<?>) params.get("originalClassObject");

            if (clazz == null) return methodName;

            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals(baseMethodName)) {
                    return ObservabilityUtilityMethods.recreateMethodBody(method);
                }
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in getting test tags : " + ObservabilityUtilityMethods.getStackTraceAsString(t)
                    + "\n", false, true);
        }
        return "";
    }

    /**
     * Ends the accessibility scan for the test running on the current thread before rule teardown,
     * and marks the test so that testFinished does not end the scan a second time.
     */
    public static void preRuleTeardownA11yScan() {
        try {
            if (browserStackConfig == null) return;
            if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) return;
            if (!browserStackConfig.isEspressoAppA11ySession() && !seleniumInstalled) return;

            String uuid = CurrentTestMap.getTestForCurrentThread();
            if (uuid == null || uuid.equals("null")) return;

            // runningTests is keyed by the unique id rather than the uuid, so the test record has
            // to be found by scanning its values.
            String testUniqueId = uuid;
            TestData targetTest = null;
            synchronized (runningTests) {
                if (uuid != null)
                    for (EventData runningTest : runningTests.values()) {
                        if (runningTest instanceof TestData && testUniqueId.equals(((TestData) runningTest).uuid())) {
                            targetTest = (TestData) runningTest;
                            break;
                        }
                    }
            }

            if (targetTest == null) return;

            // Mark so testFinished doesn't end the scan again for this uuid.
            accessibilityScanTests.add(uuid);
            AccessibilityUtilityMethods.onAccessibilityScanEnd(null, browserStackConfig, targetTest, null);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now() + "][ TESTHUB ] " +
                    "Exception in preRuleTeardownA11yScan: " + ObservabilityUtilityMethods.getStackTraceAsString(t)
                    + "\n", false, true);
        }
    }

    /**
     * Only runs for entries flagged isTest. It builds and registers the test record before
     * anything is reported, so testFinished can find it even when the reporting steps below return
     * early.
     */
    public static void testStarted(HashMap<String, Object> params) {
        log.debug("TestStart Invoked, generating testStart data");
        try {
            boolean isTest = (boolean) params.getOrDefault("isTest", false);
            if (!isTest)
                return;
            try {
                // Output capture is installed on the first real test and then kept for the rest of
                // the run; a failure here is logged and the test start still goes ahead.
                if (!logCaptureEnabled) {
                    LogReportingAPI logReportingObj = new LogReportingAPI(System.out, false);
                    System.setOut(logReportingObj);
                    LogReportingAPI logReportingErrObj = new LogReportingAPI(System.err, true);
                    System.setErr(logReportingErrObj);
                    logCaptureEnabled = true;
                }
            } catch (Throwable t) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                        "Exception in enable log capturing : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
            }
            String className = (String) params.getOrDefault("className", "");
            String methodName = (String) params.getOrDefault("methodName", "");
            String testName = resolveParameterizedName(className, methodName);
            String id = buildUniqueId(params);
            log.debug("UniqueId for current running test: {}", id);
            // A second start for a key that is already running is ignored, so duplicate callbacks
            // don't create a second record or uuid.
            synchronized (runningTests) {
                if (runningTests.containsKey(id)) {
                    return;
                }
            }
            ArrayList<String> allTags = getTagsFromCategoryAnnotation(params);
            ArrayList<String> scope;
            // In load-testing sessions the scope is the simple class name, taken from className,
            // else from the class object, else from the last "(...)" of the display name.
            if (LoadTestUtils.isLoadTestingSession()) {
                scope = new ArrayList<>();

                String fqcn = className;
                if (UtilityMethods.isNullOrEmpty(fqcn)) {
                    Object rawClass = params.get("originalClassObject");
                    if (rawClass instanceof Class) {
                        fqcn = ((Class) rawClass).getName();
                    }
                }
                if (UtilityMethods.isNullOrEmpty(fqcn)) {
                    String displayName = (String) params.getOrDefault("displayName", "");
                    int open = displayName.lastIndexOf('(');
                    int close = displayName.lastIndexOf(')');
                    if (open >= 0 && close > open) {
                        fqcn = displayName.substring(open + 1, close);
                    }
                }
                // Keeps the part after the last dot and cuts at the first '$', so
                // "pkg.Outer$Inner" gives "Outer"; when no name is found the scope stays empty.
                String scopeClass = UtilityMethods.isNullOrEmpty(fqcn) ? null : fqcn.substring(fqcn.lastIndexOf('.') + 1);
                if (scopeClass != null) {
                    int innerIdx = scopeClass.indexOf('$');
                    if (innerIdx >= 0) scopeClass = scopeClass.substring(0, innerIdx);
                }
                log.debug("testStarted scope resolution: className='{}', resolved='{}'",
                        className, scopeClass);
                if (!UtilityMethods.isNullOrEmpty(scopeClass)) {
                    scope.add(scopeClass);
                }
            } else {
                scope = getScopes(methodName);
            }

            // The uuid is random for each start, while the unique id is stored as the rerun id, so
            // reruns of the same test share a rerun id but get new uuids.
            TestData testCase = (TestData) new TestData()
                    .setName(testName)
                    .setCode(getTestBody(params, methodName))
                    .setUuid(UUID.randomUUID().toString())
                    .setFilePathFromClassName(className)
                    .setStartedAt()
                    .setFramework("Junit-4")
                    .setTags(allTags)
                    .setScope(scope)
                    .setRerunId(id);
            EspressoUtils.setParamsForAndroid(className, methodName, testCase, browserStackConfig);
            synchronized (runningTests) {
                runningTests.put(id, testCase);
            }
            // Binds the uuid to this thread; hookStart later reads it to link BEFORE_EACH and
            // AFTER_EACH hooks, and preRuleTeardownA11yScan reads it to find the test.
            CurrentTestMap.addToCurrentTestMapFromThreadId(testCase.uuid(), testCase);
            TestOwnerThread.markCurrentThreadAsOwner();
            // With the CLI the test goes to its java-generic test framework, keyed by the test name.
            if (isCliReporting()) {
                HashMap<String, Object> initMap = new HashMap<>();
                initMap.put("sessionName", testName);
                initMap.put("testName", testName);
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.INIT_TEST, HookState.PRE, initMap);
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.PRE, testCase);
            }

            // The accessibility scan starts before the build and auth check below, so it runs even
            // when results are not sent to the listener.
            try {
                if (browserStackConfig != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)
                        && (browserStackConfig.isEspressoAppA11ySession() || seleniumInstalled))
                    AccessibilityUtilityMethods.onAccessibilityScanStart(null, browserStackConfig, testCase, null);
            } catch (Throwable t) {
                stdoutLog.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", t.toString()));
            }
            // Returning here leaves the record in runningTests, so testFinished still stops it and
            // ends its scan.
            if (browserStackConfig == null || !testOpsConfig.isBuildAndAuthPresent() || !TestHubUtils.shouldProcessEventForTesthub())
                return;

            log.trace("testStarted: Collected data, calling listener");
            // Attach any test-level custom metadata before the testStarted event.
            try {
                if (browserStackConfig != null) {
                    Map customMetadata = CustomTagManager.getTestLevelCustomMetadata();
                    if (customMetadata != null && !customMetadata.isEmpty()) {
                        testCase.setCustomMetadata(customMetadata);
                    }
                }
            } catch (Throwable ignored) {
                log.debug("[junit4][SDK-6445] Skipped custom_metadata on testStarted: {}", ignored.getMessage());
            }
            listener.testStarted(testCase);
            EspressoUtils.sendCBTEventData(testCase.getOrSetUuid(), browserStackConfig);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in populating data for test start : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Looks up the record made by testStarted under the same key; if none is found nothing is
     * reported. The finally block clears the thread-owner mark on every path, including the early
     * returns.
     */
    public static void testFinished(HashMap<String, Object> params) {
        log.debug("TestFinished Invoked, generating testFinished data");
        try {
            boolean isTest = (boolean) params.getOrDefault("isTest", false);
            if (!isTest)
                return;
            String id = buildUniqueId(params);
            log.debug("UniqueId for current finishing test: {}", id);
            String className = (String) params.getOrDefault("className", "");
            TestData currentRunningTest;
            synchronized (runningTests) {
                currentRunningTest = (TestData) runningTests.getOrDefault(id, null);
            }
            if (currentRunningTest == null) {
                return;
            }
            ArrayList<String> allHooks = collectScopeHooks(className, params);
            currentRunningTest.setHooks(allHooks);
            Result result;
            // A failure takes precedence over an ignore flag; a test with neither key counts as
            // passed.
            if (params.containsKey("failure")) {
                result = Result.failed((Throwable) params.get("failure"));
            } else if (params.containsKey("ignore")) {
                result = Result.skipped();
                updateTestTag(currentRunningTest, params);
            } else {
                result = Result.passed();
            }
            currentRunningTest.stop(result);

            // Ignored tests don't end the accessibility scan here, and neither do tests whose scan
            // was already ended in preRuleTeardownA11yScan.
            boolean hasAlreadyEnded = params.containsKey("ignore");
            if (!hasAlreadyEnded && browserStackConfig != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && (browserStackConfig.isEspressoAppA11ySession() || seleniumInstalled)) {
                // remove both checks for and clears the early-end marker, so the scan is ended
                // exactly once per test, whichever path gets there first.
                if (!accessibilityScanTests.remove(currentRunningTest.uuid())) {
                    AccessibilityUtilityMethods.onAccessibilityScanEnd(null, browserStackConfig, currentRunningTest, null);
                }
            }
            // The record leaves runningTests only after its scan has ended, so
            // preRuleTeardownA11yScan can still find it up to that point.
            synchronized (runningTests) {
                runningTests.remove(id);
            }
            if (isCliReporting()) {
                // LOG_REPORT POST loads the result and the test's custom tags before TEST POST sends them.
                HashMap<String, Object> resultMap = new HashMap<>();
                resultMap.put("testName", currentRunningTest.getName());
                resultMap.put("status", result.getResult());
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, resultMap);
                SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, currentRunningTest);
            }
            // Unlike testStarted, this path doesn't check shouldProcessEventForTesthub before
            // calling the listener.
            if (browserStackConfig != null && testOpsConfig.isBuildAndAuthPresent()) {
                log.trace("testFinished: Collected data, calling listener");
                // Attach any test-level custom metadata staged during the test.
                try {
                    if (browserStackConfig != null) {
                        Map customMetadata = CustomTagManager.getTestLevelCustomMetadata();
                        if (customMetadata != null && !customMetadata.isEmpty()) {
                            currentRunningTest.setCustomMetadata(customMetadata);
                        }
                    }
                } catch (Throwable ignored) {
                    log.debug("[junit4][SDK-6445] Skipped custom_metadata on testFinished: {}", ignored.getMessage());
                }
                listener.testFinished(currentRunningTest);
                // Only has an effect in load-testing sessions; see flushPendingEvents.
                flushPendingEvents();
            }
            // Metadata is cleared even when nothing was reported, so values staged by this test
            // don't carry over to the next test on the thread.
            try {
                if (browserStackConfig != null) {
                    CustomTagManager.clearTestLevelCustomMetadata();
                }
            } catch (Throwable ignored) {
                log.debug("[junit4][SDK-6445] Skipped custom_metadata reset on testFinished: {}", ignored.getMessage());
            }
            // Unbinds the thread from its test only on the success path; an exception above leaves
            // the binding in place.
            CurrentTestMap.removeFromCurrentTestMapFromThreadId();
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] " +
                    "Exception in populating data for test end : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        } finally {
            TestOwnerThread.clear();
        }
    }

    /**
     * CLI reporting needs both a running CLI and a loaded observability module; otherwise events
     * go only through the listener path.
     */
    private static boolean isCliReporting() {
        SdkCLI cli = SdkCLI.getInstance();
        return cli.isRunning() && cli.isModuleLoaded(ObservabilityModule.class);
    }

    /**
     * With the CLI a hook goes to its test framework as the hook state named by its type, before
     * the build-auth check of the non-CLI path; POST carries the hook's result. Methods that are
     * not hooks are skipped.
     */
    private static void trackCliHook(Method method, HookState hookState, Result result) {
        String hookType = getHookType(method);
        if (hookType == null || !isCliReporting()) {
            return;
        }
        String className = method.getDeclaringClass().getName();
        HashMap<String, Object> hookMap = new HashMap<>();
        hookMap.put("hookName", method.getName());
        hookMap.put("testClass", className);
        hookMap.put("file_path", UtilityMethods.getFilePathFromClassName(className));
        if (result != null) {
            hookMap.put("status", result.getResult());
        }
        // The hook type string is used as a TestFrameworkState constant name, so each of the four
        // names from getHookType must exist in that enum, or valueOf throws and the caller logs
        // the error.
        SdkCLI.getInstance().getTestFramework().trackEvent(TestFrameworkState.valueOf(hookType), hookState, hookMap);
    }

    /**
     * Flushes any TestHub events still pending once the run completes.
     */
    public static void testRunFinished() {
        log.debug("TestRunFinished Invoked, flushing pending TestHub events");
        flushPendingEvents();
    }

    /**
     * Flushes the request batcher only in load-testing sessions that have build credentials and
     * accept TestHub events. In all other sessions it returns and nothing is flushed.
     */
    private static void flushPendingEvents() {
        try {
            if (!LoadTestUtils.isLoadTestingSession()) return;
            if (browserStackConfig == null || !testOpsConfig.isBuildAndAuthPresent()) return;
            if (!TestHubUtils.shouldProcessEventForTesthub()) return;
            RequestBatcher batcher = RequestBatcher.getInstance();
            if (batcher == null) return;
            batcher.flushAll();
        } catch (Throwable t) {
            log.debug("TestHub flush failed", t);
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] "
                    + "Exception flushing pending TestHub events : "
                    + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * The CLI is notified first, before the session check, so CLI hook tracking works even without
     * a test ops session or build auth.
     */
    public static void hookStart(Method method) {
        try {
            trackCliHook(method, HookState.PRE, null);
            if (browserStackConfig == null || !browserStackConfig.isTestOpsSession()
                    || !testOpsConfig.isBuildAndAuthPresent()) {
                return;
            }
            String hookType = getHookType(method);
            if (hookType == null) {
                return;
            }
            String className = method.getDeclaringClass().getName();
            HookData hookData = (HookData) new HookData()
                    .setHookType(hookType)
                    .setName(String.format("%s for %s", hookType, method.getName()))
                    .setUuid()
                    .setFilePathFromClassName(className)
                    .setStartedAt()
                    .setFramework("Junit-4")
                    .setScope(new ArrayList<>());
            EspressoUtils.setParamsForAndroid(className, method.getName(), hookData, browserStackConfig);

            // Link the hook to its test run
            if (Objects.equals(hookType, "BEFORE_EACH") || Objects.equals(hookType, "AFTER_EACH")) {
                String testRunId = CurrentTestMap.getTestForCurrentThread();
                hookData.setTestRunId(testRunId);
            } else if (Objects.equals(hookType, "BEFORE_ALL")) {
                CurrentTestMap.addToScopeHooksMap(method.getDeclaringClass().getName(), hookData.uuid());
            } else if (Objects.equals(hookType, "AFTER_ALL")) {
                hookData.setTestRunId(CurrentTestMap.getLastTestForCurrentThread());
            }

            log.trace("hookStart: Collected data, calling listener");
            listener.hookStarted(hookData);
            // The hook is stored per thread only after the listener call succeeds, so if
            // hookStarted throws, the matching hookFinish finds nothing and returns.
            CurrentTestMap.addHookToCurrentThread(hookData.uuid());
            AccessibilityUtilityMethods.onLegacyHookStart(hookType, method.getName(), hookData.uuid());
            synchronized (runningHooks) {
                runningHooks.put(UtilityMethods.getCurrentThreadId(), hookData);
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] "
                    + "Exception in populating data for hook start : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Always reports the hook as passed. It finishes whatever hook this thread opened last, not
     * necessarily the one for this method.
     */
    public static void hookFinish(Method method) {
        try {
            trackCliHook(method, HookState.POST, Result.passed());
            if (browserStackConfig == null || !browserStackConfig.isTestOpsSession()
                    || !testOpsConfig.isBuildAndAuthPresent()) {
                return;
            }
            String hookType = getHookType(method);
            if (hookType == null) {
                return;
            }

            Integer threadId = UtilityMethods.getCurrentThreadId();
            HookData hookData;
            // Reading and removing under one lock ensures only one finish or fail call can take
            // the hook for a thread.
            synchronized (runningHooks) {
                hookData = runningHooks.get(threadId);
                if (hookData == null) {
                    return;
                }
                runningHooks.remove(threadId);
            }

            hookData.stop(Result.passed());
            CurrentTestMap.removeHookFromCurrentThread();
            AccessibilityUtilityMethods.onLegacyHookEnd();
            log.trace("hookFinish: Collected data, calling listener");
            listener.hookFinished(hookData);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] "
                    + "Exception in populating data for hook finish : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Same flow as hookFinish, but the hook and the CLI event carry a failed result built from the
     * given throwable.
     */
    public static void hookFail(Method method, Throwable t) {
        try {
            trackCliHook(method, HookState.POST, Result.failed(t));
            if (browserStackConfig == null || !browserStackConfig.isTestOpsSession()
                    || !testOpsConfig.isBuildAndAuthPresent()) {
                return;
            }
            String hookType = getHookType(method);
            if (hookType == null) {
                return;
            }

            Integer threadId = UtilityMethods.getCurrentThreadId();
            HookData hookData;
            synchronized (runningHooks) {
                hookData = runningHooks.get(threadId);
                if (hookData == null) {
                    return;
                }
                runningHooks.remove(threadId);
            }

            hookData.stop(Result.failed(t));
            CurrentTestMap.removeHookFromCurrentThread();
            AccessibilityUtilityMethods.onLegacyHookEnd();
            log.trace("hookFail: Collected data, calling listener");
            listener.hookFinished(hookData);
        } catch (Throwable t1) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] "
                    + "Exception in populating data for hook fail : " + ObservabilityUtilityMethods.getStackTraceAsString(t1) + "\n", false, true);
        }
    }

    public static String getHookType(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            String annotationString = annotation.toString();
            if (annotationString.contains("Before()")) {
                return "BEFORE_EACH";
            }
            if (annotationString.contains("After()")) {
                return "AFTER_EACH";
            }
            if (annotationString.contains("BeforeClass()")) {
                return "BEFORE_ALL";
            }
            if (annotationString.contains("AfterClass()")) {
                return "AFTER_ALL";
            }
        }
        return null;
    }

    /**
     * With no rerun list configured every method qualifies. Otherwise the list is split on commas
     * without trimming and compared ignoring case, so "a, b" matches "a" but not "b", because the
     * second entry is " b".
     */
    public static boolean readEnvVariableReRun(String methodName) {
        String rerunTests = BrowserStackConfig.getInstance().getRerunTests();
        if (rerunTests == null) {
            return true;
        }
        String[] tests = rerunTests.split(",");
        for (String test : tests) {
            if (methodName.equalsIgnoreCase(test)) {
                return true;
            }
        }
        return false;
    }
}
