/*
 * Turns lifecycle callbacks from plain Java test code into per-test TestFrameworkInstance records.
 * trackEvent resolves an instance from the callback arguments, or creates one through
 * trackJavaTest, then fills it with test data, results, log entries and hook records before
 * running the registered hooks and closing performance marks. Instances are found by a target
 * string taken from the first argument, falling back to the current test instance. Hook callbacks
 * start two per-thread folder monitors at PRE and stop them at POST, so the attachment files that
 * appeared in between are stored on the hook record. The static helpers read and change the same
 * instance data keys in place.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.UtilityMethods;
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

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Each callback is a pair of a TestFrameworkState and a HookState (PRE or POST) with loosely typed
 * args. The first argument decides the shape of the data: a Map, a TestData, a String or anything
 * else.
 */
public class VanillaJavaFramework extends TestFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(VanillaJavaFramework.class);

    // BEFORE_EACH/AFTER_EACH/BEFORE_ALL/AFTER_ALL: the JUnit 4 hooks (Junit4ExecutionListener).
    public String[] hookEvents = {"BEFORE_TEST", "AFTER_TEST", "BEFORE_EACH", "AFTER_EACH", "BEFORE_ALL", "AFTER_ALL"};
    /**
     * The monitors are per thread, so parallel tests on different threads each watch their own
     * monitor. A hook's PRE sets this value and its POST on the same thread stops it and removes
     * it.
     */
    protected static ThreadLocal<FolderMonitor> testLevelMonitor = new ThreadLocal<>();
    /**
     * Paired with testLevelMonitor and handled in the same PRE and POST steps, but it watches the
     * BuildLevel folder.
     */
    protected static ThreadLocal<FolderMonitor> buildLevelMonitor = new ThreadLocal<>();

    /**
     * The runtime MXBean name is commonly "pid@host". Splitting on "@" and taking the first piece
     * gives the pid. If there is no "@", the whole name is returned. It is only used in a debug
     * log.
     */
    private static String getProcessId() {
        String jvmName = ManagementFactory.getRuntimeMXBean().getName();
        return jvmName.split("@")[0];
    }

    /**
     * Log capture starts once for each framework object built, before any callback is tracked.
     */
    public VanillaJavaFramework(List<String> testFrameworks, Map<String, String> testFrameworksVersions, String platformIndex) {
        super(testFrameworks, testFrameworksVersions, platformIndex);
        LogReportingAPI.startLogCapture();
    }

    /**
     * Works in two guarded phases. The first phase updates instance data for the given state. Its
     * exceptions are logged and swallowed, so the second phase still runs the hooks and ends the
     * performance mark. Callbacks whose state is NONE, or whose instance cannot be resolved, stop
     * before either phase.
     */
    @Override
    public void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args) {

        logger.debug("trackEvent: testFrameworkState={} hookState={}",
                        testFrameworkState, hookState);
        // The base class is called before the NONE check, so it also sees callbacks that are
        // ignored here.
        super.trackEvent(testFrameworkState, hookState, args);

        if (testFrameworkState.equals(TestFrameworkState.NONE)) {
            logger.warn("trackEvent: ignored callback testFrameworkState={} hookState={} argsLength={}",
                    testFrameworkState, hookState, args.length);

            return;
        }

        // Can create a fresh instance: always on INIT_TEST PRE, and on TEST PRE after a different
        // state. It returns null when args is empty.
        TestFrameworkInstance instance = resolveInstance(testFrameworkState, hookState, args);

        if (instance == null) {
            logger.error("trackEvent: unable to find instance, testFrameworkState={} hookState={} argsLength={}",
                    testFrameworkState, hookState, args.length);

            return;
        }

        logger.info("trackEvent: found instance, testFrameworkState={} hookState={} instance={}",
                testFrameworkState, hookState, instance.ref());

        try {

            // At PRE of any hook-like state, the instance gets a new hook id and a randomized
            // performance label under test_hook_state. The second phase closes that label at POST
            // by pairing its ":start" mark with an ":end" mark.
            if (FrameworkUtils.matchHookRegex(testFrameworkState.name()) && hookState.equals(HookState.PRE)) {
                String randomLabel = MeasureAspect.getRandomizedLabel(Events.SDK_HOOK.toString());
                PerformanceTester.mark(randomLabel + ":start");
                instance.updateData(TestFrameworkConstants.KEY_HOOK_ID, UUID.randomUUID().toString());
                instance.updateData("test_hook_state", randomLabel);
                logger.debug("trackEvent: started hook, testFrameworkState={} hookState={} instance={}",
                        testFrameworkState, hookState, instance.ref());
            }

            // Runs only while the instance has no test id, which means hook callbacks that come
            // before TEST PRE. It copies scope data from a Map argument into the instance.
            if (!TestFramework.hasState(instance, TestFrameworkConstants.KEY_TEST_ID)
                    && FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                if (hookState.equals(HookState.PRE)) {
                    String randomLabel = MeasureAspect.getRandomizedLabel(Events.SDK_HOOK.toString());
                    PerformanceTester.mark(randomLabel + ":start");
                    instance.updateData("test_hook_state", randomLabel);
                    logger.debug("trackEvent: started hook, testFrameworkState={} hookState={} instance={} randomLabel={}",
                            testFrameworkState, hookState, instance.ref(), randomLabel);
                }

                // Yields scope and scopes only. A non-Map argument gives "" and an empty list.
                HashMap<String, Object> commonTestData = parseJavaCommonTest(args);
                logger.debug("trackEvent: parsed common test data: {}", commonTestData);

                setInstanceEntries(instance, commonTestData);

                logger.info("trackEvent: loaded common test data, testFrameworkState={} hookState={} instance={}",
                        testFrameworkState, hookState, instance.ref());
            }

            // Only logs. It changes no state.
            if (!TestFramework.hasState(instance, TestFrameworkConstants.KEY_TEST_ID)
                    && hookState.equals(HookState.PRE)
                    && testFrameworkState.equals(TestFrameworkState.INIT_TEST)) {

                logger.info("trackEvent: loaded instance, testFrameworkState={} hookState={} instance={}",
                        testFrameworkState, hookState, instance.ref());
            }

            // Load initial test data when TEST PRE is called
            if (hookState.equals(HookState.PRE) && testFrameworkState.equals(TestFrameworkState.TEST)) {
                // parseJavaTest builds the test id, name, session name, scopes and custom tags
                // from the argument. setInstanceEntries then writes all of them into the instance.
                logger.info("trackEvent: TEST PRE called");
                HashMap<String, Object> testData = parseJavaTest(args);
                setInstanceEntries(instance, testData);
                logger.info("trackEvent: loaded initial test data to instance, testFrameworkState={} hookState={} instance={} instanceThreadId={} testData={}",
                    testFrameworkState, hookState, instance.getContext().getId(), instance.getContext().getThreadId(), testData);
            }

            // Update test data with final result when TEST POST is called
            if (hookState.equals(HookState.POST) && testFrameworkState.equals(TestFrameworkState.TEST)) {
                logger.info("trackEvent: TEST POST called - extracting test result");
                // Only a TestData first argument carries the final result. With any other argument
                // the result stays as trackJavaTest set it, which is DEFAULT_TEST_RESULT.
                if (args.length > 0 && args[0] instanceof TestData) {
                    TestData testObjFinished = (TestData) args[0];
                    Map<String, Object> finishedData = testObjFinished.finishedEventData();
                    logger.debug("trackEvent: TEST POST finishedData={}", finishedData);
                    
                    // Extract and set test result
                    if (finishedData.containsKey("result")) {
                        String result = finishedData.get("result").toString();
                        instance.updateData(TestFrameworkConstants.KEY_TEST_RESULT, result);
                        logger.info("trackEvent: Set test result to: {}", result);
                    }
                    
                    // Extract other finished data
                    if (finishedData.containsKey("failure")) {
                        instance.updateData(TestFrameworkConstants.KEY_TEST_FAILURE, finishedData.get("failure"));
                    }
                    // The finished event's duration_in_ms and finished_at are stored under
                    // different key names here, test_duration and test_finished_at.
                    if (finishedData.containsKey("duration_in_ms")) {
                        instance.updateData("test_duration", finishedData.get("duration_in_ms"));
                    }
                    if (finishedData.containsKey("finished_at")) {
                        instance.updateData("test_finished_at", finishedData.get("finished_at"));
                    }
                }
            }

            // Start and end times are LocalDateTime.toString values: ISO-8601 local date-time text
            // with no zone offset.
            if (testFrameworkState.equals(TestFrameworkState.TEST)) {
                if (hookState.equals(HookState.PRE)) {
                    TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_STARTED_AT,
                            LocalDateTime.now().toString());
                    logger.debug("trackEvent: set test-started-at, testFrameworkState={} testHookState={} instance={}",
                            testFrameworkState, hookState, instance.ref());
                } else if (hookState.equals(HookState.POST)) {
                    TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT,
                            LocalDateTime.now().toString());
                    logger.debug("trackEvent: set test-ended-at, testFrameworkState={} testHookState={} instance={}",
                            testFrameworkState, hookState, instance.ref());
                }
            } else if (testFrameworkState.equals(TestFrameworkState.LOG)) {
                logger.info("trackEvent: load log entries");
                loadLogEntries(instance, testFrameworkState, hookState, args);

            } else if (testFrameworkState.equals(TestFrameworkState.LOG_REPORT) && hookState.equals(HookState.POST)) {
                logger.info("trackEvent: load test results");
                loadTestResult(instance, args);
                loadCustomTags(instance);

            } else if (Arrays.asList(hookEvents).contains(testFrameworkState.name())) {
                List<Path> testLevelFiles = null;
                List<Path> buildLevelFiles = null;
                logger.info("trackEvent: track hook events");
                // Attachments are watched under
                // user.home/.browserstack/UploadedAttachments-<running platform index>. The
                // TestLevel and BuildLevel subfolders are resolved from this path.
                Path folderPath = Paths.get(
                        System.getProperty("user.home"),
                        ".browserstack",
                        "UploadedAttachments-" + UtilityMethods.getRunningPlatformIndex()
                );
                if (hookState.equals(HookState.PRE)) {
                    // Start monitoring for before hooks
                    FolderMonitor.stopQuietly(testLevelMonitor.get());
                    FolderMonitor.stopQuietly(buildLevelMonitor.get());

                    Path testLevelFolder = folderPath.resolve("TestLevel");
                    // Created if absent so the new monitor has a folder to poll. createDirectories
                    // also creates the missing parent folders.
                    if (!Files.exists(testLevelFolder)) {
                        Files.createDirectories(testLevelFolder);
                    }
                    testLevelMonitor.set(new FolderMonitor(testLevelFolder.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                    testLevelMonitor.get().start();
                    logger.debug("Started monitoring TestLevel folder: {}", testLevelFolder);

                    Path buildLevelFolder = folderPath.resolve("BuildLevel");
                    if (!Files.exists(buildLevelFolder)) {
                        Files.createDirectories(buildLevelFolder);
                    }
                    buildLevelMonitor.set(new FolderMonitor(buildLevelFolder.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                    buildLevelMonitor.get().start();
                    logger.debug("Started monitoring BuildLevel folder: {}", buildLevelFolder);
                }

                // Stop monitoring for after hooks
                if (hookState.equals(HookState.POST)) {
                    if (testLevelMonitor.get() != null) {
                        testLevelMonitor.get().stop();
                        List<File> newTestLevelFiles = testLevelMonitor.get().getNewFiles();
                        testLevelFiles = newTestLevelFiles.stream().map(File::toPath).collect(Collectors.toList());
                        logger.debug("Stopped monitoring TestLevel folder, found {} new files", testLevelFiles.size());
                        testLevelMonitor.remove();
                    }

                    if (buildLevelMonitor.get() != null) {
                        buildLevelMonitor.get().stop();
                        List<File> newBuildLevelFiles = buildLevelMonitor.get().getNewFiles();
                        buildLevelFiles = newBuildLevelFiles.stream().map(File::toPath).collect(Collectors.toList());
                        logger.debug("Stopped monitoring BuildLevel folder, found {} new files", buildLevelFiles.size());
                        buildLevelMonitor.remove();
                    }
                }

                final List<Path> finalBuildLevelFiles = buildLevelFiles;
                final List<Path> finalTestLevelFiles = testLevelFiles;
                final HookState finalHookState = hookState;
                // Every hook record starts out with hook_result unset. Only a Map argument adds
                // one on the next step.
                Map<String, Object> hookData = createHookData(finalHookState, testFrameworkState, finalBuildLevelFiles, finalTestLevelFiles);
                // A Map argument carries the hook's result under "status" at POST; PRE is pending.
                if (args.length > 0 && args[0] instanceof Map) {
                    // For example, at POST an args[0] of {"status": "failed"} stores "failed". A
                    // Map without "status", such as most PRE maps, stores DEFAULT_HOOK_RESULT.
                    hookData.put(TestFrameworkConstants.KEY_HOOK_RESULT, ((Map<String, Object>) args[0]).getOrDefault("status", TestFrameworkConstants.DEFAULT_HOOK_RESULT));
                }
                // Appends the record to the started or finished list, which loadLogEntries and
                // getLogEntries then use.
                updateHookState(instance, testFrameworkState, hookState, hookData);
            }
        } catch (Exception e) {
            // The same exception is logged at error and at info level. Execution then continues
            // into the hook phase.
            logger.error("trackEvent: Exception occurred during event tracking", e);
            logger.info("trackEvent: Exception occurred during event tracking", e);

        }

        try {
            // Hooks receive the resolved instance through the event under the key "testInstance".
            Event event = new Event();
            event.addData("testInstance", instance);

            runHooks(instance, testFrameworkState, hookState, event);

            // Test-level custom metadata is cleared after the test's POST hooks have run. The next
            // test on the thread then starts without it, and KEY_CUSTOM_TAGS was already read at
            // TEST PRE.
            if (TestFrameworkState.TEST.equals(testFrameworkState) && HookState.POST.equals(hookState)) {
                CustomTagManager.clearTestLevelCustomMetadata();
            }

            // Closes the mark opened at this hook's PRE. Without a stored label, for example a
            // POST with no PRE for this instance, the method returns without measuring.
            if (FrameworkUtils.matchHookRegex(testFrameworkState.name()) && hookState.equals(HookState.POST)) {
                Object testHookStateObj = instance.getData("test_hook_state", null);
                if (testHookStateObj == null) {
                    return;
                }

                String testHookState = testHookStateObj.toString();
                PerformanceTester.end(Events.SDK_HOOK.toString(), testHookState + ":start",
                        testHookState + ":end", true, null, testFrameworkState.name(), null, null);
            }
        } catch (Exception e) {
            logger.error("trackEvent: Exception occurred during hook execution or performance tracking", e);
        }
    }

    // Builds the record of a hook event together with the attachment files found while it ran
    private Map<String, Object> createHookData(HookState hookState, TestFrameworkState testFrameworkState,
                                               List<Path> buildLevelFiles, List<Path> testLevelFiles) {
        // hook_type is the state name, such as BEFORE_EACH, and hook_state is PRE or POST.
        HashMap<String, Object> hookData = new HashMap<>();
        hookData.put("hook_type", testFrameworkState.name());
        hookData.put("hook_state", hookState.name());
        hookData.put("timestamp", LocalDateTime.now().toString());
        // This empty list receives log entries through loadLogEntries while this record is the
        // last started hook. getLogEntries and clearLogs read and clear it.
        hookData.put(TestFrameworkConstants.KEY_HOOK_LOGS, new ArrayList<>());
        if (testLevelFiles != null) {
            // File paths are stored as Object arrays of strings. A key is left out when its list
            // is null, which happens at PRE and at a POST without a monitor.
            hookData.put("test_level_files", testLevelFiles.stream().map(Path::toString).toArray());
        }
        if (buildLevelFiles != null) {
            hookData.put("build_level_files", buildLevelFiles.stream().map(Path::toString).toArray());
        }
        logger.debug("createHookData: created hook data: {}", hookData);
        return hookData;
    }

    // Appends the hook record to the started or finished hooks of the instance
    private void updateHookState(TestFrameworkInstance instance, TestFrameworkState testFrameworkState,
                                 HookState hookState, Map<String, Object> hookData) {
        // hookKey only appears in the debug log below.
        String hookKey = testFrameworkState.name() + "_" + hookState.name();
        if (hookState.equals(HookState.PRE)) {
            // If the key is absent, getData falls back to a new list. Appending and then writing
            // the list back works whether or not the key existed.
            List<Object> startedHooks = (List<Object>) instance.getData("test_hooks_started", new ArrayList<>());
            startedHooks.add(hookData);
            instance.updateData("test_hooks_started", startedHooks);
            // The last-started record is only replaced by later PRE calls in this class and is not
            // cleared at POST. So once a hook has started, loadLogEntries keeps adding logs to the
            // most recently started hook's record.
            instance.updateData("test_hook_last_started", hookData);
        } else if (hookState.equals(HookState.POST)) {
            List<Object> finishedHooks = (List<Object>) instance.getData("test_hooks_finished", new ArrayList<>());
            finishedHooks.add(hookData);
            instance.updateData("test_hooks_finished", finishedHooks);
            instance.updateData("test_hook_last_finished", hookData);
        }
        logger.debug("updateHookState: updated hook state for hookKey={} instance={}", hookKey, instance.ref());
    }

    /**
     * Returns a map with exactly two entries, KEY_TEST_SCOPE and KEY_TEST_SCOPES. When args[0] is
     * a Map, the values come from its "scope" and "scopes" keys. Otherwise, or when a key is
     * missing, they default to "" and an empty list.
     */
    public HashMap<String, Object> parseJavaCommonTest(Object[] args) {
        logger.debug("parseJavaCommonTest: parsing common test data for Java framework with args length={} args={}",
                args.length, args.toString());

        HashMap<String, Object> customTags = new HashMap<>();
        if (args.length > 0 && args[0] instanceof Map) {
            customTags.putAll((Map<String, Object>) args[0]);
        }

        return new HashMap<String, Object>() {
            {
                put(TestFrameworkConstants.KEY_TEST_SCOPE, customTags.getOrDefault("scope", ""));
                put(TestFrameworkConstants.KEY_TEST_SCOPES, customTags.getOrDefault("scopes", new ArrayList<>()));
            }
        };
    }

    /**
     * Turns the first argument into the initial test data. A TestData supplies uuid, name, path,
     * framework, tags, scopes, code and meta. A Map supplies its own keys plus testId and
     * sessionName. A String is both id and name, with an optional String session name second. Any
     * other argument, or no argument, gets a random id. For example, {"login", "suite-A"} gives
     * test id and name "login", session "suite-A", tags "", code "", scope "" and an empty scopes
     * list.
     */
    public HashMap<String, Object> parseJavaTest(Object[] args) {

        HashMap<String, Object> customTags = new HashMap<>();
        String testId;
        String sessionName;

        if (args.length > 0) {
            // Handle TestData object from TestClient
            if (args[0] instanceof TestData) {
                TestData testData = (TestData) args[0];
                // A null uuid falls back to "java-test-" followed by a random UUID. The "uuid" tag
                // below still records the null.
                testId = testData.uuid() != null ? testData.uuid() : "java-test-" + UUID.randomUUID().toString();
                sessionName = testData.getName();

                // Extract information from TestData object using getters
                customTags.put("name", testData.getName());
                customTags.put("testId", testId);
                customTags.put("sessionName", sessionName);
                customTags.put("uuid", testData.uuid());
                customTags.put("file_path", testData.getFilePath());
                customTags.put("framework", testData.getFramework());
                customTags.put("tags", testData.getTags() != null ? testData.getTags() : new ArrayList<>());

                // Access scope and code fields using reflection
                try {
                    // scopes and code are read by reflection from fields declared on EventData.
                    // Any failure, such as a missing field, denied access or testData not being an
                    // EventData, falls back to empty values in the catch.
                    java.lang.reflect.Field scopeField = EventData.class.getDeclaredField("scopes");
                    scopeField.setAccessible(true);
                    List<String> scopes = (List<String>) scopeField.get(testData);

                    customTags.put("scopes", scopes != null ? scopes : new ArrayList<>());

                    // Set the scope as the last element of scopes array
                    String scope = scopes != null && !scopes.isEmpty() ? scopes.get(scopes.size() - 1) : "";
                    customTags.put("scope", scope);
                } catch (Exception e) {
                    logger.debug("Could not access scope field from TestData: {}", e.getMessage());
                    customTags.put("scopes", new ArrayList<>());
                    customTags.put("scope", "");
                }

                try {
                    java.lang.reflect.Field codeField = EventData.class.getDeclaredField("code");
                    codeField.setAccessible(true);
                    String code = (String) codeField.get(testData);
                    customTags.put("code", code != null ? code : "");
                } catch (Exception e) {
                    logger.debug("Could not access code field from TestData: {}", e.getMessage());
                    customTags.put("code", "");
                }

                // Add meta information if available
                if (testData.getMeta() != null) {
                    customTags.put("meta", testData.getMeta());
                }

                logger.debug("Parsed TestData object from TestClient: testId={}, sessionName={}, name={}",
                        testId, sessionName, testData.getName());
                logger.debug("TestData object: {}", customTags);
            }
            // Handle Map object
            else if (args[0] instanceof Map) {
                Map<String, Object> testMap = (Map<String, Object>) args[0];
                customTags.putAll(testMap);

                // Extract specific fields if they exist
                testId = testMap.containsKey("testId") ? testMap.get("testId").toString() : "java-test-" + UUID.randomUUID().toString();
                sessionName = testMap.containsKey("sessionName") ? testMap.get("sessionName").toString() : "java-session";
            }
            // Handle String object (test name)
            else if (args[0] instanceof String) {
                testId = args[0].toString();
                customTags.put("name", testId);
                // The session name comes from the second argument only when it is a String.
                // Otherwise it is "java-session".
                sessionName = args.length > 1 && args[1] instanceof String ? args[1].toString() : "java-session";
            }
            // Handle other object types
            else {
                // Fallback for other object types
                testId = "java-test-" + UUID.randomUUID().toString();
                sessionName = "java-session";
            }
        } else {
            // Handle empty args
            testId = "java-test-" + UUID.randomUUID().toString();
            sessionName = "java-session";
        }

        // Every value has a default, so callers always get the same twelve keys. KEY_TEST_NAME
        // falls back to the test id.
        return new HashMap<String, Object>() {
            {
                put(TestFrameworkConstants.KEY_TEST_ID, testId);
                put(TestFrameworkConstants.KEY_TEST_NAME, customTags.getOrDefault("name", testId));
                put(TestFrameworkConstants.KEY_TEST_TAGS, customTags.getOrDefault("tags", ""));
                put(TestFrameworkConstants.KEY_TEST_CODE, customTags.getOrDefault("code", ""));
                put(TestFrameworkConstants.KEY_TEST_FILE_PATH, customTags.getOrDefault("file_path", ""));
                put(TestFrameworkConstants.KEY_TEST_LOCATION, customTags.getOrDefault("location", ""));
                put(TestFrameworkConstants.KEY_TEST_SCOPE, customTags.getOrDefault("scope", ""));
                put(TestFrameworkConstants.KEY_TEST_SCOPES, customTags.getOrDefault("scopes", new ArrayList<>()));
                // KEY_TEST_UUID is a fresh random UUID on every call. It is separate from the test
                // id, even when TestData already has a uuid.
                put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
                put(TestFrameworkConstants.KEY_SESSION_NAME, sessionName);
                // Whatever test-level custom metadata is set at call time is stored here.
                // trackEvent clears it after TEST POST.
                put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.getTestLevelCustomMetadata());
                put(TestFrameworkConstants.KEY_TEST_META, customTags.getOrDefault("meta", new HashMap<>()));
            }
        };
    }

    /**
     * Gives the key that instances are tracked under: a Map's "testName" or a TestData's name. Any
     * other argument gives "". With empty args, the args[0] access throws inside the try, so the
     * method logs the error and returns "".
     */
    public static String getTarget(Object[] args) {
        logger.debug("getTarget: args length={}, args={}", args.length, Arrays.toString(args));
        String target = "";

        try {
            // Handle Map objects
            if (args[0] instanceof Map) {
                Map<String, Object> argsMap = (Map<String, Object>) args[0];
                // For example, {"testName": "checkout"} gives "checkout". A "testName" key mapped
                // to null throws on toString, and the catch leaves "" in place.
                target = argsMap.getOrDefault("testName", "").toString();
            }
            // Handle TestData objects
            else if (args[0] instanceof TestData) {
                TestData testData = (TestData) args[0];
                target = testData.getName() != null ? testData.getName() : "";
            }
            // Other argument types give no target
            else {
                logger.debug("getTarget: returning empty target as no valid identifier found in args");
            }
        } catch (Exception e) {
            logger.error("getTarget: Exception occurred while getting target", e);
        }

        return target;
    }

    /**
     * Reads args[0] as the level and args[1] as the message, defaulting to "INFO" and "". For
     * example, ("WARN", "slow page") gives level "WARN" and message "slow page".
     */
    public void loadLogEntries(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState, Object... args) {
        HashMap<String, Object> logData = new HashMap<>();
        String level = args.length > 0 ? args[0].toString() : "INFO";
        String message = args.length > 1 ? args[1].toString() : "";

        // Entries logged while the instance is in a hook state carry that hook's id, which
        // trackEvent set at the hook's PRE.
        if (FrameworkUtils.matchHookRegex(instance.getCurrentTestState().name())) {
            logData.put(TestFrameworkConstants.KEY_HOOK_ID,
                    instance.getData(TestFrameworkConstants.KEY_HOOK_ID, null));
        }

        logData.put("kind", TestFrameworkConstants.KIND_LOG);
        logData.put("message", message);
        logData.put("level", level);
        logData.put("timestamp", LocalDateTime.now().toString());

        // If a hook has started, the entry goes into that hook record's own log list, changed in
        // place. Otherwise it goes into the test's log list, which is written back.
        HashMap<String, Object> startedHook = (HashMap<String, Object>)
                instance.getData("test_hook_last_started", null);
        if (startedHook != null) {
            List<Object> hookLogs = (List<Object>) startedHook.get(TestFrameworkConstants.KEY_HOOK_LOGS);
            hookLogs.add(logData);
        } else {
            List<Object> testLogs = (List<Object>) instance.getData(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
            testLogs.add(logData);
            instance.updateData(TestFrameworkConstants.KEY_TEST_LOGS, testLogs);
        }
    }

    /**
     * Only a Map argument changes anything. "status" becomes the test result, defaulting to
     * "UNKNOWN". "error" and "duration" are stored as the failure and test_duration.
     */
    public void loadTestResult(TestFrameworkInstance instance, Object... args) {
        logger.debug("loadTestResult: Loading test results for Java framework");
        
        // Set basic test result if available in args
        if (args.length > 0 && args[0] instanceof Map) {
            Map<String, Object> resultData = (Map<String, Object>) args[0];
            String status = resultData.getOrDefault("status", "UNKNOWN").toString();
            instance.updateData(TestFrameworkConstants.KEY_TEST_RESULT, status);
            
            if (resultData.containsKey("error")) {
                instance.updateData(TestFrameworkConstants.KEY_TEST_FAILURE, resultData.get("error"));
            }
            
            if (resultData.containsKey("duration")) {
                instance.updateData("test_duration", resultData.get("duration"));
            }
        }
    }

    /**
     * Tags are stored only when the metadata is non-null and non-empty. An empty set therefore
     * does not overwrite tags stored earlier, for example at TEST PRE.
     */
    public void loadCustomTags(TestFrameworkInstance instance) {
        logger.debug("loadCustomTags: Loading custom tags for Java framework");
        
        // Handle custom metadata for Java framework
        Map<String, Map<String, Object>> customTags = CustomTagManager.getTestLevelCustomMetadata();
        if (customTags != null && !customTags.isEmpty()) {
            instance.updateData(TestFrameworkConstants.KEY_CUSTOM_TAGS, customTags);
        }
    }

    /**
     * Has three flows. INIT_TEST PRE always builds a new instance for the target. LOG returns the
     * current test instance without touching its states. Every other state looks the target up,
     * falls back to the current test instance, records the new current states, and builds a new
     * instance on TEST PRE after a different state.
     */
    public TestFrameworkInstance resolveInstance(TestFrameworkState testFrameworkState, HookState hookState, Object[] args) {
        logger.debug("resolveInstance: [Thread:{}] Starting resolution for testFrameworkState={} hookState={} argsLength={}",
                Thread.currentThread().getId(), testFrameworkState, hookState, args.length);
        // This value stays only if an exception escapes before the default flow sets the target.
        // Lookup then uses "java-default".
        String target = "java-default";

        try {
            if (args.length == 0) {
                logger.error("resolveInstance: Empty args found cannot create target testFrameworkState={} hookState={}",
                        testFrameworkState, hookState);
                return null;
            }

            logger.debug("resolveInstance: resolving instance for testFrameworkState={} HookState={}",
                    testFrameworkState, hookState);

            // Creating the instance here, before trackEvent's other steps, means every INIT_TEST
            // PRE starts from fresh data for its target.
            if (testFrameworkState.equals(TestFrameworkState.INIT_TEST) && hookState.equals(HookState.PRE)) {
                logger.trace("resolveInstance: [Thread:{}] Processing INIT_TEST flow", Thread.currentThread().getId());
                target = getTarget(args);
                logger.trace("resolveInstance: [Thread:{}] INIT_TEST target={}", Thread.currentThread().getId(), target);
                logger.debug("resolveInstance: [Thread:{}] [process: {}] INIT_TEST target={}",
                        Thread.currentThread().getId(), getProcessId(), target);
                trackJavaTest(testFrameworkState, hookState, target, args);
                logger.trace("resolveInstance: [Thread:{}] INIT_TEST completed, new instance created for target={}",
                        Thread.currentThread().getId(), target);
                return TestFramework.getTrackedInstance(target);
            }

            // LOG callbacks carry a level and a message, not a test identity, so they attach to
            // whatever test is current.
            if (testFrameworkState.equals(TestFrameworkState.LOG)) {
                logger.debug("resolveInstance: [Thread:{}] Processing LOG flow, returning current test instance",
                        Thread.currentThread().getId());
                TestFrameworkInstance currentInstance = getCurrentTestInstance();
                logger.debug("resolveInstance: [Thread:{}] LOG flow returning instance={}",
                        Thread.currentThread().getId(), currentInstance != null ? currentInstance.ref() : "null");
                return currentInstance;
            }

            logger.trace("resolveInstance: [Thread:{}] Processing default flow for testFrameworkState={}",
                    Thread.currentThread().getId(), testFrameworkState);
            logger.debug("resolveInstance: [Thread:{}] Processing default flow for testFrameworkState={}",
                    Thread.currentThread().getId(), testFrameworkState);
            target = getTarget(args);
            logger.trace("resolveInstance: [Thread:{}] Default flow target={}", Thread.currentThread().getId(), target);
            logger.debug("resolveInstance: [Thread:{}] Default flow target={}", Thread.currentThread().getId(), target);
        } catch (Exception e) {
            logger.error("resolveInstance: Unable to resolve instance testFrameworkState={} hookState={}, exception={}",
                    testFrameworkState, hookState, UtilityMethods.getStackTraceAsString(e));
        }

        logger.trace("resolveInstance: [Thread:{}] Attempting to get tracked instance for target={}",
                Thread.currentThread().getId(), target);
        // When no instance is tracked under the target, as happens with "" from a String argument,
        // the current test instance is used.
        TestFrameworkInstance instance = TestFramework.getTrackedInstance(target);
        if (instance == null) {
            logger.trace("resolveInstance: [Thread:{}] No tracked instance found, getting current test instance",
                    Thread.currentThread().getId());
            instance = getCurrentTestInstance();
        } else {
            logger.trace("resolveInstance: [Thread:{}] Found tracked instance={}",
                    Thread.currentThread().getId(), instance.ref());
        }

        if (instance == null) {
            logger.trace("resolveInstance: [Thread:{}] resolve instance is null for testFrameworkState={} hookState={}",
                    Thread.currentThread().getId(), testFrameworkState, hookState);
            return null;
        }

        logger.trace("resolveInstance: [Thread:{}] Working with instance={}", Thread.currentThread().getId(), instance.ref());

        if (testFrameworkState != null && hookState != null) {
            logger.trace("resolveInstance: Updating instance state");
            // Read before the current states are overwritten, so the check below compares against
            // the state that came before this callback.
            TestFrameworkState lastTestState = instance.getLastTestState();
            HookState lastHookState = instance.getLastHookState();
            instance.setCurrentTestState(testFrameworkState);
            instance.setCurrentHookState(hookState);
            logger.trace("resolveInstance: [Thread:{}] Checking state transition - lastTestState={} currentTestState={} lastHookState={} currentHookState={}",
                    Thread.currentThread().getId(), lastTestState, testFrameworkState, lastHookState, hookState);

            // A new test starting after another state gets its own instance
            if (lastTestState != null && !lastTestState.equals(testFrameworkState)
                    && testFrameworkState.equals(TestFrameworkState.TEST) && hookState.equals(HookState.PRE)) {
                logger.trace("resolveInstance: [Thread:{}] State transition detected, creating new test instance",
                        Thread.currentThread().getId());
                // For example, a last state of BEFORE_EACH followed by TEST PRE replaces the
                // instance for this target with a fresh one from trackJavaTest. Data stored on the
                // old one by the hook calls is not carried over.
                trackJavaTest(testFrameworkState, hookState, target, args);
                return TestFramework.getTrackedInstance(target);
            }
        }

        return instance;
    }

    /**
     * Both lists are replaced with new empty lists. The last-started and last-finished records,
     * and the logs they hold, stay as they were.
     */
    public static void resetHooks(TestFrameworkInstance instance) {
        instance.updateData("test_hooks_started", new ArrayList<HashMap<String, Object>>());
        instance.updateData("test_hooks_finished", new ArrayList<HashMap<String, Object>>());
    }

    /**
     * Drops the finished records whose hook_type is AFTER_TEST. The list is changed in place and
     * is not written back with updateData.
     */
    public static void filterAfterHooks(TestFrameworkInstance instance) {
        List<HashMap<String, Object>> afterHooks = (List<HashMap<String, Object>>) instance
                .getData("test_hooks_finished", new ArrayList<HashMap<String, Object>>());

        afterHooks.removeIf(afterHook -> "AFTER_TEST".equals(afterHook.get("hook_type")));
    }

    /**
     * PRE clears the log list of the last started hook and POST clears the one from the last
     * finished hook. The test logs list is cleared in either case. Lists are emptied in place and
     * not written back.
     */
    public static void clearLogs(
            TestFrameworkInstance instance,
            TestFrameworkState testFrameworkState,
            HookState hookState
    ) {
        HashMap<String, Object> hookData = (HashMap<String, Object>)
                instance.getData(hookState == HookState.PRE ? "test_hook_last_started" : "test_hook_last_finished", null);

        if (hookData != null) {
            List<Object> hookLogs = (List<Object>) hookData.get(TestFrameworkConstants.KEY_HOOK_LOGS);
            if (hookLogs != null) {
                hookLogs.clear();
            }
        }

        List<Object> testLogs = (List<Object>) instance.getData(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
        testLogs.clear();
    }

    /**
     * Builds a new list: the selected hook record's logs first, then the test logs. For example, a
     * PRE with two logs on the last started hook and one test log returns three entries, with the
     * hook's two first.
     */
    public static List<Object> getLogEntries(
            TestFrameworkInstance instance,
            TestFrameworkState testFrameworkState,
            HookState hookState
    ) {
        HashMap<String, Object> hookData = (HashMap<String, Object>)
                instance.getData(hookState == HookState.PRE ? "test_hook_last_started" : "test_hook_last_finished", null);

        List<Object> logEntries = new ArrayList<>();
        
        if (hookData != null) {
            List<Object> hookLogs = (List<Object>) hookData.get(TestFrameworkConstants.KEY_HOOK_LOGS);
            if (hookLogs != null) {
                logEntries.addAll(hookLogs);
            }
        }

        List<Object> testLogs = (List<Object>) instance.getData(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
        logEntries.addAll(testLogs);
        
        return logEntries;
    }

    /**
     * Adds nothing to the base behaviour and only delegates.
     */
    @Override
    public void runHooks(
            TestFrameworkInstance instance,
            TestFrameworkState testFrameworkState,
            HookState hookState,
            Event event
    ) {
        super.runHooks(instance, testFrameworkState, hookState, event);
    }

    /**
     * Creates and registers a fresh instance for the target, with empty log and hook lists, a new
     * UUID and the default result. Callers look it up afterwards by the same target. It needs at
     * least one entry in getTestFrameworks, because the first entry names the framework.
     */
    public void trackJavaTest(TestFrameworkState testFrameworkState, HookState hookState, String target, Object[] args) {

        TrackedContext context = TrackedInstance.createContext(target);
        TestFrameworkInstance instance = new TestFrameworkInstance(context, getTestFrameworks(), getTestFrameworksVersions(), testFrameworkState, hookState);

        String testFrameworkName = getTestFrameworks().get(0);

        String sessionName;
        String testName;

        // A TestData argument takes the else branch, so tests tracked from TestData get
        // "java-session" and "java-test" here. A Map without these keys gets "" for each.
        if (args.length > 0 && args[0] instanceof Map) {
            Map<String, Object> testData = (Map<String, Object>) args[0];
            sessionName = testData.getOrDefault("sessionName", "").toString();
            testName = testData.getOrDefault("testName", "").toString();
        } else {
            // Default values when no Map argument is given
            sessionName = "java-session";
            testName = "java-test";
        }

        setInstanceEntries(instance, new HashMap<String, Object>() {
            {
                put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, testFrameworkName);
                put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, getTestFrameworksVersions().get(testFrameworkName));
                put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
                put("test_hooks_finished", new ArrayList<>());
                put("test_hooks_started", new ArrayList<>());
                put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
                put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
                put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, sessionName);
                put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, testName);
            }
        });
        
        // Set platform index state
        TestFramework.setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX, instance.getPlatformIndex());
        
        // The instance is registered under its context and again under the thread id.
        // resolveInstance reads it back with getTrackedInstance(target) right after this call.
        setInstance(context, instance);
        setInstanceWithThreadId(context, instance);
        logger.info("trackJavaTest: saved instance contextId={} target={} instances={}",
                context.getId(), target, this.getInstances().keySet());
    }
}
