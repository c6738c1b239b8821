/*
 * Decides whether a Selenium or Appium session can run accessibility scans, and drives the start
 * and end of a scan for each test. The start handlers reset the shared Context, check session
 * liveness and platform compatibility, and record per-thread which tests began scanning. The end
 * handlers read that record, or the TestNG attribute or Cucumber container, and call
 * finishScanning. finishScanning runs a final scan and posts the results through the injected save
 * script. App accessibility sessions take a shorter path that only runs a last scan without
 * annotations.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testNgListeners.ITestResultWrapper;
import com.browserstack.testOps.TestData;

import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * All members are static, so the scan record and loggers are shared by every test thread in the
 * process.
 */
public class AccessibilitySeleniumUtilityMethods {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilitySeleniumUtilityMethods.class);
    /**
     * Messages logged here are the user-facing ones; the class logger above gets debug detail and
     * copies of the warnings.
     */
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static String fileSeparator = File.separator;
    /**
     * Keyed by thread id, then by test name, holding "started" for tests whose scan began. This is
     * a plain HashMap shared by all threads and read or written only while holding its lock, and
     * entries are never removed, so every thread's test names stay here for the life of the process.
     */
    private static HashMap<Long, HashMap<String, String>> scanStatusByThread = new HashMap<>();

    /**
     * A session counts as live when the driver reports a session id. Failing that, it is live when
     * the capabilities, converted to JSON by ObservabilitySeleniumUtilityMethods.PopulateCaps,
     * carry a "webdriver.remote.sessionid" entry. A null driver or null capabilities gives false.
     */
    private static Boolean isSessionActive(RemoteWebDriver driver) {
        if (driver == null) {
            return false;
        } else if (driver.getSessionId() != null) {
            return true;
        } else {
            Capabilities capabilities;
            if ((capabilities = driver.getCapabilities()) == null){
                return false;
            } else {
                JSONObject capsJsonObject;
                if ((capsJsonObject = ObservabilitySeleniumUtilityMethods.PopulateCaps(capabilities.asMap())) != null && capsJsonObject.get("webdriver.remote.sessionid") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver) {
        return isDriverCompatibleForAccessibility(driver, true);
    }

    /**
     * Checks run in a fixed order. App accessibility settles the answer by Android version alone.
     * Next, any headless session is rejected. A session with a deviceName capability passes only
     * as Android Chrome with mobile scanning enabled. Anything else is a desktop session and goes
     * to the browser compatibility check. shouldWarn only controls whether reasons are logged, not
     * the result.
     */
    public static Boolean isDriverCompatibleForAccessibility(RemoteWebDriver driver, Boolean shouldWarn) {
        Capabilities capabilities;
        JSONObject desired;
        boolean isSessionHeadless;
        try {
            if (BrowserStackConfig.getInstance().isAppAccessibilityEnabled()) {
                Boolean isValid = validateAppA11yPlatform(driver);
                if (!isValid && shouldWarn) {
                    stdoutLogger.warn(String.format("App Accessibility Automation tests are supported on OS version %s and above for Android devices.", "11.0"));
                    logger.warn(String.format("App Accessibility Automation tests are supported on OS version %s and above for Android devices.", "11.0"));
                }
                return isValid;
            }

            // Platform details are read before the headless check so that the desktop check at the
            // end can use them.
            desired = fetchPlatformDetails(driver);

            if (isSessionHeadless = AccessibilityUtilityMethods.isSessionOpenInHeadlessMode(shouldWarn)) {
                return false;
            } else {
                capabilities = driver.getCapabilities();
                // String.valueOf turns a missing capability into the text "null", so this branch
                // is taken only when deviceName is set, meaning a mobile device session.
                if (!String.valueOf(capabilities.getCapability("deviceName")).equals("null")) {
                    // On mobile, also verify that the browser is supported (Chrome only) on Android
                    if (isMobileAccessibilityPlatform(capabilities, shouldWarn)) {
                        // Check if mobile scanning is enabled
                        if (AccessibilityUtilityMethods.isMobileScanningEnabledForGroup()) {
                            return true;
                        } else {
                            if (shouldWarn) {
                                stdoutLogger.warn("Mobile Accessibility Automation is not enabled for your account. Accessibility scans will be skipped on mobile sessions. Contact BrowserStack to enable mobile accessibility scanning.");
                                logger.warn("Mobile Accessibility Automation is not enabled for your account. Accessibility scans will be skipped on mobile sessions. Contact BrowserStack to enable mobile accessibility scanning.");
                            }
                            return false;
                        }
                    }
                    // An Android session that reaches this point has a non-Chrome browser, and
                    // isMobileAccessibilityPlatform has already warned about it. So this general
                    // warning is only logged for other platforms, such as iOS.
                    Object currentPlatform = capabilities.getCapability("platformName");
                    if(shouldWarn && (currentPlatform == null || !String.valueOf(currentPlatform).equalsIgnoreCase("android"))) {
                        stdoutLogger.warn("Accessibility Automation will run only on Desktop browsers or Android Chrome.");
                        logger.warn("Accessibility Automation will run only on Desktop browsers or Android Chrome.");
                    }
                    // Check failed for both mobile and desktop session
                    return false;
                }
            }
            // Only sessions without a deviceName get here. They are judged by the os_name,
            // os_version, browser_name and browser_version that fetchPlatformDetails built.
            return AccessibilityUtilityMethods.isBrowserCompatibleForAlly(desired, shouldWarn);
        }
        catch(Throwable throwable) {
            // Any failure, including a null driver or an error thrown by validateAppA11yPlatform,
            // makes the session count as incompatible rather than failing the test.
            return false;
        }
    }

    /**
     * Only Android is restricted; every other platform, or a missing platformName, gives true. The
     * version is taken from "appium:platformVersion" when present, else from "platformVersion".
     * For example, "10.3" splits to major 10, which is below 11, so it is rejected. A major part
     * that is not a number makes Integer.valueOf throw to the caller.
     */
    public static Boolean validateAppA11yPlatform(RemoteWebDriver driver) {
        Capabilities caps = driver.getCapabilities();
        if (caps.getCapability("platformName") != null && String.valueOf(caps.getCapability("platformName")).equalsIgnoreCase("android")) {
            Object platformVersionObject = caps.getCapability("appium:platformVersion") != null ? caps.getCapability("appium:platformVersion") : caps.getCapability("platformVersion");
            // Only the major part of the version is compared, so "11" and "11.0" are both read
            // as 11.
            if (platformVersionObject != null && Integer.valueOf(platformVersionObject.toString().trim().split("\\.")[0]) < 11) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the platform description used by the desktop compatibility check, normalising the OS
     * name along the way. Whatever was put before a failure is kept, so an error while reading
     * capabilities returns an empty object.
     */
    public static JSONObject fetchPlatformDetails(RemoteWebDriver driver) {
        JSONObject desiredPlatformDetails = new JSONObject();
        try {
            Capabilities capabilities;
            String os_name;
            ObjectMapper mapper;
            // A missing platformName leaves os_name as the text "null" and skips all renaming
            // below.
            if (!(os_name = String.valueOf((capabilities = driver.getCapabilities()).getCapability("platformName"))).equals("null")) {
                if (os_name.equalsIgnoreCase("MAC") || os_name.equalsIgnoreCase("mac os x")) {
                    os_name = "OS X";
                } else if (os_name.equals("LINUX")) {
                    Object desiredJson = capabilities.getCapability("desired");
                    if (desiredJson != null) {
                        String updatedPlatform;
                        if (!(updatedPlatform = String.valueOf((mapper = new ObjectMapper()).convertValue(desiredJson, Map.class).get("platformName"))).equals("null")) {
                            os_name = updatedPlatform;
                        }
                    }
                }
                // On an "OS X" session with a deviceName, os_name becomes the device name itself.
                // It is then shortened to "iOS" if it contains "iPhone". For example, platformName
                // "mac" with deviceName "iPhone 14" ends as "iOS", while deviceName "iPad Pro"
                // stays "iPad Pro".
                if (os_name.equals("OS X") && !String.valueOf(capabilities.getCapability("deviceName")).equals("null")) {
                    if ((os_name = String.valueOf(capabilities.getCapability("deviceName"))).contains("iPhone")) {
                        os_name = "iOS";
                    }
                }
            }

            desiredPlatformDetails.put("os_name", os_name);
            desiredPlatformDetails.put("os_version", capabilities.getCapability("platformVersion"));
            desiredPlatformDetails.put("browser_name", String.valueOf(capabilities.getBrowserName()));
            desiredPlatformDetails.put("browser_version", capabilities.getCapability("browserVersion"));
        } catch (Throwable throwable) {
            logger.debug(String.format("Exception in fetching platform details for the Accessibility session with error: %s", throwable.toString()));
        }
        return desiredPlatformDetails;
    }

    /**
     * End-of-test handler for TestNG and Cucumber runs that keep state on an ITestResultWrapper or
     * a CucumberContainer. Errors inside the Selenium branch are printed to stdout and not
     * rethrown.
     */
    public static void onAccessibilityScanEnd(BrowserStackConfig browserStackConfig, ITestResultWrapper result, TestNgCurrentRemoteWebdriver driver) {
        if (browserStackConfig != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
            RemoteWebDriver remoteWebDriver = driver == null ? null : driver.getRemoteWebDriver();
            TestNgCurrentRemoteWebdriver currentActiveDriver = BrowserStackDriverMap.getCurrentActiveDriver();
            // Processing stops only when the given driver is not alive and a current active driver
            // exists with the SDK disabled. Without a registered active driver, it goes ahead.
            if (!(driver != null && driver.isDriverAlive() || currentActiveDriver == null || currentActiveDriver.isSDKEnabled())) {
                logger.debug("onAccessibilityScanEnd: Not Processing Accessibility Automation as SDK is not enabled on driver");
                return;
            } else if (browserStackConfig.isAppAccessibilityEnabled()) {
                // App accessibility needs no started flag or saved results, only one last scan on
                // the driver.
                AccessibilityUtils.performScanNoAnnotate(remoteWebDriver);
            } else {
                try {
                    CucumberContainer cucumberContainer;
                    // A Cucumber scenario that already completed its scan is not finished twice.
                    // When no result was passed, the result stored by onAccessibilityScanStart for
                    // this thread is used.
                    if ((cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get()) != null) {
                        if (cucumberContainer.isA11yScanCompleted()) {
                            return;
                        }

                        if (result == null) {
                            result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
                        }
                    }

                    if (result != null || cucumberContainer != null) {
                        String testName;
                        Boolean accessibilityScanStarted = UtilityMethods.castNullToBoolean((Boolean)result.getAttribute("accessibilityScanStarted"));
                        // For Cucumber, the container's own started flag replaces the TestNG
                        // attribute.
                        if (cucumberContainer != null) {
                            accessibilityScanStarted = cucumberContainer.isA11yScanStarted();
                        }
                        if (!accessibilityScanStarted) {
                            return;
                        }

                        Boolean isSessionActive;
                        // This branch is entered when the session is gone or the driver is
                        // compatible. A gone session for a test that should be scanned raises
                        // "Driver is not available.", which the catch below reports on stdout.
                        if (!(isSessionActive = remoteWebDriver != null && isSessionActive(remoteWebDriver)) || isDriverCompatibleForAccessibility(remoteWebDriver)) {

                            Boolean shouldProcessTest = AccessibilityUtilityMethods.shouldScanTestForAccessibility(browserStackConfig, result);
                            if (!isSessionActive) {
                                if (shouldProcessTest) {
                                    throw new RuntimeException("Driver is not available.");
                                }
                                return;
                            }

                            if (shouldProcessTest) {
                                stdoutLogger.info("Automate test case execution has ended. Processing for accessibility testing is underway.");
                            }

                            testName = UtilityMethods.findFileMatcher(Paths.get(".").toAbsolutePath().normalize().toString(), result.getMethod().getTestClass().getName().replace(".", fileSeparator)).replace(Paths.get("../").toAbsolutePath().normalize().toString(), "").substring(1);
                            // Results are saved only when the test was selected for scanning.
                            // Passing the container lets finishScanning mark the Cucumber scan
                            // complete either way.
                            finishScanning(shouldProcessTest, remoteWebDriver, cucumberContainer);
                        }
                    }
                } catch(Throwable throwable) {
                    stdoutLogger.error(String.format("Accessibility results could not be processed for the test case. Error: %s", throwable.toString()));
                }

            }
        }
    }

    /**
     * End-of-test handler for runs described by TestData or a custom data map (scenarioName,
     * tags). It only finishes tests that persistScanningInfo recorded as started, on this thread
     * or on its owner thread.
     */
    public static void onAccessibilityScanEnd(RemoteWebDriver remoteWebDriver, BrowserStackConfig browserStackConfig, TestData testData, HashMap<String, Object> customData) {
        BrowserStackConfig browserStackConfigCustom = browserStackConfig;
        if (browserStackConfig == null) {
            browserStackConfigCustom = BrowserStackConfig.getInstance();
        }

        if (browserStackConfigCustom.isAppAccessibilityEnabled()) {
            // The last app scan depends on both the shared Context flag set at start and the
            // thread's active scanning state, so tests that never began scanning are skipped.
            if (!(Context.getContext().shouldScan() && AccessibilityUtils.isScanningActiveForCurrentThread())) {
                logger.info("Skipping last scan for AppAccessibility - accessibility scanning is not active for this test");
                return;
            }
            logger.debug("Performing last scan for AppAccessibility");
            AccessibilityUtils.performScanNoAnnotate(remoteWebDriver);
            return;
        }

        // The current thread's test is looked up only when the caller passed neither TestData nor
        // custom data.
        if (testData == null && customData == null) {
            testData = CurrentTestMap.getCurrentTestDataFromThreadAndPlatform();
        }
        if (remoteWebDriver == null) {
            remoteWebDriver = BrowserStackDriverMap.getCurrentThreadActiveRemoteWebdriver();
        }
        try {
            if (browserStackConfigCustom != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfigCustom)) {
                long currentThreadId = Thread.currentThread().getId();
                HashMap<String, String> testsByThread;
                synchronized (scanStatusByThread) {
                    testsByThread = scanStatusByThread.get(currentThreadId);
                }
                // A thread with no record of its own, such as a helper thread running part of a
                // test, falls back to the record of the owner thread that TestOwnerThread reports.
                // With neither record, nothing was started and the method returns quietly.
                if (testsByThread == null) {
                    Integer ownerThreadId = TestOwnerThread.getInheritedOwnerThreadId();
                    if (ownerThreadId != null) {
                        synchronized (scanStatusByThread) {
                            testsByThread = scanStatusByThread.get(ownerThreadId.longValue());
                        }
                    }
                    if (testsByThread != null) {
                        logger.debug("onAccessibilityScanEnd: resolved scanned-test map via owner thread " + ownerThreadId);
                    } else {
                        return;
                    }
                }
                String testName;
                // A custom data map takes precedence, and its "scenarioName" must match the name
                // used when the scan was persisted.
                if (customData != null) {
                    testName = (String) customData.get("scenarioName");
                } else {
                    testName = testData != null ? testData.getName() : null;
                }
                if (testName != null) {
                    Boolean shouldProcessTest = AccessibilityUtilityMethods.shouldScanTestForAccessibility(browserStackConfigCustom, customData, testData != null ? testData.getTags() : null);
                    String scanStatus;
                    synchronized (scanStatusByThread) {
                        scanStatus = testsByThread.get(testName);
                    }
                    // Only an entry written by persistScanningInfo counts. A test name that was
                    // never recorded falls through to a plain return.
                    if (scanStatus != null && scanStatus == "started") {
                        Boolean shouldScan;
                        // The product map records whether this test really gets a final scan. That
                        // requires an Espresso session, or a live and compatible driver, and also
                        // a test selected for scanning. For example, a selected test whose session
                        // has ended records "false" and returns without saving.
                        CurrentTestMap.setA11yProductMap(String.valueOf((shouldScan = (browserStackConfigCustom.isEspressoAppA11ySession() || remoteWebDriver != null && isSessionActive(remoteWebDriver) && isDriverCompatibleForAccessibility(remoteWebDriver)) && shouldProcessTest)));
                        if (testData != null) {
                            testData.setProductMap();
                        }
                        if (!shouldScan || !shouldProcessTest) {
                            return;
                        }

                        // Results are always saved on this path, and no Cucumber container is
                        // involved.
                        finishScanning(true, remoteWebDriver, null);
                        return;
                    }

                    return;
                } else {
                    logger.debug("Test name is null, unable to process accessibility scan end.");
                    return;
                }
            }
        } catch (Exception err) {
            logger.error("Unable to stop test - {}", UtilityMethods.getStackTraceAsString(err));
            return;
        }
    }

    /**
     * Start handler for TestNG and Cucumber. Under Cucumber it runs twice: first with a result,
     * which is stored in a thread-local, then with no result, when the stored result and the
     * thread's static driver are picked up. The return value is true only when scanning was set
     * up.
     */
    public static Boolean onAccessibilityScanStart(ITestResultWrapper result, RemoteWebDriver driver, BrowserStackConfig browserStackConfig) {
        BrowserStackConfig browserStackConfigCustom = browserStackConfig;
        if (browserStackConfig == null) {
            browserStackConfigCustom = BrowserStackConfig.getInstance();
        }

        Boolean alreadyStarted = false;
        if (browserStackConfigCustom != null && browserStackConfigCustom.getFramework().contains("cucumber") && result != null) {
            // The first Cucumber call only stashes the result and reports false, so the container
            // is not started yet.
            CurrentCucumberDataMap.a11yCucumberBeforeTests.set(result);
            return alreadyStarted;
        } else {
            if (browserStackConfigCustom != null && browserStackConfigCustom.getFramework().contains("cucumber")) {
                if (result == null) {
                    result = CurrentCucumberDataMap.a11yCucumberBeforeTests.get();
                }

                TestNgCurrentRemoteWebdriver cucumberCurrentDriver;
                if (driver == null && (cucumberCurrentDriver = BrowserStackDriverMap.getTestNGCucumberCurrentThreadStaticDriver()) != null) {
                    driver = cucumberCurrentDriver.getRemoteWebDriver();
                }
            }

            try {
                if (result != null && browserStackConfigCustom != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfigCustom)) {
                    // The previous test's Context is cleared before this test's flags are written.
                    Context.resetContext();
                    // The attribute is set to true before the driver checks. With no live session
                    // it stays true, so the end handler later raises "Driver is not available."
                    // for a test that should be scanned.
                    result.setAttribute("accessibilityScanStarted", true);
                    Context.getContext().setShouldScan(true);
                    if (driver != null && isSessionActive(driver)) {
                        Boolean compatibleFlag = isDriverCompatibleForAccessibility(driver);
                        Context.getContext().setDriverCompatibleForA11y(compatibleFlag);
                        Boolean shouldStartScan = AccessibilityUtilityMethods.shouldScanTestForAccessibility(browserStackConfigCustom, result);
                        // Holds whether the test will really be scanned, which needs both a
                        // compatible driver and a selected test.
                        result.setAttribute("shouldProcessForA11y", compatibleFlag && shouldStartScan);
                        HashMap<String, Boolean> accessibilityAutomationStatus = startScanning(alreadyStarted, compatibleFlag, shouldStartScan, driver);
                        Boolean accessibilityScanFlag = accessibilityAutomationStatus.get("shouldScan");
                        alreadyStarted = accessibilityAutomationStatus.get("scanStarted");
                        result.setAttribute("accessibilityScanStarted", accessibilityScanFlag);
                        // The Context scan flag ends up true only when the test was selected and
                        // startScanning reported a started scan.
                        Context.getContext().setShouldScan(accessibilityScanFlag && alreadyStarted);
                    }
                }
            } catch(Throwable throwable) {
                stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", throwable.toString()));
            }

            return alreadyStarted;
        }
    }

    /**
     * Start handler for runs described by TestData or custom data. It records a started scan
     * through persistScanningInfo, which the matching end handler looks up later. An Espresso app
     * session needs no driver and counts as compatible.
     */
    public static Boolean onAccessibilityScanStart(RemoteWebDriver remoteWebDriver, BrowserStackConfig browserStackConfig, TestData testData, HashMap<String, Object> customData) {
        BrowserStackConfig browserStackConfigCustom = browserStackConfig;
        if (browserStackConfig == null) {
            browserStackConfigCustom = BrowserStackConfig.getInstance();
        }

        Boolean isEspressoAppSession = browserStackConfigCustom.isEspressoAppA11ySession();
        RemoteWebDriver remoteWebDriverCustom = remoteWebDriver;
        // The thread's active driver is used only for TestData callers. Custom-data callers must
        // pass the driver themselves.
        if (remoteWebDriver == null && testData != null) {
            remoteWebDriverCustom = BrowserStackDriverMap.getCurrentThreadActiveRemoteWebdriver();
        }

        Boolean alreadyStarted = false;
        // With no live session the default stays true. The test is then still persisted as
        // started, and the end handler decides again using the session at that time.
        Boolean shouldScan = true;

        try {
            if (testData != null || customData != null) {
                if (browserStackConfigCustom != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfigCustom)) {
                    Context.resetContext();
                    Context.getContext().setShouldScan(true);
                    Boolean shouldProcessTest = AccessibilityUtilityMethods.shouldScanTestForAccessibility(browserStackConfigCustom, customData, testData != null ? testData.getTags() : null);
                    // The Context flag first follows test selection alone. It is narrowed below
                    // once the driver has been checked.
                    Context.getContext().setShouldScan(shouldProcessTest);
                    if (isEspressoAppSession || remoteWebDriverCustom != null && isSessionActive(remoteWebDriverCustom)) {
                        Boolean compatibleFlag = isEspressoAppSession ? true : isDriverCompatibleForAccessibility(remoteWebDriverCustom);
                        Context.getContext().setDriverCompatibleForA11y(compatibleFlag);
                        HashMap<String, Boolean> accessibilityAutomationStatus = startScanning(alreadyStarted, compatibleFlag, shouldProcessTest, remoteWebDriverCustom);
                        shouldScan = accessibilityAutomationStatus.get("shouldScan");
                        alreadyStarted = accessibilityAutomationStatus.get("scanStarted");
                        Context.getContext().setShouldScan(shouldScan && alreadyStarted);
                    }
                    // The product map is written for every accessibility session, even when no
                    // driver was available.
                    CurrentTestMap.setA11yProductMap(String.valueOf(shouldScan && shouldProcessTest));
                    if (testData != null) {
                        testData.setProductMap();
                    }
                }
            }

            // The test name comes from TestData when present, otherwise from the custom data's
            // "scenarioName". It is the key the end handler searches for.
            persistScanningInfo(testData != null ? testData.getName() : (String) customData.get("scenarioName"), shouldScan);
        } catch(Throwable throwable) {
            stdoutLogger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", throwable.toString()));
            logger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", throwable.toString()));
        }

        return alreadyStarted;
    }

    /**
     * Returns a map with two entries. "shouldScan" echoes shouldProcessTest. "scanStarted" becomes
     * true when the driver is compatible and the test is selected, and otherwise keeps the value
     * passed in. For example, compatible and not selected gives shouldScan false and scanStarted
     * false. The driver argument is not read.
     */
    public static HashMap<String, Boolean> startScanning(Boolean alreadyStarted, Boolean isDriverCompatible, Boolean shouldProcessTest, RemoteWebDriver driver) {
        HashMap<String, Boolean> accessibilityAutomationStatus;
        if (isDriverCompatible && shouldProcessTest) {
            stdoutLogger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
            logger.info("Setup for Accessibility testing has started. Automate test case execution will begin momentarily.");
            alreadyStarted = true;
        }

        (accessibilityAutomationStatus = new HashMap()).put("shouldScan", shouldProcessTest);
        accessibilityAutomationStatus.put("scanStarted", alreadyStarted);
        return accessibilityAutomationStatus;
    }

    /**
     * Sends the final scan and the save-results request for the current thread's test. Every
     * failure is logged and swallowed, so ending a test never throws from here.
     */
    public static void finishScanning(Boolean saveTestResults, RemoteWebDriver driver, CucumberContainer cucumberContainer) {
        try {
            Boolean isEspressoAppSession;
            // Except for Espresso sessions, saving needs the save-results script to be loaded;
            // without it nothing is done.
            if (!(isEspressoAppSession = BrowserStackConfig.getInstance().isEspressoAppA11ySession()) && Scripts.getInstance().getSaveTestResults() == null) {
                logger.debug("Skipping saving results, script is missing");
                return;
            }

            String testId;
            // The test run id comes from the current thread's test record, so this must be called
            // on the thread that ran the test.
            if ((testId =  CurrentTestMap.getTestForCurrentThread()) != null && testId != "null") {
                JSONObject testParams = new JSONObject();
                testParams.put("thTestRunUuid", testId);
                // The build id and token are read from the environment or system properties, and
                // are sent as arguments to the save script.
                testParams.put("thBuildUuid", UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID"));
                testParams.put("thJwtToken", UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT"));
                if (driver != null && isMobileAccessibilitySession(driver)) {
                    // Mobile Chrome sessions also send the extra mobile capabilities so the
                    // results can be matched to that device.
                    testParams.putAll(AccessibilityUtilityMethods.getMobileA11yCapabilities());
                }
                logger.debug("Accessibility extension data for current test " + testParams.toString());
                if (cucumberContainer != null) {
                    // The container is marked complete before results are saved, even when saving
                    // is not requested. This stops the end handler from finishing the same
                    // scenario again.
                    cucumberContainer.completeA11yScan();
                }

                if (saveTestResults) {
                    PerformanceTester.mark(Events.SDK_A11Y_SAVE_RESULTS.toString() + ":start");
                    boolean isSuccessful = true;
                    Exception syncEx = null;
                    logger.debug("Performing scan before getting results summary");

                    try {
                        // Espresso sessions have no web page to run scripts in, so only a native
                        // scan is run there.
                        if (isEspressoAppSession) {
                            AccessibilityUtils.performEspressoAppAccessibilityScan("");
                        } else {
                            AccessibilityUtils.performScanNoAnnotate(driver);
                            // A scan runs first so the saved results include the page's final
                            // state. Then the save script runs asynchronously with testParams as
                            // its single argument.
                            driver.executeAsyncScript(Scripts.getInstance().getSaveTestResults(), testParams);
                        }
                    } catch (WebDriverException e) {
                        isSuccessful = false;
                        syncEx = e;
                        logger.debug("Unable to save accessibility results - {}", UtilityMethods.getStackTraceAsString(e));
                    }

                    stdoutLogger.info("Accessibility testing for this test case has ended.");
                    logger.info("Accessibility testing for this test case has ended.");
                    // The save duration is recorded under SDK_A11Y_SAVE_RESULTS between the start
                    // and end marks, with the outcome and any error message.
                    PerformanceTester.end(Events.SDK_A11Y_SAVE_RESULTS.toString(), Events.SDK_A11Y_SAVE_RESULTS + ":start", Events.SDK_A11Y_SAVE_RESULTS + ":end", isSuccessful, syncEx != null ? syncEx.getMessage() : null, null, null, null);

                } else {
                    return;
                }
            }
            else {
                logger.debug("Skipping saving results, no running test found");
            }
        } catch (Exception err) {
            String errorMsg = err.toString();
            if (err instanceof NoSuchSessionException) {
                // Only the first line of a NoSuchSessionException message is kept, leaving out the
                // driver details that follow.
                errorMsg = err.toString().split("\n")[0];
            }
            logger.error(String.format("Unable to mark test finish for accessibility - %s", errorMsg));
            return;
        }
    }

    /**
     * Records, under the current thread's id, that a scan began for testName. It is skipped when
     * the test was not selected. Recording the same name again just rewrites "started". The whole
     * check-then-insert runs under the lock, so two tests on one thread share a single inner map.
     */
    public static void persistScanningInfo(String testName, boolean shouldProcessTest) {
        if (!shouldProcessTest) {
            return;
        }
        try {
            long currentThread = Thread.currentThread().getId();
            synchronized (scanStatusByThread) {
                if (scanStatusByThread.containsKey(Thread.currentThread().getId())) {
                    scanStatusByThread.get(currentThread).put(testName, "started");
                } else {
                    HashMap<String, String> statusMap = new HashMap<>();
                    statusMap.put(testName, "started");
                    scanStatusByThread.put(currentThread, statusMap);
                }
            }
        } catch (Exception err) {
            logger.error(String.format("Unable to persist scanning start information - %s", err.toString()));
            return;
        }
    }

    /**
     * Second step of the Cucumber start. It passes no result, driver or config, so the handler
     * uses the singleton config and the stored result and driver. The container is marked started
     * only when scanning was set up.
     */
    public static void startA11yScanForCucumber(CucumberContainer cucumberContainer) {
        if (onAccessibilityScanStart(null, null, null)) {
            cucumberContainer.startA11yScan();
        }

    }

    /**
     * Delegates to AccessibilityUtilityMethods' start overload. The container is marked started
     * only when that call reports true.
     */
    public static void startA11yScanForCucumberJunit(CucumberContainer container, BrowserStackConfig browserStackConfig, TestData testData) {
        if (AccessibilityUtilityMethods.onAccessibilityScanStart(null, browserStackConfig, testData, null)) {
            container.startA11yScan();
        }
    }

    /**
     * Errors while reading capabilities, such as a closed session, give false instead of an
     * exception.
     */
    public static boolean isMobileAccessibilitySession(RemoteWebDriver driver) {
        if (driver == null) {
            return false;
        }
        
        try {
            Capabilities capabilities = driver.getCapabilities();
            return isMobileAccessibilityPlatform(capabilities);
        } catch (Throwable t) {
            logger.debug("Error checking if mobile accessibility session: {}", UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }

    /**
     * Check if the session is a mobile accessibility session (Android platform with Chrome browser).
     * @return true if it's an Android session with Chrome browser, false otherwise
     */
    public static boolean isMobileAccessibilityPlatform(Capabilities capabilities) {
        return isMobileAccessibilityPlatform(capabilities, false);
    }

    /**
     * Check if the session is a mobile accessibility session (Android platform with Chrome browser).
     * @param shouldWarn whether to show warning messages
     * @return true if it's an Android session with Chrome browser, false otherwise
     */
    public static boolean isMobileAccessibilityPlatform(Capabilities capabilities, boolean shouldWarn) {
        try {
            if (capabilities == null) {
                logger.debug("isMobileAccessibilityPlatform: Capabilities are null");
                return false;
            }
            
            // Check platform capability (case-insensitive)
            Object platformName = capabilities.getCapability("platformName");
            if (platformName == null) {
                // Try alternate capability names
                platformName = capabilities.getCapability("platform");
            }
            if (platformName == null) {
                platformName = capabilities.getCapability("os");
            }
            
            // Check in bstack:options for BrowserStack sessions
            if (platformName == null) {
                Object bstackOptions = capabilities.getCapability("bstack:options");
                if (bstackOptions instanceof java.util.Map) {
                    java.util.Map<?, ?> options = (java.util.Map<?, ?>) bstackOptions;
                    platformName = options.get("platformName");
                    if (platformName == null) {
                        platformName = options.get("platform");
                    }
                    if (platformName == null) {
                        platformName = options.get("os");
                    }
                }
            }
            
            // Check in desired capabilities when no Android platform was found yet
            if (platformName == null || !String.valueOf(platformName).equalsIgnoreCase("android")) {
                Object desired = capabilities.getCapability("desired");
                if (desired instanceof java.util.Map) {
                    java.util.Map<?, ?> desiredMap = (java.util.Map<?, ?>) desired;
                    Object desiredPlatformName = desiredMap.get("platformName");
                    if (desiredPlatformName != null && String.valueOf(desiredPlatformName).equalsIgnoreCase("android")) {
                        platformName = desiredPlatformName;
                    }
                }
            }
            
            // The check is case-insensitive, so "Android" and "ANDROID" both pass.
            if (platformName == null || !String.valueOf(platformName).equalsIgnoreCase("android")) {
                logger.debug("Not an Android platform. platformName: {}", platformName);
                return false;
            }
            
            // Check browser capability (Chrome only)
            Object browserName = capabilities.getCapability("browserName");
            // Only the top-level browserName is checked, by a case-insensitive substring test. For
            // example, "Chrome" passes, while a missing browserName or "Samsung Internet" fails
            // and, with shouldWarn, prints the Chrome-only warning.
            if (browserName == null || !String.valueOf(browserName).toLowerCase().contains("chrome")) {
                if (shouldWarn) {
                    stdoutLogger.warn("Mobile Accessibility Automation will run only on Chrome browser.");
                }
                logger.debug("Not a Chrome browser on Android. browserName: {}", browserName);
                return false;
            }
            
            logger.debug("Session is identified as mobile accessibility platform (Android + Chrome)");
            return true;
        } catch (Throwable t) {
            logger.debug("Error checking if mobile accessibility platform: {}", UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }
}
