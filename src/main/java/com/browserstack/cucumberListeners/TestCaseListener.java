package com.browserstack.cucumberListeners;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyUtils;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.testNgListeners.ITestResultWrapper;
import com.browserstack.testNgListeners.TestNGUtils;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.HookData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.Result;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.testOps.TestData;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.CucumberFramework;
import com.browserstack.v2.framework.CucumberJunit5Framework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.module.ObservabilityModule;

import io.cucumber.core.backend.StaticHookDefinition;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.TableCell;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.HookTestStep;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.StepArgument;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStep;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Handles Cucumber feature, scenario, step and hook events, forwarding them to the
 * CLI when it is running and otherwise reporting them through the test ops listener.
 */
public class TestCaseListener {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    /**
     * URI string of the JVM working directory. getOrCreateTestCaseId strips it as a prefix, so
     * scenario ids depend on the feature path relative to where the run started.
     */
    private static final String workingDirUri = Paths.get("").toUri().toString();
    /**
     * Maps "relativeUri:line" keys to a random UUID created on first request, so every step of a
     * scenario, and any later lookup in the same JVM, gets the same test case id.
     */
    private static final ConcurrentHashMap<String, String> uuidCache = new ConcurrentHashMap<>();
    /**
     * Shared across threads: featureStartedHandler fills it, and the case and step handlers read
     * features, scenario definitions and step keywords from it.
     */
    public static final TestSourcesModelProxy testSources = new TestSourcesModelProxy();
    // TestData of started scenarios, keyed by uuid, kept until the scenario finishes.
    private static final ConcurrentHashMap<String, EventData> eventDataByUuid = new ConcurrentHashMap<>();
    /**
     * Per-thread scenario context set by caseStartedHandler. Because these are
     * InheritableThreadLocal, a thread created by the scenario thread starts with copies of the
     * values its parent held at that moment.
     */
    private static final ThreadLocal<Feature> currentFeature = new InheritableThreadLocal<>();
    private static final ThreadLocal<URI> currentFeatureUri = new InheritableThreadLocal<>();
    private static final ThreadLocal<TestCase> currentTestCase = new InheritableThreadLocal<>();
    private static final ThreadLocal<String> currentScenarioId = new InheritableThreadLocal<>();
    private static final ThreadLocal<Boolean> scenarioFlag = new InheritableThreadLocal<>();
    /**
     * Keyed by thread id, so it holds at most one open hook per thread. A second hook start on the
     * same thread before the first finishes replaces the earlier entry.
     */
    private static final ConcurrentHashMap<Integer, HookData> hookDataByThread = new ConcurrentHashMap<>();
    /**
     * Static hook tracked through the CLI, one per thread, so that a failure can be
     * reported against the same StaticHookDefinition.
     */
    private static final ConcurrentHashMap<Integer, StaticHookInFlight> staticHooksInFlight = new ConcurrentHashMap<>();
    /**
     * Receives testStarted, testFinished, hookStarted and hookFinished on the local path, that is,
     * when the CLI did not handle the event.
     */
    private static final ServiceInterface testOpsListener = Listener.getInstance();
    private static final Logger classLogger = BrowserstackLoggerFactory.getLogger(TestCaseListener.class);

    /**
     * Records a feature file's source once it has been read, before any of its scenarios start.
     * When the CLI is running and accepts the event, the local parse is skipped; log capture starts
     * either way. A CLI error falls through to the local path.
     */
    public static void featureStartedHandler(TestSourceRead event) {
        try {
            if (SdkCLI.getInstance().isRunning()) {
                // Capture starts before the CLI is consulted, so it is active even when the CLI
                // path returns early below.
                LogReportingAPI.startLogCapture();
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] CLI detected, calling CucumberTestNgFramework.trackEvent for feature start in TestCaseListener\n", false, false);
                try {
                    TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                    if (testFramework instanceof CucumberFramework) {
                        ((CucumberFramework) testFramework).trackEvent(TestFrameworkState.FEATURE, HookState.PRE, "FEATURE", Thread.currentThread().getStackTrace(), null, event, Instant.now());
                    }
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Feature start processed by CLI, skipping framework processing\n", false, false);
                    return;
                } catch (Exception e) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Error in CLI processing for featureStartedHandler, falling back to framework: " + e.getMessage() + "\n", false, false);
                }
            }

            // Reached when the CLI is not running or its trackEvent threw. In the second case
            // startLogCapture runs again here.
            LogReportingAPI.startLogCapture();
            // Indexes the source by its URI. caseStartedHandler later looks up the Feature and
            // Scenario through this URI, so each feature must pass through here before its cases
            // start.
            testSources.addTestSourceReadEvent(event.getUri(), event);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in FeatureStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Starts a scenario. With the CLI running it only tracks a SCENARIO PRE event. Otherwise it
     * fills the thread-local context and a CucumberContainer, then reports a TestNG-wrapped start
     * or builds and registers TestData for JUnit4, JUnit5 or accessibility-enabled Serenity
     * sessions. It may also start an accessibility scan.
     */
    public static void caseStartedHandler(TestCaseStarted event) {
        try {
            if (SdkCLI.getInstance().isRunning()) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] CLI detected, calling CucumberTestNgFramework.trackEvent for case start in TestCaseListener\n", false, false);
                try {
                    TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                    if (testFramework instanceof CucumberFramework) {
                        ((CucumberFramework) testFramework).trackEvent(TestFrameworkState.SCENARIO, HookState.PRE, "SCENARIO", Thread.currentThread().getStackTrace(), null, event, event.getInstant());
                    }
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Case start processed by CLI, skipping framework processing\n", false, false);
                    return;
                } catch (Exception e) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Error in CLI processing for caseStartedHandler, falling back to framework: " + e.getMessage() + "\n", false, false);
                }
            }

            BrowserStackConfig config = BrowserStackConfig.getInstance();
            URI uri = event.getTestCase().getUri();
            // These thread-locals are read later on the same thread by the step handlers,
            // getStepId and caseFinishedHandler, so they must be set before any step event of this
            // scenario.
            currentFeatureUri.set(uri);
            // Relies on featureStartedHandler having recorded this URI. If the lookup yields no
            // feature, the feature.getName call below throws, and the outer catch logs it and the
            // scenario is not reported.
            currentFeature.set(testSources.getFeature(currentFeatureUri.get()));
            currentTestCase.set(event.getTestCase());
            currentScenarioId.set(UUID.randomUUID().toString());
            scenarioFlag.set(Boolean.FALSE);
            List<String> tags = new ArrayList<>(currentTestCase.get().getTags());
            Feature feature = currentFeature.get();
            String testCaseName = currentTestCase.get().getName();
            String featureName = feature.getName();
            String featureDescription = feature.getDescription();
            // The scenario definition is found by the test case's line. For an outline example
            // that line belongs to the examples row, and the matching below relies on that.
            Scenario scenarioDefinition = testSources.getScenarioDefinition(currentFeatureUri.get(), currentTestCase.get().getLocation().getLine());
            // Keeps only non-null, non-empty descriptions. For example, a feature description
            // "Login flow" and a null scenario description join to just "Login flow".
            List<String> descriptions = Stream.of(feature.getDescription(), scenarioDefinition.getDescription())
                    .filter(Objects::nonNull)
                    .filter(description -> !description.isEmpty())
                    .collect(Collectors.toList());
            String combinedDescription = String.join("\n", descriptions);
            // Keys the session name by the numeric thread id, so the driver session started on
            // this thread can be named after the scenario.
            BrowserStackDriverMap.addToSessionNameMap((int) Thread.currentThread().getId(), scenarioDefinition.getName());

            String featureFileName = currentFeatureUri.get().getPath();
            String scenarioNamePlain = scenarioDefinition.getName();
            String scenarioKeyword = scenarioDefinition.getKeyword();

            List<String> exampleDefinition;
            TestCase tc = currentTestCase.get();
            // Finds the Examples table whose body has a row on the test case's line. A plain
            // scenario has no such row, so exampleDefinition stays empty.
            Optional<Examples> matchingExamples = scenarioDefinition.getExamples().stream()
                    .filter(examples -> examples.getTableBody().stream()
                            .anyMatch(row -> row.getLocation().getLine() == tc.getLocation().getLine()))
                    .findFirst();
            if (!matchingExamples.isPresent()) {
                exampleDefinition = Collections.emptyList();
            } else {
                Examples examples = matchingExamples.get();
                Optional<TableRow> matchingRowOpt = examples.getTableBody().stream()
                        .filter(row -> row.getLocation().getLine() == tc.getLocation().getLine())
                        .findFirst();
                if (!matchingRowOpt.isPresent()) {
                    exampleDefinition = Collections.emptyList();
                } else {
                    TableRow matchingRow = matchingRowOpt.get();
                    // The header Optional is unwrapped with get(), so a matched Examples table is
                    // expected to have a header row.
                    List<String> headerCells = examples.getTableHeader().get().getCells().stream()
                            .map(TableCell::getValue)
                            .collect(Collectors.toList());
                    List<String> dataCells = matchingRow.getCells().stream()
                            .map(TableCell::getValue)
                            .collect(Collectors.toList());
                    // Pairs cells by index up to the header width. Header [user, pass] with row
                    // [alice, x1] gives ["user : alice", "pass : x1"].
                    exampleDefinition = IntStream.range(0, headerCells.size())
                            .mapToObj(i -> headerCells.get(i) + " : " + dataCells.get(i))
                            .collect(Collectors.toList());
                }
            }

            CucumberContainer cucumberData = new CucumberContainer(
                    featureName, featureDescription, featureFileName, testCaseName, scenarioNamePlain,
                    scenarioKeyword, tags, exampleDefinition
            );
            // Stored per thread so the step handlers and caseFinishedHandler can add step data and
            // status to this scenario.
            CurrentCucumberDataMap.currentCucumberTestData.set(cucumberData);

            // If a TestNG wrapper is waiting on this thread, the start is reported through it and
            // the wrapper is removed. The JUnit/Serenity TestData path below is then skipped for
            // this scenario.
            ITestResultWrapper testNgTestWrapper = CurrentCucumberDataMap.cucumberBeforeTests.get();
            if (testNgTestWrapper != null) {
                try {
                    testOpsListener.testStarted(TestNGUtils.populateTestDataForBSTestOps(testNgTestWrapper, null, "TestRunStarted"));
                } catch (Throwable throwable) {
                    LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in reporting TestRunStarted in TestCaseStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(throwable) + "\n", false, true);
                }
                CurrentCucumberDataMap.cucumberBeforeTests.remove();
                return;
            }

            // Only JUnit5, JUnit4 and accessibility-enabled Serenity sessions build and register
            // TestData here. Other sessions stop after the container is stored.
            if (!config.isTHSupportedCucumberJunit5Session() && !config.isTHSupportedCucumberJunit4Session() && !config.isA11yEnabledCucumberSerenitySession()) {
                return;
            }

            String filePath = UtilityMethods.getSourceFilePath(uri);
            // Defaults to JUnit5. The JUnit4 check runs first, so it wins over the Serenity label
            // when both flags are set.
            String framework = "Cucumber-Junit5";
            if (config.isTHSupportedCucumberJunit4Session()) {
                framework = "Cucumber-Junit4";
            } else if (config.isTHSupportedCucumberSerenitySession()) {
                framework = "Cucumber-Serenity";
            }

            // The code field is the tags joined by spaces, a newline, then "keyword: name". Tags
            // [@smoke, @login], keyword "Scenario" and name "Valid login" give "@smoke
            // @login\nScenario: Valid login".
            TestData data = (TestData) new TestData()
                    .setName(cucumberData.getNameWithExamples())
                    .setUuid()
                    .setFilePathFromAbsolutePath(filePath)
                    .setStartedAt(event.getInstant())
                    .setFramework(framework)
                    .setScope(Arrays.asList(cucumberData.getFeatureName()))
                    .setCode(cucumberData.getTags().stream().map(Object::toString).collect(Collectors.joining(" ")) + "\n" + cucumberData.getScenarioKeyword() + ": " + cucumberData.getScenarioNamePlain())
                    .setTags(tags);

            // Registered by uuid and bound to the current thread. caseFinishedHandler finds it
            // again through CurrentTestMap.getTestForCurrentThread and this map.
            eventDataByUuid.put(data.uuid(), data);
            CurrentTestMap.addToCurrentTestMapFromThreadId(data.uuid(), data);

            // Serenity sessions still register the data for accessibility but send no test start
            // event.
            if (!config.isTHSupportedCucumberSerenitySession()) {
                testOpsListener.testStarted(data);
            }

            // Guarded by isA11yScanStarted so a container's scan is started at most once. When
            // Selenium is absent the handler simply returns.
            if (config != null && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) && !cucumberData.isA11yScanStarted()) {
                try {
                    if (!UtilityMethods.isSeleniumInstalled()) {
                        return;
                    }
                    AccessibilitySeleniumUtilityMethods.startA11yScanForCucumberJunit(cucumberData, config, data);
                } catch (Throwable t) {
                    logger.error(String.format("Exception in starting accessibility automation scan for this test case. Error: %s", t.toString()));
                }
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in TestCaseStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Finishes a scenario. The CLI path tracks a SCENARIO POST event with any failure message.
     * Otherwise TestNG-Cucumber sessions record the status in the container, and JUnit sessions
     * complete and report the TestData registered at start. Percy capture may follow.
     */
    public static void caseFinishedHandler(TestCaseFinished event) {
        if (SdkCLI.getInstance().isRunning()) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] CLI detected, calling CucumberTestNgFramework.trackEvent for case finish in TestCaseListener\n", false, false);
            try {
                // Carries the error message only for a non-passed result that has an error. A
                // problem reading the result leaves it null, and the event is still tracked.
                String arg = null;
                if (event.getResult() != null) {
                    try {
                        if (!"PASSED".equals(getResultStatus(event.getResult())) && event.getResult().getError() != null) {
                            arg = event.getResult().getError().getMessage();
                        }
                    } catch (Exception e) {
                        LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Could not extract result details from case finish event\n", false, false);
                    }
                }
                TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                if (testFramework instanceof CucumberFramework) {
                    ((CucumberFramework) testFramework).trackEvent(TestFrameworkState.SCENARIO, HookState.POST, "SCENARIO", Thread.currentThread().getStackTrace(), arg, event, event.getInstant());
                }
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Case finish processed by CLI, skipping framework processing\n", false, false);
                return;
            } catch (Exception e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Error in CLI processing for caseFinishedHandler, falling back to framework: " + e.getMessage() + "\n", false, true);
            }
        }

        // Read outside the try, so the Percy block below can use them even when reporting fails.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        CucumberContainer currentTestData = CurrentCucumberDataMap.currentCucumberTestData.get();
        try {
            // TestNG-Cucumber path: the status is stored in the container, and any accessibility
            // scan is closed with the thread's static TestNG driver, which may be null.
            if (config.isOBSSupportedTestNGCucumberSession()) {
                if (currentTestData != null) {
                    currentTestData.updateTestCaseStatus(getResultStatus(event.getResult()), event.getResult().getError());
                }
                if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                    TestNgCurrentRemoteWebdriver currentTestCaseWebdriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
                    if (currentTestCaseWebdriver != null) {
                        currentTestCaseWebdriver.getRemoteWebDriver();
                    }
                    AccessibilityUtilityMethods.onAccessibilityScanEnd(config, null, currentTestCaseWebdriver);
                }
            } else if (config.isTHSupportedCucumberJunit5Session() || config.isTHSupportedCucumberJunit4Session() || config.isA11yEnabledCucumberSerenitySession()) {
                // Retrieves the TestData that caseStartedHandler registered, using the uuid bound
                // to this thread. The binding is removed right after the scan ends.
                TestData data = (TestData) eventDataByUuid.get(CurrentTestMap.getTestForCurrentThread());
                if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
                    AccessibilityUtilityMethods.onAccessibilityScanEnd(null, config, data, null);
                }
                CurrentTestMap.removeFromCurrentTestMapFromThreadId();

                // Serenity sessions end the scan and clear the binding but report no test finish.
                if (config.isTHSupportedCucumberSerenitySession()) {
                    return;
                }

                JSONObject meta = new JSONObject();
                JSONObject feature = new JSONObject();
                Feature feats = currentFeature.get();
                String testCaseName = currentTestCase.get().getName();
                String featureName = feats.getName();
                String featureDescription = feats.getDescription();
                String currentThreadAsID = String.valueOf((int) Thread.currentThread().getId());
                Map<String, List<String>> scopeHooksMap = CurrentTestMap.getScopeHooksMap();
                // Attaches the uuids of BEFORE_ALL hooks that hooksStartedHandler recorded for
                // this thread id, or an empty list when the thread has none.
                data.setHooks(scopeHooksMap.containsKey(currentThreadAsID) ? scopeHooksMap.get(currentThreadAsID) : new ArrayList<>());
                feature.put("name", featureName);
                feature.put("description", featureDescription);
                meta.put("feature", feature);
                // Steps come from the container that the step handlers filled during the scenario.
                meta.put("steps", currentTestData.getStepsHash());
                JSONObject scenario = new JSONObject();
                scenario.put("name", testCaseName);
                meta.put("scenario", scenario);
                data.setMeta(meta);

                String status = getResultStatus(event.getResult());
                // The Cucumber status is mapped by getResultStatus. For example, an UNDEFINED
                // scenario is reported as "skipped" with no error.
                data.stop(new Result(status, event.getResult().getError(), null));
                testOpsListener.testFinished(data);
            }
        } catch (Throwable throwable) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in TestCaseFinishedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(throwable) + "\n", false, true);
        }
        try {
            // Reached only when the CLI did not handle the event. Capture runs after reporting,
            // even if reporting threw, and only when Percy is on with TESTCASE capture mode. Any
            // error here is swallowed.
            if (!config.getPercy() ||
                    !config.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
                return;
            }

            PercyUtils.autoCapturePercy("testcase");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Starts a step or a scenario-level hook. The CLI path tracks JUnit5 hook steps under their
     * hook state and everything else as STEP. Locally, pickle steps are appended to the container
     * with a pending result, and on JUnit4/5 sessions hook steps become HookData.
     */
    public static void stepStartedHandler(TestStepStarted event) {
        if (SdkCLI.getInstance().isRunning()) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] CLI detected, calling CucumberTestNgFramework.trackEvent for case finish in TestCaseListener\n", false, false);
            try {
                TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                if (testFramework instanceof CucumberFramework) {
                    // Null unless the framework is the JUnit5 variant and the step is a hook. So
                    // on other Cucumber frameworks, hook steps are tracked as plain STEP events.
                    TestFrameworkState hookState = getHookFrameworkState(testFramework, event.getTestStep());
                    if (hookState != null) {
                        ((CucumberFramework) testFramework).trackEvent(hookState, HookState.PRE, event.getTestStep(), null);
                    } else {
                        ((CucumberFramework) testFramework).trackEvent(TestFrameworkState.STEP, HookState.PRE, "STEP", Thread.currentThread().getStackTrace(), null, event, event.getInstant());
                    }
                }
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Step start processed by CLI, skipping framework processing\n", false, false);
                return;
            } catch (Exception e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Error in CLI processing for stepStartedHandler, falling back to framework: " + e.getMessage() + "\n", false, true);
            }
        }

        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            CucumberContainer currentTestData = CurrentCucumberDataMap.currentCucumberTestData.get();

            if (event.getTestStep() instanceof PickleStepTestStep) {
                // On TestNG-Cucumber accessibility sessions, the scan starts with the first pickle
                // step whose container has not started one yet.
                if (config != null && config.isOBSSupportedTestNGCucumberSession() && AccessibilityUtilityMethods.isAccessibilityAutomationSession(config) && currentTestData != null && !currentTestData.isA11yScanStarted()) {
                    AccessibilitySeleniumUtilityMethods.startA11yScanForCucumber(currentTestData);
                }
                PickleStepTestStep testStep = (PickleStepTestStep) event.getTestStep();
                // Looks up the keyword from the feature source by step line and falls back to
                // "UNDEFINED" when the lookup yields null.
                String sourceLocation = Optional.ofNullable(testSources.getKeywordFromSource(currentFeatureUri.get(), testStep.getStep().getLine())).orElse("UNDEFINED");

                // A data table is rendered by formatDataTable and a doc string is used as its raw
                // content. No argument leaves "", which is stored below as null.
                String stepArgument = "";
                StepArgument argument = testStep.getStep().getArgument();
                if (argument instanceof DataTableArgument) {
                    DataTableArgument dataTableArgument = (DataTableArgument) argument;
                    stepArgument = formatDataTable(dataTableArgument);
                } else if (argument instanceof DocStringArgument) {
                    DocStringArgument docStringArgument = (DocStringArgument) argument;
                    stepArgument = docStringArgument.getContent();
                }

                if (currentTestData != null) {
                    // stepFinishedHandler builds the same id from the same inputs, so its update
                    // can find this entry.
                    String stepId = getStepId(testStep);
                    Map<String, Object> currentStep = new HashMap<>();
                    currentStep.put("id", stepId);
                    currentStep.put("keyword", sourceLocation);
                    currentStep.put("text", testStep.getStep().getText());
                    currentStep.put("step_argument", stepArgument.equals("") ? null : stepArgument);
                    // Uses the wall clock at handling time, not the event's instant.
                    currentStep.put("started_at", Instant.now().toString());
                    currentStep.put("finished_at", null);
                    currentStep.put("duration", null);
                    currentStep.put("result", "pending");
                    currentTestData.addStepData(currentStep);
                }
            } else if ((event.getTestStep() instanceof HookTestStep) && (config.isTHSupportedCucumberJunit5Session() || config.isTHSupportedCucumberJunit4Session())) {
                HookTestStep hookTestStep = (HookTestStep) event.getTestStep();
                // Walks Cucumber's internal fields definitionMatch, hookDefinition and delegate to
                // reach the hook's Method. If any of those field names are absent, the lookup
                // fails and the outer catch logs it.
                Object definitionMatch = ReflectionUtils.getDeclaredField("definitionMatch", hookTestStep);
                Object hookDefinition = ReflectionUtils.getDeclaredField("hookDefinition", definitionMatch);
                Object delegate = ReflectionUtils.getDeclaredField("delegate", hookDefinition);
                Object method = ReflectionUtils.getFieldFromSuperClass("method", delegate);
                String hookType = hookTestStep.getHookType().name();
                // BEFORE becomes BEFORE_EACH and AFTER becomes AFTER_EACH. Step hook types such as
                // BEFORE_STEP keep their name.
                String hookName = hookType.equals("BEFORE") ? "BEFORE_EACH" : hookType.equals("AFTER") ? "AFTER_EACH" : hookType;
                String framework = config.isTHSupportedCucumberJunit5Session() ? "Cucumber-Junit5" : "Cucumber-Junit4";

                // The scope uses the container's feature name, so the container set in
                // caseStartedHandler must exist on this thread.
                HookData data = (HookData) new HookData()
                        .setHookType(hookName)
                        .setName(((Method) method).getName())
                        .setUuid()
                        .setStartedAt(event.getInstant())
                        .setFramework(framework)
                        .setScope(Arrays.asList(currentTestData.getFeatureName()));
                // Links scenario-level and step-level hooks to the test currently bound to this
                // thread.
                if (Objects.equals(hookType, "BEFORE") || Objects.equals(hookType, "AFTER") || Objects.equals(hookType, "BEFORE_STEP") || Objects.equals(hookType, "AFTER_STEP")) {
                    data.setTestRunId(CurrentTestMap.getTestForCurrentThread());
                }

                testOpsListener.hookStarted(data);
                CurrentTestMap.addHookToCurrentThread(data.uuid());
                AccessibilityUtilityMethods.onLegacyHookStart(hookName, ((Method) method).getName(), data.uuid());
                // Kept per thread so stepFinishedHandler can stop and report the same HookData.
                hookDataByThread.put(UtilityMethods.getCurrentThreadId(), data);
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in TestStepStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Mapping from the hook type name is delegated to CucumberJunit5Framework. Any other framework
     * or step type returns null.
     */
    private static TestFrameworkState getHookFrameworkState(TestFramework testFramework, TestStep testStep) {
        if ((testFramework instanceof CucumberJunit5Framework) && (testStep instanceof HookTestStep)) {
            return CucumberJunit5Framework.hookStateForCucumberHookType(((HookTestStep) testStep).getHookType().name());
        }
        return null;
    }

    /**
     * Finishes a step or scenario-level hook. The CLI path tracks a POST event, passing the result
     * for JUnit5 hook steps. Locally, pickle step entries get finish time, status and failure
     * details, and JUnit4/5 hook steps stop and report the HookData stored at start.
     */
    public static void stepFinishedHandler(TestStepFinished event) {
        if (SdkCLI.getInstance().isRunning()) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] CLI detected, calling CucumberTestNgFramework.trackEvent for case finish in TestCaseListener\n", false, false);
            try {
                TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
                if (testFramework instanceof CucumberFramework) {
                    TestFrameworkState hookState = getHookFrameworkState(testFramework, event.getTestStep());
                    if (hookState != null) {
                        ((CucumberFramework) testFramework).trackEvent(hookState, HookState.POST, event.getTestStep(), event.getResult());
                    } else {
                        ((CucumberFramework) testFramework).trackEvent(TestFrameworkState.STEP, HookState.POST, "STEP", Thread.currentThread().getStackTrace(), null, event, event.getInstant());
                    }
                }
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Step finish processed by CLI, skipping framework processing\n", false, false);
                return;
            } catch (Exception e) {
                LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Error in CLI processing for stepFinishedHandler, falling back to framework: " + e.getMessage() + "\n", false, true);
            }
        }

        try {
            CucumberContainer currentTestData = CurrentCucumberDataMap.currentCucumberTestData.get();
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (event.getTestStep() instanceof PickleStepTestStep) {
                PickleStepTestStep testStep = (PickleStepTestStep) event.getTestStep();
                String sourceLocation = Optional.ofNullable(testSources.getKeywordFromSource(currentFeatureUri.get(), testStep.getStep().getLine())).orElse("UNDEFINED");

                if (currentTestData != null) {
                    // Same id as at step start, so updateStepData can match the entry that holds
                    // started_at.
                    String stepId = getStepId(testStep);
                    Map<String, Object> currentStep = new HashMap<>();
                    currentStep.put("id", stepId);
                    currentStep.put("finished_at", Instant.now().toString());
                    currentStep.put("result", getResultStatus(event.getResult()));

                    Throwable error = event.getResult().getError();
                    if (error != null) {
                        // failure_reason is the error's toString, which carries the class name and
                        // message.
                        currentStep.put("failure_reason", error.toString() != null ? error.toString() : error.getMessage().replaceAll("\n", " "));
                        // Classified by text. For example, "java.lang.AssertionError: expected 2"
                        // gives "AssertionError", and any other error gives "UnhandledError".
                        currentStep.put("failure_type", error.toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                        // A failing step also marks the current Playwright session as failed,
                        // using the error's message.
                        PlaywrightUtils.markCurrentSessionFailed(error.getMessage());
                    }

                    currentTestData.updateStepData(currentStep);
                }
            } else if ((event.getTestStep() instanceof HookTestStep) && (config.isTHSupportedCucumberJunit5Session() || config.isTHSupportedCucumberJunit4Session())) {
                Integer threadId = UtilityMethods.getCurrentThreadId();
                // Takes the HookData stored by stepStartedHandler and removes it. If none was
                // stored, data.stop throws and the outer catch logs it.
                HookData data = hookDataByThread.get(threadId);
                hookDataByThread.remove(threadId);

                String status = getResultStatus(event.getResult());
                data.stop(new Result(status, event.getResult().getError(), null));

                CurrentTestMap.removeHookFromCurrentThread();
                AccessibilityUtilityMethods.onLegacyHookEnd();
                testOpsListener.hookFinished(data);
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in TestStepFinishedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Starts a static BeforeAll/AfterAll hook. With the observability module loaded and a
     * recognised hook type, it tracks a PRE event and records the hook as in flight for this
     * thread. Otherwise it builds HookData from the hook's Method and reports it locally.
     */
    public static void hooksStartedHandler(StaticHookDefinition hookDefinition) {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        try {
            SdkCLI cli = SdkCLI.getInstance();
            // Reads the Method from a field named "method" on the hook definition's superclass.
            // The casts below assume it really is a Method.
            Object method = ReflectionUtils.getFieldFromSuperClass("method", hookDefinition);
            String hookType = getHookTypeFromHookDefinition(method);
            // A hook with neither annotation gets a null hookType and goes down the local path
            // even when the module is loaded.
            if (cli.isModuleLoaded(ObservabilityModule.class) && hookType != null) {
                try {
                    TestFramework testFramework = cli.getTestFramework();
                    if ((testFramework instanceof CucumberFramework)) {
                        // valueOf throws IllegalArgumentException when no TestFrameworkState has
                        // this name. That is logged, nothing is recorded as in flight, and the
                        // method still returns.
                        TestFrameworkState hookState = TestFrameworkState.valueOf(hookType);
                        ((CucumberFramework) testFramework).trackEvent(hookState, HookState.PRE, hookDefinition, null);
                        // Recorded only after trackEvent succeeds, so hookFailedHandler can report
                        // a failure against the same definition.
                        staticHooksInFlight.put(UtilityMethods.getCurrentThreadId(), new StaticHookInFlight(hookType, hookDefinition));
                    }
                } catch (IllegalArgumentException e) {
                    classLogger.error("hooksStartedHandler: could not track event, error={}", e.getMessage());
                }
                return;
            }

            String declaringClassName = ((Method) method).getDeclaringClass().getName();
            String hookName = ((Method) method).getName();

            // Stays empty for sessions that are neither JUnit4 nor JUnit5.
            String framework = "";
            if (config.isTHSupportedCucumberJunit5Session()) {
                framework = "Cucumber-Junit5";
            } else if (config.isTHSupportedCucumberJunit4Session()) {
                framework = "Cucumber-Junit4";
            }
            HookData data = (HookData) new HookData()
                    .setHookType(hookType)
                    .setName(hookName)
                    .setFilePathFromClassName(declaringClassName)
                    .setUuid()
                    .setStartedAt()
                    .setFramework(framework)
                    .setScope((Arrays.asList(((Method) method).getDeclaringClass().getSimpleName())));
            // BEFORE_ALL uuids are kept per thread so caseFinishedHandler can attach them as hooks
            // of each scenario's TestData.
            if ((config.isTHSupportedCucumberJunit5Session() || config.isTHSupportedCucumberJunit4Session()) && "BEFORE_ALL".equals(hookType)) {
                CurrentTestMap.addToScopeHooksMap(String.valueOf((int) Thread.currentThread().getId()), data.uuid());
            }

            testOpsListener.hookStarted(data);
            CurrentTestMap.addHookToCurrentThread(data.uuid());
            AccessibilityUtilityMethods.onLegacyHookStart(hookType, ((Method) method).getName(), data.uuid());
            // Stored so hooksFinishedHandler or hookFailedHandler can stop and report this
            // HookData.
            hookDataByThread.put(UtilityMethods.getCurrentThreadId(), data);
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in HooksStartedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }

    /**
     * Finishes a static hook as passed. The CLI path clears the in-flight record and tracks a POST
     * event, while the local path stops and reports the stored HookData.
     */
    public static void hooksFinishedHandler(StaticHookDefinition hookDefinition) {
        try {
            SdkCLI cli = SdkCLI.getInstance();
            Object method = ReflectionUtils.getFieldFromSuperClass("method", hookDefinition);
            String hookType = getHookTypeFromHookDefinition(method);
            // Hooks without a BeforeAll or AfterAll annotation are ignored here, although
            // hooksStartedHandler reports them locally.
            if (hookType == null) return;
            if (cli.isModuleLoaded(ObservabilityModule.class) && hookType != null) {
                // Cleared before tracking, so a hookFailedHandler call after this finds no
                // in-flight hook and drops its failure.
                staticHooksInFlight.remove(UtilityMethods.getCurrentThreadId());
                try {
                    TestFramework testFramework = cli.getTestFramework();
                    if ((testFramework instanceof CucumberFramework)) {
                        TestFrameworkState hookState = TestFrameworkState.valueOf(hookType);
                        ((CucumberFramework) testFramework).trackEvent(hookState, HookState.POST, hookDefinition, Result.passed());
                    }
                } catch (IllegalArgumentException e) {
                    classLogger.error("hooksFinishedHandler: could not track event, error={} {}", e.getMessage(), e.getStackTrace());
                }
                return;
            }

            Integer threadId = UtilityMethods.getCurrentThreadId();
            HookData data = hookDataByThread.get(threadId);
            hookDataByThread.remove(threadId);
            // The local path always reports this hook as passed, because failures arrive through
            // hookFailedHandler.
            data.stop(Result.passed());
            CurrentTestMap.removeHookFromCurrentThread();
            AccessibilityUtilityMethods.onLegacyHookEnd();
            testOpsListener.hookFinished(data);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in HooksFinishedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Reports a static hook failure. The stored HookData is removed first on both paths. With the
     * observability module loaded, the in-flight definition is tracked as a failed POST event.
     * Otherwise the HookData is stopped as failed and reported.
     */
    public static void hookFailedHandler(Object hook, Throwable throwable) {
        try {
            Integer threadId = UtilityMethods.getCurrentThreadId();
            HookData data = hookDataByThread.get(threadId);
            hookDataByThread.remove(threadId);

            SdkCLI cli = SdkCLI.getInstance();
            if (cli.isModuleLoaded(ObservabilityModule.class)) {
                // Failures are reported only for hooks that hooksStartedHandler recorded and
                // hooksFinishedHandler has not cleared. Without a record, the failure is logged
                // and dropped.
                StaticHookInFlight hook_ = staticHooksInFlight.remove(threadId);
                if (hook_ == null) {
                    classLogger.error("hookFailedHandler: no in-flight static hook on this thread, dropping failure");
                    return;
                }
                try {
                    TestFramework testFramework = cli.getTestFramework();
                    if (!(testFramework instanceof CucumberFramework)) {
                        return;
                    }
                    TestFrameworkState hookState = TestFrameworkState.valueOf(hook_.hookType);
                    ((CucumberFramework) testFramework).trackEvent(hookState, HookState.POST, hook_.definition, Result.failed(throwable));
                } catch (IllegalArgumentException e) {
                    classLogger.error("hookFailedHandler: could not track event, error={} {}", e.getMessage(), e.getStackTrace());
                }
                return;
            }
            // If no HookData was stored for this thread, data is null, and the resulting exception
            // is caught and logged below.
            data.stop(Result.failed(throwable));
            CurrentTestMap.removeHookFromCurrentThread();
            AccessibilityUtilityMethods.onLegacyHookEnd();

            testOpsListener.hookFinished(data);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "] Exception in populating data for hook fail in Cucumber : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    // Returns BEFORE_ALL or AFTER_ALL from the method's annotations, or null if neither is present.
    public static String getHookTypeFromHookDefinition(Object method) {
        // Matches on the annotation's toString, which includes its type name, so any annotation
        // whose text contains "BeforeAll" counts. The first match in declared order wins.
        for (Annotation annotation : ((Method) method).getDeclaredAnnotations()) {
            String annotationName = annotation.toString();
            if (annotationName.contains("BeforeAll")) return "BEFORE_ALL";
            if (annotationName.contains("AfterAll")) return "AFTER_ALL";
        }
        return null;
    }

    private static String getOrCreateTestCaseId(TestCase testCase) {
        String uri = testCase.getUri().toString();
        if (uri.startsWith(workingDirUri)) {
            uri = uri.substring(workingDirUri.length());
        }
        return uuidCache.computeIfAbsent(uri + ":" + testCase.getLocation().getLine(), k -> UUID.randomUUID().toString());
    }

    private static String getStepId(PickleStepTestStep testStep) {
        return new StringBuilder().append(currentFeature.get().getName()).append(getOrCreateTestCaseId(currentTestCase.get())).append(testStep.getStep().getText()).append(testStep.getStep().getLine()).toString();
    }

    private static String getResultStatus(io.cucumber.plugin.event.Result result) {
        String status;
        // FAILED maps to "failed" and PASSED to "passed". Every other status, such as SKIPPED,
        // PENDING or UNDEFINED, maps to "skipped".
        switch (result.getStatus()) {
            case FAILED:
                status = "failed";
                break;
            case PASSED:
                status = "passed";
                break;
            default:
                status = "skipped";
                break;
        }
        return status;
    }

    /**
     * Pairs the hook type name with its definition, so that a later failure can be tracked under
     * the same state and definition.
     */
    final static class StaticHookInFlight {
        private final String hookType;
        private final StaticHookDefinition definition;

        private StaticHookInFlight(String hookType, StaticHookDefinition definition) {
            this.hookType = hookType;
            this.definition = definition;
        }
    }

    private static String formatDataTable(DataTableArgument dataTableArgument) {
        // Cells are joined by tabs and each row ends with a newline, while empty rows are skipped.
        // [[a, b], [c, d]] gives "a\tb\nc\td\n", including the trailing newline.
        List<List<String>> cells = dataTableArgument.cells();
        StringBuilder sb = new StringBuilder();
        for (List<String> row : cells) {
            if (row.isEmpty()) {
                continue;
            }
            for (int i = 0; i < row.size(); i++) {
                if (i == row.size() - 1) {
                    sb.append(row.get(i));
                } else {
                    sb.append(row.get(i));
                    sb.append('\t');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
