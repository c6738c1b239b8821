package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.datatype.jsr310.JavaTimeModule;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.courgetteListeners.CourgetteContext;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.TestNgFramework;
import com.browserstack.v2.framework.VanillaJavaFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.PlaywrightInstance;
import com.browserstack.v2.instance.SeleniumInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.utils.GrpcPayloadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TestHubModule extends BaseModule {
    /**
     * Open before-hook window per thread: thread id -> {hook uuid, test instance, hook state}.
     * Opened on PRE of BEFORE_CLASS / BEFORE_TEST / BEFORE_SUITE / BEFORE_GROUPS (TestNG linking
     * scope) and closed on their POST. A driver created while a window is open is linked to that
     * hook (see onDriverCreateHookLink).
     */
    private static final Map<Long, Object[]> threadHooks = new ConcurrentHashMap<>();
    /**
     * "uuid|sessionId" keys already linked, so a hook is linked to a driver session only once.
     */
    private static final Set<String> linkedHookKeys = ConcurrentHashMap.newKeySet();

    /**
     * Hook links deferred because the driver's session id was not ready yet when the driver was
     * created: driver -> {hook uuid, test instance, hook state, attempts}. Retried by
     * flushPendingHookLinks and dropped after MAX_HOOK_LINK_DEFER_ATTEMPTS flushes.
     */
    private static final Map<AutomationFrameworkInstance, Object[]> pendingHookLinks = new ConcurrentHashMap<>();
    /** Drop a deferred link after this many flushes without a session id. */
    private static final int MAX_HOOK_LINK_DEFER_ATTEMPTS = 5;

    /**
     * Clears the hook-link state: open hook windows, linked keys and deferred links.
     */
    public static void clearHookLinkState() {
        // This clears the hook-link state only. Per-driver owner stamps and per-test flags are
        // left as they are.
        linkedHookKeys.clear();
        threadHooks.clear();
        pendingHookLinks.clear();
    }

    /**
     * Tries to emit any deferred hook links first, then clears the hook-link state.
     */
    public static void flushAndClearHookLinkState() {
        TestHubModule m = instance;
        if (m != null) {
            try {
                // Deferred links whose session id has resolved are sent before the state is
                // cleared. Links still unresolved are dropped by the clear.
                m.flushPendingHookLinks();
            } catch (Throwable t) {
                // A failed flush is only logged, so the clear below always runs.
                log.debug("flushAndClearHookLinkState: teardown flush failed: {}",
                        UtilityMethods.getStackTraceAsString(t));
            }
        }
        clearHookLinkState();
    }

    /**
     * The most recently constructed module, used by the static flushAndClearHookLinkState.
     */
    private static volatile TestHubModule instance;
    private static final Logger log = BrowserstackLoggerFactory.getLogger(TestHubModule.class);

    public static String MODULE_NAME = TestHubModule.class.getSimpleName();

    public TestHubModule() {
        // The most recent constructor wins. flushAndClearHookLinkState flushes only through this
        // instance.
        instance = this;
        // Register observers for test framework state changes
        TestFramework.registerObserver(TestFrameworkState.SCENARIO, HookState.PRE, this::onBeforeScenario);
        TestFramework.registerObserver(TestFrameworkState.SCENARIO, HookState.POST, this::onAfterScenario);
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.PRE, this::onBeforeStep);
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.POST, this::onAfterStep);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);

        // JUnit5: send the CBT session event when a driver is created
        if (BrowserStackConfig.getInstance().getFramework().equals("Junit5".toLowerCase())) {
            // On JUnit5 this observer is registered before onAutomationCreate, so both of them
            // handle the same driver creation.
            AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::JUnit5CBT);
        }

        // Driver creation: stamp the driver's owner and send the CBT session event
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::onAutomationCreate);

        // Driver creation inside an open before-hook window: link the driver session to the hook.
        // Registered after onAutomationCreate so it runs after it.
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::onDriverCreateHookLink);

        // Register for all events
        for (TestFrameworkState state : TestFrameworkState.values()) {
            for (HookState hookState : HookState.values()) {
                TestFramework.registerObserver(state, hookState, this::onAllEvents);
            }
        }
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    // Observer methods
    public void onBeforeStep(Event event) {
        AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();
        log.info("onBeforeStep: automationInstance={}", instance);
        if (null != instance) {
            List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
            automationInstances.add(instance);
            event.addData("autoInstance", automationInstances);
            sendTestSessionEvent(event);
        }
    }

    public void onAfterStep(Event event) {
    }

    /**
     * JUnit5: on driver creation, sends the CBT session event for the current test instance,
     * unless one was already sent for it. Without a test instance (e.g. a driver created in
     * a @BeforeAll) nothing is sent here.
     */
    public void JUnit5CBT(Event event) {
        log.info(String.format("JUnit5CBT: event={%s} (driver creation event)", event));

        final String[] AutomationPerProcessKeys = {AutomationFramework.KEY_AUTOMATION_SESSIONS, AutomationFramework.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS};

        AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();
        if (instance == null) {
            log.info("JUnit5CBT: No automation instance yet, skipping CBT event");
            return;
        }

        List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
        automationInstances.add(instance);
        event.addData("autoInstance", automationInstances);

        // Test instance tracked for this process and thread, if a test has started
        TestFrameworkInstance testInstance = TestFramework.getTrackedInstance(UtilityMethods.getCurrentProcessId().toString() + UtilityMethods.getCurrentThreadId().toString());

        if (testInstance == null) {
            log.info("JUnit5CBT: TestFrameworkInstance is null (likely in @BeforeAll scenario), CBT event already sent in BEFORE_ALL_PRE hook");
            return;
        }

        // Check if CBT session already created to avoid duplicate events
        Boolean sessionCreated = TestFramework.getState(testInstance, "cbt_session_created", false);

        if (!sessionCreated) {
            log.info("JUnit5CBT: Sending CBT session event for driver creation");
            event.addData("instance", testInstance);
            event.addData("testFrameworkState", TestFrameworkState.TEST);
            event.addData("hookState", HookState.PRE);
            sendTestSessionEvent(event);
        } else {
            log.info("JUnit5CBT: CBT session already created in BEFORE_ALL_PRE hook, skipping...");
        }
    }

    public void onBeforeTest(Event event) {
        log.info(String.format("onBeforeTest: event={%s}", event.toString()));
        // Close any hook window left open on this thread, so its uuid is not adopted by this
        // test's driver.
        threadHooks.remove(Thread.currentThread().getId());
        // Emit deferred links whose session id has resolved since.
        flushPendingHookLinks();

        final String[] AutomationPerProcessKeys = {AutomationFramework.KEY_AUTOMATION_SESSIONS, AutomationFramework.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS};
        AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();
        if (instance == null) {
            log.info("onBeforeTest: No automation instance found, skipping sending test session event");
            return;
        }
        List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
        automationInstances.add(instance);
        event.addData("autoInstance", automationInstances);
        sendTestSessionEvent(event);
    }

    public void onAutomationCreate(Event event) {
        log.info(String.format("onAutomationCreate: event={%s}", event));

        // Emit deferred hook links whose session id has resolved since. Runs before the
        // null checks below, since the deferred drivers need not be the tracked one.
        flushPendingHookLinks();

        AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();

        // The driver carried by the event is stamped; the tracked instance is the fallback.
        Object createPostInstance = event.getData().get("instance");
        // A driver carried on the event is preferred because the tracked instance may be a
        // different driver, for example when several drivers exist at once.
        AutomationFrameworkInstance ownerDriver = (createPostInstance instanceof AutomationFrameworkInstance)
                ? (AutomationFrameworkInstance) createPostInstance : instance;

        final boolean ownerScoping = BrowserStackConfig.getInstance() != null
                && BrowserStackConfig.getInstance().isOwnerBasedLinkingScope();

        TestFrameworkInstance testInstance = TestFramework.getTrackedInstance(UtilityMethods.getCurrentProcessId().toString() + UtilityMethods.getCurrentThreadId().toString());
        // Fallback when the pid+tid key misses: scan by thread and process.
        try {
            if (testInstance == null) {
                testInstance = TestFramework.getInstanceForCurrentThread();
                if (testInstance != null) log.info("onAutomationCreate: recovered test framework instance via thread+process scan (primary pid+tid key missed)");
            }
        } catch (Throwable t) { log.warn("onAutomationCreate: thread+process scan fallback failed, continuing without recovered instance: {}", t.getMessage()); }
        // Last fallback: the inherited current-test instance (driver created on a spawned thread).
        try {
            if (testInstance == null) {
                testInstance = TestFramework.getInheritedCurrentTestInstance();
                if (testInstance != null) log.info("onAutomationCreate: recovered test framework instance via inherited current-test context (driver created on a spawned worker thread)");
            }
        } catch (Throwable t) { log.warn("onAutomationCreate: inherited current-test fallback failed, continuing without recovered instance: {}", t.getMessage()); }

        if (testInstance == null) {
            log.info("onAutomationCreate: No test framework instance found, skipping");
            // No owning test: mark the driver as shared, unless it already has an owner stamp.
            if (ownerScoping && ownerDriver != null) {
                if (!AutomationFramework.hasState(ownerDriver, AutomationFrameworkConstants.KEY_OWNER_TEST_UUID)) {
                    // An empty owner means shared. sendTestSessionEvent treats an empty owner as
                    // bound to any test.
                    AutomationFramework.setState(ownerDriver, AutomationFrameworkConstants.KEY_OWNER_TEST_UUID, "");
                    log.debug("onAutomationCreate: stamped owner=<shared> (no owning test instance; suite/hook scope) ref={}", ownerDriver.ref());
                }
            }
            return;
        }

        // OWNER-BASED LINKING: stamp the driver once with its owner at creation time. Drivers
        // created in suite/class-level scopes are shared (empty owner); all others belong to the
        // current test's uuid (unknown scopes are treated as per-test).
        if (ownerScoping && ownerDriver != null && !AutomationFramework.hasState(ownerDriver, AutomationFrameworkConstants.KEY_OWNER_TEST_UUID)) {
            TestFrameworkState ownerScope = testInstance.getCurrentTestState();
            boolean ownerIsSuiteScoped = ownerScope == TestFrameworkState.BEFORE_CLASS
                    || ownerScope == TestFrameworkState.BEFORE_TEST
                    || ownerScope == TestFrameworkState.BEFORE_SUITE
                    || ownerScope == TestFrameworkState.BEFORE_GROUPS
                    || ownerScope == TestFrameworkState.BEFORE_ALL
                    || ownerScope == TestFrameworkState.INIT_TEST;
            boolean ownerIsTestScoped = ownerScope == TestFrameworkState.BEFORE_METHOD
                    || ownerScope == TestFrameworkState.BEFORE_EACH
                    || ownerScope == TestFrameworkState.TEST;
            // A state in neither list gets the current test's uuid, which binds the driver to a
            // single test.
            if (!ownerIsSuiteScoped && !ownerIsTestScoped) {
                log.warn("onAutomationCreate: unrecognised driver scope {} \u2014 treating as per-test (fail-closed) ref={}", ownerScope, ownerDriver.ref());
            }
            // Suite scope stores "" (shared). Test scope stores the test uuid, and that is also ""
            // if the uuid is still unset.
            String ownerUuid = ownerIsSuiteScoped ? "" : TestFramework.getState(testInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
            AutomationFramework.setState(ownerDriver, AutomationFrameworkConstants.KEY_OWNER_TEST_UUID, ownerUuid);
            log.debug("onAutomationCreate: stamped owner={} scope={} ref={}", ownerIsSuiteScoped ? "<shared>" : ownerUuid, ownerScope, ownerDriver.ref());
        }

        if (instance == null) {
            log.info("onAutomationCreate: No automation instance found, skipping emit");
            return;
        }

        // Check if test data has been initialized
        String testId = TestFramework.getState(testInstance, TestFrameworkConstants.KEY_TEST_ID, "").toString();
        // An empty test id means the test data is not set yet. The session event is then left to
        // onBeforeTest, which runs once the test starts.
        if (UtilityMethods.isNullOrEmpty(testId)) {
            log.info("onAutomationCreate: Test data not initialized yet, deferring CBT session event to onBeforeTest");
            return;
        }

        // Avoid duplicate events. Owner scoping uses the per-test SESSION_EMITTED flag instead of
        // cbt_session_created.
        if (ownerScoping) {
            // Under owner scoping only SESSION_EMITTED suppresses a repeat. cbt_session_created is
            // not consulted on this path.
            boolean sessionEmitted = TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_EMITTED, false);
            if (sessionEmitted) {
                log.debug("onAutomationCreate: session integration already emitted for this test, skipping");
                return;
            }
        } else {
            boolean sessionCreated = TestFramework.getState(testInstance, "cbt_session_created", false);
            if (sessionCreated) {
                log.debug("onAutomationCreate: CBT session already created, skipping");
                return;
            }
        }

        Event newEvent = new Event();
        newEvent.addData("instance", testInstance);
        newEvent.addData("testFrameworkState", TestFrameworkState.TEST);
        newEvent.addData("hookState", HookState.PRE);
        List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
        automationInstances.add(instance);
        newEvent.addData("autoInstance", automationInstances);
        sendTestSessionEvent(newEvent);
    }

    /**
     * On driver creation while this thread is inside an open before-hook window (TestNG linking
     * scope), links the new driver's session to that hook by sending CBTSessionCreated with the
     * hook's uuid. If the session id is not ready yet, the link is deferred to
     * flushPendingHookLinks. Guarded: a throw never breaks the chain.
     */
    public void onDriverCreateHookLink(Event event) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null || !config.isTestNgLinkingScope()) {
                return;
            }
            // Windows are keyed by thread id, so only a driver created on the same thread that
            // opened the window is linked to it.
            Object[] hook = threadHooks.get(Thread.currentThread().getId());
            if (hook == null) {
                return;
            }
            String hookUuid = (String) hook[0];
            TestFrameworkInstance testInstance = (TestFrameworkInstance) hook[1];
            TestFrameworkState openState = (TestFrameworkState) hook[2];
            // A window without a uuid or a test instance cannot be linked, so the driver is left
            // unlinked.
            if (UtilityMethods.isNullOrEmpty(hookUuid) || testInstance == null) {
                return;
            }

            // The driver carried by the event; the tracked instance is the fallback.
            Object p = event.getData().get("instance");
            AutomationFrameworkInstance ownerDriver = (p instanceof AutomationFrameworkInstance)
                    ? (AutomationFrameworkInstance) p : AutomationFramework.getTrackedInstance();
            if (ownerDriver == null) {
                return;
            }

            String driverSessionId = ownerDriver.getDriverSessionId();
            // The literal string "null" is treated as not ready, the same as null or empty. Such a
            // session id is never sent as a link.
            if (UtilityMethods.isNullOrEmpty(driverSessionId) || "null".equals(driverSessionId)) {
                // The attempt count starts at 0. A second deferral for the same driver replaces
                // the earlier entry, so only the most recent hook window is kept for that driver.
                pendingHookLinks.put(ownerDriver, new Object[]{hookUuid, testInstance, openState, 0});
                log.debug("onDriverCreateHookLink: deferring hook-link (uuid={}) \u2014 session id not ready ref={}",
                        hookUuid, ownerDriver.ref());
                return;
            }
            linkHook(hookUuid, testInstance, openState, ownerDriver, driverSessionId);
        } catch (Throwable t) {
            log.debug("onDriverCreateHookLink failed: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Sends one hook-link CBTSessionCreated for (hookUuid, driver session). Keyed by
     * "uuid|sessionId" so the same link is never sent twice.
     */
    private void linkHook(String hookUuid, TestFrameworkInstance testInstance, TestFrameworkState openState,
                          AutomationFrameworkInstance ownerDriver, String driverSessionId) {
        // The key joins the hook uuid and the driver session id. For example, hook "h1" with
        // session "s9" gives "h1|s9". Every pair is sent at most once until clearHookLinkState
        // runs.
        String key = hookUuid + "|" + driverSessionId;
        // Set.add on a concurrent key set is atomic. If two threads race on the same uuid and
        // session id, only one of them sends the link.
        if (!linkedHookKeys.add(key)) {
            return; // already linked for this driver session
        }
        log.info("Linking hook {} (uuid={}) to its driver session {}", openState, hookUuid, driverSessionId);

        Event newEvent = new Event();
        newEvent.addData("instance", testInstance);
        newEvent.addData("testFrameworkState", openState);
        newEvent.addData("hookState", HookState.PRE);
        List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
        automationInstances.add(ownerDriver);
        newEvent.addData("autoInstance", automationInstances);
        newEvent.addData("afterHookUuid", hookUuid);
        sendTestSessionEvent(newEvent);
    }

    /**
     * Drains {@link #pendingHookLinks}: links every deferred driver whose session id has resolved,
     * ages the rest and drops an entry after MAX_HOOK_LINK_DEFER_ATTEMPTS flushes. Each entry is
     * guarded, so one failure never breaks the rest or the caller.
     */
    private void flushPendingHookLinks() {
        // With nothing deferred, the flush returns before creating an iterator. This keeps the
        // call cheap on every test start and driver creation.
        if (pendingHookLinks.isEmpty()) {
            return;
        }
        // Iterating a ConcurrentHashMap entry set is weakly consistent, so entries deferred by
        // another thread during this loop may or may not be seen. Those not seen wait for the next
        // flush.
        Iterator<Map.Entry<AutomationFrameworkInstance, Object[]>> it = pendingHookLinks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AutomationFrameworkInstance, Object[]> entry = it.next();
            AutomationFrameworkInstance ownerDriver = entry.getKey();
            boolean removed = false;
            try {
                Object[] pending = entry.getValue();
                String driverSessionId = ownerDriver.getDriverSessionId();
                if (!UtilityMethods.isNullOrEmpty(driverSessionId) && !"null".equals(driverSessionId)) {
                    // Remove before linking.
                    it.remove();
                    removed = true;
                    // The entry leaves the map before linkHook runs, so a throw from linkHook
                    // drops the link instead of retrying it on every flush.
                    linkHook((String) pending[0], (TestFrameworkInstance) pending[1],
                            (TestFrameworkState) pending[2], ownerDriver, driverSessionId);
                } else {
                    // Session id still not ready: count the attempt, drop after too many.
                    int attempts = ((Integer) pending[3]) + 1;
                    if (attempts >= MAX_HOOK_LINK_DEFER_ATTEMPTS) {
                        it.remove();
                        removed = true;
                        log.debug("flushPendingHookLinks: dropping unresolved hook-link after {} attempts ref={}",
                                attempts, ownerDriver.ref());
                    } else {
                        // The count is written back into the stored array. The map entry is not
                        // replaced, so the same array carries the count to the next flush.
                        pending[3] = attempts;
                    }
                }
            } catch (Throwable t) {
                // Drop a failing entry so it is not retried on every flush.
                if (!removed) {
                    it.remove();
                }
                log.debug("flushPendingHookLinks: failed to flush deferred hook-link: {}", UtilityMethods.getStackTraceAsString(t));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onBeforeScenario(Event event) {
        log.info(String.format("onBeforeScenario: event={%s}", event.toString()));
        HashMap<String, Object> data = event.getData();
        data.get("instance");
        sendTestFrameworkEvent(event);

        AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
        // The tracked driver is attached after the framework event is sent. The scenario's session
        // event is skipped when no driver exists yet.
        log.info("onBeforeScenario: automationInstance={}", automationInstance);
        if (null != automationInstance) {
            List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
            automationInstances.add(automationInstance);
            event.addData("autoInstance", automationInstances);
            sendTestSessionEvent(event);
        }
    }

    @SuppressWarnings("unchecked")
    public void onAfterScenario(Event event) {
        log.info(String.format("onAfterScenario: event={%s}", event.toString()));
        HashMap<String, Object> data = event.getData();
    }

    @SuppressWarnings("unchecked")
    public void onAllEvents(Event event) {
        HashMap<String, Object> data = event.getData();
        TestFrameworkInstance instance = (TestFrameworkInstance) data.get("instance");
        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        HookState hookState = (HookState) data.get("hookState");

        // No test instance: nothing to report.
        if (instance == null) {
            log.debug("onAllEvents: no test instance for testFrameworkState={} hookState={}, nothing to report",
                    testFrameworkState, hookState);
            return;
        }

        // This is read before the branches below, which can set or use the deferral flag.
        boolean isTestInstanceDeferred = TestFramework.getState(instance, "test_deferred", false);

        // Check for test results.
        if (testFrameworkState == TestFrameworkState.LOG) {
            String frameworkName = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "");
            // "java-generic" selects the vanilla Java log store, and any other name selects the
            // TestNG store. The clear below must use the same store, or sent logs would be sent
            // again.
            List<HashMap<String, Object>> logEntries = (List) ("java-generic".equalsIgnoreCase(frameworkName) ? VanillaJavaFramework.getLogEntries(instance, testFrameworkState, hookState) : TestNgFramework.getLogEntries(instance, testFrameworkState, hookState));
            if (!logEntries.isEmpty()) {
                event.addData("logs", logEntries);
                sendLogCreatedEvent(event);
                // Clear the sent logs through the framework that collected them.
                if ("java-generic".equalsIgnoreCase(frameworkName)) {
                    VanillaJavaFramework.clearLogs(instance, testFrameworkState, hookState);
                } else {
                    TestNgFramework.clearLogs(instance, testFrameworkState, hookState);
                }
            }
        } else if (testFrameworkState == TestFrameworkState.TEST && hookState == HookState.POST && !TestFramework.hasState(instance, TestFrameworkConstants.KEY_TEST_RESULT_AT)) {
            // We might not have received results yet: defer the test event
            log.info("onAllTestEvents: dropping due to lack of results");
            // The POST event is not forwarded as a result yet. The flag lets a later LOG_REPORT
            // POST, once results exist, resend it as TEST.
            TestFramework.setState(instance, "test_deferred", true);
        } else if (isTestInstanceDeferred && testFrameworkState == TestFrameworkState.LOG_REPORT && hookState == HookState.POST && TestFramework.hasState(instance, TestFrameworkConstants.KEY_TEST_RESULT_AT)) {
            // We received test results
            // Fix state and forward event as test event
            event.addData("testFrameworkState", TestFrameworkState.TEST);
            // This recursion ends. The state is now TEST and a result timestamp exists, so neither
            // the deferral branch nor this branch matches again. The nested call forwards the
            // event as a TEST event.
            onAllEvents(event);
        }

        // AFTER_* hooks at PRE: capture the CBT session before the hook quits the driver.
        if (FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
            // An AFTER_ hook at PRE runs before the hook body, while the driver is still alive, so
            // its session can still be read.
            if (testFrameworkState.name().startsWith("AFTER_") && HookState.PRE.equals(hookState)) {
                AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
                if (automationInstance != null) {
                    log.info("Capturing CBT session for {} before driver.quit()", testFrameworkState);
                    List<AutomationFrameworkInstance> automationInstances = new ArrayList<>();
                    automationInstances.add(automationInstance);
                    event.addData("autoInstance", automationInstances);
                    String currentHookUuid = TestFramework.getState(instance, TestFrameworkConstants.KEY_HOOK_ID, "").toString();
                    try {
                        // An empty hook id leaves afterHookUuid unset, so the session event falls
                        // back to the test uuid.
                        if (!currentHookUuid.isEmpty()) {
                            log.info("Using hook UUID={} for CBTSessionCreated (state={})", currentHookUuid, testFrameworkState);
                            event.addData("afterHookUuid", currentHookUuid);
                        }
                        sendTestSessionEvent(event);
                    } finally {
                        // Scrub the keys so they do not leak into a later
                        // sendTestFrameworkEvent that shares the same event instance.
                        event.getData().remove("afterHookUuid");
                        event.getData().remove("autoInstance");
                    }
                } else {
                    log.warn("No live AutomationFrameworkInstance for {} PRE \u2014 CBT details will be absent", testFrameworkState);
                }
            }
        }

        // Hook-link window tracking (TestNG linking scope): open a window for this thread on PRE of
        // BEFORE_CLASS / BEFORE_TEST / BEFORE_SUITE / BEFORE_GROUPS and close it on their POST. PRE
        // of any other BEFORE_* state or INIT_TEST drops a stale window left on this thread.
        BrowserStackConfig __hubCfg = BrowserStackConfig.getInstance();
        if (__hubCfg != null && __hubCfg.isTestNgLinkingScope()) {
          try {
            long tid = Thread.currentThread().getId();
            // Only these four states open a window. BEFORE_METHOD and other BEFORE_* states close
            // one instead (see the else branch).
            boolean beforeHook = (testFrameworkState == TestFrameworkState.BEFORE_CLASS
                    || testFrameworkState == TestFrameworkState.BEFORE_TEST
                    || testFrameworkState == TestFrameworkState.BEFORE_SUITE
                    || testFrameworkState == TestFrameworkState.BEFORE_GROUPS);
            if (beforeHook) {
                if (HookState.PRE.equals(hookState)) {
                    String bhUuid = TestFramework.getState(instance, TestFrameworkConstants.KEY_HOOK_ID, "").toString();
                    // Without a hook uuid no window is opened, so a driver created in that hook is
                    // not linked.
                    if (!UtilityMethods.isNullOrEmpty(bhUuid)) {
                        threadHooks.put(tid, new Object[]{bhUuid, instance, testFrameworkState});
                        log.debug("hook-link: opened {} (uuid={}) on tid={}", testFrameworkState, bhUuid, tid);
                    }
                } else if (HookState.POST.equals(hookState)) {
                    threadHooks.remove(tid);
                    log.debug("hook-link: closed {} on tid={}", testFrameworkState, tid);
                }
            } else {
                if (HookState.PRE.equals(hookState) && testFrameworkState != null
                        && (testFrameworkState.name().startsWith("BEFORE") || testFrameworkState == TestFrameworkState.INIT_TEST)) {
                    // A window left open, for example because its POST never arrived, would
                    // otherwise be adopted by a driver created in a later, unrelated hook.
                    if (threadHooks.remove(tid) != null) {
                        log.debug("hook-link: dropped stale window on tid={} at {}", tid, testFrameworkState);
                    }
                }
            }
          } catch (Throwable t) { log.debug("Hook-link window tracking failed for {}: {}", testFrameworkState, UtilityMethods.getStackTraceAsString(t)); }
        }

        // Forward test framework events.
        SdkCLI sdkCLIunInstance = SdkCLI.getInstance();

        // && binds tighter than ||, so this reads as (non-PRE SCENARIO) or (hook state). Hook
        // events are forwarded at every hook state.
        if (sdkCLIunInstance.getTestFramework().getTestFrameworks().contains("Cucumber-TestNG")) {
            if (CourgetteContext.isCourgetteRun()) {
                // Courgette run: forward non-PRE SCENARIO events and hook events.
                if (testFrameworkState == TestFrameworkState.SCENARIO && !HookState.PRE.equals(hookState) || FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                    sendTestFrameworkEvent(event);
                }
            } else {
                // Otherwise: forward non-PRE TEST events, non-PRE SCENARIO events flagged as
                // Cucumber-driven, and hook events.
                boolean isCucumberDrivenScenario = testFrameworkState == TestFrameworkState.SCENARIO && !HookState.PRE.equals(hookState) && Boolean.TRUE.equals(TestFramework.getState(instance, TestFrameworkConstants.KEY_CUCUMBER_DRIVEN_SCENARIO, false));
                if (testFrameworkState == TestFrameworkState.TEST && !HookState.PRE.equals(hookState) || isCucumberDrivenScenario || FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                    sendTestFrameworkEvent(event);
                }
            }
        } else if (sdkCLIunInstance.getTestFramework().getTestFrameworks().contains("Cucumber-Junit5")) {
            // JUnit5-Cucumber: forward non-PRE SCENARIO events and hook events.
            if (testFrameworkState == TestFrameworkState.SCENARIO && !HookState.PRE.equals(hookState) || FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                sendTestFrameworkEvent(event);
            }
        } else {
            // Outside the Cucumber runs, TEST events are forwarded at every hook state, PRE
            // included.
            if (testFrameworkState == TestFrameworkState.TEST || FrameworkUtils.matchHookRegex(testFrameworkState.name())) {
                sendTestFrameworkEvent(event);
            }
        }
    }

    // gRPC call methods with @Measured annotation for performance monitoring
    @Measured(event = Events.SDK_TEST_FRAMEWORK_EVENT, stage = Stage.SINGLE)
    public void sendTestFrameworkEvent(Event event) {
        // 1. Get the SdkCLI instance
        SdkCLI sdkCLIunInstance = SdkCLI.getInstance();

        // Ensure we have a binary session ID before proceeding
        try {
            ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 2. Extract data from the event
        HashMap<String, Object> data = event.getData();
        TestFrameworkInstance instance = (TestFrameworkInstance) data.get("instance");
        // The event must carry a test instance, or this line throws. onAllEvents returns early
        // when the instance is null, so calls made from there meet this rule.
        TrackedContext ctx = instance.getContext();

        String testFrameworkName = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString();
        String testFrameworkVersion = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString();
        TestFrameworkState testFrameworkState = (TestFrameworkState) data.get("testFrameworkState");
        HookState hookState = (HookState) data.get("hookState");
        String startedAt = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_STARTED_AT, "").toString();
        String endedAt = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT, "").toString();

        // 3. Get the ObjectMapper and Execution Context details
        ObjectMapper mapper = new ObjectMapper();
        Sdk.ExecutionContext.Builder executionContextBuilder = Sdk.ExecutionContext.newBuilder();
        executionContextBuilder.setThreadId(Integer.toString(ctx.getThreadId()));
        executionContextBuilder.setProcessId(Long.toString(ctx.getProcessId()));

        // At test or scenario end, flush buffered attachments and filter the after hooks.
        boolean isSessionEnd = testFrameworkState.equals(TestFrameworkState.TEST) && hookState.equals(HookState.POST);
        boolean isScenarioEnd = testFrameworkState.equals(TestFrameworkState.SCENARIO) && hookState.equals(HookState.POST);
        // Attachments are flushed before the request is built, so they reach the server ahead of
        // the end event.
        if (isSessionEnd || isScenarioEnd) {
            ObservabilityModule obsModule = (ObservabilityModule) SdkCLI.getInstance()
                    .getModule(ObservabilityModule.MODULE_NAME);
            if (obsModule != null) {
                try {
                    obsModule.flushPendingAttachments(event);
                } catch (Throwable t) {
                    log.warn("sendTestFrameworkEvent: attachment flush failed, continuing: {}",
                            UtilityMethods.getStackTraceAsString(t));
                }
            }
            if ("java-generic".equalsIgnoreCase(testFrameworkName)) {
                VanillaJavaFramework.filterAfterHooks(instance);
            } else {
                TestNgFramework.filterAfterHooks(instance);
            }
        }

        // 4. Build the request, wrapped in a try-catch block for error handling
        Sdk.TestFrameworkEventRequest.Builder requestBuilder;
        try {
            // The uuid sent is the instance ref, not the test uuid. The event JSON serialises all
            // of the instance's data.
            requestBuilder = Sdk.TestFrameworkEventRequest.newBuilder().setBinSessionId(binSessionId).setPlatformIndex(instance.getPlatformIndex()).setTestFrameworkName(testFrameworkName).setTestFrameworkVersion(testFrameworkVersion).setTestFrameworkState(testFrameworkState.name()).setTestHookState(hookState.name()).setStartedAt(startedAt).setEndedAt(endedAt).setUuid(Integer.toString(instance.ref())).setEventJson(ByteString.copyFrom(mapper.writeValueAsBytes(instance.getAllData()))).setExecutionContext(executionContextBuilder.build())
            .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));
        } catch (JsonProcessingException jsonError) {
            log.info("sendTestFrameworkEvent: Error processing grpc request: event={}, error={}", event, jsonError.getMessage());
            throw new RuntimeException(jsonError);
        }

        // 5. Call the gRPC service
        try {
            try {
                Sdk.TestFrameworkEventResponse response = sdkCLIunInstance.service.testFrameworkEvent(requestBuilder.build());
                log.info("sendTestFrameworkEvent: event={}, response={}", event, response);
            } catch (Exception e) {
                log.info("sendTestFrameworkEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
                throw new RuntimeException(e);
            }
        } finally {
            // The hooks are reset even when the call throws, so hook state from one test never
            // carries into the next.
            if (isSessionEnd || isScenarioEnd) {
                // Reset the hooks whether or not the call succeeded
                if ("java-generic".equalsIgnoreCase(testFrameworkName)) {
                    VanillaJavaFramework.resetHooks(instance);
                } else {
                    TestNgFramework.resetHooks(instance);
                }
            }
        }
    }

    @Measured(event = Events.SDK_TEST_SESSION_EVENT, stage = Stage.SINGLE)
    public void sendTestSessionEvent(Event event) {
        // 1. Get the SdkCLI instance
        SdkCLI sdkCLIunInstance = SdkCLI.getInstance();

        // Ensure we have a binary session ID before proceeding
        try {
            ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 2. Extract data from the event
        HashMap<String, Object> data = event.getData();
        TestFrameworkInstance instance = (TestFrameworkInstance) data.get("instance");
        @SuppressWarnings("unchecked")
        List<AutomationFrameworkInstance> listAutomationInstances = (List<AutomationFrameworkInstance>) data.getOrDefault("autoInstance", new ArrayList<>());

        // OWNER-BASED LINKING (scope-gated): a Selenium driver's session is sent only while the
        // driver is bound to THIS test, i.e. it is not stopped and its owner stamp is empty
        // (shared) or this test's uuid. A driver without an owner stamp is withheld.
        final boolean ownerScopedLinking = BrowserStackConfig.getInstance() != null
                && BrowserStackConfig.getInstance().isOwnerBasedLinkingScope();
        if (!ownerScopedLinking) {
            log.debug("sendTestSessionEvent: owner-based linking scope not applied for framework={}",
                    BrowserStackConfig.getInstance() != null ? BrowserStackConfig.getInstance().getFramework() : "null");
        }
        // A skip-reported test has no owner to match, so the owner gate is bypassed for it.
        final boolean ownerGateBoundEntity = TestFramework.getState(instance,
                TestFrameworkConstants.KEY_TEST_SKIP_REPORTED, false);
        final boolean ownerGateActive = ownerScopedLinking && !ownerGateBoundEntity;
        if (ownerScopedLinking && ownerGateBoundEntity) {
            log.debug("sendTestSessionEvent: skip-reported entity \u2014 bypassing owner gate, resolving stored framework session id");
        }
        TrackedContext ctx = instance.getContext();

        String testFrameworkName = (String) TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "");
        String testFrameworkVersion = (String) TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "");
        TestFrameworkState state = (TestFrameworkState) data.get("testFrameworkState");
        HookState hookState = (HookState) data.get("hookState");
        String testUuid = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();

        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        Sdk.ExecutionContext.Builder executionContextBuilder = Sdk.ExecutionContext.newBuilder();
        executionContextBuilder.setThreadId(Integer.toString(ctx.getThreadId()));
        executionContextBuilder.setProcessId(Long.toString(ctx.getProcessId()));

        // 2. Build the request builders with static data
        Sdk.TestSessionEventRequest.Builder requestBuilder = Sdk.TestSessionEventRequest.newBuilder().setBinSessionId(binSessionId).setTestFrameworkName(testFrameworkName).setTestFrameworkVersion(testFrameworkVersion).setTestFrameworkState(state.name()).setTestHookState(hookState.name()).setTestUuid(data.containsKey("afterHookUuid") && testUuid.isEmpty() ? (String) data.get("afterHookUuid") : testUuid).setExecutionContext(executionContextBuilder.build())
                .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));

        try {
            // Capabilities of the first automation instance, if present
            if (!listAutomationInstances.isEmpty() && listAutomationInstances.get(0) != null) {
                AutomationFrameworkInstance automationInstance = listAutomationInstances.get(0);
                String capabilitiesJson = automationInstance.getCapabilitiesString();
                if (capabilitiesJson != null) {
                    requestBuilder.setCapabilities(ByteString.copyFrom(capabilitiesJson.getBytes()));
                }
            }
        } catch (Exception ex) {
            log.debug("Error while getting capabilities from driver with exception {}", UtilityMethods.getStackTraceAsString(ex));
        }

        // 3. Loop and build the list with DYNAMIC data
        // Instances whose sessions were sent (not for hook links); marked test-bound on success.
        List<AutomationFrameworkInstance> emittedInstances = new ArrayList<>();
        for (AutomationFrameworkInstance automationInstance : listAutomationInstances) {

            if (automationInstance == null) {
                continue;
            }

            String frameworkSessionId = "";
            String hubUrl = "";

            if (automationInstance instanceof SeleniumInstance) {
                // Owner gate: withhold the session id unless this driver is bound to this test.
                if (ownerGateActive) {
                    boolean stopped = AutomationFramework.getState(automationInstance, AutomationFrameworkConstants.KEY_REGISTER_STOP, false);
                    // A null stamp means onAutomationCreate never stamped this driver. That is
                    // different from "", which means shared.
                    Object ownerStamp = AutomationFramework.getState(automationInstance, AutomationFrameworkConstants.KEY_OWNER_TEST_UUID, null);
                    if (ownerStamp == null) {
                        // No owner stamp at all = unknown; withhold
                        log.debug("sendTestSessionEvent: withholding \u2014 driver has no owner stamp (unknown) ref={}", automationInstance.ref());
                        frameworkSessionId = "";
                    } else {
                        String owner = ownerStamp.toString();
                        String current = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
                        // A driver is bound to this test when it is not stopped and its owner is
                        // shared ("") or equals this test's uuid. For example, owner "u1" with
                        // current test "u2" is withheld.
                        boolean bound = !stopped && (UtilityMethods.isNullOrEmpty(owner) || owner.equals(current));
                        if (!bound) {
                            log.debug("sendTestSessionEvent: withholding \u2014 stopped={} owner=[{}] current=[{}] ref={}", stopped, owner, current, automationInstance.ref());
                        }
                        frameworkSessionId = bound ? automationInstance.getDriverSessionId() : "";
                    }
                } else {
                    // Without the owner gate, a stored framework session id takes precedence over
                    // the driver's live session id.
                    frameworkSessionId = AutomationFramework.getState(automationInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, automationInstance.getDriverSessionId()).toString();
                }

                // When load testing session is active, override with LTS session ID
                if (LoadTestUtils.isLoadTestingSession()) {
                    String ltsSessionId = LoadTestUtils.getLtsSessionId();
                    if (!UtilityMethods.isNullOrEmpty(ltsSessionId)) {
                        log.debug("sendTestSessionEvent: Overriding sessionId from LTS env var");
                        frameworkSessionId = ltsSessionId;
                    } else {
                        log.warn("sendTestSessionEvent: LTS active but BROWSERSTACK_LTS_SESSION_ID not set; using framework session id");
                    }
                }
                String defaultValue = sdkCLIunInstance.getAutomationFramework().getOptimalHubUrl();
                hubUrl = AutomationFramework.getState(automationInstance, AutomationFrameworkConstants.KEY_HUB_URL, defaultValue).toString();
                log.debug("sendTestSessionEvent: Selenium Instance - sessionId: {}, hubUrl: {}", frameworkSessionId, hubUrl);
            } else if (automationInstance instanceof PlaywrightInstance) {
                PlaywrightInstance playwrightInstance = (PlaywrightInstance) automationInstance;
                // Get sessionId from instance, default to empty string
                String defaultSession = (playwrightInstance.getSessionId() != null) ? playwrightInstance.getSessionId() : "";
                frameworkSessionId = AutomationFramework.getState(playwrightInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, defaultSession).toString();
                // Get hubUrl from instance, default to empty string
                String defaultHubUrl = (playwrightInstance.getHubUrl() != null) ? playwrightInstance.getHubUrl() : "";
                hubUrl = AutomationFramework.getState(playwrightInstance, AutomationFrameworkConstants.KEY_HUB_URL, defaultHubUrl).toString();
                log.debug("sendTestSessionEvent: Playwright Instance - sessionId: {}, hubUrl: {}", frameworkSessionId, hubUrl);
            }
            // Empty, "null" and "undefined" are all treated as no session, and the driver is left
            // out of the request.
            if (UtilityMethods.isNullOrEmpty(frameworkSessionId) || "null".equals(frameworkSessionId) || "undefined".equals(frameworkSessionId)) {
                log.info("sendTestSessionEvent: skipping automation-session integration with undefined session id (ref={})", automationInstance.ref());
                continue;
            }

            // Provider is "browserstack" for sessions on the BrowserStack hub, else "unknown_grid".
            String provider = ((Boolean) AutomationFramework.getState(
                    automationInstance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, true))
                    ? "browserstack"
                    : "unknown_grid";
            Sdk.TestSessionEventRequest.AutomationSession.Builder sessionBuilder = Sdk.TestSessionEventRequest.AutomationSession.newBuilder().setProvider(provider).setRef(Integer.toString(automationInstance.ref())).setHubUrl(hubUrl).setFrameworkSessionId(frameworkSessionId)
                    .setFrameworkName(automationInstance.frameworkName).setFrameworkVersion(automationInstance.frameworkVersion);

            // Override product and provider for load testing sessions
            if (LoadTestUtils.isLoadTestingSession()) {
                sessionBuilder.setProduct("loadTesting");
                sessionBuilder.setProvider("browserstack");
                log.debug("sendTestSessionEvent: LTS session - set product=loadTesting, provider=browserstack");
            }

            // The platform index is set once per included driver, so with several drivers the last
            // one's index is sent.
            requestBuilder.setPlatformIndex(automationInstance.getPlatformIndex());
            requestBuilder.addAutomationSessions(sessionBuilder.build());
            // Hook-link sends (afterHookUuid) do not bind the driver to the test.
            if (!data.containsKey("afterHookUuid")) {
                emittedInstances.add(automationInstance);
            }
        }

        // 4. Send the gRPC request
        try {
            Sdk.TestSessionEventResponse response = sdkCLIunInstance.service.testSessionEvent(requestBuilder.build());
            // Mark CBT session as created to prevent duplicate events from multiple hook events
            if (requestBuilder.getAutomationSessionsCount() > 0) {
                TestFramework.setState(instance, "cbt_session_created", response.getSuccess());
            }
            // Owner gate active and the server confirmed at least one session: mark the test as
            // emitted and the sent drivers as bound to it.
            if (ownerGateActive && response.getSuccess() && requestBuilder.getAutomationSessionsCount() > 0 && !data.containsKey("afterHookUuid")) {
                TestFramework.setState(instance, TestFrameworkConstants.KEY_SESSION_EMITTED, true);
                for (AutomationFrameworkInstance emittedInstance : emittedInstances) {
                    AutomationFramework.setState(emittedInstance, AutomationFrameworkConstants.KEY_TEST_BOUND, true);
                }
            }
            log.info("sendTestSessionEvent: event={}, response={}", event, response);
        } catch (Exception e) {
            log.info("sendTestSessionEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Measured(event = Events.SDK_CLI_LOG_CREATED_EVENT, stage = Stage.SINGLE)
    public void sendLogCreatedEvent(Event event) {
        // 1. Get the SdkCLI instance
        SdkCLI sdkCLIunInstance = SdkCLI.getInstance();

        // Ensure we have a binary session ID before proceeding
        try {
            ensureBinSession();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // 2. Extract the FULL data payload from the event
        HashMap<String, Object> data = event.getData();
        TestFrameworkInstance instance = (TestFrameworkInstance) data.get("instance");
        TestFrameworkState state = (TestFrameworkState) data.get("testFrameworkState");
        TrackedContext ctx = instance.getContext();

        // The log entries of this event.
        @SuppressWarnings("unchecked")
        List<HashMap<String, Object>> listLogEvents = (List<HashMap<String, Object>>) data.getOrDefault("logs", new ArrayList<>());
        // An event without logs, or with an empty list, sends nothing.
        if (listLogEvents.isEmpty()) {
            // No log entries: return early to avoid sending an empty request
            log.info("sendLogCreatedEvent: No Log Events to send");
            return;
        }

        // 4. Create the Execution Context once (shared by all log entries)
        ObjectMapper mapper = new ObjectMapper();
        Sdk.ExecutionContext.Builder executionContextBuilder = Sdk.ExecutionContext.newBuilder();
        executionContextBuilder.setThreadId(Integer.toString(ctx.getThreadId()));
        executionContextBuilder.setProcessId(Long.toString(ctx.getProcessId()));

        // 5. Build the main request with the top-level data
        Sdk.LogCreatedEventRequest.Builder requestBuilder = Sdk.LogCreatedEventRequest.newBuilder().setBinSessionId(binSessionId) // Top-level field
                .setPlatformIndex(instance.getPlatformIndex()).setExecutionContext(executionContextBuilder.build()).setClientWorkerId(String.valueOf(Thread.currentThread().getId()));

        // 6. Build a list of LogEntry objects for the 'repeated' field
        for (HashMap<String, Object> logEntry : listLogEvents) {
            try {
                // Create a LogEntry for *each* item in the 'logs' list
                // Some hooks mean that this log isn't for the currently executing test.
                String hookId = (String) logEntry.getOrDefault("hook_id", null);
                // Every entry must have kind, timestamp and level, or toString throws here. That
                // exception is not the JsonProcessingException caught below, so it fails the whole
                // send.
                Sdk.LogCreatedEventRequest.LogEntry.Builder logEntryBuilder = Sdk.LogCreatedEventRequest.LogEntry.newBuilder().setTestFrameworkName(TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "").toString()).setTestFrameworkVersion(TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "").toString()).setTestFrameworkState(state.name()).setUuid(hookId==null || hookId.isEmpty()? TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_UUID, "").toString(): hookId).setMessage(GrpcPayloadUtils.toLogMessageBytes(logEntry.get("message"), mapper)).setKind(logEntry.get("kind").toString())
                        .setTimestamp(logEntry.get("timestamp").toString()).setLevel(logEntry.get("level").toString());

                requestBuilder.addLogs(logEntryBuilder);
            } catch (JsonProcessingException jsonError) {
                log.info("sendLogCreatedEvent: Error processing grpc request: event={}, error={}", event, jsonError.getMessage());
                throw new RuntimeException(jsonError);
            }
        }

        // 7. Send the gRPC request
        try {
            Sdk.LogCreatedEventResponse response = sdkCLIunInstance.service.logCreatedEvent(requestBuilder.build());
            log.info("sendLogCreatedEvent: event={}, response={}", event, response);
        } catch (Exception e) {
            log.info("sendLogCreatedEvent: Error Sending grpc call: event={}, error={}", event, e.getMessage());
            throw new RuntimeException(e);
        }
        log.info("sendLogCreatedEvent: event={}", event);
    }
}
