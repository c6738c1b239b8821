/*
 * Hooks Percy visual snapshots into the SDK's event flow for Selenium sessions. The constructor
 * stores the Percy configuration and copies its auto-enable flag and build id into the shared
 * BrowserStackConfig. It then registers one observer that runs before each Selenium command and
 * several that run at the end of a test. In "auto" capture mode, onPreExecute takes a snapshot
 * before each command whose name is in the transform list for that mode. In "testcase" mode,
 * onPostExecute takes one snapshot per test and uses capturedTestKeys to ignore repeated
 * end-of-test hooks. Both paths pass the driver, the session name and the shared captureSession to
 * PercyUtils.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyCaptureSession;
import com.browserstack.percy.PercyUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.SeleniumInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PercyModule extends BaseModule {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyModule.class);
    public static final String MODULE_NAME = PercyModule.class.getSimpleName();
    /**
     * Held in a static field, so each construction replaces the value that every instance reads.
     */
    private static Sdk.Percy percyConfig;
    /**
     * Created before the null check, so getPercySession returns a session even when no config was
     * given.
     */
    private final PercyCaptureSession captureSession;
    /**
     * Keys of tests already captured in testcase mode. It is a concurrent key set, so when two
     * hooks race to add the same key only one add succeeds.
     */
    private final Set<String> capturedTestKeys = ConcurrentHashMap.newKeySet();
    private static final BrowserStackConfig config = BrowserStackConfig.getInstance();

    public PercyModule(Sdk.Percy percyConfig) {
        this.percyConfig = percyConfig;
        this.captureSession = new PercyCaptureSession();
        // With no config, no observers are registered, so neither capture callback ever runs for
        // this instance.
        if (percyConfig == null) {
            logger.warn("PercyConfig is null. Skipping percy capture.");
            return;
        }
        config.setPercyAutoEnabled(this.percyConfig.getIsPercyAutoEnabled());
        config.setPercyBuildId(this.percyConfig.getPercyBuildId());

        SeleniumFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.PRE, this::onPreExecute);

        // Up to three end-of-test hooks can reach onPostExecute for one test; the key set in that
        // method limits them to one snapshot.
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onPostExecute);
        TestFramework.registerObserver(TestFrameworkState.AFTER_METHOD, HookState.PRE, this::onPostExecute);

        // Cucumber on JUnit5 also captures before each AFTER_EACH hook.
        if ("Cucumber-Junit5".equalsIgnoreCase(BrowserStackConfig.getInstance().getFramework())) {
            TestFramework.registerObserver(TestFrameworkState.AFTER_EACH, HookState.PRE, this::onPostExecute);
        }
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    public PercyCaptureSession getPercySession() {
        return captureSession;
    }

    /**
     * Reports enabled whether or not a config was supplied.
     */
    public Boolean isEnabled() {
        return true;
    }

    public void onPreExecute(Event event){
        logger.debug("onPreExecute: event={} {}", event, event.getData());
        TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
        if (testFramework == null) {
            logger.debug("onPreExecute: TestFramework not available, skipping Percy capture");
            return;
        }

        TestFrameworkInstance testInstance = testFramework.getCurrentTestInstance();
        // Missing keys yield null. A null instance fails the instanceof check below, so the method
        // returns early.
        Object command = event.getData().getOrDefault("command", null);
        AutomationFrameworkInstance afInstance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if (!(afInstance instanceof SeleniumInstance)) {
            logger.debug("OnPreExecute: Not a Selenium Instance, skipping");
            return;
        }
        SeleniumInstance autoInstance = (SeleniumInstance) afInstance;
        // A snapshot needs a current test and a command that the Selenium instance accepts as
        // valid; otherwise nothing is captured.
        if (testInstance == null || autoInstance == null ||
                !autoInstance.isValidCommand(command)) {
            logger.debug("onPreExecute: Unable to capture screenshot, command={} instance={} autoInstance={}",
                    command, testInstance, autoInstance);
            return;
        }
        try {
            Object driver = autoInstance.getDriver();
            // The session name comes from the test's state. Without it or a driver there is
            // nothing to label the snapshot with, so the method returns.
            String sessionName = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_NAME ,null);
            if (driver == null || sessionName == null) {
                String actualCommandName = autoInstance.getCommandName(command);
                logger.debug("Percy pre execute failed method={} driver={} sessionName={}", actualCommandName, driver, sessionName);
                return;
            }

            // Only auto mode captures per command; testcase mode is handled at the end of the test
            // by onPostExecute.
            String percyCaptureMode = percyConfig.getPercyCaptureMode();
            if (!percyCaptureMode.equals("auto")) {
                return;
            }
            String actualCommandName = autoInstance.getCommandName(command);
            // Compares the resolved command name, not the raw command object, with the list for
            // the current mode.
            if (shouldCaptureForCommand(actualCommandName)) {
                PercyUtils.autoCapturePercyForCli(percyConfig.getPercyCaptureMode(), sessionName, captureSession, driver);
            }
        } catch (Exception e) {
            logger.debug("Percy pre execute failed with error - {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    public String getPercyCaptureMode() {
        return percyConfig.getPercyCaptureMode();
    }

    private void onPostExecute(Event event) {
        logger.info("onPostExecute: event={}", event.toString());
        // Unlike onPreExecute, this takes the test instance from the event data and the driver
        // from the tracked automation instance.
        TestFrameworkInstance testInstance = (TestFrameworkInstance) event.getData().getOrDefault("testInstance", null);
        AutomationFrameworkInstance seleniumInstance = AutomationFramework.getTrackedInstance();
        if (seleniumInstance == null) {
            logger.debug("onPostExecute: automation framework instance={}", seleniumInstance);
            return;
        }
        if (!(seleniumInstance instanceof SeleniumInstance)) {
            logger.debug("OnPostExecute: Not a Selenium Instance, skipping");
            return;
        }
        try {
            Object driver = seleniumInstance.getDriver();
            if (driver == null) {
                logger.debug("Percy post execute failed with error - driver is null");
                return;
            }
            String sessionName = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_NAME, null);
            // Any mode other than testcase returns here without capturing.
            if (percyConfig.getPercyCaptureMode().equals("testcase")) {
                // Key by test UUID, falling back to instance identity plus session name; capture once per key.
                String uniqueId = testInstance == null ? "" : String.valueOf(
                        TestFramework.getState(testInstance, TestFrameworkConstants.KEY_TEST_UUID, ""));
                String testKey = (uniqueId.isEmpty() || "null".equals(uniqueId))
                        ? (testInstance == null ? "" : System.identityHashCode(testInstance) + "|" + sessionName)
                        : uniqueId;
                // An empty key (no test instance) bypasses the set, so such calls capture every
                // time. Otherwise add returns false for a key already seen, and the method
                // returns.
                if (!testKey.isEmpty() && !capturedTestKeys.add(testKey)) {
                    logger.debug("onPostExecute: testcase snapshot already taken for {}", testKey);
                    return;
                }
            } else {
                return;
            }
            PercyUtils.autoCapturePercyForCli(percyConfig.getPercyCaptureMode(), sessionName, captureSession, driver);
        } catch (Exception e) {
            logger.debug("Percy after execute failed with error - {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    public boolean shouldCaptureForCommand(String command) {
        // Looks up the command list for the parsed capture mode. The default is an empty list, so
        // a mode with no entry captures for no command. Example: in auto mode, a command is
        // captured only if it appears in the auto entry of elementTransforms.
        return Percy.elementTransforms
                .getOrDefault(PercyCaptureMode.fromString(getPercyCaptureMode()), Arrays.asList(new String[0]))
                .contains(command);
    }
}
