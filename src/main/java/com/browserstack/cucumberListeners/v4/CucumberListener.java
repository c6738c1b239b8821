/*
 * Turns Cucumber lifecycle callbacks, each passed as a parameter map, into TestOps test and hook
 * events. The feature callback reads the Gherkin feature and its children by reflection into a
 * FeatureDetail with per-scenario example rows, which EspressoHelper keeps. The scenario callback
 * uses that detail to build and start a TestData event. Step callbacks append step records to that
 * event's meta, and the scenario-finished callback adds feature, scenario, example and hook data
 * before stopping and sending it. Hook callbacks start and stop HookData events the same way, so
 * each finish callback depends on its start callback having stored the data for the same
 * parameters.
 */
package com.browserstack.cucumberListeners.v4;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.cucumberListeners.v4.cucumberModel.FeatureDetail;
import com.browserstack.cucumberListeners.v4.cucumberModel.ScenarioDetail;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.EspressoUtils;
import com.browserstack.utils.UtilityMethods;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Holds no instance state; every field and method is static, so all Cucumber runs in the process
 * share this one entry point.
 */
public class CucumberListener {

  /**
   * Single receiver for every test and hook start or finish event sent from this class.
   */
  private static final ServiceInterface testOpsService =
      Listener.getInstance();

  /**
   * Inheritable so that threads created after a feature has started begin with the same
   * feature-file list; threads that neither set nor inherit a list get null from getFeatureFiles.
   */
  private static final ThreadLocal<ArrayList<String>> featureFileList =
      new InheritableThreadLocal<>();

  private static final Logger logger =
      BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);

  /**
   * Reads "featureFiles" as a JSON array string and stores its entries for the current thread,
   * replacing any earlier list.
   */
  public static void setFeatureFileList(HashMap<String, Object> params) {
    ArrayList<String> currentFeatureList = new ArrayList<>();
    try {
      String featureFiles = (String) params.getOrDefault("featureFiles", null);

      // A missing or malformed value, or a non-string element, throws here and is caught below,
      // which leaves only the entries added before the failure.
      JSONArray featureFileObjList = (JSONArray) new JSONParser().parse(featureFiles);

      for (Object featureFile : featureFileObjList) {
        currentFeatureList.add((String) featureFile);
      }
    } catch (Throwable e) {
      logger.error(
          "Got exception while setting featureFile list: "
              + UtilityMethods.getStackTraceAsString(e));
    }
    // Runs even after a failure, so the thread always ends up with a list, possibly empty, rather
    // than a stale one.
    featureFileList.set(currentFeatureList);
  }

  /**
   * Returns null on a thread that never called setFeatureFiles and inherited nothing.
   */
  public static ArrayList<String> getFeatureFiles() {
    return featureFileList.get();
  }

  /**
   * Builds a ScenarioDetail from one feature child by reflective no-arg calls: the name always,
   * then either the type or, for an outline, one example row per table body line.
   */
  public static ScenarioDetail getScenarioDetail(Object scenario) {
    ScenarioDetail scenarioDetail = new ScenarioDetail();
    scenarioDetail.setName((String) EspressoHelper.callNoArgsMethod("getName", scenario));

    try {
      // Class.toString yields "class " plus the full class name, so the suffix test matches on the
      // simple class name; children matching neither suffix, such as backgrounds, keep only their
      // name.
      if (scenario.getClass().toString().endsWith("ScenarioOutline")) {
        scenarioDetail.setType("ScenarioOutline");

        Object examplesObj = EspressoHelper.callNoArgsMethod("getExamples", scenario);

        if (examplesObj != null) {
          List<?> examples = (List<?>) examplesObj;
          for (Object examplesTable : examples) {
            List<?> tableBody =
                (List<?>) EspressoHelper.callNoArgsMethod("getTableBody", examplesTable);

            if (tableBody != null) {
              for (Object body : tableBody) {
                // A fresh list for each table row, so every row's values stay separate.
                ArrayList<String> examplesList = new ArrayList<>();
                List<?> cells = (List<?>) EspressoHelper.callNoArgsMethod("getCells", body);

                if (cells != null) {
                  for (Object cell : cells) {
                    String value = (String) EspressoHelper.callNoArgsMethod("getValue", cell);

                    // Null cell values are skipped, so a row's list can be shorter than the row
                    // itself.
                    if (value != null) examplesList.add(value);
                  }
                }

                Object location = EspressoHelper.callNoArgsMethod("getLocation", body);
                Integer bodyLocation = (Integer) EspressoHelper.callNoArgsMethod("getLine", location);
                scenarioDetail.addExample(bodyLocation, examplesList);
              }
            }
          }

          // Returns early once the example rows of every table are read; the fall-through return
          // below covers plain scenarios, outlines without examples and any reflection failure,
          // which leaves a partly filled detail.
          return scenarioDetail;
        }
      } else if (scenario.getClass().toString().endsWith("Scenario")) {
        scenarioDetail.setType("Scenario");
      }
    } catch (Throwable e) {
      logger.error(
          "Got exception while getting scenario details: "
              + UtilityMethods.getStackTraceAsString(e));
    }

    return scenarioDetail;
  }

  /**
   * Records the feature that is starting so that later scenario and hook callbacks on this thread
   * can read its path, name and scenarios; any failure is only logged.
   */
  public static void featureStarted(HashMap<String, Object> params) {
    try {
      logger.info("featureStarted called: " + Arrays.toString(params.keySet().toArray()));
      // Must run first because the feature path below is resolved against this list.
      setFeatureFileList(params);

      FeatureDetail currentFeatureData = new FeatureDetail();
      // When "featurePath" is absent, the default empty URI gives an empty path string.
      currentFeatureData.setFeaturePathFromShortPath(
          ((URI) params.getOrDefault("featurePath", new URI(""))).toString(),
          getFeatureFiles());

      // Get the feature source (String Type)
      currentFeatureData.setSource((String) params.getOrDefault("source", ""));

      // Get the gherkin feature object (Object type)
      Object featureObj = params.getOrDefault("feature", null);

      // Get the feature name
      currentFeatureData.setName((String) EspressoHelper.callNoArgsMethod("getName", featureObj));

      // Get the feature description
      currentFeatureData.setFeatureDescription(
          (String) EspressoHelper.callNoArgsMethod("getDescription", featureObj));

      // Get all the children for the feature like scenario, background, examples etc.
      Object childrenObj = EspressoHelper.callNoArgsMethod("getChildren", featureObj);

      // Get Scenario details from the children if present
      if (childrenObj != null) {
        List<?> children = (List<?>) childrenObj;

        for (Object child : children) {
          // Each child, including non-scenario children, becomes a ScenarioDetail.
          ScenarioDetail tempScenarioDetail = getScenarioDetail(child);
          currentFeatureData.addScenarioDetail(tempScenarioDetail);
        }
      }

      // Hands the finished detail to EspressoHelper, from which scenario callbacks obtain their
      // current feature data.
      EspressoHelper.addFeatureDetail(currentFeatureData);
    } catch (Throwable e) {
      logger.error(
          "Got exception while fetching feature details for featureStarted: "
              + UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Starts one TestData event for a scenario run; if any step fails, the error is logged and no
   * event is sent.
   */
  public static void scenarioStarted(HashMap<String, Object> params) {
    try {
      // Has to come before reading currentFeatureData, which this call sets for the current
      // thread.
      EspressoHelper.setCurrentFeatureData(params);
      FeatureDetail currentFeatureDetail = EspressoHelper.currentFeatureData.get();
      String scenarioName = (String) params.getOrDefault("scenarioName", "");

      String scenarioNameForTestOps = scenarioName;
      String scenarioLineNumberStr =
          (String) params.getOrDefault("scenarioLineNumber", "");
      ArrayList<String> tags = (ArrayList<String>) params.getOrDefault("tagsList", new ArrayList<>());

      ScenarioDetail scenarioDetailsFromScenarioName =
          currentFeatureDetail.getScenarioDetailsFromScenarioName(scenarioName);

      // When a detail is found, a missing or non-numeric scenarioLineNumber makes Integer.valueOf
      // throw NumberFormatException, which is caught below, so no test event is started.
      if (scenarioDetailsFromScenarioName != null) {
        scenarioNameForTestOps =
            scenarioDetailsFromScenarioName.getNameWithExamplesFromLineNumber(
                Integer.valueOf(scenarioLineNumberStr));
      }

      String scenarioPath =
          EspressoUtils.getRelativeFilePathFromAbsolutePath(currentFeatureDetail.getFeaturePath());

      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

      // Stays empty when neither session type applies; the event is then sent with an empty
      // framework.
      String framework = "";

      // Initialize the framework based on the session type
      if (browserStackConfig.isTestOpsEspressoSession()) {
        // The Espresso check comes first, so it wins when both session checks would be true.
        framework = "Espresso-Cucumber-Junit4";
      } else if (browserStackConfig.isTHSupportedCucumberJunit4Session()) {
        framework = "Cucumber-Junit4";
      }

      TestData eventData =
          (TestData) new TestData()
              .setName(scenarioNameForTestOps)
              .setUuid()
              .setFilePath(scenarioPath)
              .setStartedAt()
              .setFramework(framework)
              .setScope(Collections.singletonList(currentFeatureDetail.getName()))
              .setTags(tags);

      eventData.setAbsolutePath(currentFeatureDetail.getFeaturePath());

      EspressoUtils.setParamsForAndroid(scenarioName, currentFeatureDetail, eventData,
          browserStackConfig);

      EspressoUtils.sendCBTEventData(eventData.uuid(), browserStackConfig);

      // Stored under the callback parameters so that stepFinished and scenarioFinished can find
      // this same event.
      EspressoHelper.storeTestData(params, eventData);

      // Registered for the current thread before testStarted is sent.
      CurrentTestMap.addToCurrentTestMapFromThreadId(eventData.uuid(), eventData);

      testOpsService.testStarted(eventData);

      TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =
          BrowserStackDriverMap.getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());

      // Handle A11y scripts only for Cucumber Junit 4 sessions
      if (framework != "Cucumber-Junit4") {
        return;
      }

      // The driver lookup can yield null; null is then passed through as the driver.
      AccessibilityUtilityMethods.onAccessibilityScanStart(
          testNgCurrentRemoteWebdriver != null
              ? testNgCurrentRemoteWebdriver.getRemoteWebDriver() : null,
          browserStackConfig, eventData, null);

    } catch (Throwable e) {
      logger.error(
          "Got exception while getting scenario details for scenarioStarted: "
              + UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Appends one step record to the meta of the scenario's stored event. There is no catch here, so
   * any exception reaches the caller.
   */
  public static void stepFinished(HashMap<String, Object> params) {
    Object step = params.get("pickleStep");
    Object testCase = params.get("testCase");
    Object result = params.get("stepResult");

    EspressoHelper.addDataToEventData(params, testCase);

    Result stepResult = EspressoHelper.getResultFromCucumberResultObject(result);

    TestData testData = EspressoHelper.getTestData(params);

    JsonNode jsonAsTree = EspressoHelper.objectMapper.valueToTree(result);
    // The serialized Cucumber result exposes its duration in nanoseconds.
    long stepDurationNanos = jsonAsTree.get("duration").asLong();

    Instant finishedAt = Instant.now();
    // Start time is derived back from the finish time, since the step's own start is not in the
    // parameters.
    Instant startedAt = finishedAt.minusNanos(stepDurationNanos);

    JSONObject testStep = new JSONObject();

    // Integer division to milliseconds: 1,500,000,000 ns becomes "1500", and anything under 1 ms
    // becomes "0".
    testStep.put("duration", String.valueOf(stepDurationNanos / 1000000));
    testStep.put("result", stepResult.getResult());
    testStep.put("started_at", startedAt.toString());
    testStep.put("finished_at", finishedAt.toString());
    testStep.put("id", UUID.randomUUID().toString());

    JsonNode stepTree = EspressoHelper.objectMapper.valueToTree(step);
    String stepName = stepTree.get("text").asText();

    testStep.put("text", stepName);
    testStep.put("keyword", EspressoHelper.getKeyword(step));

    // A failure backtrace is added only when the result string is exactly "failed".
    if (stepResult.getResult().equals("failed")) {
      testStep.put("failure", stepResult.backtrace());
    }

    JSONObject meta;

    // Building from the existing meta keeps the steps recorded by earlier calls.
    if (testData.getMeta() != null) {
      meta = new JSONObject(testData.getMeta());
    } else {
      meta = new JSONObject();
    }

    JSONArray stepsList;

    if (meta.containsKey("steps")) {
      stepsList = (JSONArray) meta.get("steps");
    } else {
      stepsList = new JSONArray();
    }

    // Steps accumulate in the order stepFinished is called.
    stepsList.add(testStep);

    meta.put("steps", stepsList);

    // Update TestData Object
    testData.setMeta(meta);
  }

  /**
   * Completes the scenario's stored event and sends it, then clears the per-thread and
   * per-parameter state so the next scenario starts clean. There is no catch, so any exception
   * reaches the caller.
   */
  public static void scenarioFinished(HashMap<String, Object> params) {
    TestData eventData = EspressoHelper.getTestData(params);
    Object result = params.getOrDefault("result", null);

    Result final_result = EspressoHelper.getResultFromCucumberResultObject(result);

    // Meta and hooks are set before stop so that the sent event carries them together with the
    // collected steps.
    eventData.setMeta(generateMetaForTestScenario(params, eventData));

    eventData.setHooks(EspressoHelper.getHooksListOfCurrentScenario(params));

    eventData.stop(final_result);

    testOpsService.testFinished(eventData);

    TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =
        BrowserStackDriverMap.getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());

    if (eventData.getFramework() == "Cucumber-Junit4") {
      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

      AccessibilityUtilityMethods.onAccessibilityScanEnd(
          testNgCurrentRemoteWebdriver != null
              ? testNgCurrentRemoteWebdriver.getRemoteWebDriver() : null,
          browserStackConfig, eventData, null);
    }

    // Remove scenario from HashMap
    CurrentTestMap.removeFromCurrentTestMapFromThreadId();

    // Dropped last, after the finish event has been sent.
    EspressoHelper.removeTestData(params);
  }

  /**
   * Starts a HookData event for a Cucumber hook, only in a TestOps session with build and auth
   * present and only for hook types that have a mapping.
   */
  public static void hookStarted(HashMap<String, Object> params) {
    FeatureDetail currentFeatureDetail = EspressoHelper.currentFeatureData.get();
    Object hookStep = params.getOrDefault("hookStep", null);

    // Without a hook step there is nothing to report, so nothing is stored and hookFinished later
    // finds no data.
    if (hookStep == null) {
      return;
    }
    Object testCase = params.get("testCase");
    EspressoHelper.addDataToEventData(params, testCase);

    JsonNode jsonNode = EspressoHelper.objectMapper.valueToTree(hookStep);
    // Both fields are read from the Jackson tree of the hook step object.
    String codeLocation = jsonNode.get("codeLocation").asText();
    String hookType = jsonNode.get("hookType").asText();

    BrowserStackConfig browserstackConfig = BrowserStackConfig.getInstance();
    Config testopsConfig = Config.getInstance();

    String framework = "";

    // Initialize the framework based on the session type
    if (browserstackConfig.isTestOpsEspressoSession()) {
      framework = "Espresso-Cucumber-Junit4";
    } else if (browserstackConfig.isTHSupportedCucumberJunit4Session()) {
      framework = "Cucumber-Junit4";
    }

    try {
      if (browserstackConfig == null
          || !browserstackConfig.isTestOpsSession()
          || !testopsConfig.isBuildAndAuthPresent()) {
        return;
      }

      String hookTypeEnum = EspressoHelper.getHookType(hookType);

      // Skip hook types that have no mapping
      if (hookTypeEnum == null) {
        return;
      }

      String codeLocationPath =
          EspressoUtils.getRelativeFilePathFromAbsolutePath(currentFeatureDetail.getFeaturePath());

      // Name combines the mapped type and the code location, for example type T and location L
      // give "T for L".
      HookData hookData =
          (HookData) new HookData()
              .setHookType(hookTypeEnum)
              .setName(String.format("%s for %s", hookTypeEnum, codeLocation))
              .setUuid()
              .setFilePath(codeLocationPath)
              .setStartedAt()
              .setFramework(framework)
              .setScope(Collections.singletonList(currentFeatureDetail.getName()));

      // Called with an empty scenario name and no config.
      EspressoUtils.setParamsForAndroid("", currentFeatureDetail, hookData, null);

      // Stored before hookStarted is sent so that hookFinished can look it up from its own
      // parameters.
      EspressoHelper.storeHookData(params, hookData);

      testOpsService.hookStarted(hookData);

      CurrentTestMap.addHookToCurrentThread(hookData.uuid());
    } catch (Throwable e) {
      logger.error("Got exception while setting hookStarted: " + UtilityMethods.getStackTraceAsString(e));
    }
  }

  /**
   * Stops and sends the hook event stored by hookStarted; errors are logged, not rethrown.
   */
  public static void hookFinished(HashMap<String, Object> params) {
    try {
      logger.info("hookFinished called: " + Arrays.toString(params.keySet().toArray()));
      Object result = params.getOrDefault("hookResult", null);

      Object testCase = params.get("testCase");
      EspressoHelper.addDataToEventData(params, testCase);

      Result final_result = EspressoHelper.getResultFromCucumberResultObject(result);

      HookData hookData = EspressoHelper.getHookData(params);

      // No stored data means the hook was skipped or failed in hookStarted, so nothing is sent.
      if (hookData == null) {
        return;
      }

      hookData.stop(final_result);

      testOpsService.hookFinished(hookData);
    } catch (Throwable e) {
      logger.error("Got exception while setting hookFinished: " + UtilityMethods.getStackTraceAsString(e));
    } finally {
      // Runs on every path, including the early return and errors, so the current thread's hook
      // entry is always cleared.
      CurrentTestMap.removeHookFromCurrentThread();
    }
  }

  // Build the meta object of the scenario with feature, scenario and example details
  public static JSONObject generateMetaForTestScenario(
      HashMap<String, Object> params, TestData eventData) {

    // Starts from the event's existing meta so that steps added by stepFinished survive, then sets
    // or replaces "feature", "scenario" and "examples".
    JSONObject meta;

    if (eventData.getMeta() != null) {
      meta = new JSONObject(eventData.getMeta());
    } else {
      meta = new JSONObject();
    }

    FeatureDetail currentFeatureData = EspressoHelper.currentFeatureData.get();
    String scenarioName = (String) params.getOrDefault("scenarioName", "");
    String scenarioLineNumberStr =
        (String) params.getOrDefault("scenarioLineNumber", "");

    // Expects the scenario name to match a detail of the current feature and scenarioLineNumber to
    // be a numeric string; otherwise the calls below throw, and scenarioFinished does not catch
    // it.
    ScenarioDetail scenarioDetails =
        currentFeatureData.getScenarioDetailsFromScenarioName(scenarioName);

    meta.put("feature", currentFeatureData.getFeatureDetailForMeta());
    meta.put("scenario", scenarioDetails.getScenarioDetailForMeta());
    // Example values for the scenario's line number, if present
    meta.put(
        "examples", scenarioDetails.getExampleFromLineNumber(Integer.valueOf(scenarioLineNumberStr)));
    return meta;
  }
}
