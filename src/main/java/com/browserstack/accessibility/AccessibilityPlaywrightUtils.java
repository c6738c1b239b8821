/*
 * Runs accessibility scans on Playwright pages and fetches their results, taking one of two paths:
 * while the SDK CLI is running outside a Gauge run, the work goes to the AccessibilityModule;
 * otherwise scripts held by Scripts are evaluated in the page. browserStackEvaluate wraps each
 * script in a promise and appends its resolve callback to the arguments, so page.evaluate returns
 * only once the script calls that callback. getResults and getResultsSummary call performScan
 * before reading results. performScan uses the shared Context scan-started flag to skip a scan
 * while one is in progress, and finishScanningForCli runs a final scan, saves results and then
 * resets the Context.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.gaugeHub.GaugeEventsHub;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.PlaywrightDriverMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.module.AccessibilityModule;
import com.microsoft.playwright.Page;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class AccessibilityPlaywrightUtils {

    /**
     * Shared config singleton, read only to decide whether the session is an accessibility
     * automation session.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    /**
     * Holds the injected scripts; any getter may return null, and each caller then skips its step
     * instead of evaluating.
     */
    private static Scripts scripts = Scripts.getInstance();
    /**
     * User-facing messages go to stdoutLogger, while internal diagnostics use logger.
     */
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityPlaywrightUtils.class);

    /**
     * Never returns null: a null or closed page, a CLI error, a non-accessibility session, a
     * missing script or a failed evaluation all yield the empty list created here.
     */
    public static ArrayList<Map<String, Object>> getResults(Page page) {
        ArrayList<Map<String, Object>> results = new ArrayList<>();
        // Check if page is null or closed
        if (page == null || page.isClosed()) {
            logger.warn("getResults: page is null or closed");
            return results;
        }
        try {
            // CLI mode detection and delegation
            if (SdkCLI.getInstance().isRunning() && !GaugeEventsHub.isGaugeRun()) {
                logger.debug("getResults: CLI mode detected, delegating to AccessibilityModule");
                AccessibilityModule accessibilityModule = (AccessibilityModule) SdkCLI.getInstance().getModule("AccessibilityModule");
                Object resultObj = accessibilityModule.runAccessibilityScanPlaywright("getResults", page);
                if (resultObj != null) {
                    // A list from the module is returned as is, a single map becomes a one-element
                    // list, and any other type leaves the list empty.
                    if (resultObj instanceof ArrayList) {
                        results = (ArrayList<Map<String, Object>>) resultObj;
                    } else if (resultObj instanceof Map) {
                        results.add((Map<String, Object>) resultObj);
                    }
                    logger.debug("getResults: results found after accessibility scan");
                } else {
                    logger.debug("getResults: No results found after accessibility scan");
                }
                return results;
            }
        } catch (Throwable anotherTh) {
            logger.error("getResults: Error in CLI mode", anotherTh);
            return results;
        }
        // Original SDK mode
        if(AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && AccessibilityPlaywrightScanHandler.isPageCompatibleForAccessibility(page, false) && Context.getContext().shouldScan()) {

            if(scripts.getGetResults() == null) {
                logger.debug("Skipping get results, script is missing");
                return results;
            }

            try {
                logger.debug("Performing scan before getting results");
                // Scanning first makes the results cover the page's current state; performScan may
                // still skip silently, for example while another scan is marked as started.
                performScan(page);
                // If evaluation or the cast throws, the assignment never happens and results stays
                // empty.
                results = (ArrayList<Map<String, Object>>) browserStackEvaluate(page, scripts.getGetResults(), null);
            } catch (Exception e) {
                stdoutLogger.error("No accessibility results were found.");
            }
        } else {
            stdoutLogger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results.");
        }
        return results;
    }

    /**
     * Works like getResults but returns a map; in CLI mode a non-Map result from the module is
     * dropped and the empty map is returned.
     */
    public static Map<String, Object> getResultsSummary(Page page) {
        Map<String, Object> result = new HashMap<>();
        // Check if page is null or closed
        if (page == null || page.isClosed()) {
            logger.warn("getResultsSummary: page is null or closed");
            return result;
        }
        try {
            // CLI mode detection and delegation
            if (SdkCLI.getInstance().isRunning() && !GaugeEventsHub.isGaugeRun()) {
                logger.debug("getResultsSummary: CLI mode detected, delegating to AccessibilityModule");
                AccessibilityModule accessibilityModule = (AccessibilityModule) SdkCLI.getInstance().getModule("AccessibilityModule");
                Object resultObj = accessibilityModule.runAccessibilityScanPlaywright("getResultsSummary", page);
                if (resultObj != null) {
                    if (resultObj instanceof Map) {
                        result = (Map<String, Object>) resultObj;
                    }
                    logger.debug("getResultsSummary: results found after accessibility scan");
                } else {
                    logger.debug("getResultsSummary: No results found after accessibility scan");
                }
                return result;
            }
        } catch (Throwable another) {
            logger.error("getResultsSummary: Error in CLI mode", another);
            return result;
        }
        // Original SDK mode
        if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig) && AccessibilityPlaywrightScanHandler.isPageCompatibleForAccessibility(page, false) && Context.getContext().shouldScan()) {

            if(scripts.getGetResultsSummary() == null) {
                logger.debug("Skipping get results summary, script is missing");
                return result;
            }
            try {
                logger.debug("Performing scan before getting results summary");
                performScan(page);
                // A failed evaluation or cast leaves result as the empty HashMap.
                result = (Map<String, Object>) browserStackEvaluate(page, scripts.getGetResultsSummary(), null);
            } catch (Exception e) {
                stdoutLogger.error("No accessibility summary was found.");
            }
        } else {
            stdoutLogger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results summary.");
        }
        return result;
    }

    /**
     * obj must be a Playwright Page. With arg {"a":1} the evaluated text is (function
     * (...bstackSdkArgs) {return new Promise((resolve, reject) =>
     * {bstackSdkArgs.push(resolve);SCRIPT})})({"a":1}), so bstackSdkArgs[0] is the object,
     * bstackSdkArgs[1] is resolve, and evaluate yields whatever the script passes to resolve.
     */
    public static Object browserStackEvaluate(Object obj, String script, JSONObject arg){
        Page page = (Page) obj;
        StringBuilder finalArg = new StringBuilder();
        // A null arg becomes an empty JSONObject, so the wrapper always receives one object
        // argument, serialized as {}.
        JSONObject uArgs = Optional.ofNullable(arg).orElse(new JSONObject());

        finalArg.append("(function (...bstackSdkArgs) {");
        finalArg.append("return new Promise((resolve, reject) => {");
        finalArg.append("bstackSdkArgs.push(resolve);");
        // A plain text replace of every occurrence, so a script that reads arguments[0] and calls
        // arguments[arguments.length - 1] gets the user args and the resolve callback.
        finalArg.append(script.replace("arguments", "bstackSdkArgs"));
        finalArg.append("})})(");
        finalArg.append(uArgs);
        finalArg.append(")");

        return page.evaluate(finalArg.toString());
    };

    /**
     * Scans the current Playwright page only when some entry in the commands-to-wrap list has
     * library "playwright" and a name exactly equal to cmd.
     */
    @SuppressWarnings("unchecked")
    public static void handleSendMessageAsync(String cmd) {

        if(!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
            return;
        }

        JSONArray commandsToWrap =  Scripts.getInstance().getCommandsToWrap();

        String cName = cmd;

        boolean scanRequired = commandsToWrap.stream().anyMatch((c) -> {
            // Each entry is cast to JSONObject; an entry with another library, or one whose name
            // differs, does not trigger a scan.
            JSONObject command = (JSONObject) c;
            String library = (String) command.get("library");
            String name = (String) command.get("name");
            if("playwright".equals(library) && cName.equals(name)) {
                return true;
            }
            return false;
        });

        if(scanRequired) {
            logger.debug("Performing scan for " + cmd);
            performScan(PlaywrightDriverMap.getCurrentPlaywrightPage(), cmd);
        } else {
            logger.debug("Scan not required for " + cmd);
        }
    }

    /**
     * Sends the saved platform details, stores this test's platform details on the current page,
     * and then signals the start of accessibility scanning.
     */
    public static void sendDetailsAndStartAllyScan() {

        if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
            logger.debug("Accessibility Automation is not enabled.");
            return;
        }

        // Send the platform details stored in the playwright details file
        {
            String detailsPath = PlaywrightUtils.getPlaywrightDetailsPath();
            try {
                // A missing or unreadable details file is only logged at debug level; the steps
                // below still run.
                String details = new String(Files.readAllBytes(Paths.get(detailsPath)));
                PlaywrightUtils.sendPlatformDetails(details);
            } catch (Throwable other) {
                logger.debug(String.format("Unable to read playwright platform details from: %s, with exception: %s", detailsPath, UtilityMethods.getStackTraceAsString(other)));
            }
        }

        PlaywrightCurrentPage currentPage = PlaywrightDriverMap.getCurrentPage();
        // Details are looked up by the test UUID bound to the current thread.
        currentPage.setPlatformDetails(PlaywrightUtils.getPlatformDetailsForTest(CurrentTestMap.getTestForCurrentThread()));

        AccessibilityUtilityMethods.onAccessibilityScanStart(null);
    }

    /**
     * Only a non-null but closed page returns here; a null page goes on to the compatibility
     * check. libraryId is used only in the trace log.
     */
    public static void performScan(Page page, String libraryId) {
        // Check if page is null or closed
        if (page != null && page.isClosed()) {
            logger.debug("performScan: Playwright page not found or the page is closed, pwPage: " + page);
            return;
        }

        if(! AccessibilityPlaywrightScanHandler.isPageCompatibleForAccessibility(page, true)) {
            return;
        }

        Context context = Context.getContext();

        // Skips while the shared Context says a scan is already started, which stops a nested call
        // from starting a second scan, and skips tests marked as not to be scanned.
        if(context.isA11yScanStarted() || !context.shouldScan()) {
            logger.debug(String.format("Not performing accessibility scan, because scan is not started or test should not be scanned, isA11yScanStarted: %s and shouldScan: %s", context.isA11yScanStarted(), context.shouldScan()));
            return;
        }

        JSONObject uArgs;

        String accessibilityUUID;
        // In CLI mode the test UUID comes from the test framework state, defaulting to an empty
        // string, and the build UUID and token come from the module's accessibility config.
        if(SdkCLI.getInstance().isRunning() && !GaugeEventsHub.isGaugeRun()) {
            AutomationFramework.getTrackedInstance();
            TestFrameworkInstance testInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
            AccessibilityModule accessibilityModule = (AccessibilityModule) SdkCLI.getInstance().getModule("AccessibilityModule");
            accessibilityUUID = TestFramework.getState(testInstance, TestFrameworkConstants.KEY_TEST_UUID, "").toString();
            uArgs = accessibilityModule.getParamsForScanForCli("scan", accessibilityUUID, (String) accessibilityModule.accessibilityConfig.getOrDefault("testhub_build_uuid", null), accessibilityModule.accessibilityConfig.getOrDefault("accessibilityToken", null));
        } else {
            // Outside CLI mode the UUID bound to the current thread supplies both the extension
            // data and the UUID checked below.
            String currentTestUUID = CurrentTestMap.getTestForCurrentThread();
            uArgs = AccessibilityUtilityMethods.getAccessibilityDataForExtension(currentTestUUID);
            accessibilityUUID = currentTestUUID;
        }

        logger.trace("Performing scan for " + libraryId + " shouldScan: " + context.shouldScan());


        if(scripts.getPerformScan() == null) {
            logger.debug("Skipping perform scan, script is missing");
            return;
        }

        // The literal text "null" is treated the same as a missing UUID.
        if(accessibilityUUID == null || accessibilityUUID.equals("null")) {
            logger.debug("Skipping saving results, no running test found");
            return;
        }

        try {
            // The flag is set before evaluation so that a scan triggered while this one runs is
            // skipped.
            context.setA11yScanStarted(true);
            logger.debug("Accessibility extension data for current test " + String.valueOf(uArgs));
            browserStackEvaluate(page, scripts.getPerformScan(), uArgs);
        } catch (Exception e) {
            logger.debug("Error in performing scan - accessibility - " + String.valueOf(e));
        }

        // Reached after both success and a caught exception, so later commands can scan again.
        Context.getContext().setA11yScanStarted(false);
    }

    /**
     * Same scan without a library id, which only changes the trace log text.
     */
    public static void performScan(Page page) {
        performScan(page, null);
    }

    /**
     * Hands off to performScan, which builds its own scan arguments; the token becomes the library
     * id that performScan shows in its trace log.
     */
    public static void performScanForCli(Object obj, String accessibilityUUID, String accessibilityToken, JSONObject uArgs, Integer modulesCount) {
        logger.info("performScanForCli: starting scan for method={}, testUuid={}", accessibilityToken, accessibilityUUID);
        Page page = (Page) obj;
        // Check if page is null or closed
        if (page == null || page.isClosed()) {
            logger.debug("performScanForCli: page is null or closed");
            return;
        }

        performScan(page, accessibilityToken);
    }

    /**
     * Guards run in order (save script present, UUID present, page open); with enabled false
     * nothing is scanned or saved, yet the Context is still reset.
     */
    public static void finishScanningForCli(boolean enabled, String accessibilityUUID, Object obj, JSONObject uArgs, Integer modulesCount) {
        logger.info("finishScanningForCli: testUuid={}, enabled={}", accessibilityUUID, enabled);
        try {
            Page page = (Page) obj;
            if (Scripts.getInstance().getSaveTestResults() == null){
                logger.debug("finishScanningForCli: script is missing for saveResults");
                return;
            }
            if (accessibilityUUID == null || accessibilityUUID.equals("null")) {
                logger.debug("finishScanningForCli: no running test found");
                return;
            }
            if (page == null || page.isClosed()) {
                logger.warn("finishScanningForCli: page is null or closed");
                return;
            }
            // A null uArgs throws here; the outer catch logs it and the finally block still resets
            // the Context.
            logger.debug("finishScanningForCli: Accessibility extension data: {}", uArgs.toString());
            if (enabled) {
                logger.debug("finishScanningForCli: Performing final scan before saving results");
                // A last scan before saving makes the saved results include the page's final
                // state.
                performScan(page, "scan");

                logger.debug("finishScanningForCli: Running Save results for Accessibility testing");
                try {
                    String saveResultsScript = Scripts.getInstance().getSaveTestResults();
                    if (saveResultsScript != null) {
                        browserStackEvaluate(page, saveResultsScript, uArgs);
                        logger.info("finishScanningForCli: Successfully saved accessibility results");
                    } else {
                        logger.error("finishScanningForCli: saveResults script is null");
                    }
                } catch (Exception e) {
                    logger.error("finishScanningForCli: Unable to save accessibility results", e);
                }

                logger.info("finishScanningForCli: Accessibility testing for this test case has ended");
            }
        } catch (Exception e) {
            logger.error("finishScanningForCli: Unable to mark test finish for accessibility", e);
        } finally {
            // Runs after every return and exception above, so the next test starts with a fresh
            // Context.
            Context.resetContext();
        }
    }
}
