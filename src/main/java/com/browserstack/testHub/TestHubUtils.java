/*
 * Builds the JSON payloads and routing decisions for the test hub, all read from the shared
 * BrowserStackConfig singleton captured when the class loads. launchBuildPayload assembles the
 * build-start payload and pulls in getFrameworkDetails, getProductMap and getAccessibilityOptions;
 * the last of these passes its settings through addNonBsInfraA11ySettings. The two
 * shouldProcessEventForTesthub overloads use the enabled products (percy, accessibility,
 * observability, app accessibility) to decide whether hub events are processed at all, and which
 * event categories are dropped. redactCredsFromData masks credential fields on the object it is
 * given.
 */
package com.browserstack.testHub;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;

public class TestHubUtils {
  private static final BrowserStackConfig config = BrowserStackConfig.getInstance();
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestHubUtils.class);

  /**
   * On the patched path, app automate takes priority, and automate is set only for sessions that
   * are not load testing. On the unpatched path, app accessibility forces app_automate. Otherwise
   * only test ops sessions get a product: app_automate if an app session is configured or detected
   * at runtime, else automate. Any other case leaves both flags false.
   */
  public static JSONObject getProductMap() {
    JSONObject productMap = new JSONObject();
    boolean automate = false;
    boolean appAutomate = false;
    boolean lts = LoadTestUtils.isLoadTestingSession();

    if (config.shouldPatch()) {
      if (config.isAppAutomateSession()) {
        appAutomate = true;
      } else if (!lts) {
        automate = true;
      }
    } else {
      if (config.isAppAccessibilityEnabled()) {
        appAutomate = true;
      } else if (config.isTestOpsSession()) {
        if (config.isAppAutomateSession() || config.isAppAutomateDetectedAtRuntime()) {
          appAutomate = true;
        } else {
          automate = true;
        }
      }
    }

    productMap.put("observability", config.isTestOpsSession());
    productMap.put("accessibility", config.getAccessibilityValueForProductMap());
    productMap.put("automate", automate);
    productMap.put("turboscale", config.isTurboScaleSession());
    productMap.put("app_automate", appAutomate);
    productMap.put("percy", UtilityMethods.castNullToBoolean(config.getPercy()));
    productMap.put("lts", lts);
    return productMap;
  }

  /**
   * Mutates and returns the same object. A key is replaced only if it is already present, so no
   * credential keys are ever added.
   */
  public static JSONObject redactCredsFromData(JSONObject jsonObject) {
    if (jsonObject.containsKey("userName")) {
      jsonObject.put("userName", "[REDACTED]");
    }

    if (jsonObject.containsKey("accessKey")) {
      jsonObject.put("accessKey", "[REDACTED]");
    }
    return jsonObject;
  }

  @Measured(event = Events.SDK_TESTHUB, stage = Stage.SINGLE)
  public static JSONObject launchBuildPayload(String framework) {
    return launchBuildPayload(framework, null);
  }

  /**
   * When startedAt is null the current time is used. The round trip through epoch millis truncates
   * to millisecond precision before toString produces the ISO-8601 UTC form ending in Z.
   */
  @Measured(event = Events.SDK_TESTHUB, stage = Stage.SINGLE)
  public static JSONObject launchBuildPayload(String framework, Instant startedAt) {
    JSONObject jsonObject = new JSONObject();

    jsonObject.put("format", "json");
    jsonObject.put(
        "project_name",
        Optional.ofNullable(config.getCapabilities().get("projectName")).orElse(null));
    jsonObject.put("name", UtilityMethods.getStaticBuildName(config));
    jsonObject.put(
        "description",
        Optional.ofNullable(config.getCapabilities().get("buildDescription")).orElse(null));
    jsonObject.put(
        "started_at",
        Instant.ofEpochMilli((startedAt != null ? startedAt : Instant.now()).toEpochMilli()).toString());
    jsonObject.put("host_info", UtilityMethods.getHostInfo());
    // An empty info object, whose string form is "{}", is sent as null instead of an empty map.
    // getCiInfo is called twice here, once for the check and once for the value.
    jsonObject.put(
        "ci_info",
        UtilityMethods.getCiInfo().toString().equals("{}") ? null : UtilityMethods.getCiInfo());
    jsonObject.put(
        "version_control",
        UtilityMethods.getGitInfo().toString().equals("{}")
            ? null
            : UtilityMethods.getGitInfo());
    jsonObject.put("framework_details", getFrameworkDetails(framework));
    jsonObject.put("product_map", getProductMap());
    jsonObject.put("accessibility", getAccessibilityOptions());
    jsonObject.put("browserstackAutomation", config.shouldPatch());
    jsonObject.put("tags", ObservabilityUtilityMethods.getCustomTags(config));
    // A build identifier equal to the literal string "null" is treated the same as an absent one.
    jsonObject.put(
        "build_identifier",
        Optional.ofNullable(config.getBuildIdentifier())
            .filter(s -> !s.equals("null"))
            .orElse(null));
    jsonObject.put(
        "build_run_identifier",
        Optional.ofNullable(System.getenv("BROWSERSTACK_BUILD_RUN_IDENTIFIER"))
            .filter(s -> !s.equals("null"))
            .orElse(null));
    jsonObject.put("failed_tests_rerun", config.isBrowserstackRerun());
    jsonObject.put(
        "test_orchestration",
        TestOrchestrationUtils.getInstance().getConfigForBuildStart());
    // test_management is included only for a non-empty plan id. Any error while reading the id is
    // logged at debug level so the rest of the payload is still returned.
    try {
      String testPlanId = config.getTestPlanId();
      if (testPlanId != null && !testPlanId.isEmpty()) {
        JSONObject testManagement = new JSONObject();
        testManagement.put("test_plan_id", testPlanId);
        jsonObject.put("test_management", testManagement);
      }
    } catch (Throwable t) {
      logger.debug("launchBuildPayload: skipping test_management due to error: {}", t.toString());
    }
    return jsonObject;
  }

  /**
   * Returns true when at least one of the four products is enabled, and false only when none is.
   */
  public static boolean shouldProcessEventForTesthub() {
    boolean isPercySession = UtilityMethods.castNullToBoolean(config.getPercy());
    boolean isAccessibilitySession = config.isAccessibilityEnabled();
    boolean isObservabilitySession = config.isTestOpsSession();
    boolean isAppA11ySession = config.isEspressoAppA11ySession();

    if (isPercySession
        || isAccessibilitySession
        || isObservabilitySession
        || isAppA11ySession) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Example: percy alone gives percyEnabled, so CBTSessionCreated and LogCreated are dropped.
   * Percy plus accessibility without observability takes the a11yEnabled branch, so hook-run and
   * log events are dropped. Whenever observability is on, both narrower branches are false and
   * every category returns true. No products returns false.
   */
  public static boolean shouldProcessEventForTesthub(String eventCategory) {
    boolean isPercySession = UtilityMethods.castNullToBoolean(config.getPercy());
    boolean isAccessibilitySession = config.isAccessibilityEnabled();
    boolean isObservabilitySession = config.isTestOpsSession();
    boolean isAppA11ySession = config.isEspressoAppA11ySession();

    boolean percyEnabled = isPercySession && !isAccessibilitySession && !isAppA11ySession && !isObservabilitySession;
    boolean a11yEnabled = (isAccessibilitySession || isAppA11ySession) && !isObservabilitySession;

    if (percyEnabled) {
      return !Arrays.asList("CBTSessionCreated", "LogCreated").contains(eventCategory);
    } else if (a11yEnabled) {
      return !Arrays.asList("HookRunStarted", "HookRunFinished", "LogCreated").contains(eventCategory);
    } else if (!isPercySession && !isAccessibilitySession && !isObservabilitySession && !isAppA11ySession) {
      return false;
    } else {
      return true;
    }
  }

  public static JSONObject getAccessibilityOptions() {
    if (!config.isAccessibilityEnabled()) {
      return null;
    }

    // Accessibility tags are applied after the configuration, so a tag overrides a configuration
    // entry with the same key.
    HashMap<String, Object> settings = new HashMap<>(config.getAccessibilityConfiguration());
    settings.putAll(config.getAccessibilityTags());

    settings = addNonBsInfraA11ySettings(settings);
    settings.put("isExtensionDisabled", AccessibilityUtilityMethods.isExtensionDisabled());

    if (settings.isEmpty()) {
      return null;
    }

    JSONObject accessibilityOptions = new JSONObject();
    accessibilityOptions.put("settings", settings);

    return accessibilityOptions;
  }

  /*
   * for turboscale and integration sessions other than bstack infra, handle special baggages
   */
  public static HashMap<String, Object> addNonBsInfraA11ySettings(
      HashMap<String, Object> settings) {
    // Applies to sessions that are not patched, or that are TurboScale, and only while
    // accessibility is enabled. The flag is stored as the string "true", not a boolean.
    if ((!config.shouldPatch() || (config.isTurboScaleSession())) && config.isAccessibilityEnabled()) {
      settings.put("includeEncodedExtension", "true");
    }
    return settings;
  }

  public static JSONObject getFrameworkDetails(String frameworkName) {
    JSONObject frameworkDetails = new JSONObject();
    JSONObject testFrameworkDetails = UtilityMethods.getTestFrameworkDetails(config);

    // The class path is read only for test ops sessions. If reading it fails, it stays null and
    // getFrameworkVersion receives null.
    String classPath = null;
    if (config.isTestOpsSession()) {
      try {
        classPath = JavaProperties.getClassPath();
      } catch (Throwable ex) {
        logger.debug("Exception occurred while getting class path " + ex);
      }
    }

    frameworkDetails.put("sdkVersion", Constants.JAVAAGENT_VERSION);
    frameworkDetails.put("source", config.getArchetypeSource());
    frameworkDetails.put("frameworkName", UtilityMethods.getFrameworkName(frameworkName));
    frameworkDetails.put(
        "frameworkVersion", UtilityMethods.getFrameworkVersion(frameworkName, classPath));
    frameworkDetails.put("language", "java");
    frameworkDetails.put("testFramework", testFrameworkDetails);
    return frameworkDetails;
  }
}
