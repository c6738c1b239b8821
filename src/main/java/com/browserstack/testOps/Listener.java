package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityConfiguration;
import com.browserstack.accessibility.Context;
import com.browserstack.accessibility.Scripts;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.RequestBatcher;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.SdkCliUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The reporting client used when the CLI binary is not running. It starts the reporting build,
 * queues test, hook, log and session events for the batch upload, uploads screenshots and stops
 * the build at the end of the run.
 *
 * <p>Build start response used here: jwt and build_hashed_id (kept in Config),
 * observability.options.allow_screenshots, and accessibility.options with accessibilityToken,
 * scannerVersion, pollingTimeout, scripts, commandsToWrap and chromeOptions.
 */
public class Listener implements ServiceInterface {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(Listener.class);
  private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
  private static volatile Listener instance;

  private final Config config = Config.getInstance();
  /**
   * Guards deferredLaunchConfig and deferredLaunchStartedAt so they are always set and taken as a
   * pair.
   */
  private final Object launchLock = new Object();
  /**
   * Set while the build start waits for the first driver; see onStart.
   */
  private volatile BrowserStackConfig deferredLaunchConfig;
  /**
   * Read and written only under launchLock, together with deferredLaunchConfig.
   */
  private Instant deferredLaunchStartedAt;
  /**
   * Set once a TestRunStarted or TestRunFinished event passes the product filter in sendEvent, and
   * read in onComplete.
   */
  private final AtomicBoolean testEventQueued = new AtomicBoolean(false);

  private Listener() {
  }

  /**
   * Created lazily once; the volatile field and the second null check under the lock keep two
   * threads from each creating a listener.
   */
  public static Listener getInstance() {
    if (instance == null) {
      synchronized (Listener.class) {
        if (instance == null) {
          instance = new Listener();
        }
      }
    }
    return instance;
  }

  /**
   * Starts the reporting build in the parent process. With the CLI running the CLI owns the build.
   * A test reporting run without patching may turn out to be an app run only once the first driver
   * is created, and the product map of the build depends on it, so its start is put off until
   * then (triggerDeferredLaunchBuildIfPending).
   */
  @Override
  public void onStart(BrowserStackConfig browserStackConfig) {
    try {
      if (browserStackConfig == null || SdkCLI.getInstance().isRunning()) {
        return;
      }
      if (!TestHubUtils.shouldProcessEventForTesthub()) {
        logger.debug("onStart: no product needs a reporting build");
        return;
      }
      // Taken here so a deferred build still reports when the run started, not when the first
      // driver appeared.
      Instant startedAt = Instant.now();
      if (!browserStackConfig.shouldPatch() && browserStackConfig.isTestOpsSession()
          && !browserStackConfig.isAppAutomateSession() && !browserStackConfig.isAppAutomateDetectedAtRuntime()) {
        // Both fields are set under the lock, so triggerDeferredLaunchBuildIfPending never sees
        // the config without its start time.
        synchronized (launchLock) {
          deferredLaunchStartedAt = startedAt;
          deferredLaunchConfig = browserStackConfig;
        }
        logger.debug("onStart: build start deferred until the first driver is created");
        return;
      }
      launchBuild(browserStackConfig, startedAt);
    } catch (Throwable t) {
      // Every failure is only logged, so a build that fails to start never stops the test run.
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ TESTHUB ] Exception in starting the build : "
          + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
    }
  }

  @Override
  public void triggerDeferredLaunchBuildIfPending() {
    // This unlocked volatile read lets the calls made on each driver creation skip the lock once
    // the build has started.
    if (deferredLaunchConfig == null) {
      return;
    }
    BrowserStackConfig browserStackConfig;
    Instant startedAt;
    synchronized (launchLock) {
      // Checked again under the lock. Only the first caller takes the config and launches, and
      // clearing it makes every later call return.
      if (deferredLaunchConfig == null) {
        return;
      }
      browserStackConfig = deferredLaunchConfig;
      startedAt = deferredLaunchStartedAt;
      deferredLaunchConfig = null;
    }
    // The network call runs outside the lock, so other threads creating drivers are not held up by
    // it.
    try {
      logger.debug("triggerDeferredLaunchBuildIfPending: starting the deferred build");
      launchBuild(browserStackConfig, startedAt);
    } catch (Throwable t) {
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ TESTHUB ] Exception in starting the deferred build : "
          + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
    }
  }

  private void launchBuild(BrowserStackConfig browserStackConfig, Instant startedAt) {
    JSONObject payload = TestHubUtils.launchBuildPayload(browserStackConfig.getFramework(), startedAt);
    JSONObject response;
    try {
      response = RequestUtils.launch(payload, browserStackConfig);
    } catch (RequestException e) {
      logger.error("[ TESTHUB ] Unable to start the build: {}", e.getMessage());
      // 401 and 403 are credential failures; every other status gets the general message.
      if (e.getStatusCode() == 401 || e.getStatusCode() == 403) {
        stdoutLogger.error("Test Reporting and Analytics build could not be started: invalid userName or accessKey");
      } else {
        stdoutLogger.error("Test Reporting and Analytics build could not be started; tests will not be reported");
      }
      return;
    }
    processLaunchResponse(response, browserStackConfig);
  }

  private void processLaunchResponse(JSONObject response, BrowserStackConfig browserStackConfig) {
    String jwt = response == null ? null : asString(response.get("jwt"));
    String buildHashedId = response == null ? null : asString(response.get("build_hashed_id"));
    // Without both values nothing is stored, and the observability and accessibility parts of the
    // response are not read.
    if (UtilityMethods.isNullOrEmpty(jwt) || UtilityMethods.isNullOrEmpty(buildHashedId)) {
      logger.error("[ TESTHUB ] Build start response has no jwt or build_hashed_id: {}", response == null ? null : response.get("errors"));
      return;
    }
    config.setAuthToken(jwt);
    config.setBuildHashedId(buildHashedId);
    // Read from here by code that asks the environment or the system properties for the build.
    System.setProperty("BROWSERSTACK_TESTHUB_JWT", jwt);
    System.setProperty("BROWSERSTACK_TESTHUB_UUID", buildHashedId);
    logger.debug("[ TESTHUB ] Build started, build_hashed_id: {}", buildHashedId);

    JSONObject observability = asJson(response.get("observability"));
    if (observability != null) {
      // Only an explicit false is reported; a missing success flag counts as success.
      if (Boolean.FALSE.equals(observability.get("success"))) {
        logger.error("[ TESTHUB ] Test reporting is not enabled for this build: {}", observability.get("errors"));
      }
      JSONObject options = asJson(observability.get("options"));
      // Stored as "true" or "false". Any value other than Boolean true, including the string
      // "true", gives "false".
      if (options != null && options.get("allow_screenshots") != null) {
        System.setProperty("OBSERVABILITY_ALLOW_SCREENSHOTS", String.valueOf(Boolean.TRUE.equals(options.get("allow_screenshots"))));
      }
    }
    if (browserStackConfig.isTestOpsSession()) {
      SdkCLI.o11yBuildLink = SdkCliUtils.getO11yBuildLink(buildHashedId);
    }

    JSONObject accessibility = asJson(response.get("accessibility"));
    if (accessibility != null) {
      processAccessibilityResponse(accessibility, browserStackConfig);
    }
  }

  /**
   * Keeps the accessibility token, scanner version and polling timeout where the scans read them,
   * and saves the scan scripts to the commands file that every process loads.
   */
  private void processAccessibilityResponse(JSONObject accessibility, BrowserStackConfig browserStackConfig) {
    if (Boolean.FALSE.equals(accessibility.get("success"))) {
      logger.error("[ TESTHUB ] Accessibility could not be enabled for this build: {}", accessibility.get("errors"));
      return;
    }
    JSONObject options = asJson(accessibility.get("options"));
    if (options == null) {
      return;
    }
    String token = asString(options.get("accessibilityToken"));
    if (UtilityMethods.isNullOrEmpty(token)) {
      return;
    }
    String scannerVersion = asString(options.get("scannerVersion"));
    // Kept when pollingTimeout is missing or does not parse.
    Integer pollingTimeout = Constants.DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT;
    try {
      if (options.get("pollingTimeout") != null) {
        // Parsing through String accepts both a Long from the JSON parser and a string such as
        // "30". A value like "30.5" fails and keeps the default.
        pollingTimeout = Integer.valueOf(String.valueOf(options.get("pollingTimeout")));
      }
    } catch (NumberFormatException e) {
      logger.debug("Invalid accessibility pollingTimeout {}", options.get("pollingTimeout"));
    }
    // Positional list: scanner version (empty when absent), then the token, then the polling
    // timeout as text.
    AccessibilityUtilityMethods.setAccessibilityAuthData(new ArrayList<>(Arrays.asList(
        scannerVersion == null ? "" : scannerVersion, token, String.valueOf(pollingTimeout))));
    Context.setAccessibilityConfiguration(new AccessibilityConfiguration(pollingTimeout));

    // Only the scripts are written to disk, not the tokens of the response.
    JSONObject commands = new JSONObject();
    commands.put("scripts", options.get("scripts"));
    commands.put("commandsToWrap", options.get("commandsToWrap"));
    Scripts scripts = Scripts.getInstance();
    scripts.parseFromJSON(commands);
    scripts.toJSON(commands);

    JSONObject chromeOptions = asJson(options.get("chromeOptions"));
    if (chromeOptions != null) {
      browserStackConfig.setNonBStackA11yChromeOptions(chromeOptions);
    }
    if (browserStackConfig.isAccessibilityEnabled()) {
      browserStackConfig.setAccessibilityAuthAndPatchData();
    }
  }

  /**
   * Sends what is queued and stops the build. Runs in the parent process at the end of the run.
   */
  @Override
  public void onComplete(BrowserStackConfig browserStackConfig) {
    try {
      // A build still waiting for its first driver is never started.
      deferredLaunchConfig = null;
      if (browserStackConfig == null || SdkCLI.getInstance().isRunning() || !config.isBuildAndAuthPresent()) {
        return;
      }
      // Torn down before the stop request so that what is still queued is sent before the build is
      // finished.
      RequestBatcher requestBatcher = RequestBatcher.getInstance();
      if (requestBatcher != null) {
        requestBatcher.tearDown();
      }

      JSONObject stopRequest = new JSONObject();
      stopRequest.put("finished_at", Instant.now().toString());
      try {
        RequestUtils.stop(stopRequest);
      } catch (RequestException e) {
        logger.error("[ TESTHUB ] Unable to stop the build: {}", e.getMessage());
      }

      // Tests that ran in this process without any being reported point to a run outside the
      // supported test frameworks. Runs with platform processes report from those processes.
      if (browserStackConfig.isTestOpsSession() && !testEventQueued.get()
          && UtilityMethods.isNullOrEmpty(UtilityMethods.getPropertyFromEnvOrSystem("browserstackErrorReportsDirectory"))) {
        ClientTroubleshootingService.reportVanillaSituation();
      }
    } catch (Throwable t) {
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ TESTHUB ] Exception in stopping the build : "
          + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
    }
  }

  /**
   * A BuildUpdate event with changes to the build's details.
   */
  @Override
  public void onUpdate(JSONObject callback) {
    sendEvent(callback);
  }

  @Override
  public void testStarted(TestData test) {
    JSONObject event = new JSONObject();
    // An event type set on the test replaces the default name.
    event.put("event_type", test.getEventType() != null ? test.getEventType() : "TestRunStarted");
    event.put("test_run", test.startedEventData());
    sendEvent(event);
  }

  @Override
  public void testFinished(TestData test) {
    Map<String, Object> testRun = test.finishedEventData();
    // Integration details go only into the finished event.
    testRun.put("integrations", ObservabilityUtilityMethods.getIntegrationsData());
    JSONObject event = new JSONObject();
    event.put("event_type", test.getEventType() != null ? test.getEventType() : "TestRunFinished");
    event.put("test_run", testRun);
    sendEvent(event);
  }

  @Override
  public void hookStarted(HookData hook) {
    JSONObject event = new JSONObject();
    event.put("event_type", hook.getEventType() != null ? hook.getEventType() : "HookRunStarted");
    event.put("hook_run", hook.startedEventData());
    sendEvent(event);
  }

  @Override
  public void hookFinished(HookData hook) {
    JSONObject event = new JSONObject();
    event.put("event_type", hook.getEventType() != null ? hook.getEventType() : "HookRunFinished");
    event.put("hook_run", hook.finishedEventData());
    sendEvent(event);
  }

  @Override
  public void testStarted(JSONObject testData) {
    sendEvent(testData);
  }

  @Override
  public void testFinished(JSONObject testData) {
    sendEvent(testData);
  }

  @Override
  public void hookStarted(JSONObject hookData) {
    sendEvent(hookData);
  }

  @Override
  public void hookFinished(JSONObject hookData) {
    sendEvent(hookData);
  }

  @Override
  public void logCreated(JSONObject logData) {
    sendEvent(logData);
  }

  @Override
  public void cbtSessionCreated(JSONObject sessionData) {
    sendEvent(sessionData);
  }

  /**
   * Uploads LogCreated events of screenshots at once, outside the batch.
   */
  @Override
  public void onScreenshot(JSONArray screenshot) {
    try {
      // Screenshots bypass the batcher but pass the same build and product checks as sendEvent.
      if (screenshot == null || screenshot.isEmpty() || !config.isBuildAndAuthPresent()
          || !TestHubUtils.shouldProcessEventForTesthub("LogCreated")) {
        return;
      }
      RequestUtils.screenshots(screenshot);
      // Counted under its own key, apart from the LogCreated events that go through the batch.
      UsageStats.getInstance().eventQueued("Screenshot:LogCreated");
    } catch (Throwable t) {
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ TESTHUB ] Exception in sending screenshot : "
          + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
    }
  }

  /**
   * Queues an event for the batch upload. Without a build there is nothing to send it to.
   */
  @Override
  public void addToRequestBatcher(HashMap<String, Object> request) {
    RequestBatcher requestBatcher = RequestBatcher.getInstance();
    // A null batcher drops the event; it is not kept for later.
    if (requestBatcher == null) {
      logger.debug("addToRequestBatcher: no reporting build, event dropped: {}", request.get("event_type"));
      return;
    }
    requestBatcher.add(request);
  }

  /**
   * Events go out only with a build, and only the kinds the enabled products use
   * (TestHubUtils.shouldProcessEventForTesthub).
   */
  private void sendEvent(JSONObject event) {
    try {
      // A null event, or a missing build, drops the event silently.
      if (event == null || !config.isBuildAndAuthPresent()) {
        return;
      }
      String eventType = asString(event.get("event_type"));
      if (!TestHubUtils.shouldProcessEventForTesthub(eventType)) {
        logger.debug("sendEvent: {} is not sent for the enabled products", eventType);
        return;
      }
      // Only test run events count for the check in onComplete; hook and log events do not.
      if ("TestRunStarted".equals(eventType) || "TestRunFinished".equals(eventType)) {
        testEventQueued.set(true);
      }
      logger.trace("sendEvent: queueing {}", eventType);
      addToRequestBatcher(event);
      UsageStats.getInstance().eventQueued(eventType);
    } catch (Throwable t) {
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][ TESTHUB ] Exception in queueing event : "
          + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
    }
  }

  /**
   * Keeps null as null, so it does not become the text "null".
   */
  private static String asString(Object value) {
    return value == null ? null : String.valueOf(value);
  }

  private static JSONObject asJson(Object value) {
    // Anything that is not a JSON object, including a missing key, reads as null.
    return value instanceof JSONObject ? (JSONObject) value : null;
  }
}
