package com.browserstack.utils;

import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.TestFrameworkState;

import io.cucumber.plugin.event.Result;
import io.cucumber.plugin.event.TestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Stateless helpers for building Cucumber scenario and hook data.
 * <p>
 * The helpers here hold no state; per-thread hook buffers and {@link CucumberContainer}
 * instances are owned by the caller. This class only offers the transformations.
 */
public final class CucumberInstanceSupport {

    /**
     * Map keys under which a scenario's started and finished hook data are stored;
     * baseScenarioEntries writes both.
     */
    public static final String KEY_HOOKS_STARTED = "test_hooks_started";
    public static final String KEY_HOOKS_FINISHED = "test_hooks_finished";

    /** Sentinel returned by {@link #resolveFrameworkVersion} when no version can be resolved. */
    public static final String UNKNOWN_VERSION = "unknown";

    /**
     * Keys used to look up the cucumber/testng framework version from a versions map,
     * ordered by preference. Exposed so callers can reuse the same order.
     */
    public static final java.util.List<String> CUCUMBER_TESTNG_VERSION_KEYS =
            java.util.Collections.unmodifiableList(java.util.Arrays.asList(
                    "cucumber-testng",
                    "Cucumber-TestNG",
                    "testng",
                    "TestNG",
                    "cucumber",
                    "Cucumber"));

    /**
     * Private so the class can never be instantiated; every member is static.
     */
    private CucumberInstanceSupport() {
        // utility class
    }

    /**
     * Returns the first entry of a non-empty suite-framework list; otherwise falls back to
     * the caller-supplied default.
     */
    public static String resolveFrameworkName(List<String> suiteFrameworkNames, String defaultName) {
        // A null list is treated like an empty one, so callers need not null-check before
        // resolving.
        if (suiteFrameworkNames == null || suiteFrameworkNames.isEmpty()) {
            return defaultName;
        }
        return suiteFrameworkNames.get(0);
    }

    /**
     * Looks up the framework version. Iterates {@code keys} in order and returns the first
     * non-null entry in {@code versions}. Returns {@link #UNKNOWN_VERSION} when no key
     * matches or the map is empty.
     */
    public static String resolveFrameworkVersion(Map<String, String> versions, List<String> keys) {
        // A null key list also yields UNKNOWN_VERSION, so the result is never null unless a stored
        // version value is the empty match.
        if (versions == null || versions.isEmpty() || keys == null) {
            return UNKNOWN_VERSION;
        }
        for (String key : keys) {
            // Null keys are skipped rather than passed to Map.get, which some map implementations
            // reject.
            if (key == null) {
                continue;
            }
            String version = versions.get(key);
            // First match wins, so with keys ["testng", "cucumber"] and both present, the "testng"
            // value is returned.
            if (version != null) {
                return version;
            }
        }
        return UNKNOWN_VERSION;
    }

    /**
     * Maps a Cucumber status to {@code passed} or {@code failed}; every other status
     * ({@code UNDEFINED}, {@code AMBIGUOUS}, {@code SKIPPED}, {@code PENDING}, ...) is
     * folded into {@code skipped}.
     */
    public static String translateTestCaseStatus(Result result) {
        // Throws NullPointerException when result is null; callers must pass a real Result.
        switch (result.getStatus()) {
            case PASSED: return "passed";
            case FAILED: return "failed";
            case SKIPPED: return "skipped";
            // Any status besides PASSED and FAILED, including statuses added to Cucumber later,
            // reports as "skipped".
            default: return "skipped";
        }
    }

    /**
     * Maps a before/after hook Result to a Browserstack hook-result string.
     * <ul>
     *   <li>{@code com.browserstack.testOps.Result} carries an already-classified
     *       Browserstack result string.</li>
     *   <li>{@code io.cucumber.plugin.event.Result} (raw cucumber) is translated via
     *       {@link #translateTestCaseStatus(Result)}.</li>
     *   <li>Any other shape yields {@code null}.</li>
     * </ul>
     */
    public static String resolveHookResult(Object hookResult) {
        // The Browserstack Result is checked first; if a type ever satisfied both checks, its own
        // result string would win.
        if (hookResult instanceof com.browserstack.testOps.Result) {
            return ((com.browserstack.testOps.Result) hookResult).getResult();
        }
        if (hookResult instanceof Result) {
            return translateTestCaseStatus((Result) hookResult);
        }
        return null;
    }

    /**
     * Produces the "base" set of scenario entries. The pre-existing {@code hooksFinished}
     * map is used as given, or replaced by an empty map when {@code null}.
     */
    public static Map<String, Object> baseScenarioEntries(
            String frameworkName,
            String frameworkVersion,
            String isoStartedAt,
            Map<String, Object> preExistingHooksFinished) {
        Map<String, Object> entries = new HashMap<>();
        entries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, frameworkName);
        entries.put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, frameworkVersion);
        entries.put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<String>());
        entries.put(KEY_HOOKS_STARTED, new HashMap<>());
        // The caller's map is stored by reference, not copied, so later changes to it show up in
        // the entries.
        entries.put(KEY_HOOKS_FINISHED, preExistingHooksFinished != null ? preExistingHooksFinished : new HashMap<>());
        // A fresh random UUID on every call, so two calls for one scenario give two different ids.
        entries.put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
        entries.put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
        entries.put(TestFrameworkConstants.KEY_TEST_STARTED_AT, isoStartedAt);
        return entries;
    }

    /**
     * Produces the scenario-identity entries (name/code/file/scope/session) for a test case.
     */
    public static Map<String, Object> scenarioIdentityEntries(
            TestCase testCase,
            String testUUID,
            CucumberContainer container) {
        // Without a container the scope is the empty string, and the scenario name falls back to
        // the test case's plain name.
        String featureName = container != null ? container.getFeatureName() : "";
        String nameWithExamples = container != null ? container.getNameWithExamples() : testCase.getName();
        String sourceFilePath = UtilityMethods.getSourceFilePath(testCase.getUri());
        String tags = container == null ? "" :
                container.getTags().stream().map(Object::toString).collect(Collectors.joining(" "));
        // Example: tags "@smoke @ui", keyword "Scenario" and name "Login" give "@smoke
        // @ui\nScenario: Login".
        String codeStr = container == null ? "" :
                tags + "\n" + container.getScenarioKeyword() + ": " + container.getScenarioNamePlain();

        Map<String, Object> entries = new HashMap<>();
        entries.put(TestFrameworkConstants.KEY_TEST_ID, testUUID);
        entries.put(TestFrameworkConstants.KEY_TEST_NAME, nameWithExamples);
        entries.put(TestFrameworkConstants.KEY_TEST_CODE, codeStr);
        entries.put(TestFrameworkConstants.KEY_TEST_FILE_PATH, sourceFilePath);
        entries.put(TestFrameworkConstants.KEY_TEST_LOCATION, sourceFilePath);
        entries.put(TestFrameworkConstants.KEY_TEST_SCOPE, featureName);
        // A mutable one-element list, so callers can add further scopes later.
        entries.put(TestFrameworkConstants.KEY_TEST_SCOPES, new ArrayList<String>(
                java.util.Collections.singletonList(featureName)));
        // Session, automate-session and rerun names all reuse the scenario name, including its
        // example suffix.
        entries.put(TestFrameworkConstants.KEY_SESSION_NAME, nameWithExamples);
        entries.put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, nameWithExamples);
        entries.put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, nameWithExamples);
        return entries;
    }

    /**
     * Builds the {@code test_failure} / {@code test_failure_type} / {@code test_failure_reason}
     * triple from a {@code com.browserstack.testOps.Result}.
     */
    public static void putFailureEntries(Map<String, Object> entries, com.browserstack.testOps.Result testResult) {
        Map<String, String> failure = new HashMap<>();
        failure.put("backtrace", testResult.backtrace());
        ArrayList<Map<String, String>> failureList = new ArrayList<>();
        failureList.add(failure);
        // The failure reason is null when the result carries no exception; the type and backtrace
        // are still written.
        Throwable resultException = testResult.getException();
        entries.put(TestFrameworkConstants.KEY_TEST_FAILURE, failureList);
        entries.put(TestFrameworkConstants.KEY_TEST_FAILURE_TYPE, testResult.failureType());
        entries.put(TestFrameworkConstants.KEY_TEST_FAILURE_REASON, resultException != null ? resultException.toString() : null);
    }

    /**
     * Before-all hooks are buffered per-thread; after-all hooks clear the thread's buffer.
     */
    public static void bufferStaticHook(
            ConcurrentHashMap<Long, List<Object>> threadLevelHooks,
            TestFrameworkState state,
            Object testHook) {
        // Other states are ignored, leaving the buffer as it was.
        if (TestFrameworkState.BEFORE_ALL.equals(state)) {
            // The list is synchronized because hooksFinishedWithBufferedBeforeAll locks on it
            // while copying.
            threadLevelHooks.computeIfAbsent(
                            Thread.currentThread().getId(),
                            k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(testHook);
        } else if (TestFrameworkState.AFTER_ALL.equals(state)) {
            // Removal drops the whole buffer for this thread, so the next scenarios get no
            // before-all hooks.
            threadLevelHooks.remove(Thread.currentThread().getId());
        }
    }

    /**
     * Copies the current thread's buffered before-all hooks into a new {@code hooksFinished}
     * map under the {@code BEFORE_ALL} state name. The buffer itself is left unchanged.
     */
    public static Map<String, Object> hooksFinishedWithBufferedBeforeAll(
            Map<Long, List<Object>> threadLevelHooks) {
        HashMap<String, Object> hooksFinished = new HashMap<>();
        List<Object> threadLevelHook = threadLevelHooks.get(Thread.currentThread().getId());
        if (threadLevelHook != null) {
            // Locking the synchronized list keeps isEmpty and the copy consistent against a
            // concurrent add.
            synchronized (threadLevelHook) {
                if (!threadLevelHook.isEmpty()) {
                    // A snapshot copy, so hooks added later are not seen by this map.
                    hooksFinished.put(TestFrameworkState.BEFORE_ALL.name(), new ArrayList<>(threadLevelHook));
                }
            }
        }
        return hooksFinished;
    }
}
