/*
 * Registers hooks that run before each test and after each automation command. It gathers
 * screenshot logs and attachment files from a per-platform folder in the user's home directory and
 * sends them to the SDK service in a single gRPC LogCreatedEvent request. onAfterExecute first
 * dispatches any screenshot carried by the event. processAttachments then replaces the event's
 * "logs" with attachment entries from the TestLevel and BuildLevel subfolders, and those are sent
 * as a second batch. After a successful send, two static caches keyed by platform index record
 * each attachment's path and modification time so unchanged files are skipped later. Screenshot
 * files sent by path are deleted after every send attempt.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.utils.GrpcPayloadUtils;
import com.browserstack.v2.utils.ScreenshotFileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ObservabilityModule extends BaseModule {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(ObservabilityModule.class);
    public static String MODULE_NAME = ObservabilityModule.class.getSimpleName();
    public static final String KEY_TEST_DEFERRED = "test_deferred";
    public static final String OBSERVABILITY_ALLOW_SCREENSHOTS = "OBSERVABILITY_ALLOW_SCREENSHOTS";
    public static final String KEY_SCREENSHOT_FILE_PATH = "screenshotFilePath";

    /**
     * Per platform index, maps an attachment's absolute path to the modification time, in epoch
     * millis, of the copy last sent. The map is static, so every module instance in the JVM shares
     * it.
     */
    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<String, Long>> TEST_LEVEL_CACHES = new ConcurrentHashMap<>();
    /**
     * Same structure as TEST_LEVEL_CACHES, used for files in the BuildLevel folder.
     */
    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<String, Long>> BUILD_LEVEL_CACHES = new ConcurrentHashMap<>();

    /**
     * Subscribes onBeforeTest to the PRE hook of the TEST state and onAfterExecute to the POST
     * hook of automation EXECUTE, so both are live once the module is constructed.
     */
    public ObservabilityModule(Sdk.Observability config) {
        TestFramework.registerObserver(
                TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        AutomationFramework.registerObserver(
                AutomationFrameworkState.EXECUTE, HookState.POST, this::onAfterExecute);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Runs before each test. With no tracked automation instance it only logs; otherwise it passes
     * that instance to FrameworkUtils.performO11ySync.
     */
    public void onBeforeTest(Event event){
        LOGGER.debug("onBeforeTest: event={}", event.getData());
        AutomationFrameworkInstance automationFrameworkInstance = AutomationFramework.getTrackedInstance();
        if (automationFrameworkInstance == null) {
            LOGGER.info("Automation instance is null");
            return;
        }
        FrameworkUtils.performO11ySync(automationFrameworkInstance);
    }

    public void onAfterExecute(Event event) {
        // The flag is compared as text, so a Boolean true or the string "true" both match; a
        // missing key or any other value counts as false.
        boolean isScreenshot = event.getData().getOrDefault("isScreenshot", "false").toString().equals("true");
        if (isScreenshot) {
            LOGGER.info("onAfterExecute: screenshot log");
            String message = event.getData().getOrDefault("screenshot", "").toString();
            String filePath = event.getData().getOrDefault("screenshotFilePath", "").toString();
            // A screenshot needs inline data or a file path. When both are empty this returns
            // early, which also skips the attachment pass below.
            if (message.isEmpty() && filePath.isEmpty()) {
                LOGGER.error("onAfterExecute: Missing Screenshot data");
                return;
            } else {
                final Object function_context = event.getData().get("instance");
                List<HashMap<String, Object>> logs = new ArrayList<>();
                TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                TestFrameworkInstance testFrameworkInstance = testFramework != null
                        ? testFramework.getCurrentTestInstance()
                        : null;
                // If both a path and inline data are present, only the path is kept. For example,
                // filePath "/tmp/a.png" with message "abc" produces an entry with filePath and no
                // message.
                if (testFrameworkInstance != null) {
                    HashMap<String, Object> logMap = new HashMap<>();
                    logMap.put("kind", TestFrameworkConstants.KIND_SCREENSHOT);
                    logMap.put("level", "");
                    logMap.put("timestamp", LocalDateTime.now().toString());
                    if (!filePath.isEmpty()) {
                        logMap.put("filePath", filePath);
                    } else {
                        logMap.put("message", message);
                    }
                    logs.add(logMap);
                    // Overwriting these keys makes sendLogsToService use this test instance and
                    // the LOG state for the screenshot entry.
                    event.addData("logs", logs);
                    event.addData("instance", testFrameworkInstance);
                    event.addData("testFrameworkState", TestFrameworkState.LOG);
                    // screenshotBytes is the length of the inline string, so it is 0 when the
                    // screenshot came only as a file path.
                    LOGGER.debug(
                            "onAfterExecute: dispatching TEST_SCREENSHOT log testUuid={} screenshotBytes={}",
                            TestFramework.getState(testFrameworkInstance,
                                    TestFrameworkConstants.KEY_TEST_UUID,
                                    ""),
                            message.length());
                    sendLogCreatedEvent(event);
                } else {
                    LOGGER.error("onAfterExecute: not able to find the test instance for which screenshot was attached");
                    // With no test to attach it to, a screenshot file on disk is removed here
                    // because no send will delete it.
                    if (!filePath.isEmpty()) {
                        ScreenshotFileUtils.deleteIfExists(filePath);
                    }
                }
            }
        }
        // Runs for every event. processAttachments overwrites "logs", so the screenshot entry
        // already sent is not sent again; if no attachments are found, the second send returns
        // early without a request.
        processAttachments(event);
        sendLogCreatedEvent(event);
    }

    /**
     * Runs the same attachment scan and send as the end of onAfterExecute, without the screenshot
     * step, so files deferred earlier (for example TestLevel files awaiting a test uuid) can be
     * sent later.
     */
    public void flushPendingAttachments(Event event) {
        processAttachments(event);
        sendLogCreatedEvent(event);
    }

    /**
     * The annotation tags the call with the SDK_CLI_LOG_CREATED_EVENT event and SINGLE stage; the
     * work itself is done by the static sendLogsToService.
     */
    @Measured(event = Events.SDK_CLI_LOG_CREATED_EVENT, stage = Stage.SINGLE)
    public void sendLogCreatedEvent(Event event){
        ObservabilityModule self = this;
        sendLogsToService(self, event);
    }

    private void processAttachments(Event event) {
        // Each platform reads its own folder: with index 2 the path ends in
        // ".browserstack/UploadedAttachments-2".
        String baseDirPath = System.getProperty("user.home") + "/.browserstack/UploadedAttachments-"+UtilityMethods.getRunningPlatformIndex();
        Path baseDir = Paths.get(baseDirPath);
        LOGGER.info("THREAD ID Inside Process= {}",UtilityMethods.getRunningPlatformIndex());
        // TestLevel entries are added to the list before BuildLevel entries because of this order.
        String[] levels = {"TestLevel", "BuildLevel"};

        TestFrameworkInstance testInstance = null;
        // The event's own instance is preferred; the current test of the SDK's test framework is
        // the fallback.
        Object instanceObj = event != null ? event.getData().get("instance") : null;
        if (instanceObj instanceof TestFrameworkInstance) {
            testInstance = (TestFrameworkInstance) instanceObj;
        }
        if (testInstance == null) {
            TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
            testInstance = testFramework != null
                    ? testFramework.getCurrentTestInstance()
                    : null;
        }

        // Stays empty when no test instance can be found, and in that case TestLevel files are
        // deferred below.
        String testRunUuid = "";
        if (testInstance != null) {
            testRunUuid = TestFramework.getState(testInstance,
                    TestFrameworkConstants.KEY_TEST_UUID, "").toString();
        }

        List<HashMap<String, Object>> eventAttachments = new ArrayList<>();
        for (String level : levels) {
            Path levelPath = baseDir.resolve(level);
            File levelDir = levelPath.toFile();
            if (levelDir.exists() && levelDir.isDirectory()) {
                // Without a test uuid, TestLevel files are left out of this pass and not
                // recorded in the cache, so a later pass still picks them up.
                if ("TestLevel".equals(level) && (testRunUuid == null || testRunUuid.isEmpty())) {
                    LOGGER.info("Skipping TestLevel attachments this pass: no test_run_uuid yet, deferring to a later flush");
                    continue;
                }
                LOGGER.info("Processing {} attachments from directory: {}", level, levelDir.getAbsolutePath());
                // Uses the running platform index, the same key sendLogsToService uses when it
                // records sent files.
                ConcurrentHashMap<String, Long> cache = getAttachmentCache(UtilityMethods.getRunningPlatformIndex(), level);
                File[] files = levelDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            String key = file.getAbsolutePath();
                            long fileLastModified = file.lastModified();
                            // A file with no cache entry is always included. A cached file is
                            // skipped unless it is newer: cached 1000 with file time 1000 is
                            // skipped, while file time 1500 is sent again.
                            Long cachedTimestamp = cache.get(key);
                            if (cachedTimestamp != null) {
                                if (fileLastModified <= cachedTimestamp) {
                                    LOGGER.debug("Skipping already processed file: {} (last processed: {}, file time: {})",
                                            key, cachedTimestamp, fileLastModified);
                                    continue;
                                } else {
                                    LOGGER.debug("File updated since last processing: {} (last processed: {}, file time: {})",
                                            key, cachedTimestamp, fileLastModified);
                                }
                            }
                            HashMap<String, Object> LOG = new HashMap<>();
                            LOG.put("kind", "TEST_ATTACHMENT");
                            // An epoch-millis value of 1500 becomes "1970-01-01T00:00:01.500Z".
                            // sendLogsToService parses it back to 1500 for the cache, so this
                            // format must round-trip exactly.
                            LOG.put("timestamp", Instant.ofEpochMilli(file.lastModified()).toString());
                            LOG.put("fileName", file.getName());

                                // Stored as a boxed Long from File.length(); sendLogsToService
                                // casts it back with (long), so it must stay a Long.
                                LOG.put("fileSize", file.length());

                            LOG.put("attachmentType", "MANUAL_UPLOAD");
                            LOG.put("filePath", file.getAbsolutePath());
                            // Add run UUID and level based on attachment type
                            if ("TestLevel".equals(level)) {
                                LOG.put("level", "TestLevel");
                                LOG.put("test_run_uuid", testRunUuid);
                            } else if ("BuildLevel".equals(level)) {
                                LOG.put("level", "BuildLevel");
                                // BuildLevel entries carry the uuid read from the test instance,
                                // stored under the build_run_uuid key.
                                LOG.put("build_run_uuid", testRunUuid);
                            }
                            eventAttachments.add(LOG);
                            // The file is marked as sent only after the gRPC call succeeds.
                            LOGGER.info("Processing {} attachments logEntry: {}", level, LOG);
                        }
                    }
                }
            } else {
                LOGGER.info("No {} attachments directory found at: {}", level, levelDir.getAbsolutePath());
            }
        }
        // Replaces any earlier "logs" value, including with an empty list when no files qualify.
        event.addData("logs", eventAttachments);
        LOGGER.info("Processing attachments eventLogs: {}", event.getValue("logs"));
    }

    /**
     * Chooses the cache by level name, ignoring case, and creates the per-index map on first use.
     * computeIfAbsent makes concurrent first calls share one map. Any other level throws
     * IllegalArgumentException.
     */
    private static ConcurrentHashMap<String, Long> getAttachmentCache(int index, String level) {
        if ("TestLevel".equalsIgnoreCase(level)) {
            return TEST_LEVEL_CACHES.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        } else if ("BuildLevel".equalsIgnoreCase(level)) {
            return BUILD_LEVEL_CACHES.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        }
        throw new IllegalArgumentException("Unknown level: " + level);
    }

    private static void sendLogsToService(ObservabilityModule self, Event event) {
        final SdkCLI sdkCli = SdkCLI.getInstance();
        // The cast is unchecked; a missing "logs" key yields an empty list and no request.
        List<HashMap<String, Object>> eventLogs =
                (List<HashMap<String, Object>>) event.getData().getOrDefault("logs", new ArrayList<>());
        List<String> filesToCleanup = new ArrayList<>();
        // Screenshot paths are collected before any step that can throw, so the finally block
        // deletes them even when the session check or the send fails.
        for (HashMap<String, Object> eventLog : eventLogs) {
            Object filePathObj = eventLog.get("filePath");
            if (TestFrameworkConstants.KIND_SCREENSHOT.equals(eventLog.get("kind"))
                    && filePathObj != null && !filePathObj.toString().isEmpty()) {
                filesToCleanup.add(filePathObj.toString());
            }
        }
        try {

            TestFrameworkInstance testFrameworkInstance = null;
            try {
                // A failure here is rethrown as a RuntimeException, so no request is built without
                // a bin session id.
                self.ensureBinSession();
            } catch (Exception e) {
                LOGGER.info("sendLogCreatedEvent: Error ensuring binSession: event={}, error={}", event, e.getMessage());
                throw new RuntimeException(e);
            }
            Object instanceObj = event.getData().get("instance");

            // Determine which instance type we have
            if (instanceObj instanceof TestFrameworkInstance) {
                testFrameworkInstance = (TestFrameworkInstance) instanceObj;
            } else if (instanceObj == null || instanceObj instanceof AutomationFrameworkInstance) {
                TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                testFrameworkInstance = testFramework != null
                        ? testFramework.getCurrentTestInstance()
                        : null;
            }

            if (testFrameworkInstance == null){
                LOGGER.error("sendLogCreatedEvent: No valid TestFrameworkInstance found");
                return;
            }


            // May be null if the event never set it. Only non-attachment entries read it, and
            // onAfterExecute sets it to LOG before sending a screenshot.
            TestFrameworkState testFrameworkState = (TestFrameworkState) event.getData().get("testFrameworkState");
            TrackedContext trackedContext = testFrameworkInstance.getContext();


            // This check comes after the session check and instance lookup, so an empty batch
            // still needs a session and a test instance.
            if (eventLogs.isEmpty()) {
                LOGGER.info("sendLogCreatedEvent: No Log Events to send");
                return;
            }

            ObjectMapper mapper = new ObjectMapper();
            Sdk.ExecutionContext.Builder executionContext = Sdk.ExecutionContext.newBuilder();
            // Thread and process ids come from the tracked context, while clientWorkerId below is
            // the id of the thread making this call.
            executionContext.setThreadId(Integer.toString(trackedContext.getThreadId()));
            executionContext.setProcessId(Long.toString(trackedContext.getProcessId()));
            Sdk.LogCreatedEventRequest.Builder logCreatedEventRequest = Sdk.LogCreatedEventRequest.newBuilder()
                    .setBinSessionId(self.binSessionId)
                    .setPlatformIndex(testFrameworkInstance.getPlatformIndex())
                    .setExecutionContext(executionContext.build())
                    .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));

            for (HashMap<String, Object> eventLog : eventLogs) {
                try {
                    // Attachment entries always report TEST as the framework state and also carry
                    // the file name, size and path built by processAttachments.
                    if (eventLog.get("kind").toString().equals("TEST_ATTACHMENT")) {
                        logCreatedEventRequest.addLogs(
                                Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                                        .setTestFrameworkName(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME,"").toString())
                                        .setTestFrameworkVersion(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION,"").toString())
                                        .setTestFrameworkState(TestFrameworkState.TEST.toString())
                                        .setUuid(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString())
                                        .setMessage(GrpcPayloadUtils.toLogMessageBytes(eventLog.get("message"), mapper))
                                        .setKind(eventLog.get("kind").toString())
                                        .setTimestamp(eventLog.get("timestamp").toString())
                                        .setLevel(eventLog.get("level").toString())
                                        .setFileName(eventLog.get("fileName").toString())
                                        .setFileSize((long) eventLog.get("fileSize"))
                                        .setFilePath(eventLog.get("filePath").toString())
                        );
                    } else {
                        // Entries that are not attachments take their framework state from the
                        // event, which is LOG for screenshots dispatched by onAfterExecute.
                        Sdk.LogCreatedEventRequest.LogEntry.Builder logEntryBuilder = Sdk.LogCreatedEventRequest.LogEntry.newBuilder()
                                .setTestFrameworkName(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME,"").toString())
                                .setTestFrameworkVersion(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION,"").toString())
                                .setTestFrameworkState(testFrameworkState.name())
                                .setUuid(TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_UUID,"").toString())
                                .setMessage(GrpcPayloadUtils.toLogMessageBytes(eventLog.get("message"), mapper))
                                .setKind(eventLog.get("kind").toString())
                                .setTimestamp(eventLog.get("timestamp").toString())
                                .setLevel(eventLog.get("level").toString());

                        // Screenshots stored on disk are sent by file path
                        if (TestFrameworkConstants.KIND_SCREENSHOT.equals(eventLog.get("kind"))
                                && eventLog.get("filePath") != null
                                && !eventLog.get("filePath").toString().isEmpty()) {
                            logEntryBuilder.setFilePath(eventLog.get("filePath").toString());
                        }

                        logCreatedEventRequest.addLogs(logEntryBuilder);
                    }
                } catch (JsonProcessingException e) {
                    LOGGER.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", event, e.getMessage());
                    throw new RuntimeException(e);
                }
            }
            try {
                // All entries go out in one request, so one failure here affects the whole batch.
                Sdk.LogCreatedEventResponse response = sdkCli.service.logCreatedEvent(logCreatedEventRequest.build());
                LOGGER.info("sendLogCreatedEvent: event={}, response={}", event, response);
            } catch (Exception e) {
                LOGGER.info("sendLogCreatedEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
                throw new RuntimeException(e);
            }
            // The cache value is the parsed timestamp: "1970-01-01T00:00:01.500Z" becomes 1500,
            // which equals the file's lastModified. The next pass skips the file until its
            // modification time increases.
            for (HashMap<String, Object> eventLog : eventLogs) {
                if ("TEST_ATTACHMENT".equals(eventLog.get("kind"))) {
                    getAttachmentCache(UtilityMethods.getRunningPlatformIndex(), eventLog.get("level").toString())
                            .put(eventLog.get("filePath").toString(),
                                    Instant.parse(eventLog.get("timestamp").toString()).toEpochMilli());
                }
            }
            LOGGER.info("sendLogCreatedEvent: event={}", event);
        } finally {
            // Clean up screenshot files regardless of success or failure
            filesToCleanup.forEach(ScreenshotFileUtils::deleteIfExists);
        }
    }
}
