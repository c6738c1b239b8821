/*
 * Turns TestNG configuration and test methods into JSON reporting events, and decides whether a
 * method is skipped once the build has been aborted on failures. populateTestDataForBSTestOps is
 * the main path. It resolves the method and class, then reuses or creates a uuid stored on the
 * result. It takes name, scopes, tags and code from the hook, the Cucumber data read from
 * CurrentCucumberDataMap, or the TestNG method with its data-provider suffix. It then adds the
 * source paths, timing, outcome and optional product and integration data. Parameter values are
 * flattened by destructure, which recurses through arrays, collections and maps and falls back to
 * Jackson conversion.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Result;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.testng.IInvokedMethod;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

/**
 * TestNG helpers for the listeners: hook types, skipping once the build is aborted on failures,
 * the reporting payloads of the non-CLI path, retry identities and data-provider parameters.
 */
public class TestNGUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestNGUtils.class);
    /**
     * Used to turn a dotted class name into a path fragment for the source search in
     * addFileDetails, and to check whether a found file sits under the working directory or the
     * git root.
     */
    private static final String fileSeparator = System.getProperty("file.separator");
    /**
     * Shared by every destructure call to convert an arbitrary parameter object into maps and
     * lists of its properties.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The TestFrameworkState name of a configuration method (BEFORE_SUITE ... AFTER_GROUPS), or
     * null for a test method.
     */
    public static String getHookTypeForMethod(ITestNGMethod method) {
        if (method == null) {
            return null;
        }
        // The checks run in this order and the first match wins, so a method flagged as several
        // configuration kinds is reported as the earliest one listed here.
        if (method.isBeforeSuiteConfiguration()) {
            return "BEFORE_SUITE";
        }
        if (method.isAfterSuiteConfiguration()) {
            return "AFTER_SUITE";
        }
        if (method.isBeforeTestConfiguration()) {
            return "BEFORE_TEST";
        }
        if (method.isAfterTestConfiguration()) {
            return "AFTER_TEST";
        }
        if (method.isBeforeClassConfiguration()) {
            return "BEFORE_CLASS";
        }
        if (method.isAfterClassConfiguration()) {
            return "AFTER_CLASS";
        }
        if (method.isBeforeGroupsConfiguration()) {
            return "BEFORE_GROUPS";
        }
        if (method.isAfterGroupsConfiguration()) {
            return "AFTER_GROUPS";
        }
        if (method.isBeforeMethodConfiguration()) {
            return "BEFORE_METHOD";
        }
        if (method.isAfterMethodConfiguration()) {
            return "AFTER_METHOD";
        }
        return null;
    }

    /**
     * True once the build has been aborted on failures (in this process or, through the shared
     * abort file, in another one) and the method is a test or a before-hook. After-hooks still
     * run, so drivers and sessions are torn down.
     */
    public static boolean shouldSkipInvokedMethod(IInvokedMethod invokedMethod) {
        try {
            if (invokedMethod == null) {
                return false;
            }
            String hookType = getHookTypeForMethod(invokedMethod.getTestMethod());
            if (hookType != null && hookType.startsWith("AFTER")) {
                return false;
            }
            // Every method that is not an after-hook, tests included, follows the abort state read
            // here, so one aborted build stops all further tests and before-hooks.
            return UtilityMethods.castNullToBoolean(TestOrchestrationUtils.getInstance().isBuildAbortedOnFailure(true));
        } catch (Throwable t) {
            // Any error reading the abort state lets the method run, so a reporting problem never
            // stops the TestNG invocation.
            logger.debug("shouldSkipInvokedMethod: could not read the abort state: {}", UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }

    public static IInvokedMethodWrapper wrap(IInvokedMethod invokedMethod) {
        return new IInvokedMethodWrapper(invokedMethod);
    }

    public static JSONObject populateTestDataForBSTestOps(ITestResultWrapper resultWrapper, ITestNGMethod method, String eventType) {
        // The wrapper forwards attributes to the result it holds, so uuids stored through this
        // overload are the ones TestNG-side callers see.
        return populateTestDataForBSTestOps(resultWrapper.getTestResult(), method, eventType);
    }

    /**
     * Builds a reporting event for a TestNG method: {"event_type": eventType, "hook_run": {..}}
     * for HookRunStarted/HookRunFinished, {"event_type": eventType, "test_run": {..}} for test
     * events. The method defaults to the result's own. The uuid is kept on the result (attribute
     * "hookAnalyticsId" for hooks, "testAnalyticsId" for tests), so the start and finish events
     * of one run share it.
     */
    public static JSONObject populateTestDataForBSTestOps(ITestResult result, ITestNGMethod method, String eventType) {
        ITestNGMethod testMethod = method != null ? method : result.getMethod();
        // Event types are matched by prefix and suffix: "HookRunStarted" gives a hook start event,
        // and "TestRunFinished" gives a test finish event with outcome fields.
        boolean isHookEvent = eventType.startsWith("Hook");
        boolean isStartEvent = eventType.endsWith("Started");
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // Cucumber data is not read for hooks, so a hook inside a scenario is still reported by
        // its method name.
        CucumberContainer cucumberData = isHookEvent ? null : CurrentCucumberDataMap.currentCucumberTestData.get();
        // The result's test class is preferred, and the method's real class is used only when
        // TestNG gives none.
        String className = result.getTestClass() != null ? result.getTestClass().getName()
                : testMethod.getRealClass().getName();

        JSONObject data = new JSONObject();
        // Hooks and tests use separate attributes, so a hook and a test reported through the same
        // result keep separate uuids.
        String uuidAttribute = isHookEvent ? "hookAnalyticsId" : "testAnalyticsId";
        Object uuid = result.getAttribute(uuidAttribute);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            result.setAttribute(uuidAttribute, uuid);
        }
        data.put("uuid", uuid.toString());
        data.put("type", isHookEvent ? "hook" : "test");

        ArrayList<String> scopes = getScopes(result, className);
        // With scopes ["Root", "Smoke", "com.x.LoginTest"] the scope is "Smoke.com.x.LoginTest";
        // with only the class in the list, the scope is the class name alone.
        String scope = scopes.size() > 1 ? scopes.get(scopes.size() - 2) + "." + className : className;
        ArrayList<String> tags = new ArrayList<>(Arrays.asList(testMethod.getGroups()));
        String code = testMethod.getConstructorOrMethod().toString();
        String name;
        if (isHookEvent) {
            String hookType = getHookTypeForMethod(testMethod);
            name = testMethod.getMethodName();
            data.put("hook_type", hookType);
            // Before-hooks usually run before their test has an id; those are linked when their
            // test is reported.
            String testRunId = CurrentTestMap.getTestForCurrentThread();
            // When no test is current on this thread, an after-hook is linked to the thread's last
            // test instead; any other hook is sent without test_run_id.
            if (testRunId == null && hookType != null && hookType.startsWith("AFTER")) {
                testRunId = CurrentTestMap.getLastTestForCurrentThread();
            }
            if (testRunId != null) {
                data.put("test_run_id", testRunId);
            }
        } else if (cucumberData != null) {
            // A scenario run by TestNG is reported with its Cucumber name, feature and tags.
            name = cucumberData.getNameWithExamples();
            // The suite hierarchy is replaced, so the feature is both the only scope and the
            // scope.
            scopes = new ArrayList<>(Collections.singletonList(cucumberData.getFeatureName()));
            scope = cucumberData.getFeatureName();
            tags = new ArrayList<>();
            for (Object tag : cucumberData.getTags()) {
                tags.add(String.valueOf(tag));
            }
            // Tags "@smoke" and "@login" with keyword "Scenario" and name "Sign in" give "@smoke
            // @login\nScenario: Sign in"; with no tags the code starts with the newline.
            code = String.join(" ", tags) + "\n" + cucumberData.getScenarioKeyword() + ": " + cucumberData.getScenarioNamePlain();
        } else {
            name = getTestName(result, testMethod);
            JSONObject meta = getDataProviderMeta(result, testMethod, config);
            if (meta != null) {
                data.put("meta", meta.get("meta"));
                // A test "login" run with parameters "alice" and 3 is reported as "login (alice,
                // 3)".
                name = name + (String) meta.get("suffix");
            }
        }
        data.put("name", name);
        data.put("scope", scope);
        data.put("scopes", scopes);
        data.put("tags", tags);
        JSONObject body = new JSONObject();
        body.put("lang", "java");
        body.put("code", code);
        data.put("body", body);
        // The config is null-checked because the Cucumber-TestNG label can also come from the
        // session setting when no scenario data is present.
        data.put("framework", cucumberData != null || (config != null && config.isOBSSupportedTestNGCucumberSession()) ? "Cucumber-TestNG" : "TestNG");
        addFileDetails(data, className);

        // A start time of 0 or less means TestNG has not recorded one, so the current time stands
        // in.
        long startMillis = result.getStartMillis() > 0 ? result.getStartMillis() : System.currentTimeMillis();
        data.put("started_at", Instant.ofEpochMilli(startMillis).toString());
        if (isStartEvent) {
            data.put("result", "pending");
        } else {
            // An end time before the start, such as 0 while the method is still running, is
            // replaced by now, so duration_in_ms is measured against the current time.
            long endMillis = result.getEndMillis() >= startMillis ? result.getEndMillis() : System.currentTimeMillis();
            data.put("finished_at", Instant.ofEpochMilli(endMillis).toString());
            data.put("duration_in_ms", endMillis - startMillis);
            Result outcome = getResult(result);
            data.put("result", outcome.getResult());
            if (outcome.isFailed()) {
                JSONObject backtrace = new JSONObject();
                JSONArray lines = new JSONArray();
                // A FAILURE status without a throwable still produces a failure entry, with an
                // empty backtrace and an empty failure_reason.
                if (outcome.getException() != null) {
                    lines.addAll(ObservabilityUtilityMethods.getBacktraceFromThrowable(outcome.getException()));
                }
                backtrace.put("backtrace", lines);
                JSONArray failure = new JSONArray();
                failure.add(backtrace);
                data.put("failure", failure);
                data.put("failure_reason", outcome.getException() != null ? outcome.getException().toString() : "");
                data.put("failure_type", outcome.failureType());
            }
        }

        try {
            // The product map and integrations are optional; if either cannot be read, only a
            // debug line is logged and that field is left out of the event.
            data.put("product_map", TestHubUtils.getProductMap());
        } catch (Throwable t) {
            logger.debug("populateTestDataForBSTestOps: product map unavailable: {}", t.getMessage());
        }
        try {
            JSONObject integrations = ObservabilityUtilityMethods.getIntegrationsData();
            if (integrations != null) {
                data.put("integrations", integrations);
            }
        } catch (Throwable t) {
            logger.debug("populateTestDataForBSTestOps: integrations unavailable: {}", t.getMessage());
        }

        JSONObject event = new JSONObject();
        event.put("event_type", eventType);
        // The payload key follows the event kind, so hook and test data never share a key.
        event.put(isHookEvent ? "hook_run" : "test_run", data);
        return event;
    }

    /**
     * The same string for every attempt of one test invocation (suite, xml test, class, method,
     * parameters and test instance), so a retry can be linked to its first attempt.
     */
    public static String getRetryIdentity(ITestResult result) {
        // Example: "Regression|Chrome|com.x.LoginTest|login|[alice, 3]|12345". Without a test
        // context the string starts at "|com.x.LoginTest".
        StringBuilder identity = new StringBuilder();
        if (result.getTestContext() != null) {
            if (result.getTestContext().getSuite() != null) {
                identity.append(result.getTestContext().getSuite().getName());
            }
            identity.append('|').append(result.getTestContext().getName());
        }
        identity.append('|').append(result.getTestClass() != null ? result.getTestClass().getName() : "");
        identity.append('|').append(result.getMethod() != null ? result.getMethod().getMethodName() : result.getName());
        // deepToString also expands nested arrays and gives "null" when the result has no
        // parameters.
        identity.append('|').append(Arrays.deepToString(result.getParameters()));
        // The identity hash ties the identity to the test instance, so attempts match only when
        // TestNG reuses the same instance.
        identity.append('|').append(result.getInstance() != null ? System.identityHashCode(result.getInstance()) : 0);
        return identity.toString();
    }

    /**
     * Data-provider parameters turned into plain values for names and metadata: strings, numbers
     * and booleans stay as they are, enums and characters become strings, arrays and collections
     * become lists and maps keep their keys (recursively). Any other object is shown by its own
     * toString when its class declares one, and otherwise by its properties (a map). An empty list
     * means the parameters could not be turned, so callers show the raw values.
     */
    public static ArrayList<?> getDestructuredDPParameters(ArrayList<Object> parameters) {
        ArrayList<Object> destructured = new ArrayList<>();
        try {
            // A failure on any one parameter discards the whole list, and callers then fall back
            // to the raw values.
            for (Object parameter : parameters) {
                destructured.add(destructure(parameter));
            }
        } catch (Throwable t) {
            logger.debug("getDestructuredDPParameters: could not destructure parameters: {}", UtilityMethods.getStackTraceAsString(t));
            return new ArrayList<>();
        }
        return destructured;
    }

    private static Object destructure(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Enums are checked before the toString test below, so they are shown by constant name
        // even when they override toString.
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        // Reflection through Array also covers primitive arrays: int[]{1, 2} becomes [1, 2].
        if (value.getClass().isArray()) {
            ArrayList<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(destructure(Array.get(value, i)));
            }
            return items;
        }
        if (value instanceof Collection) {
            ArrayList<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(destructure(item));
            }
            return items;
        }
        if (value instanceof Map) {
            LinkedHashMap<String, Object> entries = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become strings through String.valueOf, so a null key becomes "null", and
                // two keys with the same text keep only the later value.
                entries.put(String.valueOf(entry.getKey()), destructure(entry.getValue()));
            }
            return entries;
        }
        // A class with its own toString, such as a record, is shown by that text instead of its
        // properties.
        if (declaresToString(value.getClass())) {
            return value.toString();
        }
        try {
            // Jackson turns a bean into a map of its properties, and that map is destructured
            // again. If conversion fails, the value's plain string is used.
            return destructure(objectMapper.convertValue(value, Object.class));
        } catch (Throwable t) {
            return String.valueOf(value);
        }
    }

    private static boolean declaresToString(Class<?> clazz) {
        try {
            // getMethod also finds an inherited public toString, so a class is accepted when any
            // superclass below Object overrides it.
            return clazz.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Suite names from the root down, then the test class.
     */
    private static ArrayList<String> getScopes(ITestResult result, String className) {
        ArrayList<String> scopes = new ArrayList<>();
        try {
            // The walk starts at the current suite and goes up through its parents. Inserting at
            // index 0 puts the root first: child "Smoke" under "All" gives ["All", "Smoke",
            // className].
            if (result.getTestContext() != null && result.getTestContext().getCurrentXmlTest() != null) {
                XmlSuite suite = result.getTestContext().getCurrentXmlTest().getSuite();
                while (suite != null) {
                    scopes.add(0, suite.getName());
                    suite = suite.getParentSuite();
                }
            }
        } catch (Throwable t) {
            // A failure partway up keeps the suites already found, and the class is still
            // appended.
            logger.debug("getScopes: could not read the suite hierarchy: {}", t.getMessage());
        }
        scopes.add(className);
        return scopes;
    }

    /**
     * The result's test name (or method name, or xml test name), with the @Test testName after
     * " : " when one is given.
     */
    private static String getTestName(ITestResult result, ITestNGMethod testMethod) {
        // The test name is tried first, then the result name, then the xml test name. A testName
        // of "Valid login" on method "login" gives "login : Valid login".
        String name = result.getTestName() != null ? result.getTestName()
                : result.getName() != null ? result.getName()
                : result.getTestClass().getXmlTest().getName();
        // Only methods carry the @Test annotation here; a constructor gives null and no annotation
        // is read.
        Method method = testMethod.getConstructorOrMethod().getMethod();
        Test annotation = method != null ? method.getAnnotation(Test.class) : null;
        if (annotation != null && !UtilityMethods.isNullOrEmpty(annotation.testName())) {
            name += " : " + annotation.testName();
        }
        return name;
    }

    /**
     * For a test with parameters: {"meta": data-provider details, "suffix": " (p1, p2)"} (the
     * suffix is added to the test name); null when the test has neither a data provider nor
     * parameters.
     */
    private static JSONObject getDataProviderMeta(ITestResult result, ITestNGMethod testMethod, BrowserStackConfig config) {
        Method method = testMethod.getConstructorOrMethod().getMethod();
        Test annotation = method != null ? method.getAnnotation(Test.class) : null;
        String dataProviderName = annotation != null ? annotation.dataProvider() : "";
        // A null parameter array is treated as empty, so the early return below also covers it.
        Object[] parameterValues = result.getParameters() == null ? new Object[0] : result.getParameters();
        if (dataProviderName.trim().isEmpty() && parameterValues.length == 0) {
            return null;
        }
        // Destructured values are shown by default. The testNameObjectDeserialize option, read as
        // text, can switch the suffix back to the raw values.
        boolean deserialize = true;
        if (config != null && config.getTestObservabilityOptions() != null
                && config.getTestObservabilityOptions().get("testNameObjectDeserialize") != null) {
            deserialize = UtilityMethods.isTrue(String.valueOf(config.getTestObservabilityOptions().get("testNameObjectDeserialize")));
        }
        JSONObject meta = new JSONObject();
        String suffix = "";
        ArrayList<Object> parameters = new ArrayList<>(Arrays.asList(parameterValues));
        // Destructuring runs even when the suffix will use raw values, because the parameters meta
        // entry needs the destructured form.
        ArrayList<?> destructured = parameters.isEmpty() ? new ArrayList<>() : getDestructuredDPParameters(parameters);
        if (!dataProviderName.trim().isEmpty()) {
            meta.put("data_provider_name", dataProviderName);
            // Object.class is the annotation's default, so the provider class is recorded only
            // when one was named.
            if (annotation.dataProviderClass() != Object.class) {
                meta.put("data_provider_class", annotation.dataProviderClass().getCanonicalName());
            }
        } else {
            meta.put("parameters", destructured);
        }
        if (!parameters.isEmpty()) {
            // The raw parameters are shown when deserializing is off or destructuring failed.
            // Parameters "alice" and 3 give the suffix " (alice, 3)".
            String shown = (deserialize && !destructured.isEmpty() ? destructured : parameters).stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(", "));
            // A single empty-string parameter joins to "", so no suffix is added.
            if (!shown.isEmpty()) {
                suffix = String.format(" (%s)", shown);
            }
        }
        JSONObject metaAndSuffix = new JSONObject();
        metaAndSuffix.put("meta", meta);
        metaAndSuffix.put("suffix", suffix);
        return metaAndSuffix;
    }

    /**
     * file_name and location relative to the working directory, vc_filepath relative to the git
     * root; left out when the class's source file is not found.
     */
    private static void addFileDetails(JSONObject data, String className) {
        try {
            String workingDir = Paths.get(".").toAbsolutePath().normalize().toString();
            // The dotted class name becomes a path fragment, so "com.x.LoginTest" is searched for
            // as "com/x/LoginTest" under the working directory.
            String file = UtilityMethods.findFileMatcher(workingDir, className.replace(".", fileSeparator));
            if (file == null) {
                return;
            }
            String filePath = file;
            // When the working directory is the file-system root, the path is kept whole.
            // Otherwise "/work/proj/src/test/java/com/x/LoginTest.java" under "/work/proj" becomes
            // "src/test/java/com/x/LoginTest.java".
            if (!fileSeparator.equalsIgnoreCase(workingDir) && file.startsWith(workingDir + fileSeparator)) {
                filePath = file.substring(workingDir.length() + 1);
            }
            data.put("file_name", filePath);
            data.put("location", filePath);
            String gitRoot = UtilityMethods.findGitConfigPath(workingDir);
            // vc_filepath is set only when a git root is found and the file lies under it.
            if (gitRoot != null && file.startsWith(gitRoot + fileSeparator)) {
                data.put("vc_filepath", file.substring(gitRoot.length() + 1));
            }
        } catch (Throwable t) {
            // Path lookup errors are only logged, leaving the event without file fields.
            logger.debug("addFileDetails: test file path resolution failed: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    private static Result getResult(ITestResult result) {
        // SKIP is checked first, so a skipped result that carries a throwable is still reported as
        // skipped. Any other status with a throwable is reported as failed.
        if (result.getStatus() == ITestResult.SKIP) {
            return Result.skipped();
        }
        if (result.getThrowable() != null || result.getStatus() == ITestResult.FAILURE) {
            return Result.failed(result.getThrowable());
        }
        return Result.passed();
    }
}
