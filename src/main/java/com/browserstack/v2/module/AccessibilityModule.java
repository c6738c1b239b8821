/*
 * Runs accessibility scans for Selenium and Playwright tests over the CLI. The constructor loads
 * the scan scripts from the bin session answer, reads the build uuid and token into
 * accessibilityConfig, and registers the observers. onBeforeTest stores a per-test shouldScan flag
 * in Context. onBeforeExecute, onAfterTest and runAccessibilityScan read that flag, so the scan
 * decision follows whichever test's pre-test hook ran last. Every scan and result call builds its
 * script arguments through getScanParams, which combines the test uuid with the stored build uuid
 * and token.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityPlaywrightUtils;
import com.browserstack.accessibility.AccessibilityRetryHelper;
import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilityUtilityMethods;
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
import com.browserstack.v2.instance.PlaywrightInstance;
import com.browserstack.v2.instance.SeleniumInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.microsoft.playwright.Page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Accessibility scans through the CLI: the scripts and the commands to wrap come from the bin
 * session; a scan runs before each wrapped Selenium command of a test that should be scanned, and
 * the results are saved when the test ends.
 */
public class AccessibilityModule extends BaseModule {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityModule.class);
    public static final String MODULE_NAME = "AccessibilityModule";

    /** "testhub_build_uuid" and "accessibilityToken" of this run. */
    public Map<String, Object> accessibilityConfig = new HashMap<>();

    public AccessibilityModule(Sdk.Accessibility accessibility) {
        // Scripts must be filled before any observer fires, because onBeforeExecute asks Scripts
        // which commands to wrap and the Playwright path reads its result scripts from it.
        Scripts.getInstance().parseFromJSONForCLI(accessibility);
        Map<String, Object> cliConfig = SdkCLI.getInstance().getConfig();
        // For example, when the CLI config has testhubBuildUuid set to "", the value falls back to
        // the BROWSERSTACK_TESTHUB_UUID setting.
        putSetting("testhub_build_uuid", cliConfig, "testhubBuildUuid", "BROWSERSTACK_TESTHUB_UUID");
        putSetting("accessibilityToken", cliConfig, "accessibilityToken", "ACCESSIBILITY_JWT_TOKEN");

        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onAfterTest);
        // Frameworks dispatch suite-level hooks with a null instance on app accessibility runs; they
        // open and close the hook windows scans are attributed to.
        for (TestFrameworkState state : TestFrameworkState.values()) {
            // Only states whose names match the hook pattern get the hook observers; other states
            // register nothing here.
            if (FrameworkUtils.matchHookRegex(state.name())) {
                TestFramework.registerObserver(state, HookState.PRE, this::onHookStart);
                TestFramework.registerObserver(state, HookState.POST, this::onHookEnd);
            }
        }
        // Only the PRE phase of EXECUTE is observed, so a page is scanned before a wrapped command
        // runs, never after it.
        AutomationFramework.registerObserver(AutomationFrameworkState.EXECUTE, HookState.PRE, this::onBeforeExecute);
    }

    /** From the bin session's config, else from the environment; missing values stay absent. */
    private void putSetting(String key, Map<String, Object> cliConfig, String cliKey, String envKey) {
        Object value = (cliConfig != null) ? cliConfig.get(cliKey) : null;
        // An empty CLI value counts as missing, so the environment value is used instead of an
        // empty string.
        if (value == null || value.toString().isEmpty()) {
            value = UtilityMethods.getPropertyFromEnvOrSystem(envKey);
        }
        // Values are stored as strings; a key left absent reaches getParamsForScanForCli as null
        // and is sent as "".
        if (value != null && !value.toString().isEmpty()) {
            accessibilityConfig.put(key, value.toString());
        }
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    /** Decides from the test's tags whether this test is scanned. */
    @SuppressWarnings("unchecked")
    public void onBeforeTest(Event event) {
        TestFrameworkInstance instance = (TestFrameworkInstance) event.getData().get("instance");
        if (instance == null) {
            return;
        }
        Object tags = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_TAGS, null);
        // Tests without a tag list are scanned by default; only a List goes through the tag
        // eligibility check, as a copy.
        boolean shouldScan = true;
        if (tags instanceof List) {
            shouldScan = AccessibilityUtilityMethods.checkEligibleTaggedTest(BrowserStackConfig.getInstance(),
                    new ArrayList<String>((List<String>) tags));
        }
        // The flag stays as set until the next test's onBeforeTest, and later scans and the save
        // in onAfterTest read it.
        Context.getContext().setShouldScan(shouldScan);
        logger.debug("onBeforeTest: shouldScan={} for test {}", shouldScan, getTestUuid(instance));
    }

    /** Saves the scan results of the test that ended, for the driver or page of this thread. */
    public void onAfterTest(Event event) {
        TestFrameworkInstance instance = (TestFrameworkInstance) event.getData().get("instance");
        // The driver comes from the tracked automation instance, not from the event, which carries
        // only the test instance.
        AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
        if (instance == null || automationInstance == null || automationInstance.getDriver() == null) {
            logger.debug("onAfterTest: no test or driver, nothing to save");
            return;
        }
        String testUuid = getTestUuid(instance);
        // The flag is passed on rather than checked here, so the finish helpers decide what a test
        // that is not scanned does.
        boolean shouldScan = Context.getContext().shouldScan();
        // Automation instances that are neither Playwright nor Selenium save nothing.
        if (automationInstance instanceof PlaywrightInstance) {
            AccessibilityPlaywrightUtils.finishScanningForCli(shouldScan, testUuid, automationInstance.getDriver(),
                    getScanParams("saveResults", testUuid), null);
        } else if (automationInstance instanceof SeleniumInstance) {
            AccessibilityUtils.finishScanningForCli(shouldScan, testUuid, automationInstance.getDriver(),
                    getScanParams("saveResults", testUuid), false, null);
        }
    }

    public void onHookStart(Event event) {
        TestFrameworkState state = (TestFrameworkState) event.getData().get("testFrameworkState");
        TestFrameworkInstance instance = (TestFrameworkInstance) event.getData().get("instance");
        // With a null instance, as on app runs, or no stored hook id, a random UUID is used so
        // each hook window still has an id.
        String hookUuid = (instance != null)
                ? TestFramework.getState(instance, TestFrameworkConstants.KEY_HOOK_ID, "").toString() : "";
        if (UtilityMethods.isNullOrEmpty(hookUuid)) {
            hookUuid = java.util.UUID.randomUUID().toString();
        }
        // The state name is passed as both arguments; a null state gives "" for each.
        AccessibilityUtilityMethods.onLegacyHookStart(state != null ? state.name() : "", state != null ? state.name() : "", hookUuid);
    }

    public void onHookEnd(Event event) {
        AccessibilityUtilityMethods.onLegacyHookEnd();
    }

    /** Scans before a wrapped Selenium command, while the current test is to be scanned. */
    public void onBeforeExecute(Event event) {
        Object instance = event.getData().get("instance");
        if (!(instance instanceof SeleniumInstance)) {
            return;
        }
        String commandName = ((SeleniumInstance) instance).getCommandName(event.getData().get("command"));
        // The command filter comes before the flag. A command outside the wrapped list, or a test
        // marked not to scan, returns without a scan.
        if (!Scripts.getInstance().shouldWrapCommand(commandName) || !Context.getContext().shouldScan()) {
            return;
        }
        Object driver = event.getData().get("driver");
        // Only RemoteWebDriver instances are scanned; a local driver returns here.
        if (!(driver instanceof RemoteWebDriver)) {
            return;
        }
        String testUuid = getCurrentTestUuid();
        // Without a running test there is no thTestRunUuid to attribute the scan to, so no scan is
        // made.
        if (UtilityMethods.isNullOrEmpty(testUuid)) {
            logger.debug("onBeforeExecute: no running test, not scanning before {}", commandName);
            return;
        }
        AccessibilityUtils.performScanForCli(driver, testUuid, "scan", getScanParams("scan", testUuid), false, null);
    }

    /**
     * App accessibility scan requested by the user. Returns whether a scan was dispatched, or null
     * when the driver is no remote driver (the caller then uses its own path).
     */
    public Boolean performExplicitScan(WebDriver driver, String testUuid) {
        if (!(driver instanceof RemoteWebDriver)) {
            return null;
        }
        // The literal string "null" counts as missing. For example, testUuid "null" falls back to
        // the uuid of the current test, which may itself be null.
        String uuid = !UtilityMethods.isNullOrEmpty(testUuid) && !"null".equals(testUuid) ? testUuid : getCurrentTestUuid();
        JSONObject params = getScanParams("scan", uuid);
        // The trigger key is added on top of the common parameters, and only on this manual path.
        params.put("trigger", "manual");
        Map<String, Object> response = AccessibilityUtils.performScanForCli(driver, uuid, "scan", params, true, null);
        // Returns true whenever performScanForCli returned a map and false when it returned null.
        return response != null;
    }

    /** Scans, then runs the "getResults" or "getResultsSummary" script on the Selenium driver. */
    public Object runAccessibilityScan(String script, WebDriver driver) {
        String testUuid = getCurrentTestUuid();
        // The scan runs only when the flag is set and a test is running. The result script below
        // runs either way, with its name as the method and the uuid possibly null.
        if (Context.getContext().shouldScan() && !UtilityMethods.isNullOrEmpty(testUuid)) {
            AccessibilityUtils.performScanForCli(driver, testUuid, "scan", getScanParams("scan", testUuid), false, null);
        }
        return AccessibilityRetryHelper.runWebAccessibilityResultScript(script, driver, null, false,
                getScanParams(script, testUuid));
    }

    /** Scans, then evaluates the "getResults" or "getResultsSummary" script on the page. */
    public Object runAccessibilityScanPlaywright(String script, Page page) {
        // Any name other than "getResultsSummary" selects the getResults script.
        String resultScript = "getResultsSummary".equals(script)
                ? Scripts.getInstance().getGetResultsSummary() : Scripts.getInstance().getGetResults();
        // The check comes before the scan, so a missing script also skips the scan.
        if (resultScript == null) {
            logger.debug("runAccessibilityScanPlaywright: script {} is missing", script);
            return null;
        }
        // The page is scanned here without reading the shouldScan flag or checking for a running
        // test.
        AccessibilityPlaywrightUtils.performScan(page);
        return AccessibilityPlaywrightUtils.browserStackEvaluate(page, resultScript,
                getScanParams(script, getCurrentTestUuid()));
    }

    /** Arguments of the scan scripts for one test. */
    @SuppressWarnings("unchecked")
    public JSONObject getParamsForScanForCli(String method, String testUuid, String thBuildUuid, Object a11yToken) {
        JSONObject params = new JSONObject();
        // thTestRunUuid is omitted for a null or empty uuid, while the other three keys are always
        // present. For example, method "scan" with no uuid and no settings gives thBuildUuid "",
        // thJwtToken "" and method "scan".
        if (!UtilityMethods.isNullOrEmpty(testUuid)) {
            params.put("thTestRunUuid", testUuid);
        }
        params.put("thBuildUuid", thBuildUuid != null ? thBuildUuid : "");
        params.put("thJwtToken", a11yToken != null ? a11yToken.toString() : "");
        params.put("method", method);
        return params;
    }

    private JSONObject getScanParams(String method, String testUuid) {
        // The cast holds because putSetting stores only strings; an absent key yields null.
        return getParamsForScanForCli(method, testUuid, (String) accessibilityConfig.getOrDefault("testhub_build_uuid", null),
                accessibilityConfig.getOrDefault("accessibilityToken", null));
    }

    private static String getTestUuid(TestFrameworkInstance instance) {
        // The "" default keeps toString from seeing a missing uuid as null.
        return TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
    }

    private static String getCurrentTestUuid() {
        TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
        // Null when the CLI has no test framework or no test is currently running.
        TestFrameworkInstance instance = (testFramework != null) ? testFramework.getCurrentTestInstance() : null;
        return (instance != null) ? getTestUuid(instance) : null;
    }
}
