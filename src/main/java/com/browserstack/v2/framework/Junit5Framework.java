/*
 * Tracks JUnit 5 lifecycle callbacks and keeps one TestFrameworkInstance per process-and-thread
 * target, filling its state with test data, results, start and end times, hook records and logs.
 * trackEvent is the entry point: it resolves or creates the instance through resolveInstance and
 * trackJunit5Test, loads parsed test data at TEST PRE and results at TEST POST, opens and closes
 * hook records, and then hands the instance to runHooks. markRetryBoundary leaves a marker that
 * makes the next trackJunit5Test for the same uniqueId start a new instance linked to the first
 * attempt through test_retry_of. While a hook runs, per-thread folder monitors watch the
 * attachment folders. At hook POST, new files are moved into a HookLevel folder, turned into
 * attachment log entries, and sent through the SDK CLI logCreatedEvent call. The two static maps
 * and the two ThreadLocal monitors are shared by all instances of the class.
 */
package com.browserstack.v2.framework;

import static com.browserstack.v2.framework.constants.TestFrameworkConstants.*;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testOps.Result;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;
import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FolderMonitor;
import com.browserstack.v2.utils.GrpcPayloadUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Relies on the static state helpers of TestFramework (getState, setState, hasState,
 * setInstanceEntries) to read and write per-test data on a TestFrameworkInstance, and delegates to
 * the base trackEvent and runHooks.
 */
public class Junit5Framework extends TestFramework {

    private static final Logger logger =
            BrowserstackLoggerFactory.getLogger(Junit5Framework.class);

    /**
     * trackEvent matches testFrameworkState.name() against these names to decide whether a
     * callback opens or closes a hook record. Editing the array changes which states get hook
     * records and attachment handling.
     */
    public String[] hookEvents =
            new String[] {"BEFORE_ALL", "BEFORE_EACH", "AFTER_EACH", "AFTER_ALL"};

    /**
     * One monitor per thread, so parallel test threads never stop or read each other's monitor. It
     * is set at hook PRE and read at the matching POST on the same thread.
     */
    private static ThreadLocal<FolderMonitor> testLevelMonitor  = new ThreadLocal<>();
    /**
     * Watches the BuildLevel attachment folder over the same PRE-to-POST span as testLevelMonitor.
     * Its new files are reported with a build-level marker instead of as hook files.
     */
    private static ThreadLocal<FolderMonitor> buildLevelMonitor = new ThreadLocal<>();

    // Maps "<target>|<uniqueId>" to the first attempt's KEY_TEST_UUID, so a rerun's
    // test_retry_of links back to it.
    private static final Map<String, String> firstAttemptUuids = new ConcurrentHashMap<>();

    // Pending rerun boundary markers, keyed by "<target>|<uniqueId>" (see composeKey), holding
    // the tracked KEY_TEST_UUID at the time the boundary was marked.
    private static final Map<String, String> rerunBoundaryUuids = new ConcurrentHashMap<>();

    /**
     * Stores the framework names, versions and arguments in the base class. trackJunit5Test later
     * reads the first name in the list as the framework name.
     */
    public Junit5Framework(List<String> testFrameworks, Map<String, String> testFrameworkVersions, String arguments) {
        super(testFrameworks, testFrameworkVersions, arguments);
        logger.info("Setting up Junit5 Framework");
    }

    /**
     * Steps run in a fixed order. First the base trackEvent. Then the instance lookup. Then the
     * hook-id mark, test data at TEST PRE, the result at TEST POST, and the timestamps. Then hook
     * records, then LOG entries, then the performance end mark, then runHooks. Last, metadata is
     * cleared at TEST POST. Any exception after the lookup is caught and logged, so a failing
     * callback never reaches the test run.
     */
    @Override
    public void trackEvent(
            TestFrameworkState testFrameworkState, HookState testHookState, Object... args) {
        logger.debug(
                "trackEvent: testFrameworkState={} hookState={}",
                testFrameworkState,
                testHookState);
        // The base class sees every callback, including NONE and callbacks with no resolvable
        // instance, because it is called before either early return.
        super.trackEvent(testFrameworkState, testHookState, args);

        // catch where state is NONE
        if (testFrameworkState.equals(TestFrameworkState.NONE)) {
            logger.warn(
                    "trackEvent: ignored callback testFrameworkState={} hookState={} argsLength={}",
                    testFrameworkState,
                    testHookState,
                    args.length);
            return;
        }

        // fetch the instance to use
        TestFrameworkInstance instance = resolveInstance(testFrameworkState, testHookState, args);

        // catch where instance is null
        if (instance == null) {
            logger.error(
                    "trackEvent: unable to find instance, testFrameworkState={} hookState={} argsLength={}",
                    testFrameworkState,
                    testHookState,
                    args.length);
            // Without an instance, suite-level hook states are still dispatched to runHooks, but
            // only when app accessibility is enabled. The instance is null and the event carries
            // only the framework state.
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            boolean isAppAccessibility = config != null && config.isAppAccessibilityEnabled();
            if (isAppAccessibility) {
                if (FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                    logger.debug("trackEvent: dispatching suite-level hook runHooks for testFrameworkState={} hookState={}", testFrameworkState, testHookState);
                    Event event = new Event();
                    event.addData("testFrameworkState", testFrameworkState);
                    runHooks(null, testFrameworkState, testHookState, event);
                }
            }
            return;
        }

        logger.info(
                "trackEvent: found instance, testFrameworkState={} hookState={} instance={}",
                testFrameworkState,
                testHookState,
                instance.ref());

        try {
            // At PRE of any hook-like state, a randomized performance label gets its start mark
            // and a fresh KEY_HOOK_ID is stored. Keeping the label in test_hook_state lets the
            // POST branch below place the matching end mark.
            if (FrameworkUtils.matchHookRegex(testFrameworkState.name())
                    && testHookState.equals(HookState.PRE)) {
                String markingLabel =
                        MeasureAspect.getRandomizedLabel(Events.SDK_HOOK.toString());
                PerformanceTester.mark(markingLabel + ":start");
                instance.updateData(KEY_HOOK_ID, UUID.randomUUID().toString());
                instance.updateData("test_hook_state", markingLabel);
            }
            // load test data only at test pre state
            if (testHookState.equals(HookState.PRE)
                    && testFrameworkState.equals(TestFrameworkState.TEST)) {

                // args[0] is parsed only when it is a HashMap. Any other payload commits an empty
                // map, which leaves the instance data as it was.
                Object testData = args[0];
                Map<String, Object> updatedTestData = new HashMap<>();
                if (testData instanceof HashMap) {
                    updatedTestData = parseTestData((HashMap<String, Object>) testData);
                }

                // commit the parsed test data to instance state
                TestFramework.setInstanceEntries(instance, updatedTestData);

                logger.info(
                        "trackEvent: loaded initial test data to instance, testFrameworkState={} hookState={} instance={}",
                        testFrameworkState,
                        testHookState,
                        instance.ref());
            }

            // KEY_TEST_ID is written both by trackJunit5Test and by parseTestData, so a tracked
            // test normally passes this check. args[0] must then be a HashMap that carries a
            // Result under "result".
            if (TestFramework.hasState(instance, KEY_TEST_ID)
                    && testHookState.equals(HookState.POST)
                    && testFrameworkState.equals(TestFrameworkState.TEST)) {
                Object testData = args[0];
                Map<String, Object> updatedTestData = new HashMap<>();
                updatedTestData = loadTestResult((HashMap<String, Object>) testData);
                TestFramework.setInstanceEntries(instance, updatedTestData);
            }

            // initialize the startTime and endTime for the test case.
            if (testFrameworkState.equals(TestFrameworkState.TEST)) {
                // Each timestamp is written only if absent, so a repeated PRE or POST keeps the
                // first time. For example, a start time set at 10:00:01 survives a second TEST PRE
                // at 10:00:05.
                if (testHookState.equals(HookState.PRE)
                        && !TestFramework.hasState(instance, KEY_TEST_STARTED_AT)) {
                    TestFramework.setState(
                            instance, KEY_TEST_STARTED_AT, LocalDateTime.now().toString());
                    logger.debug(
                            "trackEvent: set test-started-at, testFrameworkState={} testHookState={} instance={}",
                            testFrameworkState,
                            testHookState,
                            instance.ref());
                } else if (testHookState.equals(HookState.POST)
                        && !TestFramework.hasState(instance, KEY_TEST_ENDED_AT)) {
                    TestFramework.setState(
                            instance, KEY_TEST_ENDED_AT, LocalDateTime.now().toString());
                    logger.debug(
                            "trackEvent: set test-ended-at, testFrameworkState={} testHookState={} instance={}",
                            testFrameworkState,
                            testHookState,
                            instance.ref());
                }
            }

            // Hook callbacks carry a HashMap in args[0] with hookName, file_path, location and, at
            // POST, a Result under "result".
            if (Arrays.asList(hookEvents).contains(testFrameworkState.name())) {
                HashMap<String, Object> hookEventData = (HashMap<String, Object>) args[0];
                // The started and finished maps are keyed by hook state name, for example
                // "BEFORE_EACH", and each value is a list of hook records. A default map made here
                // is stored only when the entries map is committed at the end of this block.
                HashMap<String, List<HashMap<String, Object>>> hookStarted =
                        (HashMap<String, List<HashMap<String, Object>>>)
                                getState(instance, "test_hooks_started", new HashMap<>());
                String key = testFrameworkState.name();
                logger.info("trackEvent: track hook events");
                // Attachments live under the user home in
                // .browserstack/UploadedAttachments-<platform index>. That root holds the
                // TestLevel, BuildLevel and HookLevel subfolders.
                Path homePath = Paths.get(System.getProperty("user.home"), ".browserstack");
                Path uploadPath = homePath.resolve("UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex());

                // Makes sure both maps have a list for this key, so the later get(key).add calls
                // cannot hit a missing list.
                if (!hookStarted.containsKey(key)) {
                    hookStarted.putIfAbsent(key, new ArrayList<HashMap<String, Object>>());
                }
                HashMap<String, List<HashMap<String, Object>>> hookFinished =
                    (HashMap<String, List<HashMap<String, Object>>>)
                        getState(instance, "test_hooks_finished", new HashMap<>());
                if (!hookFinished.containsKey(key)) {
                    hookFinished.putIfAbsent(key, new ArrayList<HashMap<String, Object>>());
                }

                // The anonymous HashMap subclass is pre-filled with both maps. The PRE or POST
                // branch adds a last-started or last-finished pointer before everything is
                // committed together.
                Map<String, Object> entries =
                    new HashMap<String, Object>() {
                      {
                        put("test_hooks_started", hookStarted);
                        put("test_hooks_finished", hookFinished);
                      }
                    };
                // Any monitor left from an earlier hook on this thread is stopped before a new one
                // replaces it. The folders are created first, so the monitor has an existing
                // directory to watch.
                if (testHookState.equals(HookState.PRE)) {
                  // Pre state start monitoring the file.
                  FolderMonitor.stopQuietly(testLevelMonitor.get());
                  FolderMonitor.stopQuietly(buildLevelMonitor.get());

                  Path testlevelPath = uploadPath.resolve("TestLevel");
                  if (!Files.exists(testlevelPath)) {
                    Files.createDirectories(testlevelPath);
                  }
                  testLevelMonitor.set(new FolderMonitor(testlevelPath.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                  testLevelMonitor.get().start();
                  logger.debug("Started monitoring TestLevel folder: {}", testlevelPath);

                  Path buildLevelPath = uploadPath.resolve("BuildLevel");
                  if (!Files.exists(buildLevelPath)) {
                    Files.createDirectories(buildLevelPath);
                  }
                  buildLevelMonitor.set(
                          new FolderMonitor(buildLevelPath.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                  buildLevelMonitor.get().start();
                  logger.debug("Started monitoring BuildLevel folder: {}", buildLevelPath);

                  // The hook record starts with the default result, an empty log list and a copy
                  // of the current test-level custom metadata. The copy keeps later metadata
                  // changes out of it. The hook id is the one generated at the top of trackEvent
                  // for this PRE.
                  HashMap<String, Object> hookData =
                      new HashMap<String, Object>() {
                        {
                          put("key", key);
                          put(KEY_HOOK_ID, instance.getData(KEY_HOOK_ID, ""));
                          put(KEY_HOOK_RESULT, DEFAULT_HOOK_RESULT);
                          put(KEY_EVENT_STARTED_AT, LocalDateTime.now().toString());
                          put(KEY_HOOK_LOGS, new ArrayList<HashMap<String, Object>>());
                          put(KEY_HOOK_NAME, hookEventData.get("hookName"));
                          put(
                              KEY_CUSTOM_TAGS,
                              CustomTagManager.deepCopyMetadata(
                                  CustomTagManager.getTestLevelCustomMetadata()));
                          put(KEY_TEST_FILE_PATH, hookEventData.getOrDefault("file_path", ""));
                          put(KEY_TEST_LOCATION, hookEventData.getOrDefault("location", ""));
                        }
                      };
                  // Records are pushed onto the list for their key. The POST branch pops the last
                  // one, so starts and finishes of the same key pair up last-in, first-out.
                  hookStarted.get(key).add(hookData);

                    // lastActiveHook follows this pointer, so LOG events that arrive while the
                    // hook runs are added to this record's logs.
                    entries.put("test_hook_last_started", key);
                    logger.info(
                        "Hook Started in PRE key = {} & hook = {}  and args = {}",
                        key,
                        hookData,
                        args);
                } else if (testHookState.equals(HookState.POST)) {
                    // Both monitors are stopped before being read, so the file lists cover exactly
                    // the span since the matching PRE.
                    FolderMonitor.stopQuietly(testLevelMonitor.get());
                    FolderMonitor.stopQuietly(buildLevelMonitor.get());

                    // For BEFORE_EACH and AFTER_EACH both file lists are emptied. Nothing is moved
                    // or attached for them, and their files stay where they were written. Only
                    // BEFORE_ALL and AFTER_ALL move attachments.
                    boolean isHookEvent = testFrameworkState.equals(TestFrameworkState.BEFORE_EACH)
                            || testFrameworkState.equals(TestFrameworkState.AFTER_EACH);

                    List<Path> buildLevelNewFiles =
                            buildLevelMonitor.get().getNewFilesSinceStart();
                    List<Path> newFiles = testLevelMonitor.get().getNewFilesSinceStart();


                    if (isHookEvent) {
                        buildLevelNewFiles = new ArrayList<>();
                        newFiles = new ArrayList<>();
                    }

                    // Files are moved by file name alone. Files.move without options throws if the
                    // target exists, and the single catch below then skips every remaining move in
                    // both loops.
                    Path uploadHooklevelPath = uploadPath.resolve("HookLevel");

                    try {
                        Files.createDirectories(uploadHooklevelPath);
                        logger.debug("newFiles Content {}", newFiles.toString());

                        for (Path newFile : newFiles) {
                            Path target = uploadHooklevelPath.resolve(newFile.getFileName());
                            Files.move(newFile, target);
                            logger.info("Moved attachment: {} → {}", newFile, target);
                        }
                        logger.debug("HookLevel path folder {}", uploadHooklevelPath);
                        // The same path variable is reused for the BuildLevelHookEvent subfolder
                        // inside HookLevel. collectAttachmentLogs rebuilds this layout to find the
                        // moved files.
                        uploadHooklevelPath = uploadHooklevelPath.resolve("BuildLevelHookEvent");
                        Files.createDirectories(uploadHooklevelPath);
                        logger.debug("buildLevelNewFiles Content {}", buildLevelNewFiles.toString());
                        for (Path newFile : buildLevelNewFiles) {
                            Path target = uploadHooklevelPath.resolve(newFile.getFileName());
                            Files.move(newFile, target);
                            logger.info("Moved BuildLevel attachment: {} → {}", newFile, target);
                        }
                        logger.debug("Cleaned up TestLevel folder");
                    } catch (IOException e) {
                        logger.error("Attachment migration failed: {}", e.getMessage());
                    }


                    // Pops the most recent record for this key. If no PRE was recorded, the list
                    // is empty, and nothing is finished and no last-finished pointer is set.
                    List<HashMap<String, Object>> startedForKey =
                            hookStarted.getOrDefault(key, new ArrayList<>());
                    logger.info("Hook List in Post {} and args = {}", startedForKey, args);
                    if (!startedForKey.isEmpty()) {
                        HashMap<String, Object> hook = startedForKey.remove(startedForKey.size() - 1);
                        // The hook result replaces the default only when it differs. A hook that
                        // reports the default therefore keeps the value set at PRE.
                        Result result = (Result) hookEventData.get("result");
                        String hookEventResult = result.getResult();

                        if (!hookEventResult.equals(DEFAULT_HOOK_RESULT))
                            hook.put(KEY_HOOK_RESULT, hookEventResult);

                        // Custom metadata is copied again at POST, so tags added while the hook
                        // ran appear on the finished record.
                        hook.put(
                                KEY_CUSTOM_TAGS,
                                CustomTagManager.deepCopyMetadata(
                                        CustomTagManager.getTestLevelCustomMetadata()));
                        hook.put(KEY_EVENT_ENDED_AT, LocalDateTime.now().toString());

                        // Attachment entries are appended to the hook's "logs" list before
                        // sending, because sendLogCreatedEvent reads only that list.
                        collectAttachmentLogs(hook, newFiles, buildLevelNewFiles);
                        // The send runs inside its own catch, so a failed call still lets the
                        // record be added to the finished list and the pointer be set.
                        try {
                            sendLogCreatedEvent(instance, testFrameworkState, hook);
                        } catch (RuntimeException e) {
                            logger.error(
                                    "trackEvent: sendLogCreatedEvent failed for hook key={} exception={}",
                                    key,
                                    UtilityMethods.getStackTraceAsString(e));
                        }

                        hookFinished.get(key).add(hook);

                        entries.put("test_hook_last_finished", key);
                    }
                }
                // Commits the started and finished maps plus whichever pointer was set. This also
                // stores any default maps that were made earlier in this block.
                TestFramework.setInstanceEntries(instance, entries);
            }

            // Check if the event type is 'log'
            if (testFrameworkState.equals(TestFrameworkState.LOG)) {
                HashMap<String, Object> logEntries = new HashMap<>();
                String level = args[0].toString();
                String message = args[1].toString();
                logger.info("LOG event received, level={} message={} ", level, message);
                loadLogEntries(instance, testFrameworkState, testHookState, level, message);
            }
            // The label is read only for hook-like states at POST. An empty value means no start
            // mark was placed, and then no end mark is written.
            String markingLabel;
            if (FrameworkUtils.matchHookRegex(testFrameworkState.name())
                    && testHookState.equals(HookState.POST)
                    && !(markingLabel = instance.getData("test_hook_state", "").toString())
                            .equals("")) {
                PerformanceTester.mark(markingLabel + ":end");
            }
            // Registered hooks get the resolved instance under "testInstance", unlike the
            // no-instance path, which passes only the framework state.
            Event event = new Event();
            event.addData("testInstance", instance);

            runHooks(instance, testFrameworkState, testHookState, event);

            // Test-level custom metadata is cleared only after TEST POST. By then parseTestData
            // and loadTestResult have already copied it into the test, and the next test on this
            // thread starts empty.
            if (!TestFrameworkState.TEST.equals(testFrameworkState)
                    || !HookState.POST.equals(testHookState)) {
                return;
            }

            // At the post hook of test - clear the test level metdata.
            CustomTagManager.clearTestLevelCustomMetadata();

        } catch (Exception ex) {
            logger.error(
                    "trackEvent: Exception testFrameworkState={} hookState={} instance={} exception={}",
                    testFrameworkState,
                    testHookState,
                    instance.ref(),
                    UtilityMethods.getStackTraceAsString(ex));
        }
    }

    /**
     * Resolves the instance in three stages. For INIT_TEST it first tracks the test. It then looks
     * up the instance by target, with a fallback to getCurrentTestInstance. Finally it checks
     * whether this callback starts a new test on the same thread and, if so, tracks again and
     * returns the newly tracked instance.
     */
    public TestFrameworkInstance resolveInstance(
            TestFrameworkState testFrameworkState, HookState hookState, Object[] args) {

        logger.info(
                "resolveInstance called with testFrameworkState={} hookState={} argsLength={} processID={} threadID={}",
                testFrameworkState,
                hookState,
                args.length,
                UtilityMethods.getCurrentProcessId(),
                UtilityMethods.getCurrentThreadId());

        TestFrameworkInstance instance = null;

        // With no args there is no payload to read a test descriptor from, so null is returned and
        // trackEvent logs the failure.
        if (args.length == 0) {
            logger.error(
                    "resolveInstance: Empty args found cannot create target testFrameworkState={} hookState={}",
                    testFrameworkState,
                    hookState);
            return instance;
        }

        logger.debug(
                "resolveInstance: resolving instance for testFrameworkState={} HookState={}",
                testFrameworkState,
                hookState);

        try {
            // INIT_TEST requires args[0] to be a map with testDescriptor and uniqueId. Catching
            // Throwable lets a bad payload still fall through to the plain lookup.
            if (testFrameworkState.equals((TestFrameworkState.INIT_TEST))) {
                Map<String, Object> testData = (Map<String, Object>) args[0];
                Object testDescriptor = testData.get("testDescriptor");
                String uniqueId = testData.get("uniqueId").toString();
                String target = getTarget();
                trackJunit5Test(testFrameworkState, hookState, target, testDescriptor, uniqueId);
            }
        } catch (Throwable e) {
            logger.error(
                    "resolveInstance: Unable to resolve instance testFrameworkState={} hookState={}, exception={}",
                    testFrameworkState,
                    hookState,
                    UtilityMethods.getStackTraceAsString(e));
        }
        String target = getTarget();
        // The target is the current process id and thread id joined, so the lookup finds only the
        // instance tracked on this thread.
        instance = getTrackedInstance(target);

        if (instance == null) {
            logger.info(
                    "resolveInstance: instance is null for target={}, testFrameworkState={}, hookState={}, resolving instant from current process and thread id",
                    target,
                    testFrameworkState,
                    hookState);
            instance = getCurrentTestInstance();
        }

        if (instance == null) {
            logger.info(
                    "resolveInstance: resolve instance is null for testFrameworkState={} hookState={}",
                    testFrameworkState,
                    hookState);
            return null;
        }

        try {
            // The previous and current states compared below are read back from the instance after
            // updateInstanceState has recorded this callback.
            updateInstanceState(instance, testFrameworkState, hookState);
            TestFrameworkState lastState = instance.getLastTestState();
            TestFrameworkState currentState = instance.getCurrentTestState();

            // Detects a new test starting on a thread that already holds an instance: the previous
            // callback was an AFTER_* state or TEST at POST, and this one is a BEFORE_* state or
            // INIT_TEST at PRE. For example, TEST POST followed by BEFORE_EACH PRE re-tracks with
            // this payload's uniqueId. If args[0] lacks that data, the exception is caught and the
            // old instance is returned.
            if ((lastState.toString().contains("AFTER") || lastState.equals(TestFrameworkState.TEST))
                    && (currentState.toString().contains("BEFORE") || currentState.equals(TestFrameworkState.INIT_TEST))
                    && instance.getLastHookState().equals(HookState.POST)
                    && instance.getCurrentHookState().equals(HookState.PRE)) {
                Map<String, Object> testData = (Map<String, Object>) args[0];
                Object testDescriptor = testData.get("testDescriptor");
                String uuid = testData.get("uniqueId").toString();
                String newTarget = getTarget();
                trackJunit5Test(testFrameworkState, hookState, newTarget, testDescriptor, uuid);
                instance = getTrackedInstance(newTarget);

            }
        } catch (Throwable e) {
            logger.error(
                    "resolveInstance: Unable to resolve instance for corresponding tests testFrameworkState={} hookState={}, exception={}",
                    testFrameworkState,
                    hookState,
                    UtilityMethods.getStackTraceAsString(e));
        }

        return instance;
    }

    /**
     * Only adds a log line that names the instance, or "null" for suite-level dispatch. The work
     * itself is done in the base runHooks.
     */
    @Override
    public void runHooks(
            TestFrameworkInstance testFrameworkInstance,
            TestFrameworkState testFrameworkState,
            HookState testHookState,
            Event event) {
        logger.info(
                "JUnit5Framework runHooks: testFrameworkState={} hookState={} instance={}",
                testFrameworkState,
                testHookState,
                testFrameworkInstance != null ? testFrameworkInstance.ref() : "null");
        super.runHooks(testFrameworkInstance, testFrameworkState, testHookState, event);
    }

    // "<target>|<uniqueId>" key shared by the rerun-boundary maps.
    private static String composeKey(String target, String uniqueId) {
        // For example, target "402117" and uniqueId "[engine:junit-jupiter]/[method:a()]" give
        // "402117|[engine:junit-jupiter]/[method:a()]". The same key is used for writing and
        // consuming markers.
        return target + "|" + uniqueId;
    }

    /**
     * Records a rerun boundary for the given test, so that the next tracking of the same
     * uniqueId creates a new instance linked (test_retry_of) to the first attempt's
     * KEY_TEST_UUID instead of adopting the tracked instance. Only active when retrying
     * tests on failure is enabled; the boundary is consumed in trackJunit5Test.
     */
    public void markRetryBoundary(String uniqueId) {
        // A null uniqueId can match no tracked test, so no marker is recorded.
        if (uniqueId == null) {
            return;
        }
        try {
            // When retry on failure is disabled, nothing is recorded, and every later
            // trackJunit5Test sees no marker.
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null || config.getTestOrchestrationOptions() == null
                    || !config.getTestOrchestrationOptions().retryTestsOnFailureEnabled()) {
                return;
            }

            String target = getTarget();
            TestFrameworkInstance instance = getTrackedInstance(target);
            if (instance == null) {
                return;
            }
            // Only mark when the tracked instance belongs to this test.
            Object instanceTestId =
                    TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_ID, null);
            // KEY_TEST_ID holds the uniqueId set by trackJunit5Test. A mismatch means the thread's
            // instance belongs to a different test, and marking it would link the wrong attempts.
            if (!uniqueId.equals(instanceTestId)) {
                logger.debug("markRetryBoundary: tracked instance does not own uniqueId={}, skipping", uniqueId);
                return;
            }
            Object uuid =
                    TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_UUID, null);
            // Without a UUID there is nothing to compare at consumption time and nothing to use as
            // the first attempt.
            if (uuid == null || uuid.toString().isEmpty()) {
                return;
            }

            String key = composeKey(target, uniqueId);
            // Anchor the chain to the first attempt only. Once mapped, it must not change or
            // retry_of would point at an already-replaced prior attempt.
            firstAttemptUuids.putIfAbsent(key, uuid.toString());
            // Unlike the first-attempt map, this entry is overwritten on every mark, so it always
            // holds the latest attempt's UUID. Example: attempt one has UUID A, so first=A and
            // marker=A, and attempt two gets UUID B with retry_of A. The next mark sets marker=B
            // while first stays A, and attempt three gets UUID C with retry_of A.
            rerunBoundaryUuids.put(key, uuid.toString());
            logger.debug("markRetryBoundary: uniqueId={} firstAttemptUuid={}", uniqueId, firstAttemptUuids.get(key));
        } catch (Throwable t) {
            // never let report wiring break the caller
            logger.debug("markRetryBoundary: exception marking rerun boundary: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    // track junit-5 test
    public void trackJunit5Test(
            TestFrameworkState testFrameworkState,
            HookState hookState,
            String target,
            Object testDescriptor,
            String uniqueId) {

        // The context is built from the target whether or not an instance already exists, because
        // either a new instance or the registration at the end of this method needs it.
        TestFrameworkInstance instance = getTrackedInstance(target);
        TrackedContext context = TrackedInstance.createContext(target);
        String testFrameworkName = getTestFrameworks().get(0);

        // initialize the testData for the testcase
        String testName = getTestDescriptorDisplayName(testDescriptor);
        // These defaults are committed even when an existing instance is reused, so every tracking
        // writes fresh log and hook containers, the default result and this test's uniqueId.
        Map<String, Object> testData =
                new HashMap<String, Object>() {
                    {
                        // setting testFrameworkName
                        put(KEY_TEST_FRAMEWORK_NAME, testFrameworkName);
                        // setting testFrameworkVersion
                        put(
                                KEY_TEST_FRAMEWORK_VERSION,
                                getTestFrameworksVersions().get(testFrameworkName));
                        // add a key of test_logs
                        put(KEY_TEST_LOGS, new ArrayList<HashMap<String, Object>>());
                        // add key of test_hooks_finished and test_hooks_started
                        put("test_hooks_finished", new HashMap<>());
                        put("test_hooks_started", new HashMap<>());

                        put(
                                KEY_TEST_RESULT,
                                DEFAULT_TEST_RESULT); // setting default test result
                        // The display name is used both as the session name and as the rerun name,
                        // and falls back to "Unknown Test" when the reflective call fails.
                        put(KEY_AUTOMATE_SESSION_NAME, testName);
                        put(KEY_TEST_RERUN_NAME, getTestDescriptorDisplayName(testDescriptor));
                        put(KEY_TEST_ID, uniqueId);
                    }
                };

        // Determine whether this is a rerun of an already-tracked test or a brand-new test.
        // Consume the boundary marker recorded by markRetryBoundary() and validate that it
        // still matches the tracked instance (its KEY_TEST_UUID hasn't changed).
        String key = composeKey(target, uniqueId);
        // remove consumes the marker whatever the outcome, so a stale marker never affects a later
        // tracking of the same key.
        String expectedUuid = rerunBoundaryUuids.remove(key);
        Object trackedUuid =
                instance != null
                        ? TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_UUID, null)
                        : null;
        // A rerun is declared only when the marker's UUID still equals the tracked instance's
        // UUID. For example, marker A with tracked A is a rerun. Marker A with tracked D means
        // another tracking already replaced the instance, so the marker is discarded.
        boolean isRerun = expectedUuid != null && instance != null && expectedUuid.equals(trackedUuid);
        if (expectedUuid != null && !isRerun) {
            logger.debug("trackJunit5Test: discarding stale rerun boundary for uniqueId={}", uniqueId);
        }

        // A new instance is created for a rerun, when nothing is tracked, or when the tracked
        // instance belongs to another uniqueId. Only new instances get a fresh UUID, so a reused
        // instance keeps the one it already has.
        if (isRerun || instance == null
                || !uniqueId.equals(TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_ID, null))) {
            // create a new instance using the TrackedContext
            instance =
                    new TestFrameworkInstance(
                            context,
                            getTestFrameworks(),
                            getTestFrameworksVersions(),
                            testFrameworkState,
                            hookState);

            // Assign a fresh UUID for every test instance so retries are tracked separately
            testData.put(KEY_TEST_UUID, UUID.randomUUID().toString());

            // link a rerun to its first attempt
            if (isRerun) {
                // retry_of always points at the first attempt's UUID, never at the attempt just
                // before.
                String firstUuid = firstAttemptUuids.get(key);
                if (firstUuid != null && !firstUuid.isEmpty()) {
                    testData.put(KEY_TEST_RETRY_OF, firstUuid);
                    logger.debug("trackJunit5Test: rerun attempt for uniqueId={} retry_of={}", uniqueId, firstUuid);
                }
            }
        } else {
            // reuse the previously created instance
            logger.info(
                    "trackJunit5Test: instance already present for target={}, testFrameworkState={}, hookState={}, instance={}",
                    target,
                    testFrameworkState,
                    hookState,
                    instance.ref());
        }

        // The test data is committed before the platform index is copied into state from the
        // instance.
        TestFramework.setInstanceEntries(instance, testData);
        TestFramework.setState(instance, KEY_PLATFORM_INDEX, instance.getPlatformIndex());

        // pre-create hook instances to capture early logs from @BeforeAll
        String classPath = "";
        String className = getTestDescriptorClassName(testDescriptor);
        if (className != null) {
            String resolvedPath = UtilityMethods.getFilePathFromClassName(className);
            if (resolvedPath != null) {
                classPath = resolvedPath;
            }
        }
        try {
            logger.info("preCreateHookInstances: Pre-creating hook instances for early logs");
            HashMap<String, List<Object>> hooksStarted =
                    (HashMap<String, List<Object>>)
                            TestFramework.getState(instance, "test_hooks_started", new HashMap<>());
            // One placeholder is appended under each hook key, and the last-started pointer is set
            // to BEFORE_ALL. LOG events that arrive before any hook PRE therefore land in a hook
            // record instead of the test logs. A later hook PRE pushes its own record on top, and
            // POST pops only that one.
            String[] hookKeys = new String[] {"BEFORE_ALL", "BEFORE_EACH", "AFTER_EACH", "AFTER_ALL"};
            for (String hookKey : hookKeys) {
                if (!hooksStarted.containsKey(hookKey)) {
                    hooksStarted.put(hookKey, new ArrayList<>());
                }
                hooksStarted.get(hookKey).add(new InitialHookEntry(this, hookKey, classPath));
            }
            TestFramework.setState(instance, "test_hooks_started", hooksStarted);
            TestFramework.setState(instance, "test_hook_last_started", "BEFORE_ALL");
            logger.info("preCreateHookInstances: Created placeholder hooks for early logs - ready to capture @BeforeAll logs");
        } catch (Exception e) {
            logger.error(
                    "preCreateHookInstances: Error creating hook instances, instance={} exception={}",
                    instance.ref(),
                    UtilityMethods.getStackTraceAsString(e));
        }

        // create an entry for created TestFrameworkInstance
        setInstance(context, instance);

        logger.info(
                "trackJunit5Test: created instance, testFrameworkState={} hookState={} instance={}",
                testFrameworkState,
                hookState,
                instance);
    }

    /** Parse current junit5 test data */
    private static HashMap<String, Object> parseTestData(HashMap<String, Object> eventData) {
        HashMap<String, Object> testData = new HashMap<>();
        try {
            String displayName = eventData.get("displayName").toString();
            int index = displayName.indexOf("(");
            String reRunTestName;
            if (index > 0) {
                reRunTestName =
                        eventData.get("className").toString() + "-" + displayName.substring(0, index);
            } else {
                reRunTestName = eventData.get("className").toString() + "-" + displayName;
            }
            testData.put(KEY_TEST_ID, eventData.get("uniqueId").toString());
            testData.put(KEY_TEST_NAME, eventData.get("displayName").toString());
            testData.put(
                    KEY_TEST_CODE,
                    ObservabilityUtilityMethods.recreateMethodBody(
                            (Method) eventData.get("testCode")));
            testData.put(
                    KEY_TEST_FILE_PATH,
                    UtilityMethods.getFilePathFromClassName(eventData.get("className").toString()));
            testData.put(KEY_TEST_TAGS, eventData.get("tags"));
            testData.put(KEY_TEST_SCOPE, eventData.getOrDefault("scope", ""));
            testData.put(KEY_TEST_SCOPES, eventData.getOrDefault("scopes", new ArrayList<>()));
            testData.put(KEY_SESSION_NAME, reRunTestName);
            testData.put(
                    KEY_CUSTOM_TAGS,
                    CustomTagManager.deepCopyMetadata(
                            CustomTagManager.getTestLevelCustomMetadata()));
            testData.put(
                    KEY_TEST_SKIP_REPORTED, eventData.getOrDefault("skipReported", Boolean.FALSE));

            logger.debug("parseJunit5Test: extracted test data for {}", reRunTestName);
        } catch (Exception e) {
            logger.error(
                    "parseJunit5Test: Error parsing test data, exception={}",
                    UtilityMethods.getStackTraceAsString(e));
        }
        return testData;
    }

    /** Load test result data */
    private static HashMap<String, Object> loadTestResult(HashMap<String, Object> eventData) {
        HashMap<String, Object> testData = new HashMap<>();
        try {
            Result result = (Result) eventData.get("result");

            testData.put(TestFrameworkConstants.KEY_TEST_RESULT, result.getResult());
            Map<String, Map<String, Object>> customMetadata =
                    CustomTagManager.deepCopyMetadata(
                            CustomTagManager.getTestLevelCustomMetadata());

            if (customMetadata != null && !customMetadata.isEmpty()) {
                testData.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, customMetadata);
            }

            if (result.isFailed()) {
                HashMap<String, Object> failures = new HashMap<>();
                failures.put("backtrace", result.backtrace());

                ArrayList<HashMap<String, Object>> arr = new ArrayList<>();
                arr.add(failures);

                testData.put(TestFrameworkConstants.KEY_TEST_FAILURE_TYPE, result.failureType());
                testData.put(
                        TestFrameworkConstants.KEY_TEST_FAILURE_REASON,
                        result.getException().toString());
                testData.put(TestFrameworkConstants.KEY_TEST_FAILURE, arr);
            }
        } catch (Exception e) {
            logger.error(
                    "loadTestResult: Error loading test result, exception={}",
                    UtilityMethods.getStackTraceAsString(e));
        }
        return testData;
    }

    /** Get display name for Junit5 test */
    private static String getTestDescriptorDisplayName(Object testDescriptor) {
        try {
            return (String) ReflectionUtils.invokeMethod("getDisplayName", testDescriptor);
        } catch (Exception e) {
            logger.warn("getTestDescriptorDisplayName: Unable to get display name");
        }
        return "Unknown Test";
    }

    /** Best-effort class name resolution from JUnit TestDescriptor/source metadata */
    private static String getTestDescriptorClassName(Object testDescriptor) {
        try {
            Object source = ReflectionUtils.invokeMethod("getSource", testDescriptor);
            if (source instanceof Optional) {
                Optional<?> optionalSource = (Optional<?>) source;
                if (!optionalSource.isPresent()) {
                    return null;
                }
                source = optionalSource.get();
            }
            if (source == null) {
                return null;
            }

            Object className = ReflectionUtils.invokeMethod("getClassName", source);
            if (className != null) {
                return className.toString();
            }
        } catch (Exception e) {
            logger.warn("getTestDescriptorClassName: Unable to resolve class name from descriptor");
        }
        return null;
    }

    /** Get target for junit-5 .*/
    public static String getTarget() {
        return UtilityMethods.getCurrentProcessId().toString()
                + UtilityMethods.getCurrentThreadId().toString();
    }

    /**
     * Prepare and insert a new log entry based on the event data for junit5 test framework
     */
    public void loadLogEntries(
            TestFrameworkInstance instance,
            TestFrameworkState testFrameworkState,
            HookState hookState,
            Object... info) {
        HashMap<String, Object> logEntries = new HashMap<>();

        String level = info[0].toString();
        String messageContent = info[1].toString();

        if (FrameworkUtils.matchHookRegex(instance.getCurrentTestState().name())) {
            logEntries.put(KEY_HOOK_ID, instance.getData(KEY_HOOK_ID, null));
        }
        logEntries.put("kind", KIND_LOG);
        logEntries.put("message", messageContent);
        logEntries.put("level", level);
        logEntries.put("timestamp", LocalDateTime.now().toString());

        HashMap<String, Object> lastActiveHook = lastActiveHook(instance, "test_hook_last_started");

        if (lastActiveHook != null) {
            List<HashMap<String, Object>> hookLogs =
                    (List<HashMap<String, Object>>) lastActiveHook.get(KEY_HOOK_LOGS);
            hookLogs.add(logEntries);
        } else {
            List<HashMap<String, Object>> eventLogs =
                    (List<HashMap<String, Object>>)
                            getState(instance, KEY_TEST_LOGS, new ArrayList<>());
            eventLogs.add(logEntries);
        }
    }

    /** Fetch active hook */
    public static HashMap<String, Object> lastActiveHook(
            TestFrameworkInstance instance, String pointer) {
        String key =
                pointer.equals("test_hook_last_finished")
                        ? "test_hooks_finished"
                        : "test_hooks_started";
        HashMap<String, List<HashMap<String, Object>>> hook = null;
        String lastActiveHook = (String) getState(instance, pointer, null);

        if (lastActiveHook != null) {
            hook =
                    (HashMap<String, List<HashMap<String, Object>>>)
                            getState(instance, key, null);
        }
        if (hook != null && hook.containsKey(lastActiveHook)) {
            List<HashMap<String, Object>> activeHookList = hook.get(lastActiveHook);
            if (!activeHookList.isEmpty()) {
                return activeHookList.get(activeHookList.size() - 1);
            }
        }

        return null;
    }

    /**
     * Adds an attachment log entry only for files that were moved during this hook. Each source
     * path is rewritten to its expected HookLevel location, and only files in the folder whose
     * path matches are added. If the HookLevel folder is missing, the method returns before the
     * build-level folder is checked.
     */
    private static void collectAttachmentLogs(
            HashMap<String, Object> hook, List<Path> hookLevelNewFiles, List<Path> buildLevelNewFiles) {
        String base = System.getProperty("user.home");
        File folder =
                new File(
                        base
                                + File.separator
                                + ".browserstack"
                                + File.separator
                                + "UploadedAttachments-"
                                + UtilityMethods.getRunningPlatformIndex()
                                + File.separator
                                + "HookLevel");

        if (!folder.exists() || !folder.isDirectory()) {
            logger.info("No HookLevel attachments directory found at: {}", folder.getAbsolutePath());
            return;
        }
        logger.info("Processing HookLevel attachments from directory: {}", folder.getAbsolutePath());
        File[] listOfFiles;

        List<HashMap<String, Object>> eventLogs =
                (List<HashMap<String, Object>>) hook.getOrDefault("logs", new ArrayList<>());
        List<Path> hookLevelFiles = new ArrayList<>();
        for (Path buildLevelFile : hookLevelNewFiles) {
            // The rewrite replaces every "TestLevel" in the whole path string. For example,
            // .../UploadedAttachments-0/TestLevel/a.png becomes
            // .../UploadedAttachments-0/HookLevel/a.png, which matches where trackEvent moved it.
            Path newpath = Paths.get(buildLevelFile.toString().replace("TestLevel", "HookLevel"));
            hookLevelFiles.add(newpath);
        }
        logger.info("Checking hookLevelFiles: {}", hookLevelNewFiles);

        if ((listOfFiles = folder.listFiles()) != null) {
            for (File file : listOfFiles) {
                HashMap<String, Object> logEntry;
                logger.info("checking Paths of files = {} and abs path = {} ", file.toPath(), file.getAbsolutePath());
                // Files already in HookLevel from earlier hooks do not match this hook's rewritten
                // paths, so they are not reported again.
                if (file.isFile() && hookLevelFiles.contains(file.toPath())) {
                    logEntry = new HashMap<>();
                    logEntry.put("kind", "TEST_ATTACHMENT");
                    logEntry.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                    // Hook-level entries carry the hook id as hook_run_uuid and an empty level.
                    // Build-level entries below use build_run_uuid and the level "BuildLevel".
                    logEntry.put("hook_run_uuid", hook.get(KEY_HOOK_ID));
                    logEntry.put("fileName", file.getName());
                    logEntry.put("fileSize", file.length());
                    logEntry.put("attachmentType", "MANUAL_UPLOAD");
                    logEntry.put("level", "");
                    logEntry.put("filePath", file.getAbsolutePath());
                    eventLogs.add(logEntry);
                    logger.info("Processing HookLevel attachments logEntry: {}", logEntry);
                }
            }
        }

        // Add BuildLevel attachments
        File buildLevelFolder = new File(base + File.separator + ".browserstack" + File.separator
                + "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex()
                + File.separator + "HookLevel" + File.separator + "BuildLevelHookEvent");

        if (buildLevelFolder.exists() && buildLevelFolder.isDirectory()) {
            logger.info("Processing BuildLevelHookEvent attachments from directory: {}",
                buildLevelFolder.getAbsolutePath());

            List<Path> buildLevelHookEventFiles = new ArrayList<>();
            for (Path buildLevelFile : buildLevelNewFiles) {
                // For example, .../BuildLevel/r.txt becomes
                // .../HookLevel/BuildLevelHookEvent/r.txt, which is where trackEvent moved
                // build-level files. The forward slash matches only where the platform separator
                // is "/".
                Path newPath = Paths.get(buildLevelFile.toString().replace("BuildLevel", "HookLevel/BuildLevelHookEvent"));
                buildLevelHookEventFiles.add(newPath);
                logger.info("Modified Path = {}", newPath);
            }
            File[] buildLevelFiles = buildLevelFolder.listFiles();
            if (buildLevelFiles != null) {
                for (File file : buildLevelFiles) {
                    logger.info("Checking BuildLevelHookEvent file: {} and abs path: {}", file.toPath(), file.getAbsolutePath());
                    if (file.isFile() && buildLevelHookEventFiles.contains(file.toPath())) {
                        HashMap<String, Object> logEntry = new HashMap<>();
                        logEntry.put("kind", "TEST_ATTACHMENT");
                        logEntry.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                        logEntry.put("build_run_uuid", hook.get(KEY_HOOK_ID));
                        logEntry.put("fileName", file.getName());
                        logEntry.put("fileSize", file.length());
                        logEntry.put("attachmentType", "MANUAL_UPLOAD");
                        logEntry.put("level", "BuildLevel");
                        logEntry.put("filePath", file.getAbsolutePath());
                        eventLogs.add(logEntry);
                        logger.info("Processing BuildLevel attachment logEntry: {}", logEntry);
                    }
                }
            }
        } else {
            logger.info("No BuildLevelHookEvent attachments directory found at: {}", buildLevelFolder.getAbsolutePath());
        }

        // Update the hook with the collected logs
        hook.put("logs", eventLogs);
        logger.info("Processing TestLevel attachments eventLogs: {}", hook.get("logs"));

    }

    /**
     * Sends the hook's attachment entries in one logCreatedEvent request, tagged with the bin
     * session id, platform index, process id and thread id. An empty log list returns without a
     * call. Entries of other kinds are skipped, so a request with no entries can still be sent.
     */
    public void sendLogCreatedEvent(
            TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HashMap<String,Object> hook) {
        SdkCLI sdkCLI = SdkCLI.getInstance();
        TrackedContext trackedContext = instance.getContext();
        List<HashMap<String, Object>> logs = (List<HashMap<String, Object>>) hook.getOrDefault("logs", new ArrayList<>());

        if (logs.isEmpty()) {
            logger.info("sendLogCreatedEvent: No Log Events to send");
            return;
        }
        ObjectMapper objectMapper = new ObjectMapper();

        Sdk.ExecutionContext.Builder executionContext = Sdk.ExecutionContext.newBuilder();
        // Thread and process ids come from the instance's tracked context, so the request names
        // the thread that created the instance, not necessarily the current one.
        executionContext.setThreadId(Integer.toString(trackedContext.getThreadId()));
        executionContext.setProcessId(Long.toString(trackedContext.getProcessId()));

        Sdk.LogCreatedEventRequest.Builder requestBuilder =
                Sdk.LogCreatedEventRequest.newBuilder()
                        .setBinSessionId(binSessionId)
                        .setPlatformIndex(instance.getPlatformIndex())
                        .setExecutionContext(executionContext.build())
                        .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));
        logger.info("Processing TestLevel attachments logKindInsideSendLogCreatedEvent: {}", logs);

        for (HashMap<String, Object> logEntry : logs) {
            try {

                // Only TEST_ATTACHMENT entries are turned into request entries. fileSize is read
                // as a Long because collectAttachmentLogs stores file.length() there.
                if (logEntry.get("kind").toString().equals("TEST_ATTACHMENT")) {
                    requestBuilder.addLogs(
                            Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                                    .setTestFrameworkName(
                                            getState(
                                                            instance,
                                                            KEY_TEST_FRAMEWORK_NAME,"").toString())
                                    .setTestFrameworkVersion(
                                            getState(
                                                            instance,
                                                            KEY_TEST_FRAMEWORK_VERSION, "")
                                                    .toString())
                                    .setTestFrameworkState(testFrameworkState.name())
                                    .setUuid(hook.get(KEY_HOOK_ID).toString())
                                    .setMessage(
                                            GrpcPayloadUtils.toLogMessageBytes(logEntry.get("message"), objectMapper))
                                    .setKind(logEntry.get("kind").toString())
                                    .setTimestamp(logEntry.get("timestamp").toString())
                                    .setLevel(logEntry.get("level").toString())
                                    .setFileName(logEntry.get("fileName").toString())
                                    .setFileSize(((Long)logEntry.get("fileSize")).longValue())
                                    .setFilePath(logEntry.get("filePath").toString())
                    );
                }
            } catch (JsonProcessingException e) {
                logger.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", hook, e.getMessage());
                // Failures are rethrown; each caller logs them and still records the finished-hook
                // entry.
                throw new RuntimeException(e);
            }
        }
        // A failed gRPC call is wrapped in a RuntimeException, which trackEvent catches and logs
        // before finishing the hook record.
        try {
            Sdk.LogCreatedEventResponse response =
                    sdkCLI.service.logCreatedEvent(requestBuilder.build());
            logger.info("sendLogCreatedEvent: event={}, response={}", hook, response);
        } catch (Exception e) {
            logger.info("sendLogCreatedEvent: Error Sending grpc call: hook={}, error={}", hook, e.getMessage());
            throw new RuntimeException(e);
        }
        logger.info("sendLogCreatedEvent: hook={}", hook);
    }



}
