package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.PlaywrightCurrentPage;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.PlaywrightDriverMap;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.microsoft.playwright.Page;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Handles accessibility scanning for Playwright automation.
 * This class provides the main controller logic for starting and ending accessibility scans,
 * page compatibility checks and per-thread persistence of the scanning status.
 */
public class AccessibilityPlaywrightScanHandler {
    /** Logger for debug and error messages */
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityPlaywrightScanHandler.class);
    
    /** Logger for standard output messages */
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    
    /** BrowserStack configuration instance */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

    /** Thread-local storage for scanning status of each test by UUID */
    private static ThreadLocal<HashMap<String, String>> scanStatusByThread = new InheritableThreadLocal<>();

    /**
     * Checks if a Playwright page is compatible for accessibility testing.
     * 
     * <p>
     * - CLI mode: reads the browser from the driver capabilities (bstack:options first, then top level)
     * - SDK mode: reads the browser from the platform details of the current page
     * </p>
     * 
     * @param page The Playwright page to check compatibility for
     * @param shouldLogWarnings Whether to log compatibility warnings to stdout
     * @return true if the page is compatible for accessibility testing, false otherwise
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean isPageCompatibleForAccessibility(Page page, boolean shouldLogWarnings) {
        try {
            if (page == null || page.isClosed()) {
                logger.debug("Page is null or closed");
                return false;
            }
            
            // Check if SDK or CLI mode
            boolean isCliMode = SdkCLI.getInstance().isRunning();
            
            String currentBrowserName = null;
            String currentBrowserVersion = null;
            
            if (isCliMode) {
                // CLI mode: Use SDK 3.x capabilities (bstack:options)
                Object capabilitiesObj = SdkCLI.getInstance().getAutomationFramework().getDriverCaps();
                
                if (capabilitiesObj == null) {
                    logger.debug("isPageCompatibleForAccessibility: Capabilities are null");
                    return false;
                }
                
                if (!(capabilitiesObj instanceof Map)) {
                    logger.debug("isPageCompatibleForAccessibility: Capabilities are not in Map format");
                    return false;
                }
                
                Map<String, Object> capabilities = (Map<String, Object>) capabilitiesObj;
                // If bstack:options is present but is not a Map, this cast throws
                // ClassCastException. The outer catch turns that into a false result.
                Map<String, Object> browserStackOptions = (Map<String, Object>) capabilities.get("bstack:options");
                
                // Try bstack:options first, then top-level capabilities
                if (browserStackOptions != null && browserStackOptions.get("browser") != null) {
                    // A browser name that is not a String throws ClassCastException here, and the
                    // method returns false. Versions, by contrast, go through String.valueOf, so
                    // numeric values are accepted. For example, 120 becomes "120".
                    currentBrowserName = (String) browserStackOptions.get("browser");
                } else if (capabilities.get("browser") != null) {
                    currentBrowserName = (String) capabilities.get("browser");
                }
                
                if (browserStackOptions != null && browserStackOptions.get("browser_version") != null) {
                    Object version = browserStackOptions.get("browser_version");
                    currentBrowserVersion = version != null ? String.valueOf(version) : null;
                }
                
                // The top-level keys are used when bstack:options has no version.
                // "browser_version" is tried before the older "version" key.
                if (currentBrowserVersion == null) {
                    Object version = capabilities.get("browser_version");
                    if (version == null) {
                        version = capabilities.get("version");
                    }
                    currentBrowserVersion = version != null ? String.valueOf(version) : null;
                }
            } else {
                // SDK mode: Use the platform details of the current page
                PlaywrightCurrentPage currentPage = PlaywrightDriverMap.getCurrentPage();
                
                if (currentPage == null) {
                    logger.debug("isPageCompatibleForAccessibility: PlaywrightCurrentPage is null");
                    return false;
                }
                
                HashMap platformDetails = currentPage.getPlatformDetails();
                
                if (platformDetails == null) {
                    logger.debug("isPageCompatibleForAccessibility: Platform details are null");
                    return false;
                }
                
                JSONObject platformSettings = new JSONObject(platformDetails);
                // This check runs only in SDK mode. CLI mode does no equivalent check on the
                // platform settings.
                if (!AccessibilityUtilityMethods.isBrowserCompatibleForAlly(platformSettings, shouldLogWarnings)) {
                    return false;
                }
                
                // A missing name or version defaults to "". An empty version later skips the
                // version check. An empty name fails the supported-browser check.
                currentBrowserName = (String) platformDetails.getOrDefault("browserName", "");
                currentBrowserVersion = (String) platformDetails.getOrDefault("browserVersion", "");
            }
            
            // Check if browser is supported for accessibility
            if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(currentBrowserName)) {
                if (shouldLogWarnings) {
                    String supportedBrowsersStr = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
                    stdoutLogger.warn(
                        "Accessibility supports: {}",
                        supportedBrowsersStr);
                }
                
                logger.debug("Accessibility supports: {}. Current browser: {}",
                    String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet()), currentBrowserName);
                return false;
            }
            
            // Determine infrastructure type for version-specific checks
            Constants.InfrastructureType infrastructureType = AccessibilityUtilityMethods.determineInfrastructureTypeFromEnv();
            
            // The version check is skipped when no browser version is known
            if (currentBrowserVersion != null && !currentBrowserVersion.isEmpty()) {
                AccessibilityUtilityMethods.BrowserValidationResult validationResult = 
                    AccessibilityUtilityMethods.validateBrowserAndVersion(currentBrowserName, currentBrowserVersion, infrastructureType);
                
                if (!validationResult.isValid) {
                    if (shouldLogWarnings) {
                        stdoutLogger.warn(validationResult.errorMessage);
                    }
                    return false;
                }
            }
            
            // Headless sessions are not supported
            boolean isHeadlessMode = AccessibilityUtilityMethods.isSessionOpenInHeadlessMode(true);
            
            if (isHeadlessMode) {
                logger.debug("Accessibility Automation does not support headless mode");
                return false;
            }
            
            return true;
        } catch (Throwable throwable) {
            String errorMessage = "Error in checking browser compatibility for accessibility: " + UtilityMethods.getStackTraceAsString(throwable);
            logger.error(errorMessage);
            return false;
        }
    }

    /**
     * Checks if a Playwright page is compatible for accessibility testing in CLI mode.
     * 
     * <p>
     * This method uses CLI-specific logic with SDK 3.x capabilities from SdkCLI singleton.
     * </p>
     * 
     * @param page The Playwright page to check compatibility for
     * @param shouldLogWarnings Whether to log compatibility warnings to stdout
     * @return true if the page is compatible for accessibility testing, false otherwise
     */
    @SuppressWarnings("unchecked")
    public static boolean isPageCompatibleForAccessibilityCLI(Page page, boolean shouldLogWarnings) {
        try {
            if (page == null || page.isClosed()) {
                logger.debug("isPageCompatibleForAccessibilityCLI: Page is null or closed");
                return false;
            }
            
            // Get capabilities from SdkCLI singleton
            Object capabilitiesObj = SdkCLI.getInstance().getAutomationFramework().getDriverCaps();
            
            if (capabilitiesObj == null) {
                logger.debug("isPageCompatibleForAccessibilityCLI: Capabilities are null");
                return false;
            }
            
            if (!(capabilitiesObj instanceof Map)) {
                logger.debug("isPageCompatibleForAccessibilityCLI: Capabilities are not in Map format");
                return false;
            }
            
            Map<String, Object> capabilities = (Map<String, Object>) capabilitiesObj;
            Map<String, Object> browserStackOptions = (Map<String, Object>) capabilities.get("bstack:options");
            
            // Extract browser name
            String browserName = null;
            if (browserStackOptions != null && browserStackOptions.get("browser") != null) {
                browserName = (String) browserStackOptions.get("browser");
            } else if (capabilities.get("browser") != null) {
                browserName = (String) capabilities.get("browser");
            }
            
            // Check if browser is supported for accessibility
            if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(browserName)) {
                if (shouldLogWarnings) {
                    String supportedBrowsersStr = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
                    stdoutLogger.warn(
                        "Accessibility supports: {}",
                        supportedBrowsersStr);
                }
                
                logger.debug("isPageCompatibleForAccessibilityCLI: Accessibility supports: {}. Current browser: {}",
                    String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet()), browserName);
                return false;
            }
            
            // Extract browser version
            String browserVersion;
            // When bstack:options exists but has no version, browserVersion stays null. The
            // top-level "browser_version" and "version" keys are then not consulted, and the
            // version check is skipped. This differs from isPageCompatibleForAccessibility.
            if (browserStackOptions != null) {
                // Try bstack:options first
                browserVersion = browserStackOptions.get("browser_version") != null
                    ? String.valueOf(browserStackOptions.get("browser_version"))
                    : (String) browserStackOptions.get("browser_version");
            } else {
                // Fallback to top-level capabilities
                Object version = capabilities.get("browser_version");
                if (version == null) {
                    version = capabilities.get("version");
                }
                browserVersion = version != null ? String.valueOf(version) : null;
            }
            
            // Validate browser version using CLI infrastructure type
            Constants.InfrastructureType infrastructureType = Constants.InfrastructureType.BROWSERSTACK_HUB;
            
            // An empty string version is still validated here. Only null skips the check, which
            // differs from the other method, where empty also skips it.
            if (browserVersion != null) {
                AccessibilityUtilityMethods.BrowserValidationResult validationResult = 
                    AccessibilityUtilityMethods.validateBrowserAndVersion(browserName, browserVersion, infrastructureType);
                
                if (!validationResult.isValid) {
                    if (shouldLogWarnings) {
                        stdoutLogger.warn(validationResult.errorMessage);
                    }
                    return false;
                }
            }
            
            // This method does no headless check and no platform-settings check. It passes
            // whenever the browser and version are accepted.
            return true;
        } catch (Throwable throwable) {
            String errorMessage = "Error in checking browser compatibility for accessibility in CLI mode: " + UtilityMethods.getStackTraceAsString(throwable);
            logger.error(errorMessage);
            return false;
        }
    }

    /**
     * Handles the start of an accessibility scan for a Playwright page.
     * 
     * @param testData The test data containing metadata about the test
     */
    public static void onAccessibilityScanStart(final TestData testData) {
        // Get current Playwright Page
        Page pwPage = PlaywrightDriverMap.getCurrentPlaywrightPage();
        // A null page is let through on purpose. isPageCompatibleForAccessibility then returns
        // false for it, so the test still gets its product map set and no scan is started. Only a
        // page that exists but is closed stops the handler here.
        if (pwPage != null && pwPage.isClosed()) {
            logger.debug("Playwright page not found or the page is closed, pwPage: " +  pwPage);
            return;
        }
        
        TestData data;
        if (testData == null) {
            data = CurrentTestMap.getCurrentTestDataFromThreadAndPlatform();
        } else {
            data = testData;
        }
        if (data == null || browserStackConfig == null || !AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
            return;
        }
        try {
            // The context is reset first so that flags from the previous test on this thread do
            // not carry over when this one returns early or throws.
            Context.resetContext();
            Context.getContext().setShouldScan(true); 
            Boolean shouldScanTestForAccessibility = AccessibilityUtilityMethods.shouldScanTestForAccessibility(browserStackConfig, null, data.getTags());
            // An incompatible page can still overwrite this value a few lines below.
            Context.getContext().setShouldScan(shouldScanTestForAccessibility); // This will set the ShouldScan status from the test annotation and will be further processed after compatibility checks
            boolean shouldScan = isPageCompatibleForAccessibility(pwPage, true);
            boolean scanStarted = false;
            if (shouldScan && shouldScanTestForAccessibility) {
                stdoutLogger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
                scanStarted = true; // Setup has started
            }
            logger.debug(String.format("Accessibility checks, shouldScan: %s and scanStarted: %s", shouldScan, scanStarted));
            // The final flag is true only when the page passed the compatibility checks and the
            // test's tags or config asked for a scan. Up to this point it held only the tag-based
            // value from the line above.
            Context.getContext().setShouldScan(shouldScan && scanStarted);
            // The product map gets the same combined value as the context flag. It is stored as
            // the string "true" or "false".
            CurrentTestMap.setA11yProductMap(String.valueOf(shouldScan && shouldScanTestForAccessibility));
            data.setProductMap();
            // Only a true result is recorded. onAccessibilityScanEnd runs the final scan and saves
            // results only for tests whose UUID is marked "started" here.
            persistScanningInfo(data.uuid(), shouldScan);
        } catch (Throwable t) {
            String message = String.format("Exception in starting accessibility automation scan for this test case. Error: %s",
                    UtilityMethods.getStackTraceAsString(t));
            stdoutLogger.error(message);
        }
    }

    /**
     * Handles the end of an accessibility scan for a Playwright page.
     * Performs a final scan and saves the test results.
     * 
     * @param testData The test data containing metadata about the test
     */
    public static void onAccessibilityScanEnd(final TestData testData) {
        try {
            if (browserStackConfig == null) {
                browserStackConfig = BrowserStackConfig.getInstance();
            }
            if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
                logger.debug("Accessibility Automation is not enabled.");
                return;
            }

            // Get current Playwright Page
            Page pwPage = PlaywrightDriverMap.getCurrentPlaywrightPage();
            // Same rule as at scan start: a null page goes on to the checks below, and a closed
            // page stops here.
            if (pwPage != null && pwPage.isClosed()) {
                logger.debug("Playwright page not found or the page is closed, pwPage: " + pwPage);
                return;
            }

            TestData data;
            if (testData == null) {
                data = CurrentTestMap.getCurrentTestDataFromThreadAndPlatform();
            } else {
                data = testData;
            }
            String currentTest = CurrentTestMap.getTestForCurrentThread();
            // The literal string "null" is treated the same as a real null. It can come from a
            // value that was turned into a string.
            if (currentTest == null || currentTest.equals("null")) {
                logger.debug("Skipping saving results, no running test found");
                return;
            }

            JSONObject contextObj = AccessibilityUtilityMethods.getAccessibilityDataForExtension(currentTest);
            HashMap<String, String> scanStatusMap = scanStatusByThread.get();
            // No map on this thread means no scan was ever recorded as started for any test in
            // this thread or its parent.
            if (scanStatusMap == null) {
                return;
            }
            // A null data value passes null tags, so tag filtering decides from the config alone.
            Boolean shouldScan = AccessibilityUtilityMethods.shouldScanTestForAccessibility(browserStackConfig, null, data != null ? data.getTags() : null);

            // This line is reached even when data is null. In that case data.uuid() throws, and
            // the outer catch logs the error instead of saving results.
            String scanningStatus = scanStatusMap.get(data.uuid());
            // Only the exact value "started" counts. persistScanningInfo never writes any other
            // value.
            if(!UtilityMethods.isNullOrEmpty(scanningStatus) && scanningStatus.equals("started")) {
                // Compatibility is checked again at the end because the page can be closed or
                // switched since the scan started.
                boolean shouldStart = isPageCompatibleForAccessibility(pwPage, true);
                CurrentTestMap.setA11yProductMap(String.valueOf(shouldStart && shouldScan));
                if(shouldStart && shouldScan) {
                    try {
                        logger.debug("Performing scan before getting results summary for " + currentTest);
                        // The final scan runs before results are saved, so changes made to the
                        // page after the last automatic scan are included in the saved report.
                        AccessibilityPlaywrightUtils.performScan(pwPage);
                        AccessibilityPlaywrightUtils.browserStackEvaluate(pwPage, Scripts.getInstance().getSaveTestResults(), contextObj);
                        stdoutLogger.info("Accessibility testing for this test case has ended.");
                    } catch (Throwable t) {
                        stdoutLogger.error("Accessibility results could not be processed for the test case. Error: " +
                                UtilityMethods.getStackTraceAsString(t));
                    }
                }
            }
        } catch (Throwable t) {
            logger.error(String.format("Unable mark accessibility stop test - %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    /**
     * Persists the scanning information for a test.
     * 
     * @param testUuid The unique identifier of the test
     * @param isStarted Whether the scanning has started for this test
     */
    public static void persistScanningInfo(String testUuid, boolean isStarted) {
        // A false result writes nothing, so a UUID that was never compatible has no entry in the
        // map. The end handler reads a missing entry the same as "not started".
        if(!isStarted) return;
        try {
            // The map is shared through an InheritableThreadLocal. A child thread created after
            // this map exists gets the same HashMap instance. Entries made by the child after that
            // are visible to the parent, and the other way round.
            HashMap<String, String> scanUuidsStatusMap = Optional.ofNullable(scanStatusByThread.get()).orElse(new HashMap<>());
            scanUuidsStatusMap.put(testUuid, "started");
            // Setting the map again is needed only when this thread had no map yet. On later calls
            // the existing map is changed in place.
            scanStatusByThread.set(scanUuidsStatusMap);
        } catch (Exception e) {
            logger.error(String.format("Unable to persist scanning start information - %s", UtilityMethods.getStackTraceAsString(e)));
        }
    }
}
