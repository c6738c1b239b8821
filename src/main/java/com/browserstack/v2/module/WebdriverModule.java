/*
 * Connects Selenium driver lifecycle events and test-framework hooks to session naming, status
 * marking and requests sent through the inherited `service`. The constructor subscribes handlers
 * to test, step and scenario events and to driver create, execute and quit events. Before a driver
 * is built, its capabilities go out in a driverInit request and the returned capabilities are
 * stored on the automation framework. After creation, the driver is attached to its instance and a
 * start request is sent. Steps set the session name and collect step outcomes, and scenario end or
 * driver quit marks the final status and sends a stop request. The static `sessionNames` map,
 * keyed by framework session id, is shared across threads so a name is not marked twice.
 */
package com.browserstack.v2.module;

import static com.browserstack.utils.ObservabilitySeleniumUtilityMethods.getRemoteServerURL;
import static com.browserstack.utils.SeleniumMethodUtils.annotateTest;
import static com.browserstack.utils.SeleniumMethodUtils.markSessionNameRestApi;
import static com.browserstack.utils.SeleniumMethodUtils.markSessionStatusRestApi;
import static com.browserstack.utils.UtilityMethods.getCurrentProcessId;
import static com.browserstack.utils.UtilityMethods.getCurrentThreadId;
import static com.browserstack.utils.UtilityMethods.getStackTraceAsString;
import static com.browserstack.utils.UtilityMethods.isComparableVersionSmall;
import static com.browserstack.utils.UtilityMethods.isNullOrEmpty;
import static com.browserstack.v2.framework.utils.FrameworkUtils.isBrowserstackHubUrl;

import browserstack.sdk.v1.Sdk;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStartRequest;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStartResponse;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStopRequest;
import browserstack.sdk.v1.Sdk.AutomationFrameworkStopResponse;
import browserstack.sdk.v1.Sdk.DriverInitRequest;
import browserstack.sdk.v1.Sdk.DriverInitResponse;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.SeleniumInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class WebdriverModule extends BaseModule {

  private static final Logger log = BrowserstackLoggerFactory.getLogger(WebdriverModule.class);
  /**
   * Read once, when the module is built. When non-empty, onDriverCreated flips the driver init
   * count between 0 and 1, and getDriverBinCapabilities sends platform index 0 for secondary
   * drivers.
   */
  private ArrayList<Platform> additionalPlatforms =
      BrowserStackConfig.getInstance().getAdditionalPlatforms();
  /**
   * Static, so every module instance and thread shares it. It maps a framework session id to the
   * name last set through the driver. onBeforeStep uses it to skip re-marking, onAfterScenario
   * uses it to skip the REST naming call, and onDriverQuit removes the entries.
   */
  private static final Map<String, String> sessionNames = new ConcurrentHashMap<>();
  private static final Map<Integer, Map<String, List<String>>> sessionsUrlMap =
      new ConcurrentHashMap<>();
  /**
   * Registers the test and automation framework observers.
   */
  public WebdriverModule() {
    Integer defaultDriverInitCount =
        BrowserStackConfig.getInstance().getReverseDriver() ? 1 : 0;

    // Test-level handlers. Test and scenario POST both mark sessions, and onAfterTest stands aside
    // for Cucumber frameworks, so each run is marked on only one of the two paths.
    TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
    TestFramework.registerObserver(TestFrameworkState.TEST, HookState.POST, this::onAfterTest);
    TestFramework.registerObserver(TestFrameworkState.STEP, HookState.PRE, this::onBeforeStep);
    TestFramework.registerObserver(TestFrameworkState.STEP, HookState.POST, this::onAfterStep);
    TestFramework.registerObserver(
        TestFrameworkState.SCENARIO, HookState.POST, this::onAfterScenario);

    // CREATE PRE runs before the driver exists, so the capabilities fetched there are stored and
    // ready when CREATE POST attaches the new driver to its instance.
    AutomationFramework.registerObserver(
        AutomationFrameworkState.CREATE, HookState.PRE, this::onBeforeDriverCreate);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.CREATE, HookState.POST, this::onDriverCreated);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.EXECUTE, HookState.PRE, this::beforeCommandExecute);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.EXECUTE, HookState.POST, this::afterCommandExecute);
    AutomationFramework.registerObserver(
        AutomationFrameworkState.QUIT, HookState.PRE, this::onDriverQuit);
  }

  public static String MODULE_NAME = WebdriverModule.class.getSimpleName();
  /**
   * Instance data keys. onDriverCreated writes KEY_REGISTER_START (the start response's success
   * flag) and KEY_REGISTER_INIT (true). The command-execute handlers read them to return early.
   */
  public static String KEY_REGISTER_INIT = "register_init";
  public static String KEY_REGISTER_START = "register_start";
  public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";
  public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS =
      "non_browserstack_automation_sessions";
  public static String KEY_CBT_SESSION_CREATED = "cbt_session_created";
  public static String KEY_SECONDARY_DRIVERS = "secondary_drivers";
  public static String KEY_NON_BROWSERSTACK_AUTOMATION_SECONDARY_DRIVERS =
      "non_browserstack_automation_secondary_drivers";
  public static String KEY_TEST_SESSIONS = "test_sessions";
  public static String KEY_CBT_SESSION_NAME = "cbt_session_name";
  public static String KEY_CBT_SESSION_STATUS = "cbt_session_status";

  @Override
  public String getModuleName() {
    return MODULE_NAME;
  }

  /**
   * Asks the instance returned by getTrackedInstance, which may not be the one that owns this
   * driver, to read the id from the given driver. The result is null when there is no tracked
   * instance or when the lookup throws. The exception is only logged at debug.
   */
  public String ensureSessionId(Object driver) {
    try {
      AutomationFrameworkInstance instance = AutomationFramework.getTrackedInstance();
      if (instance == null) {
        return null;
      }
      return instance.getSessionIdFromDriver(driver);
    } catch (Exception e) {
      log.debug("Error while getting session id {}", getStackTraceAsString(e));
    }

    return null;
  }

  /**
   * Only logs. Per-test marking happens in the POST handler.
   */
  public void onBeforeTest(Event event) {
    log.info("onBeforeTest: event={}", event.toString());
  }

  /**
   * For frameworks other than the Cucumber ones, sends the current test's name and status by REST
   * to every tracked automation instance's session.
   */
  public void onAfterTest(Event event) {
    log.info("onAfterTest: event={}", event.toString());

    TestFrameworkInstance testFrameworkInstance =
        SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
    if (testFrameworkInstance == null) {
      log.debug("onAfterTest: Test framework instance not found");
      return;
    }

    // For Cucumber BDD frameworks, markSessionName/status are already called
    // on SCENARIO POST. Skip both calls here to avoid duplicate processing.
    List<String> frameworks = SdkCLI.getInstance().getTestFramework().getTestFrameworks();
    if (frameworks.contains("Cucumber-TestNG")
        || frameworks.contains("Cucumber-Junit5")) {
      log.debug("onAfterTest: Skipping for Cucumber BDD frameworks " +
          "\u2014 marking happens on SCENARIO POST");
      return;
    }

    // Non-Cucumber: mark session name and status
    Collection<AutomationFrameworkInstance> automationFrameworkInstances =
        AutomationFramework.getInstances().values();
    if (automationFrameworkInstances.isEmpty()) {
      log.debug("onAfterTest: Automation framework instance not found");
      return;
    }
    // The same test name and result go to every instance. A session id that was never stored reads
    // as "", and that empty id is passed as-is to the REST helpers.
    for (AutomationFrameworkInstance instance : automationFrameworkInstances) {
      String frameworkSessionId = AutomationFramework.getState(
          instance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");

      String sessionName = TestFramework.getState(
          testFrameworkInstance, TestFrameworkConstants.KEY_SESSION_NAME, "");

      markSessionNameRestApi(
        frameworkSessionId,
        sessionName,
        instance.isAppAutomate());

      // The result and failure reason come from KEY_TEST_RESULT and KEY_TEST_FAILURE_REASON, and
      // each defaults to "" when absent.
      String status = TestFramework.getState(
          testFrameworkInstance, TestFrameworkConstants.KEY_TEST_RESULT, "");

      markSessionStatusRestApi(
          frameworkSessionId,
          TestFramework.getState(
              testFrameworkInstance, TestFrameworkConstants.KEY_TEST_FAILURE_REASON, ""),
          status,
          instance.isAppAutomate());
    }
  }

  /**
   * Handles scenario completion: marks session name and status.
   */
  public void onAfterScenario(Event event) {
    TestFrameworkInstance testFrameworkInstance =
        SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
    if (testFrameworkInstance == null) {
      log.debug("onAfterScenario: Test framework instance not found");
      return;
    }

    // Unlike onAfterTest, only the single tracked instance is handled here, and only if it is a
    // Selenium instance with a driver.
    AutomationFrameworkInstance afi = AutomationFramework.getTrackedInstance();
    if (afi == null) {
      log.debug("onAfterScenario: Automation framework instance not found");
      return;
    }

    if (!(afi instanceof SeleniumInstance)) {
      log.debug("onAfterScenario: Not a Selenium Instance, skipping");
      return;
    }

    Object driver = afi.getDriver();
    if (driver == null) {
      log.debug("onAfterScenario: Driver not found in automation framework instance");
      return;
    }

    log.info("onAfterScenario: event={}", event.toString());

    // Mark session name
    String sessionName = TestFramework.getState(
        testFrameworkInstance, TestFrameworkConstants.KEY_SESSION_NAME, "");
    String frameworkSessionId = AutomationFramework.getState(
        afi, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
    boolean isNameMarked = TestFramework.getState(testFrameworkInstance,
        TestFrameworkConstants.KEY_SESSION_NAME_MARKED, false);

    // The REST name call happens only with a non-empty name, no step having marked it
    // (KEY_SESSION_NAME_MARKED false), no sessionNames entry for this id, and a known id. For
    // example, if onBeforeStep already set "Login" on session "abc", both checks stop a second
    // call.
    if (sessionName != null && !sessionName.isEmpty()) {
      String currentThreadName = sessionNames.get(frameworkSessionId);
      if ((!isNameMarked) && (currentThreadName == null)
          && frameworkSessionId != null
          && !frameworkSessionId.isEmpty()) {
        markSessionNameRestApi(frameworkSessionId, sessionName);
      }
    }

    // Mark session status
    boolean statusMarked = TestFramework.getState(testFrameworkInstance,
        TestFrameworkConstants.KEY_SESSION_STATUS_MARKED, false);
    // KEY_SESSION_STATUS_MARKED is set inside markFinalSessionStatus only when the driver was
    // alive, so a dead driver here leaves the status for onDriverQuit to try again.
    if (!statusMarked) {
      markFinalSessionStatus(afi);
    }
  }

  /**
   * Sets the current test's session name directly on each live RemoteWebDriver. It records the
   * name so that later steps and the scenario end skip it.
   */
  public void onBeforeStep(Event event) {
    log.info("onBeforeStep: event={}", event.toString());

    TestFrameworkInstance testFrameworkInstance =
        SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
    if (testFrameworkInstance == null) {
      log.debug("onBeforeStep: Test framework instance not found");
      return;
    }

    Collection<AutomationFrameworkInstance> automationFrameworkInstances =
        AutomationFramework.getInstances().values();
    if (automationFrameworkInstances.isEmpty()) {
      log.debug("onBeforeStep: Automation framework instance not found");
      return;
    }

    // Nothing is named until the test state carries a non-empty name.
    String sessionName = TestFramework.getState(testFrameworkInstance,
        TestFrameworkConstants.KEY_SESSION_NAME, "");
    if (sessionName == null || sessionName.isEmpty()) {
      return;
    }

    // Update session name on Selenium driver for each driver in automationFrameworkInstances
    for (AutomationFrameworkInstance automationFrameworkInstance : automationFrameworkInstances) {
      String frameworkSessionId = AutomationFramework.getState(
          automationFrameworkInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");

      String currentThreadName = sessionNames.get(frameworkSessionId);

      log.info("Current session name for thread {}: {} sessionName: {}", frameworkSessionId, currentThreadName, sessionName);

      // The comparison ignores case, so a stored "Login" counts as already set for "login".
      if (currentThreadName != null && currentThreadName.equalsIgnoreCase(sessionName)) {
        // Already set the session Name
        continue;
      }

      Object driver = automationFrameworkInstance.getDriver();

      // A null driver ends the whole handler with return, so instances later in the loop are not
      // named on this step.
      if (driver == null) {
        log.debug("onBeforeStep: Driver not found in automation framework instance");
        return;
      }

      // Use direct Selenium method unless running cucumber-serenity
      if (!BrowserStackConfig.getInstance().getFramework()
          .equalsIgnoreCase("cucumber-serenity")) {
        if (driver instanceof RemoteWebDriver) {
          RemoteWebDriver rdriver = (RemoteWebDriver) driver;
          // The map entry and KEY_SESSION_NAME_MARKED are written only after a live driver was
          // marked. A dead driver leaves both unset, which lets the REST path name the session
          // later.
          if (SeleniumMethodUtils.isDriverAlive(rdriver)) {
            SeleniumMethodUtils.markSessionName(sessionName, rdriver);
            log.debug("Used direct WebDriver method for session name: {}", sessionName);

            sessionNames.put(frameworkSessionId, sessionName);
            TestFramework.setState(testFrameworkInstance,
                TestFrameworkConstants.KEY_SESSION_NAME_MARKED, true);
          }
        }
      }
    }

  }

  /**
   * Folds each step outcome into the test's accumulated status and error list, which
   * markFinalSessionStatus later reads, and annotates the session with the step result.
   */
  public void onAfterStep(Event event) {
    log.info("onAfterStep: event={}", event.toString());

    TestFrameworkInstance testFrameworkInstance =
        SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
    if (testFrameworkInstance == null) {
      log.debug("onAfterStep: Test framework instance not found");
      return;
    }

    Collection<AutomationFrameworkInstance> automationFrameworkInstances =
        AutomationFramework.getInstances().values();
    if (automationFrameworkInstances.isEmpty()) {
      log.debug("onAfterStep: Automation framework instance not found");
      return;
    }

    // Track step failure for session-level accumulation.
    for (AutomationFrameworkInstance instance : automationFrameworkInstances) {
      // A null driver stops the handler for all remaining instances, not just this one.
      Object driver = instance.getDriver();
      if (driver == null) {
        log.debug("onAfterStep: Driver not found in automation framework instance");
        return;
      }

      String stepResult = TestFramework.getState(
          testFrameworkInstance, TestFrameworkConstants.KEY_STEP_RESULT, "");
      String stepFailureReason = TestFramework.getState(
          testFrameworkInstance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON, "");

      // A step with no recorded result is neither accumulated nor annotated.
      if (stepResult == null || stepResult.isEmpty()) {
        continue;
      }

      // A failure is accumulated only with a non-null reason. Newlines become spaces, so
      // "expected\nfound" is stored as "expected found". The status is then forced to "failed"
      // whatever it was before.
      if ("failed".equalsIgnoreCase(stepResult) && stepFailureReason != null) {
        log.info("Accumulating step failure: {}", stepFailureReason);
        List<String> errors = TestFramework.getState(
            testFrameworkInstance, TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES,
            new ArrayList<>());
        errors.add(stepFailureReason.replaceAll("\n", " "));
        TestFramework.setState(testFrameworkInstance,
            TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, errors);
        TestFramework.setState(testFrameworkInstance,
            TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "failed");
      } else if ("passed".equalsIgnoreCase(stepResult)) {
        String existingStatus = TestFramework.getState(
            testFrameworkInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, null);
        if (existingStatus == null) {
          TestFramework.setState(testFrameworkInstance,
              TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "passed");
        }
      }

      // Annotate the step result on the session.
      try {
        // A failed step with a null reason is still annotated as "Step Failed". Annotation errors
        // are logged and do not stop the loop.
        if ("failed".equalsIgnoreCase(stepResult)) {
          String failureMessage = stepFailureReason != null
              ? stepFailureReason : "Step Failed";
          annotateTest(failureMessage, "error", driver);
        } else if ("passed".equalsIgnoreCase(stepResult)) {
          annotateTest("Step Passed", "info", driver);
        }
      } catch (Exception e) {
        log.debug("Failed to annotate step: {}", e.getMessage());
      }
    }
  }

  public void onDriverCreated(Event event) {
    log.info("onDriverCreated: event={}", event.toString());

    // Static driver mode is enabled for this thread unless isComparableVersionSmall reports the
    // configured Selenium version as smaller than "3.3.0".
    if (!isComparableVersionSmall(
        BrowserStackConfig.getInstance().getSeleniumVersion(), "3.3.0")) {
      BrowserStackDriverMap.enableStaticWebDriver(getCurrentThreadId());
    }

    AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData()
        .getOrDefault("instance", null);

    // The cast means any non-null "driver" value that is not a RemoteWebDriver throws
    // ClassCastException here.
    RemoteWebDriver driver = (RemoteWebDriver) event.getData().getOrDefault("driver", null);

    if (driver == null) {
      log.info("Unable to store driver as driver=null");
      return;
    }

    SdkCLI sdkCLI = SdkCLI.getInstance();

    if (sdkCLI == null || sdkCLI.getAutomationFramework() == null) {
      log.info("onDriverCreated: CLI not initialised, skipping driver registration");
      return;
    }

    // A driver without a session id gives null. Logging continues, but session registration
    // further down is skipped.
    String sessionId =
        (driver.getSessionId() != null) ? driver.getSessionId().toString() : null;
    log.info(
        "[SESSION_TRACKING] onDriverCreated: sessionId={} instanceRef={}"
            + " driverHashCode={} threadId={} processId={}",
        sessionId,
        (instance != null) ? instance.ref() : "null",
        driver.hashCode(),
        Thread.currentThread().getId(),
        getCurrentProcessId());
    // 0 means the primary driver. A positive count marks a secondary driver whose capabilities sit
    // at index count - 1 of the secondary list.
    Integer driverInitCount = sdkCLI.getAutomationFramework().getDriverInitCount();

    // Per-instance registration; per-driver data lives on the instance.
    if (instance == null) {
      log.info("onDriverCreated: no AutomationFrameworkInstance for this driver,"
          + " skipping registration");
    } else {
      // The driver is attached first because later calls, such as startDriver reading
      // instance.getDriver(), depend on it.
      instance.setDriver(driver);
      instance.setAutomationProduct();
      if (BrowserStackConfig.getInstance().getStaticWebDriver()) {
        AutomationFramework.registerStaticDriverType(driver.hashCode(), driverInitCount);
      }

      // The hub URL and whether it is a BrowserStack hub are kept as instance state for later
      // handlers.
      String driverHubUrl = getRemoteServerURL(driver);
      AutomationFramework.setState(instance,
          AutomationFrameworkConstants.KEY_HUB_URL, driverHubUrl);
      AutomationFramework.setState(instance,
          AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB,
          isBrowserstackHubUrl(driverHubUrl));

      // With count 1, the capabilities come from getSecondaryDriversCaps().get(0), the entry
      // getDriverBinCapabilities appended during this same create cycle.
      if (driverInitCount > 0) {
        AutomationFramework.setState(instance,
            AutomationFrameworkConstants.KEY_CAPABILITIES,
            sdkCLI.getAutomationFramework()
                .getSecondaryDriversCaps().get(driverInitCount - 1));
      } else {
        AutomationFramework.setState(instance,
            AutomationFrameworkConstants.KEY_CAPABILITIES,
            sdkCLI.getAutomationFramework().getDriverCaps());
      }

      // The id goes to the primary or secondary session list and into KEY_FRAMEWORK_SESSION_ID.
      // The naming and status handlers read that key, and without it they see the "" default.
      if (sessionId != null) {
        if (driverInitCount > 0) {
          sdkCLI.getAutomationFramework().addSecondarySessions(sessionId);
        } else {
          sdkCLI.getAutomationFramework().setPrimarySessions(sessionId);
        }
        AutomationFramework.setState(
            instance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, sessionId);
      } else {
        log.info("onDriverCreated: no session id on this driver,"
            + " skipping session registration");
      }
      log.info("Driver added successfully to automationFramework");
      // If startDriver throws, neither register key is written, so the command-execute checks keep
      // treating the instance as not started.
      try {
        Sdk.AutomationFrameworkStartResponse response = startDriver(instance);
        instance.updateData(KEY_REGISTER_START, response.getSuccess());
        instance.updateData(KEY_REGISTER_INIT, true);
      } catch (Exception e) {
        log.error(
            "Error AutomationFrameworkStart to start driver with error {}",
            getStackTraceAsString(e));
      }
    }

    // Runs even when no instance was found. With count 0 it becomes (0+1)%2 = 1, and with 1 it
    // becomes (1+1)%2 = 0, so with additional platforms drivers alternate between primary and
    // secondary.
    if (additionalPlatforms != null && !additionalPlatforms.isEmpty()) {
      driverInitCount = (driverInitCount + 1) % 2;
      sdkCLI.getAutomationFramework().setDriverInitCount(driverInitCount);
    }
  }

  /**
   * Returns early without "caps". The capabilities computed here are only logged, and their
   * lasting effect is what getDriverBinCapabilities stores on the automation framework.
   */
  public void onBeforeDriverCreate(Event event) {
    log.info("onBeforeDriverCreate: event={}", event.toString());

    Object capsObject = event.getData().getOrDefault("caps", null);
    if (capsObject == null) {
      log.debug("Error with arguments, capabilities not available.");
      return;
    }

    Capabilities capabilities = (Capabilities) event.getData().get("caps");
    CommandExecutor executor = (CommandExecutor) event.getData().get("command");
    AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData()
        .getOrDefault("instance", null);

    // If hub URL extraction fails, url stays null and the exception is printed. Both steps catch
    // their exceptions, so driver creation is never stopped from here.
    URL url = null;
    try {
      url = instance.extractHubUrlFromCommandExecutor(executor);
    } catch (Exception e) {
      log.debug("Error in fetching hub URL");
      e.printStackTrace();
    }

    try {
      Capabilities caps = getDriverBinCapabilities(capabilities,
          url, instance);
      log.debug("onBeforeDriverCreate: caps={}", caps);
    } catch (Exception e) {
      log.debug("onBeforeDriverCreate: error with capabilities={}", getStackTraceAsString(e));
    }
  }

  /**
   * Filters to Selenium instances and returns early when KEY_REGISTER_INIT is true. Otherwise it
   * also ends with no further action.
   */
  public void beforeCommandExecute(Event event) {
    log.info("beforeCommandExecute: event={}", event.toString());

    // Only Selenium instances are handled here.
    AutomationFrameworkInstance afi =
        (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
    if (!(afi instanceof SeleniumInstance)) {
      log.debug("beforeCommandExecute: Not a Selenium Instance, skipping");
      return;
    }

    AutomationFrameworkInstance automationFrameworkInstance = afi;
    if (automationFrameworkInstance == null) {
      log.debug("AutomationFrameworkInstance is null");
      return;
    }

    if (automationFrameworkInstance.getData().get(KEY_REGISTER_INIT) != null &&
        automationFrameworkInstance.getData().get(KEY_REGISTER_INIT).equals(true)) {
      log.debug("AutomationFrameworkInstance already initialized");
      return;
    }
  }

  /**
   * Same shape as beforeCommandExecute, checking KEY_REGISTER_START instead.
   */
  public void afterCommandExecute(Event event) {
    log.info("afterCommandExecute: event={}", event.toString());

    AutomationFrameworkInstance afi =
        (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
    if (!(afi instanceof SeleniumInstance)) {
      log.debug("afterCommandExecute: Not a Selenium Instance, skipping");
      return;
    }

    AutomationFrameworkInstance automationFrameworkInstance = afi;
    if (automationFrameworkInstance == null) {
      log.debug("AutomationFrameworkInstance is null");
      return;
    }

    if (automationFrameworkInstance.getData().get(KEY_REGISTER_START) != null &&
        automationFrameworkInstance.getData().get(KEY_REGISTER_START).equals(true)) {
      log.debug("AutomationFrameworkInstance already started");
      return;
    }
  }

  /**
   * Marks unmarked statuses, sends the stop request once per instance, and clears per-driver
   * naming and accumulation state.
   */
  public void onDriverQuit(Event event) {
    log.info("onDriverQuit: event={}", event.toString());

    AutomationFrameworkInstance instance = (AutomationFrameworkInstance) event.getData()
        .getOrDefault("instance", null);
    if (instance == null) {
      log.debug("AutomationFrameworkInstance is null");
      return;
    }

    // KEY_REGISTER_STOP holds the stop response's success flag. An unsuccessful or failed stop
    // leaves it false or unset, so a later quit event for the same instance runs again.
    if (instance.getData().get(AutomationFrameworkConstants.KEY_REGISTER_STOP) != null &&
        instance.getData().get(AutomationFrameworkConstants.KEY_REGISTER_STOP).equals(true)) {
      log.debug("AutomationFrameworkInstance already stopped");
      return;
    }

    // Mark session status on quit if it has not been marked yet.
    TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
    if (testFramework == null) {
      log.debug("onDriverQuit: TestFramework not available (Gauge), skipping status marking only");
    } else {
      TestFrameworkInstance testFrameworkInstance =
          testFramework.getCurrentTestInstance();

      // Defaults to true, so a missing current test skips status marking.
      boolean statusMarked = true;
      if (testFrameworkInstance == null) {
        log.debug("onDriverQuit: Test framework instance not found");
        // A missing current test skips status marking only; the stop call and cleanup still run.
      } else {
        statusMarked = TestFramework.getState(testFrameworkInstance,
            TestFrameworkConstants.KEY_SESSION_STATUS_MARKED, false);
      }
      // Every tracked instance is marked, not only the one quitting. markFinalSessionStatus sets
      // the flag after the first live driver, but the loop still calls it for each remaining
      // instance.
      if (!statusMarked) {
        Collection<AutomationFrameworkInstance> instances =
            AutomationFramework.getInstances().values();
        for (AutomationFrameworkInstance inst : instances) {
          markFinalSessionStatus(inst);
        }
      }
    }

    // Status marking runs before the stop request, so the driver can still be alive for marking
    // through it.
    try {
      Sdk.AutomationFrameworkStopResponse response = stopDriver(instance);
      instance.updateData(AutomationFrameworkConstants.KEY_REGISTER_STOP, response.getSuccess());
    } catch (Exception e) {
      log.debug("Error AutomationFrameworkStop call failed with error {}",
          getStackTraceAsString(e));
    }

    // Names are removed for all tracked instances, so the next test's first step sets names again.
    Collection<AutomationFrameworkInstance> automationFrameworkInstances =
        AutomationFramework.getInstances().values();
    for (AutomationFrameworkInstance automationFrameworkInstance : automationFrameworkInstances) {
      String frameworkSessionId = AutomationFramework.getState(
          automationFrameworkInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
      sessionNames.remove(frameworkSessionId);
    }

    // Clear accumulated error messages at end of driver lifecycle
    TestFrameworkInstance testFrameworkInstance =
        testFramework != null ? testFramework.getCurrentTestInstance() : null;
    if (testFrameworkInstance != null) {
      TestFramework.setState(testFrameworkInstance,
          TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, null);
      TestFramework.setState(testFrameworkInstance,
          TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<>());
    }
  }

  /**
   * Marks the final session status for an AutomationFrameworkInstance.
   * Called from onAfterScenario() and onDriverQuit().
   * Uses the driver when it is alive and falls back to the REST API if that fails.
   */
  private static void markFinalSessionStatus(AutomationFrameworkInstance instance) {
    // Only process if running Cucumber BDD or plain Java framework
    List<String> frameworks = SdkCLI.getInstance().getTestFramework().getTestFrameworks();
    // Any other framework leaves KEY_SESSION_STATUS_MARKED unset, so callers may call this again
    // with the same result.
    if (!frameworks.contains("Cucumber-TestNG")
        && !frameworks.contains("Cucumber-Junit5")
        && !frameworks.contains("java-generic")) {
      log.debug("Skipping final session status update for other than "
          + "Cucumber BDD and java-generic frameworks");
      return;
    }

    TestFrameworkInstance testFrameworkInstance =
        SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();

    log.debug("markFinalSessionStatus: testframeworkInstance: {}", testFrameworkInstance);
    if (testFrameworkInstance == null) {
      return;
    }

    // Precedence: the accumulated step status first, then KEY_TEST_RESULT, and then "passed".
    // Steps that passed and then failed give "failed". A test with no step results uses its own
    // result.
    String status = TestFramework.getState(testFrameworkInstance,
        TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, null);
    if (status == null) {
      // status was not set by accumulation logic, use test result
      status = TestFramework.getState(testFrameworkInstance, TestFrameworkConstants.KEY_TEST_RESULT, "passed");
      log.debug("markFinalSessionStatus: No accumulated status, using test result: {}", status);
    }

    // Messages are joined with "; ", so ["a", "b"] becomes "a; b". An empty list sends null
    // instead of "".
    List<String> errorMessages = TestFramework.getState(testFrameworkInstance,
        TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<>());
    String combinedErrorMessage = null;
    if (!errorMessages.isEmpty()) {
      combinedErrorMessage = String.join("; ", errorMessages);
    }

    // Use the driver when it is alive, fall back to REST API if marking through it fails
    boolean driverAlive = false;
    // An exception while checking liveness is treated as a dead driver.
    try {
      driverAlive = instance.isDriverAlive();
    } catch (Exception e) {
      log.debug("Error while checking driver alive status: {}",
          getStackTraceAsString(e));
    }
    // With a dead driver nothing is marked and the flag stays false, so a later caller such as
    // onDriverQuit can try again.
    if (driverAlive) {
      try {
        instance.markSessionStatus(combinedErrorMessage, status,
            instance.isAppAutomate());
        log.info("Marked final session status as: {} with errors: {}", status,
            combinedErrorMessage);
      } catch (Exception e) {
        // The REST fallback runs only when marking through the driver throws, and only with a
        // non-empty session id.
        log.debug("Driver not alive, falling back to REST API for final session status");
        String frameworkSessionId = AutomationFramework.getState(
            instance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
        if (frameworkSessionId != null && !frameworkSessionId.isEmpty()) {
          markSessionStatusRestApi(frameworkSessionId, combinedErrorMessage, status, instance.isAppAutomate());
        }
      }
      // The flag is set after either attempt, even when the REST call was skipped for lack of an
      // id.
      TestFramework.setState(testFrameworkInstance,
          TestFrameworkConstants.KEY_SESSION_STATUS_MARKED, true);
    }
  }

  /**
   * Sends the user's capabilities and hub URL in a driverInit request. It stores any returned
   * capabilities as primary or secondary caps and the returned hub URL as the optimal hub. It
   * returns whatever caps are stored for the current init count, even after a failure.
   */
  @Measured(event = Events.SDK_DRIVER_INIT, stage = Stage.SINGLE)
  private Capabilities getDriverBinCapabilities(
      final Capabilities userGivenParams,
      final URL hubURL,
      final AutomationFrameworkInstance instance) {
    // Called first so binSessionId is set before it goes into the request.
    ensureBinSession();

    SdkCLI sdkCLI = SdkCLI.getInstance();
    ObjectMapper mapper = new ObjectMapper();

    // Getting the driver index to be sent to the bin to fetch a platform
    Integer driverIndex = UtilityMethods.getRunningPlatformIndex();
    Integer driverInitCount = sdkCLI.getAutomationFramework().getDriverInitCount();
    try {
      String temp = String.valueOf(instance.ref());
      String userCapabilities = "";
      try {
        // The processed capabilities are cast to String. A null or failed result sends empty bytes
        // rather than stopping the request.
        userCapabilities = (String) instance.processCapabilities(userGivenParams, hubURL);
        if (userCapabilities == null) {
          userCapabilities = "";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      Boolean isSecondaryDriver;
      if (driverInitCount > 0) {
        isSecondaryDriver = true;
      } else {
        isSecondaryDriver = false;
      }

      // If the session is a reverse session then pass platformIndex as 0
      if (isSecondaryDriver && (additionalPlatforms != null && !additionalPlatforms.isEmpty())) {
        driverIndex = 0;
      }

      // The client worker id is the current thread id. A null hubURL makes toString throw, which
      // the outer catch logs before the stored caps are returned.
      DriverInitRequest.Builder builder = DriverInitRequest.newBuilder()
          .setBinSessionId(binSessionId)
          .setPlatformIndex(driverIndex)
          .setRef(temp)
          .setUserInputParams(ByteString.copyFrom(userCapabilities.getBytes()))
          .setHubUrl(hubURL.toString())
          .setIsSecondaryDriver(isSecondaryDriver)
          .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));

      log.info("Creating driver: platformIndex={}, isSecondary={}, driverInitCount={}",
          driverIndex, isSecondaryDriver, driverInitCount);
      DriverInitResponse driverInitResponse = service.driverInit(builder.build());

      // Updating the state of the sdk with the capabilities got from the bins
      if (driverInitResponse.getSuccess()) {
        // The response bytes are read as UTF-8 JSON into a map. ChromeOptions values from the
        // user's capabilities are then copied over entries with the same key.
        if (!driverInitResponse.getCapabilities().isEmpty()) {
          Map<String, Object> capabilitiesMap = mapper.readValue(
              driverInitResponse.getCapabilities().toStringUtf8(),
              new WebdriverCapabilitiesType(this));
          DesiredCapabilities driverCapabilities = new DesiredCapabilities(capabilitiesMap);
          for (Map.Entry<String, Object> entry : userGivenParams.asMap().entrySet()) {
            if (entry.getValue() instanceof ChromeOptions) {
              driverCapabilities.setCapability(entry.getKey(), entry.getValue());
            }
          }
          // Adding the platform capabilities to the automationFramework
          if (driverInitCount > 0) {
            // Secondary caps are appended, so onDriverCreated's lookup at count - 1 relies on this
            // append and that lookup happening in the same create cycle.
            sdkCLI.getAutomationFramework().addSecondaryDriverCaps(driverCapabilities);
          } else {
            sdkCLI.getAutomationFramework().setDriverCaps(driverIndex, driverCapabilities);
          }
        }
        // Stored whenever the call succeeds, even with empty capabilities. startDriver and
        // stopDriver send this hub URL.
        sdkCLI.getAutomationFramework().setOptimalHubUrl(driverInitResponse.getHubUrl());
      }
      log.debug("driver-init-response={} with caps={}",
          driverInitResponse, sdkCLI.getAutomationFramework().getDriverCaps());
    } catch (Exception e) {
      // Errors are logged only. The return below then gives caps left by an earlier driver, or
      // whatever the getter yields if none were stored.
      log.error("driver-init-exception={}", getStackTraceAsString(e));
    }
    // Return the driver capabilities
    if (driverInitCount > 0) {
      return (Capabilities) sdkCLI.getAutomationFramework().getSecondaryDriversCaps().get(
          driverInitCount - 1);
    }
    return (Capabilities) sdkCLI.getAutomationFramework().getDriverCaps();
  }

  /**
   * Builds and sends the start request for the instance's platform index and framework.
   * onDriverCreated stores the response's success flag under KEY_REGISTER_START.
   */
  @Measured(event = Events.SDK_AUTOMATION_FRAMEWORK_START, stage = Stage.SINGLE)
  public AutomationFrameworkStartResponse startDriver(final AutomationFrameworkInstance instance) {
    ensureBinSession();

    SdkCLI sdkCLI = SdkCLI.getInstance();
    // The id is read through the tracked instance and is null when none exists. onDriverCreated
    // catches any failure building the request.
    String frameworkSessionId = ensureSessionId(instance.getDriver());
    // Load test override: the LTS session id takes precedence when set.
    if (LoadTestUtils.isLoadTestingSession()) {
      String ltsId = LoadTestUtils.getLtsSessionId();
      if (!isNullOrEmpty(ltsId)) {
        log.debug("startDriver: Overriding sessionId from LTS env var");
        frameworkSessionId = ltsId;
      } else {
        log.warn("startDriver: LTS active but BROWSERSTACK_LTS_SESSION_ID not set; "
            + "using framework session id");
      }
    }
    // The hub URL is the optimal one stored by getDriverBinCapabilities, not the driver's own URL
    // kept in KEY_HUB_URL.
    AutomationFrameworkStartRequest.Builder builder = AutomationFrameworkStartRequest.newBuilder()
        .setBinSessionId(binSessionId)
        .setPlatformIndex(instance.getPlatformIndex())
        .setFrameworkName(instance.frameworkName)
        .setFrameworkVersion(instance.frameworkVersion)
        .setHubUrl(sdkCLI.getAutomationFramework().getOptimalHubUrl())
        .setFrameworkSessionId(frameworkSessionId)
        .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));

    AutomationFrameworkStartResponse response = service.automationFrameworkStart(builder.build());
    log.debug("AutomationFrameworkStartResponse for [platform={}] {}",
        instance.getPlatformIndex(), response);
    return response;
  }

  /**
   * Mirrors startDriver. It also sends the instance ref, the same value as the driverInit
   * request's ref string. onDriverQuit stores the response's success flag under KEY_REGISTER_STOP.
   */
  @Measured(event = Events.SDK_AUTOMATION_FRAMEWORK_STOP, stage = Stage.SINGLE)
  public AutomationFrameworkStopResponse stopDriver(final AutomationFrameworkInstance instance) {
    ensureBinSession();

    SdkCLI sdkCLI = SdkCLI.getInstance();
    // Uses the same session-id lookup and load-test override as startDriver, so both requests
    // carry the same id for one driver.
    String frameworkSessionId = ensureSessionId(instance.getDriver());
    // Load test override: the LTS session id takes precedence when set.
    if (LoadTestUtils.isLoadTestingSession()) {
      String ltsId = LoadTestUtils.getLtsSessionId();
      if (!isNullOrEmpty(ltsId)) {
        log.debug("stopDriver: Overriding sessionId from LTS env var");
        frameworkSessionId = ltsId;
      } else {
        log.warn("stopDriver: LTS active but BROWSERSTACK_LTS_SESSION_ID not set; "
            + "using framework session id");
      }
    }
    AutomationFrameworkStopRequest.Builder builder = AutomationFrameworkStopRequest.newBuilder()
        .setBinSessionId(binSessionId)
        .setPlatformIndex(instance.getPlatformIndex())
        .setFrameworkName(instance.frameworkName)
        .setFrameworkVersion(instance.frameworkVersion)
        .setHubUrl(sdkCLI.getAutomationFramework().getOptimalHubUrl())
        .setRef(String.valueOf(instance.ref()))
        .setFrameworkSessionId(frameworkSessionId)
        .setClientWorkerId(String.valueOf(Thread.currentThread().getId()));

    // Any exception goes up to onDriverQuit, which logs it and leaves KEY_REGISTER_STOP unset.
    AutomationFrameworkStopResponse response = service.automationFrameworkStop(builder.build());

    log.debug("AutomationFrameworkStopResponse={}", response);

    return response;
  }
}
