/*
 * Tracks TestNG lifecycle callbacks on per-test instances. trackEvent resolves or creates a
 * TestFrameworkInstance for each callback, fills it with test data, timestamps, log entries,
 * results and hook records, then runs the registered hooks with an Event carrying that instance.
 * Instances are keyed by an "xmlTestName@platform" target, and a new one is started when a PRE of
 * a BEFORE or TEST state follows a POST of an AFTER or TEST state. During hooks, per-thread folder
 * monitors watch attachment folders; files that appear are moved into HookLevel, turned into
 * TEST_ATTACHMENT entries and sent over gRPC.
 */
package com.browserstack.v2.framework;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.TestNGUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.framework.utils.TestNgUtils;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;
import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FolderMonitor;
import com.browserstack.v2.utils.GrpcPayloadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Adds TestNG-specific resolution and data loading on top of TestFramework; trackEvent and
 * runHooks both call the superclass first, so the base bookkeeping always happens before anything
 * below.
 */
public class TestNgFramework extends TestFramework {
    private static final Logger log = BrowserstackLoggerFactory.getLogger(TestNgFramework.class);
    /**
     * trackEvent tests testFrameworkState.name() against this list to pick the attachment and
     * hook-record branch. TEST, LOG and LOG_REPORT are checked before this list, so only the
     * states named here ever reach that branch.
     */
    public String[] hookEvents = new String[]{"BEFORE_CLASS", "BEFORE_GROUPS", "BEFORE_METHOD", "BEFORE_SUITE", "BEFORE_TEST", "AFTER_CLASS", "AFTER_GROUPS", "AFTER_METHOD", "AFTER_SUITE", "AFTER_TEST"};
    /**
     * One TestLevel monitor per thread. A hook PRE creates and starts it when it is absent or
     * stopped. The POST of any AFTER_ state stops it and removes it from the thread, so the next
     * PRE on that thread starts a new one.
     */
    protected static ThreadLocal<FolderMonitor> testLevelMonitor = new ThreadLocal();
    /**
     * BuildLevel counterpart of testLevelMonitor, with the same per-thread lifecycle. Files it
     * reports go into the BuildLevelHookEvent subfolder of HookLevel, not into HookLevel itself.
     */
    protected static ThreadLocal<FolderMonitor> buildLevelMonitor = new ThreadLocal();

    /**
     * Cross-thread index for retry_of linking.
     * Maps: retry identity of a test → test UUID of the first attempt seen for it.
     */
    private static final Map<String, String> retryOriginByIdentity = new ConcurrentHashMap<>();

    /**
     * Passes everything to TestFramework unchanged. binSessionId is later read by
     * sendLogCreatedEvent for every gRPC request.
     */
    public TestNgFramework(List<String> testFrameworkNames, Map<String, String> testFrameworkVersionMap, String binSessionId) {
        super(testFrameworkNames, testFrameworkVersionMap, binSessionId);
    }

    /**
     * The order is fixed: super.trackEvent, instance resolution (which may create an instance),
     * data loading inside a catch-all try, runHooks, then clearing of test-level custom metadata.
     * Any Throwable in the loading step is only logged, so hooks still run with whatever the
     * instance holds at that point. An early return happens only for NONE or when no instance can
     * be resolved.
     */
    @Override
    public void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args) {
        log.debug("trackEvent: testFrameworkState={} hookState={}", testFrameworkState, hookState);
        TestFrameworkInstance instance;
        super.trackEvent(testFrameworkState, hookState, args);
        // NONE callbacks stop after the superclass call: no instance is resolved and no hooks run.
        if (testFrameworkState.equals(TestFrameworkState.NONE)) {
            log.warn("trackEvent: ignored callback testFrameworkState={} hookState={} argsLength={}", testFrameworkState, hookState, args.length);
            return;
        }
        // resolveInstance can create and register a new instance as a side effect, for INIT_TEST
        // and for the post-to-pre transitions between tests.
        if ((instance = resolveInstance(testFrameworkState, hookState, args)) == null) {
            log.error("trackEvent: unable to find instance, testFrameworkState={} hookState={} argsLength={}", testFrameworkState, hookState, args.length);
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            // When there is no instance, hooks still run only if app accessibility is on and the
            // state matches the hook regex. They get a null instance and an Event holding only the
            // state. Every other unresolved callback is dropped after the error log.
            boolean appAccessibilityEnabled = browserStackConfig != null && browserStackConfig.isAppAccessibilityEnabled();
            if (appAccessibilityEnabled && FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                log.debug("trackEvent: dispatching suite-level hook runHooks for testFrameworkState={} hookState={}", testFrameworkState, hookState);
                Event suiteEvent = new Event();
                suiteEvent.addData("testFrameworkState", testFrameworkState);
                runHooks(null, testFrameworkState, hookState, suiteEvent);
            }
            return;
        }
        log.info("trackEvent: found instance, testFrameworkState={} hookState={} instance={}", testFrameworkState, hookState, instance.ref());
        try {
            // A new hook id is made on every PRE of a hook-like state, and the matching POST keeps
            // it. loadLogEntries and trackHookEvents read this id, so it must be stored before
            // they run for the same callback.
            if (FrameworkUtils.matchHookRegex(testFrameworkState.name()) && hookState.equals(HookState.PRE)) {
                instance.updateData(TestFrameworkConstants.KEY_HOOK_ID, UUID.randomUUID().toString());
            }
            // Scope data is loaded only while the instance has no test id yet, so hooks that run
            // before the TEST PRE still carry scope. Static hooks pass something other than an
            // ITestResult and skip this step.
            if (!hasState(instance, TestFrameworkConstants.KEY_TEST_ID) && FrameworkUtils.matchHookRegex(testFrameworkState.name()) && args[0] instanceof ITestResult) {
                HashMap<String, Object> commonTestData = this.parseTestNgCommonTest((ITestResult)args[0]);
                TestFramework.setInstanceEntries(instance, commonTestData);
                log.info("trackEvent: loaded common test data, testFrameworkState={} hookState={} instance={}", testFrameworkState, hookState, instance.ref());
            }
            if (!hasState(instance, TestFrameworkConstants.KEY_TEST_ID) && hookState.equals(HookState.PRE) && testFrameworkState.equals(TestFrameworkState.INIT_TEST)) {
                log.info("trackEvent: loaded instance, testFrameworkState={} hookState={} instance={}", testFrameworkState, hookState, instance.ref());
            }
            // args[0] is cast to ITestResult without a check. A wrong type throws into the outer
            // catch, which skips the rest of the loading but still runs the hooks.
            if (hookState.equals(HookState.PRE) && testFrameworkState.equals(TestFrameworkState.TEST)) {
                ITestResult result = (ITestResult)args[0];
                HashMap<String, Object> test = this.parseTestNgTest(result);
                TestFramework.setInstanceEntries(instance, test);
                // Retry-of linking: when retries are enabled, a later attempt of the same test
                // is linked to the test UUID of its first attempt through the shared identity index.
                try {
                    // putIfAbsent makes the first attempt the origin for its identity. Attempt 1
                    // with uuid A stores A and gets null, so it has no retry_of. Attempt 2 with
                    // uuid B gets A back, and attempt 3 with uuid C also gets A. Every later
                    // attempt links to the first one, not to the one just before it.
                    BrowserStackConfig rcfg = BrowserStackConfig.getInstance();
                    if (rcfg != null && rcfg.getTestOrchestrationOptions() != null
                            && rcfg.getTestOrchestrationOptions().retryTestsOnFailureEnabled()) {
                        String _currentSdkUuid = TestFramework.getState(instance,
                                        TestFrameworkConstants.KEY_TEST_UUID, "").toString();
                        // An empty uuid means the instance was never given KEY_TEST_UUID. Skipping
                        // it keeps "" from becoming the origin for this identity.
                        if (!_currentSdkUuid.isEmpty()) {
                            String _ri = TestNGUtils.getRetryIdentity(result);
                            String _origin = retryOriginByIdentity.putIfAbsent(_ri, _currentSdkUuid);
                            if (_origin != null && !_origin.isEmpty()) {
                                TestFramework.setState(instance,
                                        TestFrameworkConstants.KEY_TEST_RETRY_OF, _origin);
                            }
                            // If _origin == null we just stored the current attempt as origin; no retryOf yet.
                        }
                    }
                } catch (Throwable _rt) {
                    // Every Throwable from retry linking is swallowed here, so a linking problem
                    // never stops the test data already set above from staying in place.
                    log.debug("trackRetryOf: exception linking retry attempt: {}", UtilityMethods.getStackTraceAsString(_rt));
                }
                log.info("trackEvent: loaded initial test data to instance, testFrameworkState={} hookState={} instance={} instanceThreadId={} testResult={} testData={}", testFrameworkState, hookState, instance.getContext().getId(), instance.getContext().getThreadId(), result.getTestContext().getName(), test);
            }
            if (testFrameworkState.equals(TestFrameworkState.TEST)) {
                if (hookState.equals(HookState.PRE)) {
                    // Every TEST PRE overwrites the start time. loadTestResult sets a start time
                    // only when none exists yet.
                    TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_STARTED_AT, LocalDateTime.now().toString());
                    log.debug("trackEvent: set test-started-at, testFrameworkState={} testHookState={} instance={}", testFrameworkState, hookState, instance.ref());
                } else if (hookState.equals(HookState.POST)) {
                    // The end time is written once. Whichever comes first, this TEST POST or
                    // loadTestResult, sets it, and later calls leave it alone.
                    Object currentState = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT, null);
                    if (currentState == null || currentState.toString().isEmpty()) {
                        TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT, LocalDateTime.now().toString());
                    }
                    log.debug("trackEvent: set test-ended-at, testFrameworkState={} testHookState={} instance={}", testFrameworkState, hookState, instance.ref());
                }
            } else if (testFrameworkState.equals(TestFrameworkState.LOG)) {
                log.info("trackEvent: load log entries");
                // LOG callbacks carry the level in args[0] and the message in args[1]. See
                // loadLogEntries for where the entry lands.
                loadLogEntries(instance, testFrameworkState, hookState, args);
            } else if (testFrameworkState.equals(TestFrameworkState.LOG_REPORT) && hookState.equals(HookState.POST)) {
                log.info("trackEvent: load test results");
                // On LOG_REPORT POST, the result fields are written first, then a fresh snapshot
                // of the thread's test-level custom tags.
                loadTestResult(instance, args);
                loadCustomTags(instance);
            } else if (Arrays.asList(hookEvents).contains(testFrameworkState.name())) {
                // Both lists stay null on a PRE, and trackHookEvents does not read them on that
                // path.
                List<Path> newFiles = null;

                List<Path> buildLevelNewFiles = null;
                log.info("trackEvent: track hook events");
                String userHome = System.getProperty("user.home");
                // The base folder sits under user.home and ends with the running platform index,
                // so runs on different platform indexes use separate attachment folders.
                Path baseDir = Paths.get(userHome, ".browserstack", "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex());

                if (hookState.equals(HookState.PRE)) {
                    // A monitor that is still running is reused across hooks on the same thread.
                    // Otherwise the folder is created first, because the new monitor polls it as
                    // soon as it starts.
                    if (testLevelMonitor.get() == null || !testLevelMonitor.get().isRunning()) {
                        Path newDirPath = baseDir.resolve("TestLevel");

                        if (!Files.exists(newDirPath)) {
                            // If it doesn't exist, create it
                            Files.createDirectories(newDirPath);
                        }
                        testLevelMonitor.set(new FolderMonitor(newDirPath.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                        testLevelMonitor.get().start();
                        log.debug("Started monitoring TestLevel folder: {}", newDirPath);
                    }
                    if (buildLevelMonitor.get() == null || !buildLevelMonitor.get().isRunning()) {
                        Path buildLevelMonitorPath = baseDir.resolve("BuildLevel");
                        if (!Files.exists(buildLevelMonitorPath)) {
                            Files.createDirectories(buildLevelMonitorPath);
                        }
                        buildLevelMonitor.set(new FolderMonitor(buildLevelMonitorPath.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                        buildLevelMonitor.get().start();
                        log.debug("Started monitoring BuildLevel folder: {}", buildLevelMonitorPath);
                    }
                    if (testLevelMonitor.get() != null) {
                        testLevelMonitor.get().getNewFilesSinceStart();
                    }
                    if (buildLevelMonitor.get() != null) {
                        buildLevelMonitor.get().getNewFilesSinceStart();
                    }
                    // Wall-clock start of the hook. The POST reads it back for the fallback sweep
                    // of TestLevel files changed at or after this time.
                    instance.updateData("hookAttachStartMs", System.currentTimeMillis());
                }
                // A BEFORE_METHOD POST queries the monitors but hands on empty lists. No files are
                // moved, so no attachments are recorded for that hook. The monitors are not
                // stopped, because the state does not start with AFTER_.
                if (hookState.equals(HookState.POST) && testFrameworkState.equals(TestFrameworkState.BEFORE_METHOD)) {
                    FolderMonitor testLevelMon = testLevelMonitor.get();
                    if (testLevelMon != null) {
                        testLevelMon.getNewFilesSinceStart();
                    }
                    FolderMonitor buildLevelMon = buildLevelMonitor.get();
                    if (buildLevelMon != null) {
                        buildLevelMon.getNewFilesSinceStart();
                    }
                    newFiles = new ArrayList<>();
                    buildLevelNewFiles = new ArrayList<>();
                } else if (hookState.equals(HookState.POST)) {
                    FolderMonitor buildLevelEnd = buildLevelMonitor.get();
                    FolderMonitor testLevelEnd = testLevelMonitor.get();

                    // For all other POSTs, the lists come from what each monitor found since it
                    // started. A missing monitor yields an empty list, so the moves below still
                    // run safely.
                    buildLevelNewFiles = (buildLevelEnd != null) ? buildLevelEnd.getNewFilesSinceStart() : new ArrayList<>();
                    newFiles = (testLevelEnd != null) ? testLevelEnd.getNewFilesSinceStart() : new ArrayList<>();
                    // Defaults to 0 when no PRE stored a start time, which skips the sweep.
                    long hookStart = ((Number)instance.getData("hookAttachStartMs", 0L)).longValue();
                    if (hookStart > 0) {
                        File parentDir = baseDir.resolve("TestLevel").toFile();
                        if (parentDir.isDirectory()) {
                            File[] files = parentDir.listFiles();
                            if (files != null) {
                                // With a hook start of 1000 ms, a file last modified at 1000 is
                                // included because of the >= test, and one at 999 is not. Paths
                                // already reported by the monitor are not added twice.
                                for (File file : files) { // fallback sweep for files modified since the hook started
                                    if (file.isFile() && file.lastModified() >= hookStart) {
                                        Path fallbackPath = file.toPath();
                                        if (!newFiles.contains(fallbackPath)) newFiles.add(fallbackPath);
                                    }
                                }
                            }
                        }
                    }
                    // --- Move into HookLevel ---
                    Path targetDir = baseDir.resolve("HookLevel");

                    try {
                        Files.createDirectories(targetDir);
                        log.debug("newFiles Content {}", newFiles.toString());
                        for (Path file : newFiles) {
                            // The moved file keeps its name. Files.move without options throws
                            // FileAlreadyExistsException if HookLevel already holds that name.
                            // This stops the remaining moves and is caught below.
                            Path target = targetDir.resolve(file.getFileName());
                            Files.move(file, target);
                            log.info("Moved attachment: {} → {}", file, target);
                        }
                        log.debug("HookLevel path folder {}", targetDir);

                        // Move BuildLevel files into HookLevel/BuildLevelHookEvent subfolder
                        Path buildLevelTargetDir = targetDir.resolve("BuildLevelHookEvent");
                        // Build-level files go to a nested subfolder inside HookLevel.
                        // processHookLevelAttachments later looks for them there.
                        Files.createDirectories(buildLevelTargetDir);
                        log.debug("buildLevelNewFiles Content {}", buildLevelNewFiles.toString());
                        for (Path buildFile : buildLevelNewFiles) {
                            Path buildTarget = buildLevelTargetDir.resolve(buildFile.getFileName());
                            Files.move(buildFile, buildTarget);
                            log.info("Moved BuildLevel attachment: {} → {}", buildFile, buildTarget);
                        }
                        log.debug("Cleaned up TestLevel folder");

                    } catch (IOException e) {
                        // Only IOException is caught, and the finally still stops the monitors.
                        // Any other exception reaches the outer catch in trackEvent.
                        log.error("Attachment migration failed: {}", e.getMessage());
                    } finally {
                        // If the new state starts with "AFTER_", stop the monitor
                        if (testFrameworkState.name().startsWith("AFTER_")) {
                            // Stop TestLevel monitor and remove ThreadLocal
                            if (testLevelMonitor.get() != null && testLevelMonitor.get().isRunning()) {
                                // Monitors are stopped only after AFTER_ hooks. BEFORE_ hooks
                                // leave them running, so the next PRE on this thread reuses them.
                                testLevelMonitor.get().stop();
                            }

                            // Stop BuildLevel monitor and remove ThreadLocal
                            if (buildLevelMonitor.get() != null && buildLevelMonitor.get().isRunning()) {
                                buildLevelMonitor.get().stop();
                            }
                            // Removing the thread-local values makes the next PRE on this thread
                            // create new monitors instead of checking stopped ones.
                            testLevelMonitor.remove();
                            buildLevelMonitor.remove();
                        }
                    }
                }

                // The file lists are null on PRE and are lists on POST. trackHookEvents reads them
                // only in its POST path.
                this.trackHookEvents(instance, testFrameworkState, hookState, newFiles, buildLevelNewFiles, args);
            }
        }
        catch (Throwable e) {
            // Catches everything from the loading steps, including the IOException that directory
            // creation can throw. Execution always continues to runHooks below.
            log.error("trackEvent: Exception in event tracking, testFrameworkState={} hookState={} argsLength={}, exception={}", testFrameworkState, hookState, args.length, UtilityMethods.getStackTraceAsString(e));
        }
        Event event = new Event();
        event.addData("testInstance", instance);
        // Hooks get the instance through the "testInstance" key, even if the loading above failed
        // partway.
        this.runHooks(instance, testFrameworkState, hookState, event);
        if (TestFrameworkState.TEST.equals(testFrameworkState) && HookState.POST.equals(hookState)) {
            // Cleared only after the TEST POST hooks have run, so those hooks still see this
            // test's custom metadata.
            CustomTagManager.clearTestLevelCustomMetadata();
        }
    }

    /**
     * Pure delegation to TestFramework.runHooks with the same arguments.
     */
    @Override
    public void runHooks(final TestFrameworkInstance testFrameworkInstance, final TestFrameworkState state, final HookState hookState, final Event event) {
        super.runHooks(testFrameworkInstance, state, hookState, event);
    }

    /**
     * Returns only scope and scopes, defaulting to "" and an empty list. trackEvent uses it so
     * hooks that run before the test body still carry scope. The double-brace form builds an
     * anonymous HashMap subclass.
     */
    public HashMap<String, Object> parseTestNgCommonTest(ITestResult result) {
        final HashMap<String, Object> commonDataFromResult = TestNgUtils.getCommonDataFromResult(result);
        return new HashMap<String, Object>() {
            {
                this.put(TestFrameworkConstants.KEY_TEST_SCOPE, commonDataFromResult.getOrDefault("scope", ""));
                this.put(TestFrameworkConstants.KEY_TEST_SCOPES, commonDataFromResult.getOrDefault("scopes", new ArrayList()));
            }
        };
    }

    /**
     * Builds the full set of test entries written at TEST PRE. Every value from TestNgUtils falls
     * back to an empty string, list or map when that key is absent.
     */
    public HashMap<String, Object> parseTestNgTest(ITestResult result) {
        final HashMap<String, Object> testDataFromResult = TestNgUtils.getTestDataFromResult(result);
        ITestContext testContext = result.getTestContext();
        final String test_id = TestNgFramework.getTarget(testContext);
        // A test method checkLogin in class com.x.LoginTest gives the session name
        // "com.x.LoginTest-checkLogin".
        final String session_name = String.format("%s-%s", result.getTestClass().getName(), result.getMethod().getMethodName());
        return new HashMap<String, Object>() {
            {
                this.put(TestFrameworkConstants.KEY_TEST_ID, test_id);
                this.put(TestFrameworkConstants.KEY_TEST_NAME, testDataFromResult.getOrDefault("name", ""));
                this.put(TestFrameworkConstants.KEY_TEST_TAGS, testDataFromResult.getOrDefault("tags", ""));
                this.put(TestFrameworkConstants.KEY_TEST_CODE, testDataFromResult.getOrDefault("code", ""));
                this.put(TestFrameworkConstants.KEY_TEST_FILE_PATH, testDataFromResult.getOrDefault("file_path", ""));
                this.put(TestFrameworkConstants.KEY_TEST_LOCATION, testDataFromResult.getOrDefault("location", ""));
                this.put(TestFrameworkConstants.KEY_TEST_SCOPE, testDataFromResult.getOrDefault("scope", ""));
                this.put(TestFrameworkConstants.KEY_TEST_SCOPES, testDataFromResult.getOrDefault("scopes", new ArrayList()));
                this.put(TestFrameworkConstants.KEY_SESSION_NAME, session_name);
                // The custom tags are deep-copied, so changes the thread makes to its metadata
                // later do not alter the copy stored on the instance.
                this.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));

                this.put(TestFrameworkConstants.KEY_TEST_META, testDataFromResult.getOrDefault("meta", new HashMap()));
            }
        };
    }

    /**
     * The XML test "Chrome tests" with platform parameter "0" gives "Chrome tests@0". A missing
     * parameter gives "Chrome tests@null", because String.format prints null. All methods of one
     * XML test on one platform share this key, and instances are tracked under it.
     */
    public static String getTarget(ITestContext context) {
        return String.format("%s@%s", context.getCurrentXmlTest().getName(), context.getCurrentXmlTest().getParameter("platform"));
    }

    /**
     * args[0] is the level and args[1] the message, both read through toString. Fewer than two
     * args throws into trackEvent's catch. The entry goes to the logs of the last started hook
     * when one is found, and otherwise to the instance's test logs.
     */
    public void loadLogEntries(TestFrameworkInstance instance, TestFrameworkState state, HookState hookState, Object... args) {
        HashMap<String, Object> log;
        HashMap<String, Object> lastHook;
        List<Object> entries;
        String logLevel = args[0].toString();
        String message = args[1].toString();
        HashMap<String, Object> logData = new HashMap<>();

        // The hook id is added only while the instance's current state is hook-like, so logs
        // written during the test body carry no hook id.
        if (FrameworkUtils.matchHookRegex(instance.getCurrentTestState().name())) {
            logData.put(TestFrameworkConstants.KEY_HOOK_ID, instance.getData(TestFrameworkConstants.KEY_HOOK_ID, null));
        }
        logData.put("kind", TestFrameworkConstants.KIND_LOG);
        logData.put("message", message);
        logData.put("level", logLevel);
        logData.put("timestamp", LocalDateTime.now().toString());
        // trackHookEvents pops a record off the started list at POST. After a hook finishes, its
        // started list is often empty, so lastActiveHook returns null and the log goes to the test
        // logs. For example, a log after BEFORE_METHOD POST lands in test logs, not in that hook.
        if ((lastHook = TestNgFramework.lastActiveHook(instance, "test_hook_last_started")) != null) {
            log = logData;
            entries = (List<Object>)lastHook.get(TestFrameworkConstants.KEY_HOOK_LOGS);
            entries.add(log);
        } else {
            log = logData;
            entries = (List<Object>)TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList());
            entries.add(log);
        }
    }

    /**
     * "test_hook_last_finished" selects the finished map, and any other key selects the started
     * map. The result is the last record stored under the last hook name. It returns null when no
     * name was recorded, when the map or name is missing, or when that list is empty.
     */
    public static HashMap<String, Object> lastActiveHook(TestFrameworkInstance instance, String lastSignalKey) {
        List<Object> hooks;
        HashMap<String, Object> lastHook;
        String hookKeys = lastSignalKey.equals("test_hook_last_finished") ? "test_hooks_finished" : "test_hooks_started";
        String lastHookName = (String)TestFramework.getState(instance, lastSignalKey, null);
        HashMap<String, Object> hooksData = null;
        if (lastHookName != null) {
            hooksData = (HashMap<String, Object>)TestFramework.getState(instance, hookKeys, null);
        }
        // The list is assigned inside the condition, and only after containsKey succeeds, so the
        // empty check never runs on a missing entry.
        if (hooksData == null || !hooksData.containsKey(lastHookName) || (hooks = (List<Object>)hooksData.get(lastHookName)).isEmpty()) return null;
        lastHook = (HashMap<String, Object>)hooks.get(hooks.size() - 1);
        return lastHook;
    }

    /**
     * Empties the logs list of the found record in place. Nothing happens when lastActiveHook
     * returns null.
     */
    public static void clearHookLogs(TestFrameworkInstance instance, String lastSignalKey) {
        HashMap<String, Object> lastHook;
        List<Object> entries;
        if ((lastHook = TestNgFramework.lastActiveHook(instance, lastSignalKey)) != null) {
            entries = (List<Object>)lastHook.get(TestFrameworkConstants.KEY_HOOK_LOGS);
            entries.clear();
        }
    }

    /**
     * Replaces both hook maps with new empty ones, dropping all started and finished records on
     * the instance.
     */
    public static void resetHooks(TestFrameworkInstance instance) {
        instance.updateData("test_hooks_started", new HashMap());
        instance.updateData("test_hooks_finished", new HashMap());
    }

    /**
     * Removes every AFTER_METHOD record from every list in the finished map, leaving the other
     * hook records. It relies on each record having a "key", which all records built in
     * trackHookEvents do.
     */
    public static void filterAfterHooks(final TestFrameworkInstance instance) {
        HashMap<String, Object> finished = (HashMap<String, Object>)TestFramework.getState(instance, "test_hooks_finished", new HashMap());
        Iterator<Map.Entry<String, Object>> iterator = finished.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            List<Object> hookList = (List<Object>)entry.getValue();
            hookList.removeIf(o -> ((HashMap)o).get("key").equals("AFTER_METHOD"));
        }
    }

    public static void clearLogs(TestFrameworkInstance instance, TestFrameworkState state, HookState hookState) {
        // PRE clears the logs of the last started hook, and POST clears those of the last finished
        // one. The test logs are cleared in both cases.
        String lastSignalKey = hookState == HookState.PRE ? "test_hook_last_started" : "test_hook_last_finished";
        TestNgFramework.clearHookLogs(instance, lastSignalKey);
        List<Object> testLogs = (List<Object>)TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList());
        testLogs.clear();
    }

    public static List<Object> getLogEntries(TestFrameworkInstance instance, TestFrameworkState state, HookState hookState) {
        String lastSignalKey;
        HashMap<String, Object> lastHook;
        List<Object> hookItems;
        List<Object> logEntries;
        // PRE reads the last started hook and POST the last finished one, the same choice
        // clearLogs makes.
        if ((lastHook = TestNgFramework.lastActiveHook(instance, lastSignalKey = hookState == HookState.PRE ? "test_hook_last_started" : "test_hook_last_finished")) != null) {
            // When a hook record is found, the returned list is that record's own logs list. The
            // test logs appended below therefore stay in the record too.
            logEntries = (List<Object>)lastHook.get(TestFrameworkConstants.KEY_HOOK_LOGS);
        } else {
            logEntries = new ArrayList<Object>();
        }
        hookItems = (List<Object>)TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList());
        logEntries.addAll(hookItems);
        return logEntries;
    }

    /**
     * Writes a deep-copied snapshot of the thread's test-level custom tags. trackEvent calls this
     * right after loadTestResult on LOG_REPORT POST.
     */
    public void loadCustomTags(TestFrameworkInstance instance) {
        HashMap<String, Object> customTags = new HashMap<>();
        customTags.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
        TestFramework.setInstanceEntries(instance, customTags);
    }

    /**
     * Loads the test level result from TestNg into the instance.
     *
     * @param instance instance to update
     * @param args     : TestNg ITestResult as the first argument
     */
    public void loadTestResult(TestFrameworkInstance instance, Object... args) {
        String startedAt;
        long startTime;
        ArrayList<HashMap<String, Object>> failures = null;
        String failureType = null;
        String failureReason = null;

        ITestResult result = (ITestResult)args[0];
        // The start time falls back from start millis to end millis, and to the current time when
        // both are 0 or less. It is used only if the TEST PRE never set a start time.
        if ((startTime = result.getStartMillis()) <= 0L) {
            startTime = result.getEndMillis();
        }
        if (!TestFramework.hasState(instance, TestFrameworkConstants.KEY_TEST_STARTED_AT)) {
            startedAt = startTime > 0L ? LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault()).toString() : LocalDateTime.now().toString();
            TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_STARTED_AT, startedAt);
        }
        // result_at is set once, and only for a non-default result, so a later report does not
        // move it.
        String testResult = TestNgUtils.getTestResult(result.getStatus());
        if (!testResult.equals(TestFrameworkConstants.DEFAULT_TEST_RESULT)) {
            Object resultAt = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_RESULT_AT, null);
            if (resultAt == null || resultAt.toString().isEmpty()) {
                TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_RESULT_AT, LocalDateTime.now().toString());
            }
        }
        Object endedAt = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT, null);
        if (endedAt == null || endedAt.toString().isEmpty()) {
            TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT, LocalDateTime.now().toString());
        }

        // Skipped tests are treated as failed only when TestNG does not mark them a success; &&
        // binds before ||. Failure data is built only when a throwable is present.
        if ((testResult.equals("failed") || testResult.equals("skipped") && !result.isSuccess()) && result.getThrowable() != null) {
            // The failure holds only a backtrace, one element per line of the formatted stack
            // trace.
            failures = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> failure = new HashMap<String, Object>();
            List<String> backtrace = new ArrayList<String>();
            String[] backtraceStrings = UtilityMethods.getStackTraceAsString(result.getThrowable()).split("\n");
            for (int i = 0; i < backtraceStrings.length; ++i) {
                backtrace.add(backtraceStrings[i]);
            }
            failure.put("backtrace", backtrace);
            // An AssertionError anywhere in the throwable's toString text gives "AssertionError".
            // Everything else is "UnhandledError".
            failureType = result.getThrowable().toString().contains("AssertionError") ? "AssertionError" : "UnhandledError";
            failureReason = result.getThrowable().toString() != null ? result.getThrowable().toString() : result.getThrowable().getMessage().replaceAll("\n", " ");
            failures.add(failure);
        }
        // Final copies are needed by the anonymous map below. For a passing test, all three stay
        // null, and setInstanceEntries writes those nulls over any earlier failure values.
        final ArrayList<HashMap<String, Object>> finalFailures = failures;
        final String finalFailureReason = failureReason;
        final String finalFailureType = failureType;
        TestFramework.setInstanceEntries(instance, new HashMap<String, Object>() {
            {
                this.put(TestFrameworkConstants.KEY_TEST_FAILURE, (List<HashMap<String, Object>>) finalFailures);
                this.put(TestFrameworkConstants.KEY_TEST_FAILURE_TYPE, finalFailureType);
                this.put(TestFrameworkConstants.KEY_TEST_FAILURE_REASON, finalFailureReason);
                this.put(TestFrameworkConstants.KEY_TEST_RESULT, testResult);
            }
        });
    }

    /**
     * args[0] must be an ITestResult and args[1] an ITestNGMethod. Records are kept in the started
     * and finished maps, keyed by state name. A PRE pushes a new record. A POST pops the last
     * started record, completes it, adds attachments, sends them and appends it to the finished
     * list, and both maps are written back once at the end.
     */
    public void trackHookEvents(TestFrameworkInstance instance, TestFrameworkState state, HookState hookState, List<Path> newFiles, List<Path> buildLevelNewFiles, Object... args) {
        final ITestResult testResult = (ITestResult)args[0];
        final HashMap<String, Object> testResultData = TestNgUtils.getBeforeClassData(testResult);
        final ITestNGMethod method = (ITestNGMethod)args[1];
        List<Object> startedForHook;
        final String name = state.name();
        HashMap<String, Object> startedHooks = (HashMap<String, Object>)TestFramework.getState(instance, "test_hooks_started", new HashMap());
        HashMap<String, Object> finishedHooks = (HashMap<String, Object>)TestFramework.getState(instance, "test_hooks_finished", new HashMap());
        // Both maps always get a list for this state name, so the get calls in the PRE and POST
        // paths below never return null.
        if (!startedHooks.containsKey(name)) {
            startedHooks.putIfAbsent(name, new ArrayList());
        }
        if (!finishedHooks.containsKey(name)) {
            finishedHooks.putIfAbsent(name, new ArrayList());
        }
        HashMap<String, Object> instanceData = new HashMap<String, Object>(){};

        instanceData.put("test_hooks_started", startedHooks);
        // For AFTER_METHOD, the finished map is not among the entries written back, while the
        // started map always is.
        if (!state.name().equalsIgnoreCase("AFTER_METHOD")) {
            instanceData.put("test_hooks_finished", finishedHooks);
        }
        log.info("args CHECK = {}", args);
        if (hookState == HookState.PRE) {
            HashMap<String, Object> hook = new HashMap<String, Object>(){
                {
                    this.put("key", name);
                    // Reads the hook id that trackEvent stored on this same PRE callback, so the
                    // start record and the later finish share one id.
                    this.put(TestFrameworkConstants.KEY_HOOK_ID, instance.getData(TestFrameworkConstants.KEY_HOOK_ID, ""));
                    this.put(TestFrameworkConstants.KEY_HOOK_RESULT, TestFrameworkConstants.DEFAULT_HOOK_RESULT);
                    this.put(TestFrameworkConstants.KEY_EVENT_STARTED_AT, LocalDateTime.now().toString());
                    this.put(TestFrameworkConstants.KEY_HOOK_LOGS, new ArrayList());
                    this.put(TestFrameworkConstants.KEY_HOOK_NAME, method.getMethodName());
                    this.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                    this.put(TestFrameworkConstants.KEY_TEST_FILE_PATH, testResultData.getOrDefault("file_path", ""));
                    this.put(TestFrameworkConstants.KEY_TEST_LOCATION, testResultData.getOrDefault("location", ""));
                }
            };
            List<Object> hookList = (List<Object>)startedHooks.get(name);
            hookList.add(hook);
            // Records which hook name started last. lastActiveHook uses this to route log entries
            // into that record.
            instanceData.put("test_hook_last_started", name);
            log.info("Hook Started in PRE key = {} & hook = {}  and args = {}", name, hook, args);
        } else if (hookState == HookState.POST) {
            startedForHook = (List<Object>)startedHooks.getOrDefault(name, new ArrayList());
            log.info("Hook List in Post {} and args = {}", startedForHook, args);
            if (!startedForHook.isEmpty()) {
                // Records are popped last-in first-out. With two BEFORE_METHOD PREs holding ids h1
                // and h2, the next POST finishes h2.
                HashMap<String, Object> finishHook = (HashMap<String, Object>)startedForHook.remove(startedForHook.size() - 1);
                String result = TestNgUtils.getTestResult(testResult.getStatus());
                // The default hook result is kept unless TestNG reports a different status.
                if (!result.equals(TestFrameworkConstants.DEFAULT_HOOK_RESULT)) {
                    finishHook.put(TestFrameworkConstants.KEY_HOOK_RESULT, result);
                }
                finishHook.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                finishHook.put(TestFrameworkConstants.KEY_EVENT_ENDED_AT, LocalDateTime.now().toString());
                // Attachments must be added to "logs" before the send, because sendLogCreatedEvent
                // sends only the TEST_ATTACHMENT entries from that list.
                this.processHookLevelAttachments(finishHook, newFiles, buildLevelNewFiles);
                try {
                    sendLogCreatedEvent(instance, state, finishHook);
                } catch (RuntimeException e) {
                    log.error("trackHookEvents: sendLogCreatedEvent failed for hook name={} exception={}",
                            name, UtilityMethods.getStackTraceAsString(e));
                }

                List<Object> finishedForHook = (List<Object>)finishedHooks.get(name);
                finishedForHook.add(finishHook);
                instanceData.put("test_hook_last_finished", name);
            }
        }
        TestFramework.setInstanceEntries(instance, instanceData);
        log.info("trackHookEvents: hook state={}.{} , hooks started={} , hooks finished={}", name, hookState, startedHooks, finishedHooks);
    }

    /**
     * INIT_TEST always creates a new instance for the context's target. LOG returns the current
     * instance as it is. Other states look up the target from an ITestResult, or fall back to the
     * current instance for static hooks. After a state update, a POST-to-PRE move between tests
     * replaces the instance with a new one. Exceptions in either phase are logged, and whatever
     * instance is at hand is returned.
     */
    public TestFrameworkInstance resolveInstance(TestFrameworkState state, HookState hookState, Object[] args) {
        log.debug("resolveInstance: [Thread:{}] Starting resolution for testFrameworkState={} hookState={} argsLength={}", Thread.currentThread().getId(), state, hookState, args.length);
        TestFrameworkInstance testFrameworkInstance = null;
        if (args.length == 0) {
            log.error("resolveInstance: Empty args found cannot create target testFrameworkState={} hookState={}", state, hookState);
            return testFrameworkInstance;
        }
        String target = null;
        log.debug("resolveInstance: resolving instance for testFrameworkState={} HookState={}", state, hookState);
        try {
            if (state.equals(TestFrameworkState.INIT_TEST)) {
                log.trace("resolveInstance: [Thread:{}] Processing INIT_TEST flow", Thread.currentThread().getId());
                // For INIT_TEST, args[0] must be an ITestContext. The instance created here is
                // fetched by the same target further down.
                ITestContext context = (ITestContext)args[0];
                target = TestNgFramework.getTarget(context);
                log.trace("resolveInstance: [Thread:{}] INIT_TEST target={}", Thread.currentThread().getId(), target);
                this.trackTestNgTest(state, hookState, target, context);
                log.trace("resolveInstance: [Thread:{}] INIT_TEST completed, new instance created for target={}", Thread.currentThread().getId(), target);
            } else if (state.equals(TestFrameworkState.LOG)) {
                log.trace("resolveInstance: [Thread:{}] Processing LOG flow, returning current test instance", Thread.currentThread().getId());
                // LOG skips updateInstanceState and the transition check, so log callbacks never
                // change an instance's state.
                testFrameworkInstance = this.getCurrentTestInstance();
                log.trace("resolveInstance: [Thread:{}] LOG flow returning instance={}", Thread.currentThread().getId(), testFrameworkInstance != null ? Integer.valueOf(testFrameworkInstance.ref()) : "null");
                return testFrameworkInstance;
            } else {
                // Static hooks pass non-ITestResult args; no target is resolved for them
                // and the current instance is used instead.
                if (args[0] instanceof ITestResult) {
                    log.trace("resolveInstance: [Thread:{}] Processing default flow for testFrameworkState={}", Thread.currentThread().getId(), state);
                    ITestResult result = (ITestResult)args[0];
                    ITestContext context = result.getTestContext();
                    target = TestNgFramework.getTarget(context);
                    log.trace("resolveInstance: [Thread:{}] Default flow target={}", Thread.currentThread().getId(), target);
                } else {
                    log.trace("resolveInstance: [Thread:{}] Non-ITestResult arg (static hook) for testFrameworkState={}; using current instance", Thread.currentThread().getId(), state);
                }
            }
        }
        catch (Throwable e) {
            log.error("resolveInstance: Unable to resolve instance testFrameworkState={} hookState={}, exception={}", state, hookState, UtilityMethods.getStackTraceAsString(e));
        }
        log.trace("resolveInstance: [Thread:{}] Attempting to get tracked instance for target={}", Thread.currentThread().getId(), target);
        // For static hooks, target is still null here. When the lookup finds nothing, the current
        // test instance is used.
        testFrameworkInstance = this.getTrackedInstance(target);
        if (testFrameworkInstance == null) {
            log.trace("resolveInstance: [Thread:{}] No tracked instance found, getting current test instance", Thread.currentThread().getId());
            testFrameworkInstance = this.getCurrentTestInstance();
        } else {
            log.trace("resolveInstance: [Thread:{}] Found tracked instance={} name={}", Thread.currentThread().getId(), testFrameworkInstance.ref());
        }
        if (testFrameworkInstance == null) {
            log.trace("resolveInstance: [Thread:{}] resolve instance is null for testFrameworkState={} hookState={}", Thread.currentThread().getId(), state, hookState);
            return testFrameworkInstance;
        }
        log.trace("resolveInstance: [Thread:{}] Working with instance={}", Thread.currentThread().getId(), testFrameworkInstance.ref());
        try {
            log.trace("resolveInstance: Updating instance state");
            // The transition test below compares last and current states, so it must run after
            // this update.
            updateInstanceState(testFrameworkInstance, state, hookState);
            TestFrameworkState testState = testFrameworkInstance.getLastTestState();
            TestFrameworkState testName = testFrameworkInstance.getCurrentTestState();
            log.trace("resolveInstance: [Thread:{}] Checking state transition - lastTestState={} currentTestState={} lastHookState={} currentHookState={}",
                    Thread.currentThread().getId(), testState, testName, 
                    testFrameworkInstance.getLastHookState(), testFrameworkInstance.getCurrentHookState());
            
            // With a last state of AFTER_METHOD at POST and a current state of BEFORE_METHOD at
            // PRE with an ITestResult, a new instance is created for the next test under the same
            // target. TEST POST followed by TEST PRE triggers it too. The check is a substring
            // match on the state name.
            if ((testState.toString().contains("AFTER") || testState.equals(TestFrameworkState.TEST)) 
                    && (testName.toString().contains("BEFORE") || testName.equals(TestFrameworkState.TEST)) 
                    && testFrameworkInstance.getLastHookState().equals(HookState.POST) 
                    && testFrameworkInstance.getCurrentHookState().equals(HookState.PRE) 
                    && args[0] instanceof ITestResult) {
                log.trace("resolveInstance: [Thread:{}] State transition detected, creating new test instance", Thread.currentThread().getId());
                ITestResult result = (ITestResult)args[0];
                ITestContext context = result.getTestContext();
                target = TestNgFramework.getTarget(context);
                log.trace("resolveInstance: [Thread:{}] New test target={}", Thread.currentThread().getId(), target);
                this.trackTestNgTest(state, hookState, target, context);
                // The lookup returns the instance just registered by trackTestNgTest for this
                // target, which replaces the one resolved above.
                testFrameworkInstance = this.getTrackedInstance(target);
                log.trace("resolveInstance: [Thread:{}] New test instance created and retrieved, instance={}", Thread.currentThread().getId(), testFrameworkInstance != null ? Integer.valueOf(testFrameworkInstance.ref()) : "null");
            } else {
                log.trace("resolveInstance: [Thread:{}] No state transition needed, continuing with existing instance", Thread.currentThread().getId());
            }
        }
        catch (Throwable e) {
            log.error("resolveInstance: Unable to resolve instance for corresponding tests testFrameworkState={} hookState={}, exception={}", state, hookState, UtilityMethods.getStackTraceAsString(e));
        }
        log.trace("resolveInstance: [Thread:{}] Completed resolution, returning instance={}", Thread.currentThread().getId(), testFrameworkInstance != null ? Integer.valueOf(testFrameworkInstance.ref()) : "null");
        return testFrameworkInstance;
    }

    /**
     * The instance is created with the given state and hook state, and filled with framework, log,
     * hook-map, uuid, result and session defaults. It is then registered under its context and
     * under its thread id. Its uuid is the attempt identity that trackEvent's retry linking
     * stores. getTestFrameworks must not be empty, because element 0 is read.
     */
    public void trackTestNgTest(TestFrameworkState state, HookState hookState, String target, ITestContext context) {
        TrackedContext ctx = TrackedInstance.createContext(target);
        TestFrameworkInstance instance = new TestFrameworkInstance(ctx, this.getTestFrameworks(), this.getTestFrameworksVersions(), state, hookState);
        final String frameworkName = this.getTestFrameworks().get(0);
        // Unlike getTarget, this concatenates without a separator: "Chrome tests" and "0" give
        // "Chrome tests0".
        final String session_name = context.getCurrentXmlTest().getName() + context.getCurrentXmlTest().getParameter("platform");
        TestFramework.setInstanceEntries(instance, new HashMap<String, Object>() {
            {
                this.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, frameworkName);
                this.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, getTestFrameworksVersions().get(frameworkName));
                this.put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList());
                this.put("test_hooks_finished", new HashMap());
                this.put("test_hooks_started", new HashMap());
                this.put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
                this.put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
                this.put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, session_name);
                this.put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, context.getCurrentXmlTest().getName());
            }
        });
        TestFramework.setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX, instance.getPlatformIndex());
        this.setInstance(ctx, instance);
        this.setInstanceWithThreadId(ctx, instance);
        log.info("trackTestNgTest: saved instance contextId={} target={} instances={}", ctx.getId(), target, this.getInstances().keySet());
    }

    /**
     * Builds one LogCreatedEventRequest for a finished hook and calls the service. It returns
     * early, with no call, only when "logs" is empty. Entries of any other kind are skipped, so a
     * hook whose logs hold no attachments still sends a request with no entries. JSON and call
     * errors are rethrown as RuntimeException, which trackHookEvents catches.
     */
    public void sendLogCreatedEvent(TestFrameworkInstance instance, TestFrameworkState state, HashMap<String, Object> hook) {
        SdkCLI sdk = SdkCLI.getInstance();
        TrackedContext instanceCtx = instance.getContext();
        List<HashMap<String, Object>> logEntries = (List<HashMap<String, Object>>) hook.getOrDefault("logs", new ArrayList());
        if (logEntries.isEmpty()) {
            log.info("sendLogCreatedEvent: No Log Events to send");
            return;
        }
        // A new mapper is made per call and is used only to turn each message into bytes.
        ObjectMapper objectMapper = new ObjectMapper();
        Sdk.ExecutionContext.Builder executionCtxBuilder = Sdk.ExecutionContext.newBuilder();
        executionCtxBuilder.setThreadId(Integer.toString(instanceCtx.getThreadId()));
        executionCtxBuilder.setProcessId(Long.toString(instanceCtx.getProcessId()));
        Sdk.LogCreatedEventRequest.Builder builder = Sdk.LogCreatedEventRequest.newBuilder();
        builder.setBinSessionId(this.binSessionId);
        builder.setPlatformIndex(instance.getPlatformIndex());
        builder.setExecutionContext(executionCtxBuilder.build());
        // The worker id is the calling thread, while the execution context carries the thread id
        // stored in the instance's context.
        builder.setClientWorkerId(String.valueOf(Thread.currentThread().getId()));
        log.info("Processing TestLevel attachments logKindInsideSendLogCreatedEvent: {}", logEntries);
        for (HashMap<String, Object> logEntry : logEntries) {
            try {
                // Each entry must have kind, message, timestamp, level, fileName, fileSize and
                // filePath. The entries from processHookLevelAttachments set all of these, and
                // fileSize is a boxed long from File.length.
                if (!logEntry.get("kind").toString().equals("TEST_ATTACHMENT")) continue;
                builder.addLogs(Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                    .setTestFrameworkName(TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString())
                    .setTestFrameworkVersion(TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString())
                    .setTestFrameworkState(state.name())
                    .setUuid(hook.get(TestFrameworkConstants.KEY_HOOK_ID).toString())
                    .setMessage(GrpcPayloadUtils.toLogMessageBytes(logEntry.get("message"), objectMapper))
                    .setKind(logEntry.get("kind").toString())
                    .setTimestamp(logEntry.get("timestamp").toString())
                    .setLevel(logEntry.get("level").toString())
                    .setFileName(logEntry.get("fileName").toString())
                    .setFileSize((Long) logEntry.get("fileSize"))
                    .setFilePath(logEntry.get("filePath").toString())
                );
            } catch (JsonProcessingException e) {
                log.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", hook, e.getMessage());
                throw new RuntimeException(e);
            }
        }
        try {
            // The response is only logged. Any exception from the call is wrapped and rethrown
            // below.
            Sdk.LogCreatedEventResponse response = sdk.service.logCreatedEvent(builder.build());
            log.info("sendLogCreatedEvent: event={}, response={}", hook, response);
        } catch (Exception e) {
            log.info("sendLogCreatedEvent: Error Sending grpc call: hook={}, error={}", hook, e.getMessage());
            throw new RuntimeException(e);
        }
        log.info("sendLogCreatedEvent: hook={}", hook);
    }

    /**
     * Each path the monitors reported is mapped to where the move placed it. For example, a file
     * at .../TestLevel/shot.png maps to .../HookLevel/shot.png. Only files now in HookLevel that
     * match a mapped path become TEST_ATTACHMENT entries, so files left there by earlier hooks are
     * not reported again. The updated list is stored back under "logs".
     */
    protected void processHookLevelAttachments(HashMap<String, Object> eventLog, List<Path> testLevelNewFiles, List<Path> buildLevelNewFiles) {
        String userHome = System.getProperty("user.home");


        File hookLevelDir = new File(userHome + File.separator + ".browserstack" + File.separator + "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex() + File.separator + "HookLevel");

        // With no HookLevel folder, it returns before anything is written, so the record's "logs"
        // stays as it was.
        if (!hookLevelDir.exists() || !hookLevelDir.isDirectory()) {
            log.info("No HookLevel attachments directory found at: {}", hookLevelDir.getAbsolutePath());
            return;
        }

        log.info("Processing HookLevel attachments from directory: {}", hookLevelDir.getAbsolutePath());

        // eventLogs is either the record's existing list or a new one. The put at the end makes
        // sure a new list is kept.
        List<HashMap<String, Object>> eventLogs = (List<HashMap<String, Object>>) eventLog.getOrDefault("logs", new ArrayList<>());
        List<Path> HookLevelFiles = new ArrayList<>();


        for (Path file : testLevelNewFiles) {

            Path testPath = Paths.get(file.toString());
            Path hookPath = Paths.get(testPath.toString().replace("TestLevel", "HookLevel"));
            HookLevelFiles.add(hookPath);
        }

        log.info("Checking hookLevelFiles: {}", testLevelNewFiles);

        File[] files = hookLevelDir.listFiles();
        if (files != null) {
            for (File file : files) {
                log.info("checking Paths of files = {} and abs path = {} ", file.toPath(), file.getAbsolutePath());
                // Check if this file was newly added during the hook execution
                if (file.isFile() && HookLevelFiles.contains(file.toPath())) {
                    HashMap<String, Object> logEntry = new HashMap<>();

                    logEntry.put("kind", "TEST_ATTACHMENT");

                    // The timestamp is the file's last-modified time, printed as an ISO instant.
                    logEntry.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                    // Hook-level entries carry hook_run_uuid and an empty level. Build-level
                    // entries below carry build_run_uuid and the level "BuildLevel".
                    logEntry.put("hook_run_uuid", eventLog.get(TestFrameworkConstants.KEY_HOOK_ID));

                    logEntry.put("fileName", file.getName());
                    logEntry.put("fileSize", file.length());
                    logEntry.put("attachmentType", "MANUAL_UPLOAD");
                    logEntry.put("level", "");
                    logEntry.put("filePath", file.getAbsolutePath());

                    eventLogs.add(logEntry);
                    log.info("Processing HookLevel attachments logEntry: {}", logEntry);

                }
            }
        }

        // Process BuildLevelHookEvent subfolder
        File buildLevelDir = new File(userHome + File.separator + ".browserstack" + File.separator + "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex() + File.separator + "HookLevel" + File.separator + "BuildLevelHookEvent");

        if (buildLevelDir.exists() && buildLevelDir.isDirectory()) {
            log.info("Processing BuildLevelHookEvent attachments from directory: {}", buildLevelDir.getAbsolutePath());

            List<Path> BuildLevelFiles = new ArrayList<>();

            for (Path buildFile : buildLevelNewFiles) {
                // Convert BuildLevel path to HookLevel/BuildLevelHookEvent path
                Path buildPath = Paths.get(buildFile.toString());
                // For example, .../BuildLevel/report.html maps to
                // .../HookLevel/BuildLevelHookEvent/report.html, the folder trackEvent moved it
                // into.
                Path hookBuildPath = Paths.get(buildPath.toString().replace("BuildLevel", "HookLevel/BuildLevelHookEvent"));
                BuildLevelFiles.add(hookBuildPath);
                log.info("Modified Path = {}", hookBuildPath);
            }

            File[] buildFiles = buildLevelDir.listFiles();
            if (buildFiles != null) {
                for (File file : buildFiles) {
                    log.info("Checking BuildLevelHookEvent file: {} and abs path: {}", file.toPath(), file.getAbsolutePath());

                    // Check if this file was newly added during the hook execution
                    if (file.isFile() && BuildLevelFiles.contains(file.toPath())) {
                        HashMap<String, Object> logEntry = new HashMap<>();
                        logEntry.put("kind", "TEST_ATTACHMENT");
                        logEntry.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                        logEntry.put("build_run_uuid", eventLog.get(TestFrameworkConstants.KEY_HOOK_ID));
                        logEntry.put("fileName", file.getName());
                        logEntry.put("fileSize", file.length());
                        logEntry.put("attachmentType", "MANUAL_UPLOAD");
                        logEntry.put("level", "BuildLevel");
                        logEntry.put("filePath", file.getAbsolutePath());

                        eventLogs.add(logEntry);
                        log.info("Processing BuildLevel attachment logEntry: {}", logEntry);
                    }
                }
            }
        } else {
            log.info("No BuildLevelHookEvent attachments directory found at: {}", buildLevelDir.getAbsolutePath());
        }

        // Store the updated list back in the eventLog map under the key "logs"
        eventLog.put("logs", eventLogs);
        // By now the record's "logs" holds any earlier entries plus all attachment entries added
        // above.
        log.info("Processing TestLevel attachments eventLogs: {}", eventLog.get("logs"));
    }





}
