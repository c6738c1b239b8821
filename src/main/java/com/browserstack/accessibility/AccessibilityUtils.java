/*
 * Runs accessibility scans and fetches their results for WebDriver sessions, with separate paths
 * for web, Appium app, Espresso and SDK CLI sessions. The public scan entry points lead to runScan
 * or, on App Accessibility sessions, to the CLI module scan. runScan checks the driver, the
 * Context flags and the current test, then runs the scan script on a driver that can execute
 * JavaScript, unwrapped from a Serenity facade when the configured framework names Serenity. The
 * result getters first try the CLI accessibility module, then fall back to a scan followed by a
 * result script or assertion polling. startScanning and stopScanning set the Context scanning
 * flag, which gates the end-of-test scan in finishScanningForCli.
 */
package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.gaugeHub.GaugeEventsHub;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.EspressoUtils;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.module.AccessibilityModule;
import com.browserstack.v2.module.BaseModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class AccessibilityUtils {

  /**
   * Singleton cached at class load and read by the Espresso and session checks; other methods call
   * BrowserStackConfig.getInstance() again instead.
   */
  private static BrowserStackConfig config = BrowserStackConfig.getInstance();
  /**
   * Holds the scan and result script texts; a null getter result makes the matching operation log
   * and skip instead of executing.
   */
  private static Scripts scripts = Scripts.getInstance();
  /**
   * Used for messages meant for the user, such as missing results; the logger below carries debug
   * and trace output.
   */
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityUtils.class);

  // Scans with the driver registered for the current thread when the command should be wrapped.
  public static void performScan(String scriptName) {
    // Decides from the command name alone, so unwrapped commands return before any driver lookup.
    if (!scripts.shouldWrapCommand(scriptName)) {
      return;
    }
    // The driver is keyed by the current thread id and may be absent; a null wrapper passes a null
    // driver, which runScan rejects with a debug log.
    TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(
      UtilityMethods.getCurrentThreadId()
    );
    // A null wrapper skips this liveness check and still goes on, so the null case is handled in
    // one place, inside runScan.
    if (testNgCurrentRemoteWebdriver != null && !testNgCurrentRemoteWebdriver.isDriverAlive()) {
      logger.debug("performScan: Driver is not alive");
      return;
    }
    logger.debug("Running performScan for {}", scriptName);
    // Goes through the @Measured overload so the scan is recorded as a performance event, and the
    // boolean result is dropped.
    performScan(testNgCurrentRemoteWebdriver != null
                ? testNgCurrentRemoteWebdriver.getRemoteWebDriver()
                : null,
                scriptName);
  }

  /**
   * Returns true only when a scan script was actually sent to the browser or device; every skip,
   * missing script and caught exception yields false, and performScanAndAnnotate uses that to
   * decide whether to annotate.
   */
  private static boolean runScan(WebDriver driver, String scriptName) {
    boolean scanStarted = false;
    if (driver == null) {
      logger.debug("performScan: Driver not found. Not scanning");
      return false;
    } else if (
      driver != null && !SeleniumMethodUtils.isDriverAlive(driver)
    ) {
      logger.debug("performScan: Driver not alive. Not scanning");
      return false;
    } else if (AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, true)) {
      Context context = Context.getContext();
      // A set a11yScanStarted flag means a scan is already running in this context, so this guard
      // stops a second one until the flag is cleared below.
      if (!context.isA11yScanStarted() && context.shouldScan()) {
        logger.trace(
          "Performing scan for {} shouldScan: {}",
          scriptName, context.shouldScan()
        );
        // With no perform-scan script there is nothing to execute, so the method returns before
        // the flag is set.
        if (scripts.getPerformScan() == null) {
          logger.debug("Skipping perform scan, script is missing");
          return false;
        }
        // The literal string "null" is treated the same as a missing test, so a UUID stored as
        // text is not sent on.
        String currentTestUuid = CurrentTestMap.getTestForCurrentThread();
        // Without a running test, scan only inside an open hook window and without a test UUID.
        if (currentTestUuid == null || currentTestUuid.equals("null")) {
          if (context.isInHookWindow()) {
            logger.debug(
              "performScan: no running test, but a hook window is open "
                + "(hookType={}) \u2014 scanning with hook attribution only",
              context.getHookType()
            );
            currentTestUuid = null;
          } else {
            logger.debug("Skipping saving results, no running test found");
            return false;
          }
        }
        try {
          // Set before building arguments and executing, so a nested call that reaches the guard
          // above while this scan runs is skipped.
          context.setA11yScanStarted(true);
          // Builds the script arguments from the script name and the test UUID, which is null here
          // when only a hook window is open.
          JSONObject argumentsForScriptExecution = AccessibilityUtilityMethods.getParamsForScan(
            scriptName,
            currentTestUuid
          );

          // Detect mobile accessibility session and add capabilities
          RemoteWebDriver remoteWebDriver = (RemoteWebDriver) driver;
          // For mobile sessions the mobile capabilities are merged into the same argument object,
          // and later keys overwrite earlier ones with the same name.
          if (
            AccessibilitySeleniumUtilityMethods.isMobileAccessibilitySession(
              remoteWebDriver
            )
          ) {
            logger.debug(
              "performScan: Mobile accessibility session detected, adding mobile capabilities"
            );
            JSONObject mobileCapabilities = AccessibilityUtilityMethods.getMobileA11yCapabilities();
            argumentsForScriptExecution.putAll(mobileCapabilities);
            logger.debug(
              "performScan: Mobile capabilities added to scan arguments: {}",
              mobileCapabilities
            );
          }
          // Run the script on a driver that can execute it (a Serenity facade is unwrapped).
          WebDriver jsDriver = resolveJsCapableDriver(driver);
          // Checks the config-level flag, not the per-platform check used by the start and stop
          // methods.
          if (BrowserStackConfig.getInstance().isAppAccessibilityEnabled()) {
            logger.debug("Running AppAccessibility scan");
            // The scan is only run when the driver's remote server URL is a BrowserStack hub,
            // because the executor command does not work on a local Appium server.
            String remoteServerUrl = ObservabilitySeleniumUtilityMethods.getRemoteServerURL(
              (RemoteWebDriver) driver
            );
            // In the app path the arguments are not passed to the driver; String.format puts the
            // JSON text of the arguments into the script text, and the script runs synchronously.
            if (FrameworkUtils.isBrowserstackHubUrl(remoteServerUrl)) {
              ((JavascriptExecutor) jsDriver).executeScript(
                  String.format(
                    scripts.getPerformScan(),
                    argumentsForScriptExecution
                  )
                );
              // Set only after executeScript returns, so an exception leaves it false for the
              // return below.
              scanStarted = true;
            } else {
              logger.info(
                "BrowserStack Accessibility Scan skipped: " +
                "'browserstack_executor' is not supported on local Appium servers."
              );
            }
          } else {
            ((JavascriptExecutor) jsDriver).executeAsyncScript(
                scripts.getPerformScan(),
                argumentsForScriptExecution
              );
            scanStarted = true;
          }
          logger.debug(
            "Accessibility extension data for current test " +
            argumentsForScriptExecution
          );
        } catch (Exception e) {
          logger.debug(
            "Error in performing scan - accessibility - " +
            e
          );
        }
        // Runs after both success and a caught exception, so later scans are not blocked by a
        // failed one.
        Context.getContext().setA11yScanStarted(false);
        return scanStarted;
      } else {
        // Tells apart the two reasons the guard failed, for debugging only; both fall through to
        // return false.
        if (context.isA11yScanStarted()) {
          logger.debug("performScan: Scan already started for this thread, skipping");
        } else {
          logger.debug("performScan: Scan not required for this thread, skipping");
        }
      }
    } else {
      logger.debug("performScan: Driver not compatible. Not scanning");
    }
    return false;
  }

  /**
   * Returns the driver to run scan scripts on. Outside Serenity runs the driver is returned
   * unchanged. Under Serenity a {@code WebDriverFacade} is unwrapped to its underlying driver,
   * and when that driver's capabilities do not report {@code javascriptEnabled}, the capability
   * is set to {@code true} in place. On any failure the original driver is returned.
   */
  private static WebDriver resolveJsCapableDriver(WebDriver driver) {
    if (driver == null) {
      return null;
    }
    // Unwrapping and capability injection only apply to Serenity runs.
    BrowserStackConfig cfg = BrowserStackConfig.getInstance();
    String frameworkValue = cfg != null ? cfg.getFramework() : null;
    // The check is case-insensitive and matches anywhere in the value, so any framework name
    // containing serenity turns on unwrapping.
    if (frameworkValue == null || !frameworkValue.toLowerCase().contains("serenity")) {
      return driver;
    }
    try {
      WebDriver unwrapped = unwrapSerenityFacade(driver);
      // A non-remote driver has no capabilities to patch, so it is returned unwrapped but
      // unchanged.
      if (!(unwrapped instanceof RemoteWebDriver)) {
        return unwrapped;
      }
      RemoteWebDriver rwd = (RemoteWebDriver) unwrapped;
      Capabilities capabilities = rwd.getCapabilities();
      // Capabilities.is is true only when the capability is Boolean true or the string "true", so
      // an absent or false value goes on to injection.
      if (capabilities != null && capabilities.is("javascriptEnabled")) {
        return unwrapped; // already advertises JS — no injection needed
      }
      // The field is looked up by reflection through the superclasses and changed in place on the
      // object it holds, rather than replaced.
      Field capsField = findField(rwd.getClass(), "capabilities");
      // If no capabilities field exists anywhere in the hierarchy, the unwrapped driver is still
      // returned, without injection.
      if (capsField != null) {
        capsField.setAccessible(true);
        Object caps = capsField.get(rwd);
        if (caps instanceof MutableCapabilities) {
          ((MutableCapabilities) caps).setCapability("javascriptEnabled", true);
          logger.debug(
            "resolveJsCapableDriver: injected javascriptEnabled=true on {}",
            unwrapped.getClass().getName()
          );
        } else {
          logger.debug(
            "resolveJsCapableDriver: capabilities field is not MutableCapabilities ({}); skipping JS-cap injection",
            caps == null ? "null" : caps.getClass().getName()
          );
        }
      }
      return unwrapped;
    } catch (Throwable t) {
      logger.debug("resolveJsCapableDriver: skipped ({}), using original driver", t.toString());
      return driver;
    }
  }

  /**
   * App-A11y scan through the SDK CLI accessibility module.
   *
   * @return the module's result, {@code Boolean.FALSE} when the module scan failed, or
   *         {@code null} to fall back to the {@link #runScan} path when the module is unavailable.
   */
  private static Boolean performExplicitModuleScan(WebDriver driver) {
    try {
      SdkCLI sdkCli = SdkCLI.getInstance();
      // A missing CLI instance or a module of another type both reach the null return below, which
      // sends the caller to runScan.
      BaseModule module = sdkCli == null ? null : sdkCli.getModule(AccessibilityModule.MODULE_NAME);
      if (module instanceof AccessibilityModule) {
        // The test UUID is read from the current thread and may be null; the module decides what
        // to do with it.
        return ((AccessibilityModule) module)
          .performExplicitScan(driver, CurrentTestMap.getTestForCurrentThread());
      }
      logger.debug("performScan: AccessibilityModule unavailable; falling back to the legacy scan path");
      return null;
    } catch (Throwable t) {
      // A module-scan error must not break the user's test.
      logger.warn("performScan: App-A11y explicit scan failed (ignored, test continues): {}", UtilityMethods.getStackTraceAsString(t));
      return Boolean.FALSE;
    }
  }

  /**
   * Walks {@code driver}'s class hierarchy and, when it is a Serenity {@code WebDriverFacade},
   * returns its {@code proxiedWebDriver}, unwrapped again if needed. Otherwise, or when the field
   * cannot be read, the original driver is returned.
   */
  private static WebDriver unwrapSerenityFacade(WebDriver driver) {
    Class<?> c = driver.getClass();
    // Classes are compared by name, so no Serenity type is needed at compile time, and subclasses
    // of the facade match as well.
    while (c != null) {
      if ("net.thucydides.core.webdriver.WebDriverFacade".equals(c.getName())) {
        // Searches from the runtime class upward, so the field is found even when it is declared
        // on the facade superclass.
        Field field = findField(driver.getClass(), "proxiedWebDriver");
        if (field == null) return driver;
        try {
          field.setAccessible(true);
          Object value = field.get(driver);
          // A null or non-WebDriver value falls through to returning the facade itself.
          if (value instanceof WebDriver) {
            // The recursion strips nested facades and stops at the first driver whose class chain
            // has no facade.
            return unwrapSerenityFacade((WebDriver) value);
          }
        } catch (Exception e) {
          logger.debug("unwrapSerenityFacade: could not read proxiedWebDriver ({})", e.toString());
        }
        return driver;
      }
      c = c.getSuperclass();
    }
    return driver;
  }

  /**
   * Returns the declared field nearest the given class, including private fields, and null once
   * Object's superclass is passed without a match.
   */
  private static Field findField(Class<?> cls, String name) {
    Class<?> c = cls;
    while (c != null) {
      try {
        // getDeclaredField looks only at this class, so a missing field moves the search one
        // superclass up.
        return c.getDeclaredField(name);
      } catch (NoSuchFieldException ignored) {
        c = c.getSuperclass();
      }
    }
    return null;
  }

  /**
   * Measured entry point that takes a script name; it never annotates and ignores whether a scan
   * was dispatched.
   */
  @Measured(event = Events.SDK_A11Y_PERFORM_SCAN, stage = Stage.SINGLE)
  public static void performScan(WebDriver driver, String scriptName) {
    runScan(driver, scriptName);
  }

  @Measured(event = Events.SDK_A11Y_GET_RESULTS, stage = Stage.SINGLE)
  public static ArrayList<Map<String, Object>> getResults(WebDriver driver) {
    return loadResults(driver);
  }

  /**
   * Only for Espresso App Accessibility sessions: the literal "getResults" is passed as the test
   * UUID argument, and results are polled with an empty session id.
   */
  public static ArrayList<Map<String, Object>> getResults() {
    if (config.isEspressoAppA11ySession()) {
      logger.debug("Performing scan before getting results");
      performEspressoAppAccessibilityScan("getResults");
      return fetchResults("");
    } else {
      logger.debug("Not an espresso app accessibility session, skipping getResults");
      return new ArrayList<>();
    }
  }

  private static ArrayList<Map<String, Object>> fetchResults(String sessionId) {
    // Polls under the "results" key; a null response or a missing "issues" entry gives an empty
    // list and a user-facing error.
    HashMap<String, Object> hash = AccessibilityUtilityMethods.initializeAssertionPolling("results", sessionId);

    if (hash == null || hash.get("issues") == null) {
      stdoutLogger.error("No Accessibility Results were found.");
      return new ArrayList<>();
    } else {
      // The issues value is cast without a check, so its type comes from what the polling helper
      // stored.
      return (ArrayList<Map<String, Object>>) hash.get("issues");
    }
  }

  @Measured(event = Events.SDK_A11Y_GET_RESULTS_SUMMARY, stage = Stage.SINGLE)
  public static Map<String, Object> getResultsSummary(WebDriver driver) {
    return loadResultsSummary(driver);
  }

  /**
   * Same flow as the no-argument getResults, using "getResultsSummary" and the "summary" entry.
   */
  public static Map<String, Object> getResultsSummary() {
    if (config.isEspressoAppA11ySession()) {
      logger.debug("Performing scan before getting results summary");
      performEspressoAppAccessibilityScan("getResultsSummary");
      return fetchResultsSummary("");
    } else {
      logger.debug("Not an espresso app accessibility session, skipping getResultsSummary");
      return new HashMap<>();
    }
  }

  private static Map<String, Object> fetchResultsSummary(String sessionId) {
    // Polls under the "resultsSummary" key; a null response or a missing summary gives an empty
    // map and a user-facing error.
    HashMap<String, Object> hash = AccessibilityUtilityMethods.initializeAssertionPolling("resultsSummary", sessionId);

    if (hash == null || hash.get("summary") == null) {
      stdoutLogger.error("No Accessibility Results were found.");
      return new HashMap<>();
    } else {
      return (Map<String, Object>) hash.get("summary");
    }
  }

  /**
   * The Boolean parameter named config hides the static config field inside this method, and a
   * null value throws when unboxed below and lands in the outer catch.
   */
  public static void finishScanningForCli(Boolean config, String currentTestName, Object webdriverObj, JSONObject payload, boolean isTestFinish, Integer scriptTimeout) {
    try {
      // The save-results script is needed only for the per-step save; the end-of-test call goes on
      // without it.
      if (isTestFinish == false && Scripts.getInstance().getSaveTestResults() == null) {
        logger.debug("Skipping saving results from cli, script is missing");
        return;
      }
      if (currentTestName == null || currentTestName.equals("null")) {
        logger.debug("Skipping saving results from cli, no running test found");
        return;
      }


      // A non-RemoteWebDriver object throws ClassCastException here, which the outer catch logs.
      RemoteWebDriver webDriver = (RemoteWebDriver) webdriverObj;

      logger.debug("Accessibility extension data for current test from cli {}", payload.toString());

      // A false flag returns after the checks and the payload log, so neither a scan nor a save
      // happens.
      if (config == false) {
        return;
      }

      // Only the end-of-test scan consults the scanning window; the per-step save always scans.
      if (isTestFinish && !isScanningActiveForCurrentThread()) {
        logger.info("Skipping end-of-test accessibility scan - scanning is not active for this test");
      } else {
        logger.debug("Performing scan before from cli");
        // The scan goes through performScanForCli, which sets the script timeout before the retry
        // helper runs.
        performScanForCli(webDriver, currentTestName, Events.SDK_A11Y_SAVE_RESULTS.toString(), payload, isTestFinish, scriptTimeout);
      }

      // The per-step save runs after the scan above; WebDriverException is kept to report failure,
      // while other exceptions reach the outer catch and skip the end event.
      if (isTestFinish == false) {
        logger.debug("Running Save results for Accessibility testing");

        PerformanceTester.mark(Events.SDK_A11Y_SAVE_RESULTS.toString() + ":start");
        Exception ex = null;

        Map<String, Object> resMap = new HashMap<>();
        try {
          AccessibilityRetryHelper.retryPerformScan(webDriver, "saveResults", payload, isTestFinish);
        } catch (WebDriverException e) {
          logger.debug("Unable to save accessibility results from cli - {}", UtilityMethods.getStackTraceAsString(e));
          ex = e;
        }
        // The end event records the session id and the payload's thTestRunUuid, and its success
        // flag is ex == null.
        resMap.put("automation_session_id", webDriver.getSessionId().toString());
        resMap.put("testhub_test_run_uuid", (String) payload.get("thTestRunUuid"));
        PerformanceTester.end(Events.SDK_A11Y_SAVE_RESULTS.toString(),
          Events.SDK_A11Y_SAVE_RESULTS + ":start",
          Events.SDK_A11Y_SAVE_RESULTS + ":end",
          ex == null,
          ex != null ? ex.getMessage() : null,
          null,
          resMap,
          null);
      }

      logger.info("Accessibility testing for this test case has ended from cli.");
    } catch (Exception e) {
      logger.error("Unable to mark test finish for accessibility from cli - {}",
              UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Despite its name, sessionId must be a WebDriver, because it is cast to one and then to
   * RemoteWebDriver after any Serenity unwrapping.
   */
  public static Map<String, Object> performScanForCli(Object sessionId, String name, String saveResultsEventName, JSONObject payload, boolean isTestFinish, Integer scriptTimeout) {
    logger.info("performScanForCli: will start to scan for accessibility name {}", saveResultsEventName);
    RemoteWebDriver webDriver = (RemoteWebDriver) resolveJsCapableDriver((WebDriver) sessionId);

    // Capture the original script timeout once, then set the requested one.
    AccessibilityRetryHelper.captureOriginalScriptTimeout(webDriver);
    // The timeout is set after the original is captured, so the helper can later restore the value
    // the session had before.
    AccessibilityRetryHelper.setScriptTimeout(webDriver, scriptTimeout);

    return AccessibilityRetryHelper.retryPerformScan(webDriver, saveResultsEventName, payload, isTestFinish);
  }

  /**
   * Only the two names below run a script; any other name returns null without touching the
   * driver.
   */
  public static Object runWebAccessibilityResultScript(String scriptName, RemoteWebDriver driver) {
    Object result = null;
    HashMap<String, Object> resMap = new HashMap<>();
    resMap.put("automation_session_id", driver.getSessionId().toString());
    if (Objects.equals(scriptName, "getResults")) {
      PerformanceTester.mark(Events.SDK_A11Y_GET_RESULTS + ":start");
      // If the script throws, the exception propagates before end is called, so a recorded event
      // always has success true.
      result = ((JavascriptExecutor) driver).executeAsyncScript(scripts.getGetResults());
      PerformanceTester.end(Events.SDK_A11Y_GET_RESULTS.toString(),
        Events.SDK_A11Y_GET_RESULTS + ":start",
        Events.SDK_A11Y_GET_RESULTS + ":end",
        true, null, null, resMap, null);
    } else if (Objects.equals(scriptName, "getResultsSummary")) {
      PerformanceTester.mark(Events.SDK_A11Y_GET_RESULTS_SUMMARY + ":start");
      result = ((JavascriptExecutor) driver).executeAsyncScript(scripts.getGetResultsSummary());
      PerformanceTester.end(Events.SDK_A11Y_GET_RESULTS_SUMMARY.toString(),
        Events.SDK_A11Y_GET_RESULTS_SUMMARY + ":start",
        Events.SDK_A11Y_GET_RESULTS_SUMMARY + ":end",
        true, null, null, resMap, null);
    }
    return result;
  }

  public static void startScanning(WebDriver driver) {
    try {
      // Scanning may only start on an App Accessibility session.
      if (!isAppAccessibilityEnabledForRunningPlatform()) {
        logger.debug("startScanning: not an App Accessibility session, skipping");
        return;
      }
      // Open the scan window, then record a session annotation.
      Context.getContext().setScanningActive(Boolean.TRUE);
      logger.debug("startScanning: scan window opened");
      // annotateScanEvent checks the App Accessibility gate again and also needs patching turned
      // on and a live session id.
      annotateScanEvent("Accessibility scanning has started", driver);
    } catch (Throwable t) {
      // Best-effort: start/stopScanning must never break the user's test.
      logger.debug("startScanning: error, ignoring - {}", t.toString());
    }
  }

  public static void stopScanning(WebDriver driver) {
    try {
      // Same gate as startScanning.
      if (!isAppAccessibilityEnabledForRunningPlatform()) {
        logger.debug("stopScanning: not an App Accessibility session, skipping");
        return;
      }
      // Close the scan window, then record a session annotation.
      Context.getContext().setScanningActive(Boolean.FALSE);
      logger.debug("stopScanning: scan window closed");
      annotateScanEvent("Accessibility scanning has stopped", driver);
    } catch (Throwable t) {
      // Best-effort: start/stopScanning must never break the user's test.
      logger.debug("stopScanning: error, ignoring - {}", t.toString());
    }
  }

  /**
   * A three-state flag: null means neither startScanning nor stopScanning has run, so the config
   * setting decides; after stopScanning it is false whatever the config says.
   */
  public static boolean isScanningActiveForCurrentThread() {
    try {
      Context context = Context.getContext();
      Boolean active = context.getScanningActive();
      if (active != null) {
        return active;
      }
      // Nothing toggled: use the auto-scanning setting from the config.
      return BrowserStackConfig.getInstance().getAccessibilityAutoScanning();
    } catch (Throwable t) {
      // On failure, default to active.
      logger.debug("isScanningActiveForCurrentThread check failed, defaulting to active - {}", t.toString());
      return true;
    }
  }

  private static boolean isAppAccessibilityEnabledForRunningPlatform() {
    try {
      // Per-platform check for the session under test.
      return AccessibilityUtilityMethods.isAppAccessibilityEnabled();
    } catch (Throwable t) {
      // Fall back to the config-level flag.
      logger.debug("App-A11y per-platform check failed, falling back to the config-level check - {}", t.toString());
      return config.isAppAccessibilityEnabled();
    }
  }

  // Send an info annotation to the active BrowserStack session marking a scan event.
  // Best-effort and gated: fires only on an App Accessibility session with a live session id,
  // only when patching is enabled, and never throws.
  private static void annotateScanEvent(String label, WebDriver driver) {
    try {
      if (!isAppAccessibilityEnabledForRunningPlatform()) {
        logger.debug("annotateScanEvent: not an App Accessibility session, skipping");
        return;
      }
      // Boolean.TRUE.equals treats a null patch setting as disabled.
      if (!Boolean.TRUE.equals(config.shouldPatch())) {
        logger.debug("annotateScanEvent: patching disabled, skipping");
        return;
      }
      // instanceof is false for null, so a null driver is skipped here without a
      // NullPointerException.
      if (!(driver instanceof RemoteWebDriver) || ((RemoteWebDriver) driver).getSessionId() == null) {
        logger.debug("annotateScanEvent: no live BrowserStack session on the driver, skipping");
        return;
      }
      SeleniumMethodUtils.annotateTest(label, "info", driver);
    } catch (Throwable t) {
      logger.debug("annotateScanEvent: error, ignoring - {}", t.toString());
    }
  }

  public static void performEspressoAppAccessibilityScan(String testUUID){
    // Logs only whether the support map has an accessibility key, not its contents.
    logger.debug("Espresso support data map: {}",
      config.getEspressoSupportDataMap() == null ? "null" :
        "hasAccessibilityKey: " + config.getEspressoSupportDataMap().containsKey("accessibility"));

    if (config.isEspressoAppA11ySession()) {
      Context context = Context.getContext();
      // Same re-entry guard as runScan; the flag is set around the Espresso scan and cleared once
      // it returns.
      if (!context.isA11yScanStarted() && context.shouldScan()) {
        context.setA11yScanStarted(true);
        EspressoUtils.performEspressoAppA11yScan(testUUID);
        Context.getContext().setA11yScanStarted(false);
      }else {
        logger.info("performEspressoAppAccessibilityScan: Scan already started or not required for this thread, skipping " +
          "isA11yScanStarted: "+ context.isA11yScanStarted() + " shouldScan: " + context.shouldScan());
      }
    } else {
      logger.debug("Not an espresso app accessibility session, skipping performScan");
    }
  }

  private static final ArrayList loadResults(WebDriver driver) {
    if (driver == null) {
      stdoutLogger.error("Skipping Accessibility getResults, driver is null");
      return new ArrayList<>();
    }
    // A driver whose session id is null is treated as not alive and yields an empty list before
    // any module or script call.
    SessionId sessionId = ((RemoteWebDriver) driver).getSessionId();
    if (sessionId == null) {
      stdoutLogger.error("Skipping Accessibility getResults, driver is not alive");
      return new ArrayList<Map<String, Object>>();
    }
    // Use the SDK CLI module when it is running; on any error fall through to the path below.
    try {
      // Gauge runs skip the CLI module and go straight to the script path below.
      if (SdkCLI.getInstance().isRunning() && !GaugeEventsHub.isGaugeRun()) {
        AccessibilityModule accessibilityModule = ((AccessibilityModule) SdkCLI.getInstance().getModule("AccessibilityModule"));
        // A list result is returned as it is, a map is wrapped in a single-item list, and any
        // other non-null type yields an empty list; for example, one result map becomes a list of
        // size one.
        Object scanResults = accessibilityModule.runAccessibilityScan("getResults", driver);
        if (scanResults != null) {
          ArrayList<Map<String, Object>> report = new ArrayList<Map<String, Object>>();
          if (scanResults instanceof java.util.ArrayList) {
            report = ((java.util.ArrayList) scanResults).getClass().cast(scanResults);
          }else if (scanResults instanceof java.util.Map) {
            report.add(((java.util.Map) scanResults).getClass().cast(scanResults));
          }
          return report;
        }else {
          logger.debug("No results found after accessibility scan for getResults");
          return new ArrayList<Map<String, Object>>();
        }
      }
    }catch(Throwable t) {
      logger.debug("Error while trying to run scan for getResults {}", UtilityMethods.getStackTraceAsString(t));
    }
    // All three must hold: an accessibility automation session, a compatible driver checked with
    // false, and shouldScan on the current context.
    if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) &&
          AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, false) &&
          Context.getContext().shouldScan()) {
      // App sessions scan and then poll by the driver's session id; web sessions scan and then run
      // the result script through the retry helper.
      if (AccessibilityUtilityMethods.isAppAccessibilityEnabled()) {
        logger.debug("Performing scan before getting results");
        performScanNoAnnotate(driver);
        return fetchResults(sessionId.toString());
      } else {
        if (scripts.getGetResults() == null) {
          logger.debug("Skipping get results, script is missing");
          return new ArrayList<Map<String, Object>>();
        }

        try {
          logger.debug("Performing scan before getting results");
          // The scan goes through the no-annotate path, so fetching results never adds a
          // manual-trigger annotation.
          performScanNoAnnotate(driver);
          RemoteWebDriver remoteWebDriver = (RemoteWebDriver) driver;

          // Detect mobile accessibility session
          JSONObject additionalParams = new JSONObject();
          // Mobile sessions send the mobile capabilities and, when a real test UUID is set,
          // thTestRunUuid as extra script parameters.
          if (AccessibilitySeleniumUtilityMethods.isMobileAccessibilitySession(remoteWebDriver)) {
            JSONObject mobileCapabilities = AccessibilityUtilityMethods.getMobileA11yCapabilities();
            additionalParams.putAll(mobileCapabilities);

            String currentThreadId = CurrentTestMap.getTestForCurrentThread();
            if (currentThreadId != null && !currentThreadId.equals("null")) {
              additionalParams.put("thTestRunUuid", currentThreadId);
            }
          }

          return (ArrayList<Map<String, Object>>) AccessibilityRetryHelper.runWebAccessibilityResultScript("getResults", remoteWebDriver, 0, false, additionalParams);
        } catch (WebDriverException we) {
          stdoutLogger.error("No Accessibility Results were found.");
          return new ArrayList<Map<String, Object>>();
        }
      }
    }else {
      stdoutLogger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results. ");
      return new ArrayList<Map<String, Object>>();
    }
  }

  /**
   * Unlike the overload with a script name, this one may use the module scan and annotates when a
   * scan was dispatched.
   */
  @Measured(event = Events.SDK_A11Y_PERFORM_SCAN, stage = Stage.SINGLE)
  public static void performScan(WebDriver driver) {
    performScanAndAnnotate(driver);
  }

  /**
   * Routes through the measured overload with a null script name, so it records a perform-scan
   * event but never annotates.
   */
  public static void performScanNoAnnotate(WebDriver driver) {
    performScan(driver, null);
  }

  /**
   * Retrieves the summary of the accessibility results from the given WebDriver.
   *
   * @param driver The WebDriver instance.
   * @return A Map containing the accessibility results summary.
   */
  private static final Map loadResultsSummary(WebDriver driver) {
    if (driver == null) {
      stdoutLogger.error("Skipping Accessibility getResultsSummary, driver is null");
      return new HashMap<>();
    }
    // As in loadResults, a null session id ends the call before any module or script work.
    SessionId sessionId = ((RemoteWebDriver) driver).getSessionId();
    if (sessionId == null) {
      stdoutLogger.error("Skipping Accessibility getResultsSummary, driver is not alive");
      return new HashMap<>();
    }
    // Use the SDK CLI module when it is running; on any error fall through to the path below.
    try {
      if (SdkCLI.getInstance().isRunning() && !GaugeEventsHub.isGaugeRun()) {
        AccessibilityModule accessibilityModule = ((AccessibilityModule) SdkCLI.getInstance().getModule("AccessibilityModule"));
        Object summaryResults = accessibilityModule.runAccessibilityScan("getResultsSummary", driver);
        if (summaryResults != null) {
          // A non-null result that is not a Map throws ClassCastException, which the catch below
          // turns into a fall-through to the script path.
          return ((java.util.Map) summaryResults).getClass().cast(summaryResults);
        }else {
          logger.debug("No results found after accessibility scan for getResultsSummary");
          return new HashMap<String, Object>();
        }
      }
    }catch(Throwable t) {
      logger.debug("Error while trying to run scan for getResultsSummary {}", UtilityMethods.getStackTraceAsString(t));
    }
    if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) &&
      AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver, false) &&
      Context.getContext().shouldScan()) {
      // Mirrors loadResults: app sessions poll the summary by session id, and web sessions run the
      // summary script.
      if (AccessibilityUtilityMethods.isAppAccessibilityEnabled()) {
        logger.debug("Performing scan before getting results summary");
        performScanNoAnnotate(driver);
        return fetchResultsSummary(sessionId.toString());
      } else {
        if (scripts.getGetResultsSummary() == null) {
          logger.debug("Skipping get results summary, script is missing");
          return new HashMap<>();
        }
        try {
          logger.debug("Performing scan before getting results summary");
          performScanNoAnnotate(driver);
          RemoteWebDriver remoteWebDriver = (RemoteWebDriver) driver;

          // Detect mobile accessibility session
          JSONObject additionalParams = new JSONObject();
          // Adds the same mobile parameters as loadResults, including thTestRunUuid only for a
          // real test UUID.
          if (AccessibilitySeleniumUtilityMethods.isMobileAccessibilitySession(remoteWebDriver)) {
            JSONObject mobileCapabilities = AccessibilityUtilityMethods.getMobileA11yCapabilities();
            additionalParams.putAll(mobileCapabilities);

            String currentThreadId = CurrentTestMap.getTestForCurrentThread();
            if (currentThreadId != null && !currentThreadId.equals("null")) {
              additionalParams.put("thTestRunUuid", currentThreadId);
            }
          }

          return (Map<String, Object>) AccessibilityRetryHelper.runWebAccessibilityResultScript("getResultsSummary", remoteWebDriver, 0, false, additionalParams);
        } catch (WebDriverException we) {
          stdoutLogger.error("No accessibility summary was found.");
          return new HashMap<>();
        }
      }
    }else {
      stdoutLogger.warn("Not an Accessibility Automation session, cannot retrieve Accessibility results summary.");
      return new HashMap<>();
    }
  }

  /**
   * Performs a scan on the specified WebDriver instance and, when a scan was dispatched,
   * annotates the session with a label saying that Accessibility scanning was triggered manually.
   *
   * @param driver The WebDriver instance on which the scan is performed.
   */
  private static final void performScanAndAnnotate(WebDriver driver) {
    // On App Accessibility sessions the module scan is tried first; runScan is the fallback
    // when it is not an App Accessibility session or the module is unavailable.
    Boolean explicit = isAppAccessibilityEnabledForRunningPlatform() ? performExplicitModuleScan(driver) : null;
    // A module result of FALSE counts as not dispatched and does not fall back; only null runs
    // runScan, so a module failure never triggers a second scan.
    boolean dispatched = explicit != null ? explicit : runScan(driver, null);
    // Only a dispatched scan is annotated, so skipped or failed scans leave no manual-trigger
    // label on the session.
    if (dispatched) {
      annotateScanEvent("Accessibility scanning was triggered manually", driver);
    } else {
      logger.debug("performScan: no scan was dispatched, not annotating");
    }
  }

}
