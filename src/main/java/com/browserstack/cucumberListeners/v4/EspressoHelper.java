package com.browserstack.cucumberListeners.v4;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.SerializationFeature;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.cucumberListeners.v4.cucumberModel.FeatureDetail;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflection and bookkeeping for the Cucumber v4 events that the patched event bus passes to
 * CucumberListener (Android/Espresso runs): Cucumber's own classes are reached only reflectively,
 * the TestData of a running scenario and the HookData of its hooks are kept per scenario run.
 */
public class EspressoHelper {
  /**
   * Logs under BrowserStackJavaAgent's logger name, not this class's.
   */
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);

  /**
   * Set by setCurrentFeatureData and read by getKeyword, so both must run on the same thread.
   */
  public static final ThreadLocal<FeatureDetail> currentFeatureData = new ThreadLocal<>();

  public static final ObjectMapper objectMapper =
      new ObjectMapper().configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

  /**
   * Features read in the run, keyed by the URI text Cucumber reported for them.
   */
  private static final Map<String, FeatureDetail> featureDetails = new ConcurrentHashMap<>();

  private static final Map<String, TestData> testDataByScenario = new ConcurrentHashMap<>();

  /**
   * Hooks of each scenario run in start order; the inner key tells the hooks of one run apart.
   */
  private static final Map<String, Map<String, HookData>> hookDataByScenario = new ConcurrentHashMap<>();

  /**
   * Calls a public no-argument method, searching the class and its supertypes. Null when the
   * target is null, the method does not exist or the call fails.
   */
  public static Object callNoArgsMethod(String methodName, Object target) {
    if (target == null) {
      return null;
    }
    try {
      Method method = findNoArgsMethod(target.getClass(), methodName);
      if (method == null) {
        logger.debug("No method {} found on {}", methodName, target.getClass().getName());
        return null;
      }
      // Needed for the non-public methods found in the superclass walk; if access is refused, the
      // catch below gives null.
      method.setAccessible(true);
      return method.invoke(target);
    } catch (Throwable e) {
      logger.debug("Unable to call {} on {}: {}", methodName, target.getClass().getName(), e.toString());
      return null;
    }
  }

  /**
   * Makes the feature of the scenario in params the current one for this thread, found by the
   * "featureUri" entry that addDataToEventData puts there.
   */
  public static void setCurrentFeatureData(HashMap<String, Object> params) {
    String featureUri = (String) params.get("featureUri");
    FeatureDetail featureDetail = findFeatureDetail(featureUri);
    if (featureDetail == null) {
      logger.debug("No feature detail found for uri {}", featureUri);
    }
    // A null is stored too, so a scenario whose feature is unknown does not keep the previous
    // feature.
    currentFeatureData.set(featureDetail);
  }

  public static void addFeatureDetail(FeatureDetail featureDetail) {
    // Keyed by short path; a second feature with the same short path replaces the first.
    featureDetails.put(featureDetail.getShortPath(), featureDetail);
  }

  /**
   * Copies what the events need from a Cucumber v4 TestCase into params: the test case itself,
   * its name, line (as text), tag names and feature URI.
   */
  public static void addDataToEventData(HashMap<String, Object> params, Object testCase) {
    if (testCase == null) {
      return;
    }
    params.put("testCase", testCase);
    params.put("scenarioName", callNoArgsMethod("getName", testCase));
    // String.valueOf turns a failed call into the text "null", so line and URI are never null and
    // the scenario key can still be built.
    params.put("scenarioLineNumber", String.valueOf(callNoArgsMethod("getLine", testCase)));
    params.put("featureUri", String.valueOf(callNoArgsMethod("getUri", testCase)));
    ArrayList<String> tagsList = new ArrayList<>();
    Object tags = callNoArgsMethod("getTags", testCase);
    if (tags instanceof List) {
      for (Object tag : (List<?>) tags) {
        Object tagName = callNoArgsMethod("getName", tag);
        // A tag without getName is recorded by its toString.
        tagsList.add(tagName != null ? tagName.toString() : String.valueOf(tag));
      }
    }
    params.put("tagsList", tagsList);
  }

  /**
   * Passed and failed keep their meaning; every other status (skipped, pending, undefined,
   * ambiguous) and a missing result count as skipped.
   */
  public static Result getResultFromCucumberResultObject(Object cucumberResult) {
    Object status = callNoArgsMethod("getStatus", cucumberResult);
    // Enum names are lowered, e.g. PASSED becomes "passed"; a null result gives "" and so skipped.
    String statusName = status == null ? "" : status.toString().toLowerCase();
    switch (statusName) {
      case "passed":
        return Result.passed();
      case "failed":
        Object error = callNoArgsMethod("getError", cucumberResult);
        if (!(error instanceof Throwable)) {
          Object message = callNoArgsMethod("getErrorMessage", cucumberResult);
          // Without a Throwable the error message is wrapped, or "Step failed" when there is none.
          error = new RuntimeException(message != null ? message.toString() : "Step failed");
        }
        return Result.failed((Throwable) error);
      default:
        return Result.skipped();
    }
  }

  public static TestData getTestData(HashMap<String, Object> params) {
    // The key holds the current thread id, so lookups work only on the thread that stored the
    // data.
    return testDataByScenario.get(getScenarioKey(params));
  }

  public static void storeTestData(HashMap<String, Object> params, TestData testData) {
    testDataByScenario.put(getScenarioKey(params), testData);
  }

  /**
   * Forgets the scenario run's TestData and its hooks.
   */
  public static void removeTestData(HashMap<String, Object> params) {
    String scenarioKey = getScenarioKey(params);
    testDataByScenario.remove(scenarioKey);
    hookDataByScenario.remove(scenarioKey);
  }

  /**
   * Null for a hook that was not stored, such as one whose start was not reported.
   */
  public static HookData getHookData(HashMap<String, Object> params) {
    Map<String, HookData> hooks = hookDataByScenario.get(getScenarioKey(params));
    if (hooks == null) {
      return null;
    }
    // The inner LinkedHashMap is not thread-safe; every access holds its lock.
    synchronized (hooks) {
      return hooks.get(getHookKey(params));
    }
  }

  public static void storeHookData(HashMap<String, Object> params, HookData hookData) {
    Map<String, HookData> hooks = hookDataByScenario.computeIfAbsent(getScenarioKey(params), key -> new LinkedHashMap<>());
    synchronized (hooks) {
      // Storing under an existing key replaces the HookData but keeps its original place in start
      // order.
      hooks.put(getHookKey(params), hookData);
    }
  }

  /**
   * Maps a Cucumber v4 hook type ("Before", "After", "BeforeStep", "AfterStep", in any case) to
   * the reported hook type; null for anything else.
   */
  public static String getHookType(String hookType) {
    if (hookType == null) {
      return null;
    }
    // Underscores are dropped first, so "BEFORE_STEP" and "BeforeStep" both match "beforestep".
    switch (hookType.replace("_", "").toLowerCase()) {
      case "before":
        return "BEFORE_EACH";
      case "after":
        return "AFTER_EACH";
      case "beforestep":
        return "BEFORE_STEP";
      case "afterstep":
        return "AFTER_STEP";
      default:
        return null;
    }
  }

  /**
   * The uuids of the hooks reported for the scenario run, in start order.
   */
  public static List<String> getHooksListOfCurrentScenario(HashMap<String, Object> params) {
    List<String> hookUuids = new ArrayList<>();
    Map<String, HookData> hooks = hookDataByScenario.get(getScenarioKey(params));
    if (hooks == null) {
      return hookUuids;
    }
    synchronized (hooks) {
      for (HookData hookData : hooks.values()) {
        hookUuids.add(hookData.uuid());
      }
    }
    return hookUuids;
  }

  /**
   * The step's keyword as written in the current feature's source (for example "Given "), read
   * from the line of the step's last pickle location, which is the step itself also for an
   * outline row. "UNDEFINED" when the line cannot be read.
   */
  public static String getKeyword(Object step) {
    try {
      Object locations = callNoArgsMethod("getLocations", step);
      FeatureDetail featureDetail = currentFeatureData.get();
      if (!(locations instanceof List) || ((List<?>) locations).isEmpty() || featureDetail == null) {
        return "UNDEFINED";
      }
      List<?> locationList = (List<?>) locations;
      // The last location is used, which for an outline row is the step line rather than the
      // example row.
      Object line = callNoArgsMethod("getLine", locationList.get(locationList.size() - 1));
      if (!(line instanceof Integer)) {
        return "UNDEFINED";
      }
      // The limit -1 keeps trailing empty lines, and \r?\n splits both Unix and Windows line ends.
      String[] lines = featureDetail.getSource().split("\\r?\\n", -1);
      // Pickle lines are 1-based, the array 0-based.
      int index = (Integer) line - 1;
      if (index < 0 || index >= lines.length) {
        return "UNDEFINED";
      }
      String sourceLine = lines[index].trim();
      if (sourceLine.startsWith("*")) {
        return "* ";
      }
      int space = sourceLine.indexOf(' ');
      return space > 0 ? sourceLine.substring(0, space + 1) : "UNDEFINED";
    } catch (Throwable e) {
      logger.debug("Unable to read the step keyword: {}", UtilityMethods.getStackTraceAsString(e));
      return "UNDEFINED";
    }
  }

  private static Method findNoArgsMethod(Class<?> type, String methodName) {
    try {
      // getMethod finds public methods, including inherited and interface ones.
      return type.getMethod(methodName);
    } catch (NoSuchMethodException ignored) {
      // Not public: look through the declared methods of the class and its superclasses.
    }
    // getDeclaredMethod sees any access level but only the one class, so the walk climbs
    // superclasses; interfaces are not searched here.
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      try {
        return current.getDeclaredMethod(methodName);
      } catch (NoSuchMethodException ignored) {
        // Keep climbing.
      }
    }
    return null;
  }

  private static FeatureDetail findFeatureDetail(String featureUri) {
    if (featureUri == null) {
      return null;
    }
    FeatureDetail featureDetail = featureDetails.get(featureUri);
    if (featureDetail != null) {
      return featureDetail;
    }
    // The test case may give the URI in another form than the feature did, for example with
    // or without the "classpath:" prefix.
    String path = stripScheme(featureUri);
    for (FeatureDetail candidate : featureDetails.values()) {
      String candidatePath = stripScheme(candidate.getShortPath());
      // Blank candidates are skipped because every path ends with "". Either path may be the
      // longer one, and the first match in map order wins.
      if (!candidatePath.isEmpty() && (candidatePath.endsWith(path) || path.endsWith(candidatePath))) {
        return candidate;
      }
    }
    return null;
  }

  private static String stripScheme(String uri) {
    String path = uri.replace("\\", "/");
    int colon = path.indexOf(':');
    if (colon > 1) {
      path = path.substring(colon + 1);
    }
    while (path.startsWith("/") || path.startsWith("./")) {
      path = path.substring(path.startsWith("/") ? 1 : 2);
    }
    return path;
  }

  /**
   * One key per scenario run on a thread: feature, line and thread, so parallel runs of the
   * same scenario on different threads stay apart.
   */
  private static String getScenarioKey(HashMap<String, Object> params) {
    return params.get("featureUri") + ":" + params.get("scenarioLineNumber") + "@" + Thread.currentThread().getId();
  }

  private static String getHookKey(HashMap<String, Object> params) {
    Object hookStep = params.get("hookStep");
    // Hooks are told apart by object identity; without a hookStep every hook of the run shares
    // "hook" and the last stored wins.
    return hookStep == null ? "hook" : String.valueOf(System.identityHashCode(hookStep));
  }
}
