/*
 * Reports the lifecycle of Cucumber JUnit4 scenarios, steps and hooks to the shared
 * test-observability listener. scenarioStarted reads the feature and scenario objects by
 * reflection and Jackson conversion, builds a TestData, stores it in a thread-local map under the
 * scenario id and reports testStarted. stepStarted and stepFinished append and then complete
 * entries in that TestData's meta "steps" array, and scenarioFinished computes the result and
 * reports testFinished. Hooks get a HookData linked to the current test through CurrentTestMap and
 * stored under its own uuid. Lookups only work on the thread that stored the data, or on a child
 * thread created after it, and each event callback catches Throwable and only logs.
 */
package com.browserstack.cucumberListeners.v1;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.EspressoUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class TestCaseListener {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestCaseListener.class);
    private static final ServiceInterface listener = Listener.getInstance();
    /**
     * InheritableThreadLocal: a thread started from a runner thread gets a copy of the parent's map
     * at creation time, so events stored before the child starts are visible to it. Each thread keeps
     * its own map; the map is keyed by rerun id for scenarios and by uuid for hooks.
     */
    private static final ThreadLocal<HashMap<String, EventData>> eventDataByThread = new InheritableThreadLocal<HashMap<String, EventData>>() {
        @Override
        protected HashMap<String, EventData> childValue(HashMap<String, EventData> parentValue) {
            // The child gets its own HashMap, so later puts in the parent or the child are not
            // seen by the other thread, but the EventData objects inside are the same instances; a
            // parent with no map gives the child none either.
            return parentValue == null ? null : new HashMap<>(parentValue);
        }
    };

    /**
     * Platform-specific relative path (src/test/resources), used only to resolve "classpath:"
     * feature paths against the working directory.
     */
    private static final String testResourcesPath = Paths.get("src", "test", "resources").toString();

    /**
     * Collects the "name" text of each tag node in order; a tag node without "name" makes get
     * return null and asText throw.
     */
    public static ArrayList<String> getTags(ArrayNode tags) {
        ArrayList<String> tagsList = new ArrayList<>();
        Consumer<JsonNode> addPureTags = t -> tagsList.add(t.get("name").asText());
        tags.forEach(addPureTags);
        return tagsList;
    }

    /**
     * Tries each configured feature path in order, lists only the files directly inside that
     * directory, and returns the first one whose absolute path ends with the feature's "path". The
     * result holds both keys on a match and is empty when nothing matches or anything fails, so
     * callers read it with getOrDefault.
     */
    public static HashMap<String, String> getFeaturePathDetails(JsonNode feature, JsonNode runtimeOptions) {
        String cwd = System.getProperty("user.dir");
        String featureFileName = feature.get("path").asText();
        // Prefix stripped from the absolute path to form the relative path; the working directory
        // is used when no worktree git directory is known.
        String worktreeDir = UtilityMethods.isNullOrEmpty(EspressoUtils.getWorktreeGitDir()) ? System.getProperty("user.dir") : EspressoUtils.getWorktreeGitDir();
        HashMap<String, String> paths = new HashMap<>();
        try {
            JsonNode featurePathsArray = runtimeOptions.get("featurePaths");
            if (featurePathsArray.isArray()) {
                for (JsonNode featurePath : featurePathsArray) {
                    Path resolvedFeaturePath;
                    String tempFeaturePath = featurePath.asText();
                    if (tempFeaturePath.startsWith("classpath")) {
                        String segment = "";
                        // Takes the second colon-separated segment, so "classpath:features"
                        // resolves to <cwd>/src/test/resources/features.
                        if (tempFeaturePath.split(":").length > 0) segment = tempFeaturePath.split(":")[1];
                        resolvedFeaturePath = Paths.get(cwd, testResourcesPath, segment);
                    } else {
                        resolvedFeaturePath = Paths.get(cwd, tempFeaturePath);
                    }

                    logger.debug(String.format("Feature path found from cucumber object %s, resolved feature directory is %s", tempFeaturePath, resolvedFeaturePath));
                    // listFiles returns null when the path is not a readable directory; the
                    // exception thrown then ends the whole loop, so later feature paths are not
                    // tried.
                    File[] f = new File(resolvedFeaturePath.toAbsolutePath().toString()).listFiles();
                    if (f == null) throw new FileNotFoundException("No feature files found in directory");
                    for (File f1 : f) {
                        if (f1.getAbsolutePath().endsWith(featureFileName)) {
                            paths.put("absoluteFeaturePath", f1.getAbsolutePath());
                            // Example: with worktree /repo and file
                            // /repo/src/test/resources/features/login.feature, the relative path
                            // is /src/test/resources/features/login.feature, keeping the leading
                            // separator.
                            paths.put("relativeFeaturePath", f1.getAbsolutePath().replace(worktreeDir, ""));
                            return paths;
                        }
                    }
                }
            } else {
                throw new FileNotFoundException("Could not find featurePaths array in cucumber runtimeOptions");
            }
        } catch (Throwable t) {
            logger.error(String.format("Unable to find feature files: %s", UtilityMethods.getStackTraceAsString(t)));
        }
        return paths;
    }

    /**
     * Reads the cucumberFeature field declared on the runtime's grandparent class, which must be
     * named StepContainer in any case, and converts the value to a JSON tree; returns null on a
     * class mismatch or any error.
     */
    public static JsonNode getFeatureJson(Object runtime) {
        try {
            Class<?> featureRunnerClass = runtime.getClass().getSuperclass().getSuperclass();
            if (!featureRunnerClass.getSimpleName().equalsIgnoreCase("StepContainer")) return null;
            Field featureField = featureRunnerClass.getDeclaredField("cucumberFeature");
            featureField.setAccessible(true);
            Object feature = featureField.get(runtime);
            return ReflectionUtils.objectMapper.valueToTree(feature);
        } catch (Throwable t) {
            logger.error("Unable to extract feature details");
        }

        return null;
    }

    /**
     * Chooses the id source by simple class name: a Jackson ObjectNode gives its "id" text, an
     * object whose class is named Runtime gives the "id" of its scenarioResult converted to JSON,
     * and anything else gives "". The step and finish callbacks find the TestData stored by
     * scenarioStarted only when the runtime's id equals the scenario JSON's id.
     */
    public static String getUniqueId(Object input) throws IllegalAccessException, NoSuchFieldException {
        String className = input.getClass().getSimpleName();
        String id = "";

        if (className.equalsIgnoreCase("ObjectNode")) {
            id = ((JsonNode) input).get("id").asText();
        } else if (className.equalsIgnoreCase("runtime")) {
            JsonNode scenarioResult = ReflectionUtils.objectToJson(input, "scenarioResult");
            // String.valueOf on a null String yields the text "null", so a missing scenarioResult
            // produces the id "null" rather than an exception.
            id = String.valueOf(scenarioResult == null ? null : scenarioResult.get("id").asText());
        }

        logger.debug(String.format("Unique id found from object: %s", id));
        return id;
    }

    /**
     * Stores the event under id in this thread's map, creating the map on first use; an existing
     * entry with the same id is replaced.
     */
    public static void storeEventData(String id, EventData eventData) {
        logger.debug(String.format("Storing eventData: %s with unique id: %s", eventData.getOrSetUuid(), id));
        HashMap<String, EventData> eventDataById = Optional.ofNullable(eventDataByThread.get()).orElse(new HashMap<>());
        eventDataById.put(id, eventData);
        // Setting the map back is needed when it was just created; otherwise it re-stores the same
        // instance.
        eventDataByThread.set(eventDataById);
    }

    /**
     * Returns null for an unknown id; on a thread that never stored anything the map is null and
     * get throws, which each calling callback catches and logs.
     */
    public static EventData getEventData(String id) {
        HashMap<String, EventData> eventDataById = eventDataByThread.get();
        return eventDataById.getOrDefault(id, null);
    }

    /**
     * Reads the private status and error fields by reflection and compares the status
     * case-insensitively: "failed" keeps the recorded error, "passed" passes, and any other status
     * counts as skipped.
     */
    public static Result getResultFromCucumberResult(Object cucumberResult) throws IllegalAccessException, NoSuchFieldException {
        String status = (String) ReflectionUtils.getDeclaredField("status", cucumberResult);

        switch (status.toLowerCase()) {
            case "failed":
                Throwable error = (Throwable) ReflectionUtils.getDeclaredField("error", cucumberResult);
                return Result.failed(error);

            case "passed":
                return Result.passed();

            default:
                return Result.skipped();
        }
    }

    /**
     * Starts from passed; for a failed scenario it scans stepResults in order and returns the
     * first failed step's result with its error, and if none fail the last step's result remains.
     * On a reflection error it logs and returns whatever was assigned so far.
     */
    public static Result getResult(Object runtime) {
        Result res = Result.passed();

        try {
            Object scenarioResult = ReflectionUtils.getDeclaredField("scenarioResult", runtime);
            String status = (String) ReflectionUtils.invokeMethod("getStatus", scenarioResult);

            if (status.equalsIgnoreCase("failed")) {
                ArrayList<?> stepResults = (ArrayList<?>) ReflectionUtils.getDeclaredField("stepResults", scenarioResult);
                for (Object stepResult : stepResults) {
                    res = getResultFromCucumberResult(stepResult);
                    if (res.isFailed()) return res;
                }
            } else {
                res = status.equalsIgnoreCase("passed") ? Result.passed() : Result.skipped();
            }
        } catch (Throwable t) {
            logger.error(String.format("Unable to find error data for scenario: %s", UtilityMethods.getStackTraceAsString(t)));
        }

        return res;
    }

    /**
     * Scenario outlines get their example row appended, e.g. name "Login" with visual name "x|y"
     * becomes "Login (x, y)"; other keywords keep the plain name.
     */
    public static String getScenarioName(Object runtime, JsonNode scenario) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String name = scenario.get("name").asText();

        if (scenario.get("keyword").asText().equalsIgnoreCase("scenario outline")) {
            Object scenarioContext = ReflectionUtils.invokeMethod("getVisualName", runtime);
            String context = (String) scenarioContext;
            // Cells keep their inner spaces; only the whole joined text is trimmed, and pieces the
            // utility reports empty are dropped.
            String[] contextValues = context.split("\\|");
            context = String.join(", ", Arrays.stream(contextValues).filter(w -> {
                        if (UtilityMethods.isNullOrEmpty(w)) return false;
                        return true;
                    })
                    .collect(Collectors.toList())
            );
            name = String.format("%s (%s)", name, context.trim());
        }
        return name;
    }

    public static void scenarioStarted(Object runtime, Object runtimeOptions) {
        //mark log capture
        LogReportingAPI.startLogCapture();
        try {
            JsonNode feature = getFeatureJson(runtime);
            JsonNode scenario = ReflectionUtils.objectToJson(runtime, "scenario");
            JsonNode options = ReflectionUtils.objectToJson(runtimeOptions, "runtimeOptions");
            // Without both objects nothing is stored or reported, so the later step and finish
            // callbacks for this scenario log that no test data was found.
            if (feature == null || scenario == null)
                throw new NoSuchFieldException("FeatureJson or ScenarioJson is null");

            HashMap<String, String> featurePathDetails = getFeaturePathDetails(feature, options);
            String scenarioName = getScenarioName(runtime, scenario);
            String featureName = feature.get("gherkinFeature").get("name").asText();
            ArrayList<String> tags = getTags((ArrayNode) scenario.get("tags"));
            String id = getUniqueId(scenario);

            BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();

            // The builder methods return a base type, hence the cast; the rerun id is the scenario
            // id used as the storage key.
            TestData testData = (TestData) new TestData()
                    .setName(scenarioName)
                    .setUuid()
                    .setFilePath(featurePathDetails.getOrDefault("relativeFeaturePath", ""))
                    .setStartedAt()
                    .setFramework("Cucumber-Junit4")
                    .setScope(Collections.singletonList(featureName))
                    .setTags(tags)
                    .setRerunId(id);

            testData.setAbsolutePath(featurePathDetails.getOrDefault("absoluteFeaturePath", ""));

            // The existing meta is copied into a new JSONObject before the feature and scenario
            // names are added, then set back.
            JSONObject testMetaData = testData.getMeta() != null
                    ? new JSONObject(testData.getMeta())
                    : new JSONObject();
            testMetaData.put("feature", new HashMap<String, String>() {{
                put("name", featureName);
            }});

            testMetaData.put("scenario", new HashMap<String, String>() {{
                put("name", scenarioName);
            }});

            testData.setMeta(testMetaData);
            // Stored before testStarted so the step and finish callbacks can find it by scenario
            // id; CurrentTestMap is what hookStarted uses to link hooks to this test.
            storeEventData(id, testData);
            // Store meta info about a running test
            CurrentTestMap.addToCurrentTestMapFromThreadId(testData.uuid(), testData);

            listener.testStarted(testData);

            // Accessibility scanning runs only for supported sessions with web or app
            // accessibility enabled; the driver is looked up by the current thread id, and null is
            // passed when none is registered.
            if(bsConfig.isTHSupportedCucumberJunit4Session() && (bsConfig.isAccessibilityEnabled() || bsConfig.isAppAccessibilityEnabled())) {
                TestNgCurrentRemoteWebdriver remoteWebDriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
                AccessibilityUtilityMethods.onAccessibilityScanStart(remoteWebDriver != null ? remoteWebDriver.getRemoteWebDriver() : null, bsConfig, testData,null);
            }

        } catch (Throwable t) {
            logger.error(String.format("Error in finding scenario: %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    /**
     * Appends a step entry with its start time, a random id, the keyword and the step's "name" as
     * text; stepFinished later completes this last entry.
     */
    public static void stepStarted(Object step, Object currentScenario) {
        try {
            String nowAsISO = Instant.now().toString();
            String tempId = getUniqueId(currentScenario);
            TestData testData = (TestData) getEventData(tempId);
            if (testData == null)
                throw new Exception("No test data found with unique id name in stepStarted: " + tempId);

            JsonNode currentStep = ReflectionUtils.objectMapper.valueToTree(step);

            JSONObject stepData = new JSONObject();
            stepData.put("started_at", nowAsISO);
            stepData.put("id", UUID.randomUUID().toString());
            stepData.put("keyword", currentStep.get("keyword").asText());
            stepData.put("text", currentStep.get("name").asText());

            // The copy is shallow, so an existing "steps" array is the same instance and is
            // appended in place.
            JSONObject testMetaData = testData.getMeta() != null
                    ? new JSONObject(testData.getMeta())
                    : new JSONObject();

            JSONArray steps = testMetaData.containsKey("steps")
                    ? (JSONArray) testMetaData.get("steps")
                    : new JSONArray();

            steps.add(stepData);
            testMetaData.put("steps", steps);
            testData.setMeta(testMetaData);
        } catch (Throwable t) {
            logger.error(String.format("Unable to generate step data for test started %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    /**
     * Completes the most recently appended step entry, so each step must be started and finished
     * in turn before the next starts; an empty steps array makes the index -1 and the get throws.
     */
    public static void stepFinished(Object step, Object currentScenario) {
        try {
            String nowAsISO = Instant.now().toString();
            JsonNode currentStep = ReflectionUtils.objectMapper.valueToTree(step);
            // The step object itself carries the status and error fields read by the result
            // mapping.
            Result result = getResultFromCucumberResult(step);

            String tempId = getUniqueId(currentScenario);
            TestData testData = (TestData) getEventData(tempId);
            if (testData == null)
                throw new Exception("No test data found with unique id name in stepStarted: " + tempId);

            Map<String, Object> testMetaData = testData.getMeta();
            if (testMetaData == null)
                throw new Exception("No meta found for current test with test id: " + testData.getOrSetUuid());

            JSONArray steps = testMetaData.containsKey("steps")
                    ? (JSONArray) testMetaData.get("steps")
                    : null;

            if (steps == null) throw new Exception("No steps found for current test with test id: " + testData.getOrSetUuid());
            int lastStep = steps.size() - 1;

            JSONObject stepData = (JSONObject) steps.get(lastStep);
            // The duration is integer-divided by 1,000,000 and stored as text, e.g. 2,500,000
            // becomes "2".
            stepData.put("duration", String.valueOf(currentStep.get("duration").asLong() / 1000000));
            stepData.put("result", result.getResult());
            stepData.put("finished_at", nowAsISO);

            if (result.getResult().equals("failed")) {
                stepData.put("failure", result.backtrace());
            }

            steps.set(lastStep, stepData);
            testMetaData.put("steps", steps);
            // The cast holds because scenarioStarted and stepStarted always set the meta as a
            // JSONObject.
            testData.setMeta((JSONObject) testMetaData);

        } catch (Throwable t) {
            logger.error(String.format("Unable to retrieve step data: %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    /**
     * The feature and scenario checks only guard the call; the TestData is found by the id of
     * currentScenario, and its result comes from currentScenario's scenarioResult.
     */
    public static void scenarioFinished(Object runtime, Object currentScenario) {
        try {
            JsonNode feature = getFeatureJson(runtime);
            JsonNode scenario = ReflectionUtils.objectToJson(runtime, "scenario");

            if (feature == null || scenario == null)
                throw new NoSuchFieldException("FeatureJson or ScenarioJson is null");

            String tempId = getUniqueId(currentScenario);
            TestData testData = (TestData) getEventData(tempId);
            if (testData == null)
                throw new Exception("No test data found with unique id name in scenarioFinished: " + tempId);

            logger.debug(String.format("Found test data with uuid: %s", testData.getOrSetUuid()));

            Result testresult = getResult(currentScenario);
            // Stopping records the result before testFinished reports the data.
            testData.stop(testresult);
            listener.testFinished(testData);

            BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();

            if(bsConfig.isTHSupportedCucumberJunit4Session() && (bsConfig.isAccessibilityEnabled() || bsConfig.isAppAccessibilityEnabled())) {
                TestNgCurrentRemoteWebdriver remoteWebDriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
                AccessibilityUtilityMethods.onAccessibilityScanEnd(remoteWebDriver != null ? remoteWebDriver.getRemoteWebDriver() : null, bsConfig, testData,null);
            }

            // The current-test entry is removed last, so hooks started after this no longer find a
            // test; the thread-map entry stays until a later scenario with the same id replaces
            // it.
            CurrentTestMap.removeFromCurrentTestMapFromThreadId();

        } catch (Throwable t) {
            logger.error(String.format("Unable to generate hooks data for test finished %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    private static String getHookType(Method hookMethod) {
        for(Annotation annotation: hookMethod.getAnnotations()) {
            String annotationString = annotation.toString();
            if(annotationString.contains("Before")) return "BEFORE_EACH";
            if(annotationString.contains("After")) return "AFTER_EACH";
        }
        return null;
    }

    /**
     * The pointcut must be a java.lang.reflect.Method; its declaring class's binary name is used
     * as the file path, and the hook is linked to the current test through its uuid.
     */
    public static void hookStarted(Object hookPointCut) {
        try {
            TestData testData = CurrentTestMap.getCurrentTestDataFromThreadAndPlatform();
            if (testData == null) throw new Exception("No test data found in current thread in hookStarted");

            Method hookMethod = (Method) hookPointCut;
            String hookFilePath = hookMethod.getDeclaringClass().getName();
            String hookType = getHookType(hookMethod);

            HookData hookData = (HookData) new HookData()
                    .setHookType(hookType)
                    .setName(hookMethod.getName())
                    .setUuid()
                    .setFilePath(hookFilePath)
                    .setStartedAt()
                    .setFramework("Cucumber-Junit4")
                    .setScope(new ArrayList<>());
            hookData.setTestRunId(testData.uuid());

            listener.hookStarted(hookData);
            CurrentTestMap.addHookToCurrentThread(hookData.uuid());

            AccessibilityUtilityMethods.onLegacyHookStart(hookType, hookMethod.getName(), hookData.uuid());

            // Stored last, so if reporting or registration throws, hookFinished finds no hook data
            // and only logs.
            storeEventData(hookData.uuid(), hookData);
        } catch (Throwable t) {
            logger.error(String.format("Unable to generate hooks started event %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    /**
     * The argument is treated as the hook's error: null passes, and anything else is cast to
     * Throwable and marks the hook failed, so a non-Throwable value makes the cast throw and the
     * hook is left unfinished.
     */
    public static void hookFinished(Object currentScenario) {
        try {
            String hookId = CurrentTestMap.getHookForCurrentThread();
            HookData hookData = (HookData) getEventData(hookId);
            if (hookData == null)
                throw new Exception(String.format("No hook data found with hook id %s in hookFinished", hookId));

            hookData.stop(currentScenario == null ? Result.passed() : Result.failed((Throwable) currentScenario));
            listener.hookFinished(hookData);
            // The current hook is cleared after reporting, so the next hookStarted on this thread
            // registers a fresh id.
            CurrentTestMap.removeHookFromCurrentThread();

            AccessibilityUtilityMethods.onLegacyHookEnd();

        } catch (Throwable t) {
            logger.error(String.format("Unable to generate hooks finished event %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }
}
