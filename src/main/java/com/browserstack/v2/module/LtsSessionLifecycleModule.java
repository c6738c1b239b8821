package com.browserstack.v2.module;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Synthesizes a {@link TestFrameworkInstance} for plain Java {@code main()} apps
 * running in a load testing session, where no test framework (no JUnit, no TestNG)
 * registers an instance for the current thread.
 *
 * <p>This module observes {@link AutomationFrameworkState#CREATE} at
 * {@link HookState#POST} (i.e. <i>after</i> the driver has been created) and, only
 * when a load testing session is active and no real {@link TestFrameworkInstance}
 * is registered for the calling thread, installs a synthetic instance whose name is
 * taken from {@link LoadTestUtils#getLtsSessionId()}.
 */
public class LtsSessionLifecycleModule extends BaseModule {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(LtsSessionLifecycleModule.class);
    public static final String MODULE_NAME = "ltsSessionLifecycle";
    public static final String KEY_LTS_SYNTHESIZED = "lts_synthesized_session";

    public LtsSessionLifecycleModule() {
        super();
        // Registering at POST means the callback runs only after the driver exists, and each
        // constructed module registers its own callback.
        AutomationFramework.registerObserver(
                AutomationFrameworkState.CREATE,
                HookState.POST,
                this::onDriverCreated);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Installs a synthetic {@link TestFrameworkInstance} for the current
     * thread/process in response to a driver-creation event.
     *
     * <p>Does nothing outside a load testing session, or when a real test framework
     * instance is already registered for the current thread. A previously synthesized
     * instance is replaced. Any failure is logged as a warning and never aborts the
     * caller.
     */
    public void onDriverCreated(Event event) {
        try {
            if (!LoadTestUtils.isLoadTestingSession()) {
                return;
            }

            TestFrameworkInstance existing = TestFramework.getInstanceForCurrentThread();
            if (existing != null) {
                // Only instances carrying this module's marker are replaced; the FALSE default
                // means any instance a real test framework registered is left untouched.
                if (!Boolean.TRUE.equals(TestFramework.getState(existing, KEY_LTS_SYNTHESIZED, Boolean.FALSE))) {
                    logger.debug("LtsSessionLifecycle: real test framework instance already present, skipping synthesis");
                    return;
                }
                logger.debug("LtsSessionLifecycle: replacing stale synthesized instance from previous driver session");
            }

            Integer pid = UtilityMethods.getCurrentProcessId();
            Integer tid = UtilityMethods.getCurrentThreadId();
            // The string pid + tid hashes the same on every call from one thread of one process,
            // so a replacement lands on the same context key. For example, pid 4021 and tid 7 give
            // "40217".
            TrackedContext context = TrackedInstance.createContext(String.valueOf(pid.toString() + tid.toString()));

            // Fall back to a random name when no session id is configured.
            String ltsSessionId = LoadTestUtils.getLtsSessionId();
            // An empty session id counts as missing. A random name differs on every driver
            // creation, so replacements then change names.
            String sessionName = ltsSessionId != null && !ltsSessionId.isEmpty()
                    ? ltsSessionId : "lts-session-" + UUID.randomUUID();

            TestFrameworkInstance synthetic = new TestFrameworkInstance(
                    context,
                    Collections.singletonList("java-generic"),
                    new HashMap<String, String>() {{
                        put("java-generic", "");
                    }},
                    TestFrameworkState.TEST,
                    HookState.PRE);

            // Write the test-framework keys up-front in one call. The identifier keys
            // (KEY_TEST_ID / KEY_TEST_NAME / KEY_TEST_RERUN_NAME / KEY_AUTOMATE_SESSION_NAME)
            // carry the same sessionName so any reader sees a consistent identifier.
            Map<String, Object> initialEntries = new HashMap<>();
            initialEntries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, "java-generic");
            initialEntries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, "");
            initialEntries.put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
            // A fresh UUID on every synthesis, so a replaced instance never shares a test UUID
            // with the one before it, even when the session name stays the same.
            initialEntries.put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
            initialEntries.put(TestFrameworkConstants.KEY_TEST_ID, sessionName);
            initialEntries.put(TestFrameworkConstants.KEY_TEST_NAME, sessionName);
            initialEntries.put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, sessionName);
            initialEntries.put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, sessionName);
            // KEY_TEST_RESULT starts as the default result.
            initialEntries.put(TestFrameworkConstants.KEY_TEST_RESULT,
                    TestFrameworkConstants.DEFAULT_TEST_RESULT);
            // The marker that the check above looks for. Without it, the next driver creation in
            // this thread would take this instance for a real one and stop replacing it.
            initialEntries.put(KEY_LTS_SYNTHESIZED, Boolean.TRUE);
            TestFramework.setInstanceEntries(synthetic, initialEntries);
            // Mirror the runtime platform index onto the state map.
            TestFramework.setState(synthetic,
                    TestFrameworkConstants.KEY_PLATFORM_INDEX, synthetic.getPlatformIndex());
            // Registered only after its entries and platform index are written, so a lookup
            // through the thread mapping finds the keys already present.
            TestFramework.setInstanceWithThreadId(context, synthetic);

            logger.info("LtsSessionLifecycle: synthesized TestFrameworkInstance for plain Java main() LTS session: "
                    + "name={} pid={} tid={}", sessionName, pid, tid);
        } catch (Throwable t) {
            logger.warn("LtsSessionLifecycle: synthesis failed (continuing without LTS-synthesized test row): {}",
                    t.getMessage());
        }
    }

}
