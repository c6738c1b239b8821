/*
 * Rewrites the capabilities of a Selenium remote driver while it is being created, and records the
 * driver once it exists. getBeforeInitPatches builds Java source snippets that use the $1 and $2
 * placeholders as the command executor and the capabilities. Those snippets call beforeDriverInit
 * and addNonBStackInfraA11yCapabilities, and afterDriverInit runs once the driver is built. There
 * are two paths. When SdkCLI is running, getFinalDriverCaps takes the capabilities from the CLI
 * automation framework and persistDriverInstance reports the new driver. Otherwise the static
 * capsUtils helper is chosen by Selenium version and edits the capabilities locally, so
 * beforeDriverInit must run before the helpers that use it.
 */
package com.browserstack.selenium;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.instrumentation.Instrumentation;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.selenium.utils.OverrideLoadTestingChromeOptionsHelper;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Listener;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumHandler {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumHandler.class);
    private static final BrowserStackConfig config = BrowserStackConfig.getInstance();

    /**
     * Helper for the local path, assigned only in beforeDriverInit when the CLI is not running.
     * copyCapabilities, setBStackOptions and addBstackCapabilities dereference it, so calling them
     * before that assignment fails. Being static, it is shared by all threads and replaced on
     * every local-path driver init.
     */
    private static SeleniumInterface capsUtils;

    /**
     * CLI path: raises the CREATE/PRE event with the raw command and caps, then returns the
     * capabilities the framework holds. Any exception is logged and null is returned. The returned
     * DriverInitCaps may carry null capabilities when the framework has none.
     */
    public static DriverInitCaps getFinalDriverCaps(CommandExecutor command, Capabilities caps) {
        try {
            HashMap<String, Object> args = new HashMap<>();
            final SdkCLI sdkCLI = SdkCLI.getInstance();
            args.put("hook", "PRE");
            args.put("frameworkState", "CREATE");
            args.put("command", command);
            args.put("caps", caps);

            // If the CLI holds a framework other than selenium, a SeleniumFramework is installed
            // first. Its hub URL comes from the CLI config, or is the empty string when that
            // config is null or has no hubUrl key.
            if (!sdkCLI.isValidAutomationFramework("selenium")) {
                logger.debug("[getFinalDriverCaps] Invalid Automation Framework Initialized, resetting Automation Framework..");
                SeleniumFramework seleniumFramework = new SeleniumFramework(
                    "selenium",
                    config.getSeleniumVersion(),
                    UtilityMethods.getPlatformIndex(),
                    sdkCLI.getConfig() != null ? sdkCLI.getConfig().getOrDefault("hubUrl", "").toString() : ""
                );
                sdkCLI.setAutomationFramework(seleniumFramework);
            }

            sdkCLI.getAutomationFramework().trackEvent(AutomationFrameworkState.CREATE, HookState.PRE, args);
            // Records, from the sdkDriverHandling capability, whether the SDK handles this driver,
            // with true passed as the fallback argument.
            BrowserStackDriverMap.addToSdkStatusThreadMap(UtilityMethods.isTrue(caps.getCapability("sdkDriverHandling"), true));

            Capabilities driverCaps;
            Integer driverInitCount = sdkCLI.getAutomationFramework().getDriverInitCount();
            logger.debug("getFinalDriverCaps: driverInitCount = " + driverInitCount);
            // The init count picks the caps: 0 uses the primary driver caps, and n > 0 uses the
            // secondary list at n - 1. For example, a count of 2 reads the second secondary entry.
            // An index past the list's end throws and falls to the catch, which returns null.
            if (driverInitCount > 0) {
                driverCaps = (Capabilities) sdkCLI.getAutomationFramework().getSecondaryDriversCaps().get(driverInitCount - 1);
            } else {
                driverCaps = (Capabilities) sdkCLI.getAutomationFramework().getDriverCaps();
            }

            // Apply LTS ChromeOptions override in the CLI flow
            if (LoadTestUtils.isLoadTestingSession()) {
                if (driverCaps != null) {
                    try {
                        UtilityMethods.printLogFromPatch("[getFinalDriverCaps]: cli caps before LTS inject=" + new ObjectMapper().writeValueAsString(driverCaps.asMap()));
                    } catch (Throwable t3) {
                        logger.debug("[getFinalDriverCaps]: unable to serialize cli caps before inject: {}", UtilityMethods.getStackTraceAsString(t3));
                    }
                    try {
                        driverCaps = com.browserstack.selenium.utils.OverrideLoadTestingChromeOptionsHelper.inject(config, driverCaps);
                    } catch (Throwable t2) {
                        logger.debug("[getFinalDriverCaps]: LTS ChromeOptions inject failed: {}", UtilityMethods.getStackTraceAsString(t2));
                    }
                    try {
                        UtilityMethods.printLogFromPatch("[getFinalDriverCaps]: final caps after LTS inject=" + new ObjectMapper().writeValueAsString(driverCaps.asMap()));
                    } catch (Throwable t4) {
                        logger.debug("[getFinalDriverCaps]: unable to serialize final caps after inject: {}", UtilityMethods.getStackTraceAsString(t4));
                    }
                }
            }

            if (driverCaps == null) {
                logger.debug("Error capabilities are null");
            }

            // If this method returns null instead, the patch's read of driverInitCaps.capabilities
            // throws inside its try, which logs the error and leaves $2 as it was.
            return new DriverInitCaps(command, driverCaps);
        } catch (Exception e) {
            logger.debug("Error while getting driver capabilities with error: {}", UtilityMethods.getStackTraceAsString(e));
        }
        return null;
    }

    /**
     * Returns true only when a tracked instance exists and holds a non-null driver. Any throwable
     * is logged and counted as no active driver.
     */
    private static boolean hasActiveTrackedDriver() {
        try {
            final com.browserstack.v2.instance.AutomationFrameworkInstance instance =
                AutomationFramework.getTrackedInstance();
            return instance != null && instance.getDriver() != null;
        } catch (Throwable t) {
            logger.debug("hasActiveTrackedDriver: failed to check tracked driver: {}",
                UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }

    /**
     * Entry point called from the pre-init patch with the executor and caps of the driver being
     * built. It returns the executor together with the capabilities that the patch writes back
     * into $2.
     */
    public static DriverInitCaps beforeDriverInit(CommandExecutor command, Capabilities caps) {
        if (SdkCLI.getInstance().isRunning()) {
            // Quit any existing session before creating the next one, except when
            // additional platforms are configured or a tracked driver is already active
            // (concurrent driver creation).
            boolean isMultiDriver = BrowserStackConfig.getInstance().getAdditionalPlatforms() != null
                && !BrowserStackConfig.getInstance().getAdditionalPlatforms().isEmpty();
            boolean hasActiveTrackedDriver = hasActiveTrackedDriver();
            // The previous CLI session is quit only for a single-platform run with no tracked
            // driver. With additional platforms, or a live tracked driver, the earlier session is
            // kept.
            if (!isMultiDriver && !hasActiveTrackedDriver) {
                UtilityMethods.quitWebDriverForCLIFlow();
            } else {
                logger.debug("beforeDriverInit: skipping pre-create driver quit "
                    + "(isMultiDriver={}, hasActiveTrackedDriver={}) \u2014 treating as concurrent driver, preserving active session",
                    isMultiDriver, hasActiveTrackedDriver);
            }
            return getFinalDriverCaps(command, caps);
        }
        // The helper is chosen by comparing the configured Selenium version with 3.5.0: the
        // mutable-capabilities helper for the larger side, the desired-capabilities helper
        // otherwise.
        if (UtilityMethods.isComparableVersionLarge(config.getSeleniumVersion(), "3.5.0")) {
            capsUtils = new SeleniumMutableCapsUtils();
        } else {
            capsUtils = new SeleniumDesiredCapsUtils();
        }

        Object sdkStatus = caps.getCapability("sdkDriverHandling");
        ArrayList<String> delCaps = new ArrayList<>();
        // sdkDriverHandling is listed for removal so the copied capabilities no longer carry it.
        // The original value is still kept in sdkStatus for the checks below.
        if (sdkStatus != null) {
            delCaps.add("sdkDriverHandling");
        }

        // For versions that compare small against 3.3.0, the remote server URL is stored for this
        // thread when test hub events apply. If reading it throws, the thread's entry is removed
        // so no stale URL is left.
        boolean seleniumAtMost330 = UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.3.0");
        if (seleniumAtMost330 && TestHubUtils.shouldProcessEventForTesthub()) {
            try {
                if (command instanceof HttpCommandExecutor) {
                    BrowserStackDriverMap.addToRemoteServerURLMap(UtilityMethods.getCurrentThreadId(), String.valueOf(((HttpCommandExecutor) command).getAddressOfRemoteServer()));
                }
            } catch (Throwable t) {
                BrowserStackDriverMap.removeFromRemoteServerURLMap(UtilityMethods.getCurrentThreadId());
            }
        }


        // The copy is made before the SDK-enabled check, so the disabled path also returns
        // capabilities without the sdkDriverHandling key.
        Capabilities newCaps = copyCapabilities(caps, delCaps);
        BrowserStackDriverMap.addToSdkStatusThreadMap(UtilityMethods.isTrue(sdkStatus, true));

        // Stop here when the SDK is disabled for this driver
        if (!UtilityMethods.isTrue(sdkStatus, true)) {
            logger.debug("beforeDriverInit: SDK disabled returning");
            Instrumentation.getInstance().incrementSDKDisabledDriversCount();
            return new DriverInitCaps(command, newCaps);
        }

        logger.debug("beforeDriverInit: SDK enabled. Thread ID: {}", UtilityMethods.getCurrentThreadId());

        // Boolean.TRUE.equals treats a null override setting as off, here and in the two later
        // load-testing checks.
        if (Boolean.TRUE.equals(config.getOverrideLoadTesting())) {
            try {
                UtilityMethods.printLogFromPatch("DBG(beforeDriverInit): incoming capabilities raw=" + new ObjectMapper().writeValueAsString(caps.asMap()));
            } catch (Throwable t2) {
                logger.debug("DBG(beforeDriverInit): unable to serialize incoming caps: {}", UtilityMethods.getStackTraceAsString(t2));
            }
        }

        // If TestOps is in play but we haven't detected app-automate yet, try to detect from incoming caps
        if (!config.shouldPatch() && config.isTestOpsSession()
                && !config.isAppAutomateSession() && !config.isAppAutomateDetectedAtRuntime()) {
            // Either app or appium:app in the request marks the config as app-automate detected at
            // runtime. Failures are only logged.
            try {
                boolean appDetected = (caps != null)
                        && (caps.getCapability("app") != null
                        || caps.getCapability("appium:app") != null);
                if (appDetected) {
                    logger.debug("beforeDriverInit: detected app/appium:app in request caps; marking app-automate at runtime");
                    config.setAppAutomateDetectedAtRuntime(true);
                }
            } catch (Throwable t) {
                logger.debug("beforeDriverInit: app-cap detection failed: {}", UtilityMethods.getStackTraceAsString(t));
            }
        }

        // Trigger deferred launchBuild if appropriate
        try {
            // A failure to trigger the deferred build is logged and swallowed, so driver creation
            // goes on.
            Listener.getInstance().triggerDeferredLaunchBuildIfPending();
        } catch (Throwable t) {
            logger.debug("beforeDriverInit: failed to trigger deferred launchBuild: {}", UtilityMethods.getStackTraceAsString(t));
        }

        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWd;
        // The assignment inside the condition only happens when patching is on. The current
        // thread's earlier TestNG driver is then quit before the new one is created.
        if (config.shouldPatch()
                && (testNgCurrentRemoteWd = BrowserStackDriverMap.getTestNGCurrentThreadDriver()) != null) {
            logger.debug("Quitting webdriver: " + testNgCurrentRemoteWd);
            testNgCurrentRemoteWd.quitWebDriver();
        }

        // For accessibility-only W3C runs on the newer side of 3.3.0, the Chrome args from
        // goog:chromeOptions are stored in the config. A cast failure on an unexpected shape is
        // caught and logged.
        if (!seleniumAtMost330 && config.getUseW3C() && config.onlyAccessibilityEnabled()) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> chromeOptionsMap = (Map<String, Object>) caps.getCapability("goog:chromeOptions");

                if (chromeOptionsMap != null && !chromeOptionsMap.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    List<String> commandLineArgs = (List<String>) chromeOptionsMap.get("args");
                    config.setChromeOptionsArgs(commandLineArgs);
                }
            } catch (Throwable t) {
                logger.debug(
                    "Exception while setting ChromeOptions: "
                        + UtilityMethods.getStackTraceAsString(t)
                );
            }
        }

        // Apply LTS ChromeOptions override (direct construction path)
        if (Boolean.TRUE.equals(config.getOverrideLoadTesting())) {
            // Unlike the CLI path, this inject is not wrapped in its own try. An exception leaves
            // beforeDriverInit, and the patch's catch then leaves $2 unchanged.
            newCaps = com.browserstack.selenium.utils.OverrideLoadTestingChromeOptionsHelper.inject(config, newCaps);
        }

        // Runs after the LTS inject, so the BrowserStack additions are applied on top of the
        // injected Chrome options.
        newCaps = addBstackCapabilities(command, newCaps);
        if (Boolean.TRUE.equals(config.getOverrideLoadTesting())) {
            try {
                UtilityMethods.printLogFromPatch("DBG(beforeDriverInit): final newCaps=" + new ObjectMapper().writeValueAsString(newCaps.asMap()));
            } catch (Throwable t3) {
                logger.debug("DBG(beforeDriverInit): unable to serialize final caps: {}", UtilityMethods.getStackTraceAsString(t3));
            }
        }
        return new DriverInitCaps(command, newCaps);
    }

    /**
     * Returns the snippets in order of use. The beforeDriverInit call always comes first and the
     * non-BrowserStack accessibility call always comes last. The capability snippets in between
     * depend on the CLI state and the config.
     */
    public static List<String> getBeforeInitPatches() {
        boolean seleniumAtMost330 = UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.3.0");
        ArrayList<String> result = new ArrayList<String>();

        StringBuilder patch = new StringBuilder();
        // The generated code wraps the beforeDriverInit call in PerformanceTester start and end
        // marks. On any throwable it records a failed end and logs through logExceptionFromPatch,
        // so driver construction is not interrupted.
        patch.append("String label = \"").append(Events.SDK_DRIVER_GET.toString()).append("\";\n");
        patch.append("String randomLabel = com.browserstack.monitoring.MeasureAspect.getRandomizedLabel(label);\n");
        patch.append("try {\n");
        patch.append("    com.browserstack.monitoring.PerformanceTester.mark(randomLabel+\":start\");\n");

        patch.append("String label = \"sdk:driver:pre-initialization\";\n");
        patch.append("String randomLabel = com.browserstack.monitoring.MeasureAspect.getRandomizedLabel(label);\n");
        patch.append("com.browserstack.monitoring.PerformanceTester.mark(randomLabel+\":start\");\n");
        patch.append("com.browserstack.selenium.DriverInitCaps driverInitCaps = com.browserstack.selenium.SeleniumHandler.beforeDriverInit($1, $2);\n");
        patch.append("$2 = driverInitCaps.capabilities;\n");
        patch.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", true, null, null, null, null);\n");
        patch.append("} catch (java.lang.Throwable e) {\n");
        patch.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", false, e.toString(), null, null, null);\n");
        patch.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
        patch.append("} \n");
        patch.append("com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", true, null, null, null, null);\n");

        result.add(SeleniumPatchUtils.wrapWithTryCatch(patch.toString()));

        // Capability-editing snippets are only added when the CLI is not running, because the CLI
        // path supplies its capabilities through getFinalDriverCaps.
        if (!SdkCLI.getInstance().isRunning()) {
            // The accessibility caps snippet is added only when BrowserStack automation is off for
            // an accessibility session. Its W3C or JSON wire form follows getUseW3C, and the JSON
            // wire form also gets the version flag.
            if (!config.isBStackAutomationEnabled() && config.isAccessibilitySession()) {
                String body = config.getUseW3C()
                    ? SeleniumPatchUtils.modifyAccessibilityCapsW3C()
                    : SeleniumPatchUtils.modifyAccessibilityCapsJsonWp(seleniumAtMost330);

                result.add(SeleniumPatchUtils.wrapWithSDKEnabled(body));
            }

            if (config.shouldPatch()) {
                String body = config.getUseW3C()
                    ? SeleniumPatchUtils.modifyBrowserStackW3CCaps()
                    : SeleniumPatchUtils.modifyBrowserStackCaps();

                result.add(SeleniumPatchUtils.wrapWithSDKEnabled(body));
            }
        }

        // The command executor snippet is added whenever patching is on, whether or not the CLI is
        // running.
        if (config.shouldPatch()) {
            result.add(
                SeleniumPatchUtils.wrapWithSDKEnabled(
                    SeleniumPatchUtils.instantiateCommandExecutor()
                )
            );
        }

        StringBuilder builder = new StringBuilder();
        // Always added; addNonBStackInfraA11yCapabilities itself decides whether to change
        // anything.
        builder.append("$2 = com.browserstack.selenium.SeleniumHandler.addNonBStackInfraA11yCapabilities($1, $2);\n");
        result.add(SeleniumPatchUtils.wrapWithTryCatch(builder.toString()));

        return result;
    }

    /**
     * Reports the CREATE/POST event with the created driver. It pairs with the PRE event raised in
     * getFinalDriverCaps.
     */
    public static void persistDriverInstance(RemoteWebDriver driver) {
        logger.debug("persistDriverInstance: Persisting driver instance");

        HashMap<String, Object> args = new HashMap<>();
        args.put("hook", "POST");
        args.put("frameworkState", "CREATE");
        args.put("driver", driver);

        SdkCLI cli = SdkCLI.getInstance();
        cli.getAutomationFramework().trackEvent(AutomationFrameworkState.CREATE, HookState.POST, args);
    }

    /**
     * On the CLI path it only persists the driver. Otherwise it records the driver for the current
     * thread, with its session id, SDK status and test name, before any framework-specific
     * updates.
     */
    public static void afterDriverInit(RemoteWebDriver driver, Capabilities caps) {
        if (SdkCLI.getInstance().isRunning()) {
            persistDriverInstance(driver);
            return;
        }

        logger.debug("afterDriverInit: requested");

        boolean status = BrowserStackDriverMap.isSDKWebDriver();
        boolean seleniumAtMost330 = UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.3.0");
        if (!status) {
            logger.debug("afterDriverInit: SDK disabled");
        }

        Integer threadId = UtilityMethods.getCurrentThreadId();
        String sessionName = BrowserStackDriverMap.getTestName(threadId);

        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =
            new TestNgCurrentRemoteWebdriver(driver, threadId, driver.getSessionId().toString(), null, null, null);
        testNgCurrentRemoteWebdriver.setSDKEnabled(status);
        testNgCurrentRemoteWebdriver.setTestName(sessionName);
        BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(threadId, testNgCurrentRemoteWebdriver);

        // For Cucumber-Serenity, the session name is looked up by the thread id cast to int and
        // applied to the thread's static Cucumber driver.
        if (BrowserStackConfig.getInstance().getFramework().equalsIgnoreCase("Cucumber-Serenity")) {
            String cucumberName = BrowserStackDriverMap.getSessionName((int) Thread.currentThread().getId());
            TestNgCurrentRemoteWebdriver testNgCurrentRemoteCurrentWebdriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver();
            testNgCurrentRemoteCurrentWebdriver.updateSessionName(cucumberName);
        }

        if (TestHubUtils.shouldProcessEventForTesthub()) {
            ObservabilitySeleniumUtilityMethods.sendPlatformDetails(driver, caps);
        }

        // Clears the SDK status recorded before init, so a later driver does not inherit this
        // one's flag.
        BrowserStackDriverMap.removeSDKStatus();
        // The static web driver is enabled only on the newer side of the 3.3.0 comparison.
        if (!seleniumAtMost330) {
            BrowserStackDriverMap.enableStaticWebDriver(threadId);
        }

        // Optional verification of final capabilities when LTS is enabled
        if (Boolean.TRUE.equals(config.getOverrideLoadTesting())) {
            try {
                String finalCaps = new ObjectMapper().writeValueAsString(caps.asMap());
                UtilityMethods.printLogFromPatch("SeleniumHandler.afterDriverInit: final capabilities: " + finalCaps);
            } catch (Throwable t) {
                logger.debug("afterDriverInit: failed to log final capabilities: {}", UtilityMethods.getStackTraceAsString(t));
            }
        }
    }

    /**
     * Null caps pass straight through. Otherwise the work goes to capsUtils, which must already be
     * set.
     */
    public static Capabilities copyCapabilities(Capabilities newCaps, ArrayList<String> delCaps) {
        if (newCaps == null) return newCaps;
        return capsUtils.copyCapabilities(newCaps, delCaps);
    }

    public static Capabilities setBStackOptions(
        Capabilities caps,
        Map<String, Object> bstackOptions
    ) {
        return capsUtils.setBStackOptions(caps, bstackOptions);
    }

    /**
     * Leaves the caps untouched when BrowserStack automation is enabled. Otherwise capsUtils adds
     * the SDK capabilities.
     */
    public static Capabilities addBstackCapabilities(
        CommandExecutor command,
        Capabilities currentCaps
    ) {
        if (config.isBStackAutomationEnabled()) return currentCaps;
        try {
            // On failure, fall back to the current capabilities
            return capsUtils.addBStackSDK(command, currentCaps);
        } catch (Exception e) {
            logger.debug(
                "Exception while adding BStack capabilities: "
                    + UtilityMethods.getStackTraceAsString(e)
            );
            return currentCaps;
        }
    }

    /**
     * Each Capabilities among the constructor arguments records its SDK status in turn. With more
     * than one, every one of them is recorded in order.
     */
    public static void beforeDriverConstructor(Object[] args) {
        for (Object arg : args) {
            if (arg instanceof Capabilities) {
                Capabilities caps = (Capabilities) arg;
                Boolean sdkStatus = SeleniumMethodUtils.isSDKEnabled(caps);
                BrowserStackDriverMap.addToSdkStatusThreadMap(sdkStatus);
            }
        }
    }

    /**
     * Merges accessibility Chrome options into goog:chromeOptions, but only for accessibility-only
     * sessions. Lists are appended with duplicates kept: existing args [a] plus extra args [b]
     * gives [a, b]. Extra prefs overwrite existing keys. New lists and maps are built, so the
     * incoming options map is not modified.
     */
    public static Capabilities addNonBStackInfraA11yCapabilities(CommandExecutor cmd, Capabilities originalCapabilities) {
        try {
            if (!config.onlyAccessibilityEnabled()) {
                return originalCapabilities;
            }

            // With patching on or a BrowserStack hub URL, the caps stay unchanged unless this is a
            // TurboScale session.
            if (config.shouldPatch() || SeleniumMethodUtils.isBStackHubURL(cmd)) {
                if(!config.isTurboScaleSession()) {
                    return originalCapabilities;
                }
            }

            JSONObject nonBSA11yCaps = AccessibilityUtilityMethods.getNonBSA11yCapabilities();
            if (nonBSA11yCaps == null) {
                return originalCapabilities;
            }
            Map<String, Object> otherCapabilities = (Map<String, Object>) originalCapabilities.getCapability("goog:chromeOptions");
            Map<String, Object> chromeOptions = new HashMap<>();
            if (otherCapabilities != null) {
                chromeOptions.putAll(otherCapabilities);
            }
            // If the extra value is not a List, the key is still rewritten, holding a copy of the
            // existing list.
            if (nonBSA11yCaps.containsKey("args")) {
                Object nonBStackArgs = nonBSA11yCaps.get("args");
                List<String> existingArgs = (List<String>) chromeOptions.getOrDefault("args", new ArrayList<>());
                List<String> newArgs = new ArrayList<>(existingArgs);
                if (nonBStackArgs instanceof List) {
                    List<String> nonBStackArgsList = (List<String>) nonBStackArgs;
                    for (String arg : nonBStackArgsList) {
                        newArgs.add(arg);
                    }
                }
                chromeOptions.put("args", newArgs);
            }
            if (nonBSA11yCaps.containsKey("extensions")) {
                Object nonBStackExtensions = nonBSA11yCaps.get("extensions");
                List<String> existingExtensions = (List<String>) chromeOptions.getOrDefault("extensions", new ArrayList<>());
                List<String> newExtensions = new ArrayList<>(existingExtensions);
                if (nonBStackExtensions instanceof List) {
                    List<String> nonBStackExtensionsList = (List<String>) nonBStackExtensions;
                    for (String extension : nonBStackExtensionsList) {
                        newExtensions.add(extension);
                    }
                }
                chromeOptions.put("extensions", newExtensions);
            }
            if (nonBSA11yCaps.containsKey("prefs")) {
                Object nonBStackPrefs = nonBSA11yCaps.get("prefs");
                Map<String, Object> existingPrefs = (Map<String, Object>) chromeOptions.getOrDefault("prefs", new HashMap<String, Object>());
                Map<String, Object> newPrefs = new HashMap<>(existingPrefs);
                if (nonBStackPrefs instanceof Map) {
                    Map<String, Object> nonBStackPrefsMap = (Map<String, Object>) nonBStackPrefs;
                    for (Map.Entry<String, Object> entry : nonBStackPrefsMap.entrySet()) {
                        newPrefs.put(entry.getKey(), entry.getValue());
                    }
                }
                chromeOptions.put("prefs", newPrefs);
            }
            // The copy gets the merged Chrome options. A JVM-wide system property then marks the
            // session as non-BrowserStack-infra accessibility.
            MutableCapabilities newCaps = new MutableCapabilities(originalCapabilities);
            newCaps.setCapability("goog:chromeOptions", chromeOptions);
            System.setProperty("IS_NON_BSTACK_INFRA_A11Y_SESSION", "true");
            return newCaps;
        } catch (Exception e) {
            logger.debug(
                "Exception while adding non bstack infra a11y chrome options: "
                    + UtilityMethods.getStackTraceAsString(e)
            );
            return originalCapabilities;
        }
    }

    /**
     * The default is true only when patching is on and no app options are set. With the CLI
     * running and an init count above 0 (a second or later driver), the answer comes from
     * appNotInAdditionalPlatform instead. For example, a count of 0 returns the default.
     */
    public static boolean isNotAppDriver() {
        boolean defaultValue = config.shouldPatch() && config.getAppOptions() == null;

        try {
            SdkCLI sdkCLI = SdkCLI.getInstance();
            if (!sdkCLI.isRunning()) {
                return defaultValue;
            }

            Integer driverInitCount = sdkCLI.getAutomationFramework().getDriverInitCount();
            if (driverInitCount <= 0) {
                return defaultValue;
            }

            return config.appNotInAdditionalPlatform();
        } catch (Exception e) {
            logger.debug("Exception while checking app driver: " + UtilityMethods.getStackTraceAsString(e));
        }
        return defaultValue;
    }
}
