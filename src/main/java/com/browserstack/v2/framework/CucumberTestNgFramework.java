/*
 * Turns Cucumber events raised inside a TestNG run into updates on a per-thread test instance, and
 * leaves every other state to the parent TestNG framework. trackEvent branches on the framework
 * state. FEATURE PRE stores the Gherkin source in the shared testSources model. SCENARIO PRE
 * resolves that source into a CucumberContainer, keeps it thread-locally and copies tags and BDD
 * metadata onto the instance. STEP PRE/POST add and update step records in that container,
 * SCENARIO POST sets the final status, and BEFORE_ALL/AFTER_ALL go through trackHookEvent. The
 * instance comes from trackTestNgTest, from the Courgette child setup, or is minted per scenario,
 * so FEATURE must precede SCENARIO, and SCENARIO must precede its STEP events, on the same thread.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.courgetteListeners.CourgetteContext;
import com.browserstack.cucumberListeners.TestSourcesModelProxy;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.HookData;
import com.browserstack.utils.CucumberContainer;
import com.browserstack.utils.CucumberInstanceSupport;
import com.browserstack.utils.CurrentCucumberDataMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ReflectionUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;
import com.browserstack.v2.utils.CustomTagManager;
import com.browserstack.v2.utils.FolderMonitor;

import io.cucumber.core.backend.StaticHookDefinition;
import io.cucumber.messages.types.Examples;
import io.cucumber.messages.types.Feature;
import io.cucumber.messages.types.Scenario;
import io.cucumber.messages.types.TableRow;
import io.cucumber.plugin.event.DataTableArgument;
import io.cucumber.plugin.event.DocStringArgument;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.StepArgument;
import io.cucumber.plugin.event.TestCase;
import io.cucumber.plugin.event.TestCaseFinished;
import io.cucumber.plugin.event.TestCaseStarted;
import io.cucumber.plugin.event.TestSourceRead;
import io.cucumber.plugin.event.TestStepFinished;
import io.cucumber.plugin.event.TestStepStarted;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.testng.ITestContext;

/**
 * Specialized TestNGFramework implementation for Cucumber tests.
 */
public class CucumberTestNgFramework extends TestNgFramework implements CucumberFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CucumberTestNgFramework.class);

    private static final String cwdUri = Paths.get("").toUri().toString();
    /**
     * Inheritable, so threads started after SCENARIO PRE set these three values start with the
     * parent's copies; the step handlers and stepIdentifier read them later on the same thread.
     */
    private static final ThreadLocal<Feature> currentFeature = new InheritableThreadLocal<>();
    private static final ThreadLocal<URI> currentFeatureUri = new InheritableThreadLocal<>();
    private static final ThreadLocal<TestCase> currentTestCase = new InheritableThreadLocal<>();
    /**
     * Shared across all threads and instances: FEATURE PRE adds each source read event by URI, and
     * scenario lookup and step keyword lookup resolve against it later.
     */
    public static final TestSourcesModelProxy testSources = new TestSourcesModelProxy();
    /**
     * Maps a scenarioKey such as "src/a.feature:12" to one random UUID, so every step of that
     * scenario gets the same UUID inside its step identifier.
     */
    private static final ConcurrentHashMap<String, String> scenarioUuids = new ConcurrentHashMap<>();

    /**
     * Whether this framework is running within a Courgette child process.
     */
    private final boolean courgetteChild;

    /**
     * Instance used in a Courgette child process, kept apart from the ThreadLocal instances.
     */
    private TestFrameworkInstance courgetteChildInstance;

    /**
     * Set once {@link #trackTestNgTest} creates its instance. From then on
     * {@link #trackEvent} no longer creates a separate instance per scenario, which
     * would track the same scenario twice.
     */
    private volatile boolean testNgTracked = false;

    /**
     * Logs each framework with its version and, in a Courgette child, builds the child instance at
     * once so that events arriving before any TestNG test still find an instance.
     */
    public CucumberTestNgFramework(List<String> testFrameworks, Map<String, String> testFrameworksVersions, String source) {
        super(testFrameworks, testFrameworksVersions, source);

        // Detect if running in a Courgette child process
        this.courgetteChild = CourgetteContext.isCourgetteChildProcess();

        // Log available frameworks and versions during initialization
        if (testFrameworks != null && !testFrameworks.isEmpty()) {
            logger.debug("CucumberTestNgFramework: Available frameworks: {}", testFrameworks);
            for (String framework : testFrameworks) {
                // A null version map logs every version as null instead of failing.
                String version = testFrameworksVersions != null ? testFrameworksVersions.get(framework) : null;
                logger.debug("CucumberTestNgFramework: Framework '{}' -> Version '{}'", framework, version);
            }
        } else {
            logger.warn("CucumberTestNgFramework: No test frameworks provided!");
        }

        // If running in Courgette child process, initialize instance immediately
        if (courgetteChild) {
            // Any failure inside is logged there and not thrown, so construction always completes
            // and courgetteChildInstance may stay null.
            initializeCourgetteChildInstance();
        }
    }


    /**
     * Track event with special handling of Cucumber feature, scenario, step and
     * BEFORE_ALL/AFTER_ALL events against the current test instance. All other
     * states are passed on to the parent framework.
     *
     * A scenario run without a TestNG test gets its own instance at SCENARIO PRE.
     * In a Courgette child process the instance is created on demand when none exists.
     */
    @Override
    public void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args) {
        logger.debug("CucumberTestNgFramework.trackEvent: testFrameworkState={} hookState={} isCourgetteChild={}",
                testFrameworkState, hookState, courgetteChild);

        // Any Throwable in the Cucumber branch is caught below and the event then goes on to the
        // parent framework; only the two explicit returns keep the parent from seeing these
        // states.
        try {
            // Only these five states get Cucumber handling; every other state skips straight to
            // super.trackEvent.
            if (TestFrameworkState.FEATURE.equals(testFrameworkState)
                    || TestFrameworkState.SCENARIO.equals(testFrameworkState)
                    || TestFrameworkState.STEP.equals(testFrameworkState)
                    || TestFrameworkState.BEFORE_ALL.equals(testFrameworkState)
                    || TestFrameworkState.AFTER_ALL.equals(testFrameworkState)) {

                // Get or create instance for the current thread
                TestFrameworkInstance instance = getCurrentTestInstance();

                // A cucumber-driven scenario has no TestNG test behind it, so its instance is
                // created at SCENARIO PRE. Skipped for Courgette children and once TestNG
                // already tracks the run.
                boolean cucumberDrivenInstanceMinted = false;
                // No instance is minted here: in a Courgette child the child instance serves, and
                // once trackTestNgTest has run the TestNG test's instance serves, so minting would
                // track the scenario twice.
                if (courgetteChild || testNgTracked) {
                    // instance comes from the Courgette child or the TestNG test
                } else if (TestFrameworkState.SCENARIO.equals(testFrameworkState)
                        && HookState.PRE.equals(hookState)) {
                    // Only SCENARIO PRE mints an instance. FEATURE, STEP and hook events that
                    // arrive before any scenario in a cucumber-driven run therefore find no
                    // instance and return early below; a FEATURE PRE still registers its test
                    // source first.
                    TestFrameworkInstance minted = createCucumberDrivenInstance(args);
                    if (minted != null) {
                        instance = minted;
                        cucumberDrivenInstanceMinted = true;
                    }
                }

                if (instance == null) {
                    logger.error("trackEvent: unable to find instance, testFrameworkState={} hookState={} argsLength={} isCourgetteChild={}",
                            testFrameworkState, hookState, args.length, courgetteChild);

                    // For Courgette child: try to initialize on-demand
                    if (courgetteChild) {
                        logger.debug("trackEvent: Courgette child - attempting to create instance on-demand");
                        // Retries the constructor's setup; if that fails again
                        // courgetteChildInstance is still null and the early-return path below is
                        // taken.
                        initializeCourgetteChildInstance();
                        instance = courgetteChildInstance;
                    }

                    if (instance == null) {
                        // The feature source is still registered without an instance, because in a
                        // cucumber-driven run the instance only appears at SCENARIO PRE, and that
                        // scenario's Gherkin lookup needs this source.
                        if (TestFrameworkState.FEATURE.equals(testFrameworkState) && HookState.PRE.equals(hookState)
                                && args.length > 3 && args[3] instanceof TestSourceRead) {
                            TestSourceRead testSourceRead = (TestSourceRead) args[3];
                            testSources.addTestSourceReadEvent(testSourceRead.getUri(), testSourceRead);
                        }
                        logger.error("trackEvent: unable to find instance.");
                        return;
                    }
                }

                if(TestFrameworkState.BEFORE_ALL.equals(testFrameworkState) || TestFrameworkState.AFTER_ALL.equals(testFrameworkState)){
                    // Expects args[0] to be the StaticHookDefinition and args[1] the hook result;
                    // fewer args throw and land in the outer catch. Empty screenshot and
                    // attachment lists are passed, and handling then continues into the shared
                    // steps below.
                    trackHookEvent(instance, testFrameworkState, hookState, Collections.emptyList(), Collections.emptyList(), args[0], args[1]);
                }

                // Now handle the state update with the found instance
                StackTraceElement[] stackTraceElements = null;
                String featureKeyword = null;
                Object eventsList = null;
                // Defaults to now and is replaced by args[4] when the caller supplies an Instant;
                // step start and finish times come from it.
                Instant currentTime = Instant.now();

                // Extract arguments
                if (args.length > 1 && args[1] instanceof StackTraceElement[]) {
                    stackTraceElements = (StackTraceElement[]) args[1];
                }
                if (args.length > 2 && args[2] instanceof String) {
                    featureKeyword = (String) args[2];
                }

                if (args.length > 3) {
                    eventsList = args[3];
                }

                if (args.length > 4 && args[4] instanceof Instant) {
                    currentTime = (Instant) args[4];
                }

                // Used only to skip the hook run at the end for the name "step_1".
                String name = args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
                if (TestFrameworkState.FEATURE.equals(testFrameworkState) &&
                    HookState.PRE.equals(hookState)) {
                    try {
                        // A non-TestSourceRead event throws ClassCastException, and a null one
                        // throws on getUri; both are logged here and processing goes on.
                        TestSourceRead testSourceRead = (TestSourceRead) eventsList;
                        testSources.addTestSourceReadEvent(testSourceRead.getUri(), testSourceRead);
                    } catch (Exception e) {
                        logger.error("Error handling feature start for {}: {}", e.getMessage(), e);
                    }
                }

                if (TestFrameworkState.SCENARIO.equals(testFrameworkState) &&
                    HookState.PRE.equals(hookState)) {
                    // Test-level custom metadata is reset at each scenario start, so hook records
                    // built during this scenario start from empty metadata.
                    CustomTagManager.clearTestLevelCustomMetadata();
                    try {
                        // The thread-locals are set before the Gherkin lookup so that later STEP
                        // events and stepIdentifier on this thread refer to this scenario even
                        // when the lookup fails.
                        TestCaseStarted caseStarted = (TestCaseStarted) eventsList;
                        URI featureUri = caseStarted.getTestCase().getUri();
                        currentFeatureUri.set(featureUri);
                        currentTestCase.set(caseStarted.getTestCase());
                        // A copy, so stripping the "@" below does not change the TestCase's own
                        // tag list.
                        List<String> testTags = new ArrayList<>(currentTestCase.get().getTags());
                        String scenarioName = currentTestCase.get().getName();
                        CucumberContainer currDataLoad;
                        try {
                            currentFeature.set(testSources.getFeature(currentFeatureUri.get()));
                            Feature feature = currentFeature.get();
                            String featureName = feature.getName();
                            String featureDescription = feature.getDescription();
                            // The scenario is found by the test case's line; for an outline that
                            // line is the example row's line, which is why the Examples rows are
                            // matched against the same line below.
                            Scenario scenario = testSources.getScenarioDefinition(currentFeatureUri.get(), currentTestCase.get().getLocation().getLine());
                            String featureFilePath = currentFeatureUri.get().getPath();
                            String title = scenario.getName();
                            String keyword = scenario.getKeyword();
                            // Picks the first Examples block whose body contains a row on the test
                            // case's line; a plain scenario has no such row and gets empty
                            // examples.
                            Optional<Examples> scenarioExamplesDefinition = scenario.getExamples().stream().filter(example ->
                                example.getTableBody().stream().anyMatch(row -> {if(row.getLocation().getLine() == currentTestCase.get().getLocation().getLine()) return true; return false;})
                            ).findFirst();
                            List<String> examples;
                            if(!scenarioExamplesDefinition.isPresent()){
                                examples = Collections.emptyList();
                            }else {
                                Optional<? extends TableRow> testScenarioOpt = scenarioExamplesDefinition.get().getTableBody().stream().filter(row -> {if(row.getLocation().getLine() == currentTestCase.get().getLocation().getLine()) return true; return false;}).findFirst();
                                if(!testScenarioOpt.isPresent()){
                                    examples = Collections.emptyList();
                                }else{
                                    Examples scenarioExamples = scenarioExamplesDefinition.get();
                                    TableRow testScenario = testScenarioOpt.get();
                                    // Builds one "header : value" entry per header column. Headers
                                    // [user, pass] with row [bob, x] give ["user : bob", "pass :
                                    // x"]. A missing header or a row with fewer cells throws,
                                    // which leads to the fallback below.
                                    examples = IntStream.range(0 , scenarioExamples.getTableHeader().get().getCells().size()).mapToObj(
                                        index -> {
                                            String key =  scenarioExamples.getTableHeader().get().getCells().get(index).getValue();
                                            String value = testScenario.getCells().get(index).getValue();
                                            return key + " : " + value;
                                        }
                                    ).collect(Collectors.toList());
                                }
                            }
                            currDataLoad = new CucumberContainer(featureName, featureDescription, featureFilePath, scenarioName, title, keyword, testTags, examples);
                        } catch (LinkageError | Exception e) {
                            // Gherkin source unavailable: fall back to the scenario name and tags from
                            // the TestCase API, the feature name and path from the URI, and an empty
                            // description.
                            logger.warn(
                                "Gherkin source parse unavailable ({}); attaching minimal bdd_meta_info from TestCase API for scenario '{}'",
                                e.toString(), scenarioName);
                            // In the fallback the scenario name doubles as title, the keyword is
                            // the fixed "Scenario", and the examples are empty.
                            String fallbackFeatureName = featureNameFromUri(currentFeatureUri.get());
                            currDataLoad = new CucumberContainer(
                                fallbackFeatureName, "",
                                currentFeatureUri.get().getPath(),
                                scenarioName, scenarioName, "Scenario", testTags, new ArrayList<>());
                        }
                        // Thread-local; the STEP handlers append step records to this container
                        // and SCENARIO POST writes the final status into it.
                        CurrentCucumberDataMap.currentCucumberTestData.set(currDataLoad);
                        // Strips one leading "@" from each tag: "@smoke" becomes "smoke", and
                        // "smoke" stays as it is.
                        for(int i = 0 ; i < testTags.size(); i++){
                            String previousValue = testTags.get(i);
                            String newValue = previousValue.replaceFirst("^@","");
                            testTags.set(i, newValue);
                        }
                        instance.updateData(TestFrameworkConstants.KEY_TEST_TAGS, testTags);
                        instance.updateData("bdd_meta_info", currDataLoad.getMeta());
                    } catch (Exception e) {
                        logger.error("Error handling scenario start for {}: {}", e.getMessage(), e);
                    }
                    // Identity entries are set only on an instance minted at this event; TestNG
                    // and Courgette instances keep their own identity.
                    if (cucumberDrivenInstanceMinted) {
                        try {
                            TestFrameworkInstance scenarioInstance = instance;
                            TestCase scenarioCase = currentTestCase.get();
                            if (scenarioInstance != null && scenarioCase != null) {
                                // The key passed in has the form "<relative feature URI>:<line>",
                                // for example "src/a.feature:12".
                                TestFramework.setInstanceEntries(
                                    scenarioInstance,
                                    CucumberInstanceSupport.scenarioIdentityEntries(
                                        scenarioCase, scenarioKey(scenarioCase),
                                        CurrentCucumberDataMap.currentCucumberTestData.get()));
                            }
                        } catch (Exception e) {
                            logger.error("applyCucumberDrivenIdentity: Error loading scenario identity: {}",
                                e.getMessage(), e);
                        }
                    }
                }

                if (TestFrameworkState.SCENARIO.equals(testFrameworkState) &&
                    HookState.POST.equals(hookState)) {
                    // Only slot 4, the TestCaseFinished event, is read below; a different event
                    // type throws ClassCastException into the outer catch here.
                    Object[] scenarioEventsList = {"AFTER_SCENARIO", "FINISHED", stackTraceElements, featureKeyword, eventsList, currentTime, instance};
                    // Set test completion data for Courgette workers and cucumber-driven scenarios.

                    try {
                        TestCaseFinished event = (TestCaseFinished) scenarioEventsList[4];
                        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
                        CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
                        try{
                            // The container's status is updated only when the config reports a
                            // supported TestNG-Cucumber observability session; any Throwable here
                            // goes to the observability debug log, so completion handling below
                            // still runs.
                            if(browserStackConfig.isOBSSupportedTestNGCucumberSession()  && cucumberContainer != null ){
                                cucumberContainer.updateTestCaseStatus(CucumberInstanceSupport.translateTestCaseStatus(event.getResult()), event.getResult().getError());
                                instance.updateData("bdd_meta_info", cucumberContainer.getMeta());
                            }
                        }catch (Throwable t){
                            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() +"][ OBSERVABILITY ] Exception in TestCaseFinishedHandler with error : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
                        }

                        // A cucumber-driven instance is the scenario itself, so its completion is
                        // set here like a Courgette child's. TestNG tests are finished by the
                        // TestNG flow instead.
                        boolean cucumberDrivenInstance = instance != null && Boolean.TRUE.equals(TestFramework.getState(instance, TestFrameworkConstants.KEY_CUCUMBER_DRIVEN_SCENARIO, Boolean.FALSE));

                        if (courgetteChild || cucumberDrivenInstance) {
                            if (instance != null) {
                                try {
                                    logger.debug("handleScenarioFinish: scenario-owned completion - setting test completion data isCourgetteChild={} isCucumberDrivenScenario={}",
                                        courgetteChild, cucumberDrivenInstance);

                                    // CucumberTestNgFramework specific: Set test completion fields in instance
                                    String testResult = CucumberInstanceSupport.translateTestCaseStatus(event.getResult());
                                    // Result and end times use local wall-clock time without an
                                    // offset, while step times use the Instant from args.
                                    TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_RESULT, testResult);
                                    TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_RESULT_AT, java.time.LocalDateTime.now().toString());
                                    // Set test ended flag
                                    TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_ENDED_AT, java.time.LocalDateTime.now().toString());

                                    // Record the failure reason of a failed cucumber-driven scenario
                                    if (cucumberDrivenInstance) {
                                        // A Result is built to reuse its failed check; a failure's
                                        // entries are merged into the instance, and passing
                                        // scenarios add nothing.
                                        com.browserstack.testOps.Result failedResult = new com.browserstack.testOps.Result(testResult, event.getResult().getError(), null);
                                        if (failedResult.isFailed()) {
                                            Map<String, Object> failureReason = new HashMap<>();
                                            CucumberInstanceSupport.putFailureEntries(failureReason, failedResult);
                                            TestFramework.setInstanceEntries(instance, failureReason);
                                        }
                                    }

                                    // Custom tags are loaded before the LOG_REPORT POST hooks, and
                                    // those run before this event's own SCENARIO POST hooks at the
                                    // end of the method.
                                    loadCustomTags(instance);

                                    // Run the LOG_REPORT POST hooks for this instance
                                    Event featurePostEvent = new Event();
                                    featurePostEvent.addData("instance", instance);
                                    featurePostEvent.addData("testFrameworkState", TestFrameworkState.LOG_REPORT);
                                    featurePostEvent.addData("hookState", HookState.POST);
                                    runHooks(instance, TestFrameworkState.LOG_REPORT, HookState.POST, featurePostEvent);
                                    logger.debug("handleScenarioFinish: Custom tags loaded, SCENARIO POST will send the event");
                                } catch (Exception e) {
                                    logger.error("handleScenarioFinish: Failed to set test completion data: {}", e.getMessage(), e);
                                }
                            }
                        }
                    }catch(Exception e) {
                        logger.error("Error handling scenario finish: {}", e.getMessage(), e);
                    }
                }

                if (TestFrameworkState.STEP.equals(testFrameworkState)) {
                    if (HookState.PRE.equals(hookState)) {
                        // STEP PRE handling
                        String stateName = "BEFORE_STEP";

                        try {
                            String sessionName;
                            // The session name is the step text for a StepData event and otherwise
                            // the current scenario's name, or null when no container exists.
                            if (eventsList instanceof StepData) {
                                sessionName = ((StepData) eventsList).getStepText();
                            } else {
                                CucumberContainer scenarioContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
                                sessionName = scenarioContainer != null ? scenarioContainer.getScenarioName() : null;
                            }
                            String resultStr = null;
                            // Starts as args[2]; a StepData event replaces it with its own error
                            // message.
                            String errorMessage = featureKeyword;
                            String resultTxt = null;

                            // Handle TestStepStarted events
                            if (eventsList instanceof TestStepStarted) {
                                TestStepStarted stepStarted = (TestStepStarted) eventsList;
                                CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
                                // Only Gherkin steps are recorded; hook steps inside a scenario
                                // fail this check and add no step entry.
                                if (stepStarted.getTestStep() instanceof PickleStepTestStep) {
                                    PickleStepTestStep pickleStepTestStep = (PickleStepTestStep) stepStarted.getTestStep();
                                    // The keyword is looked up in the feature source by line and
                                    // becomes "UNDEFINED" when not found, for example when the
                                    // scenario URI was never registered.
                                    String stepKeyword = Optional.ofNullable(
                                            testSources.getKeywordFromSource(currentFeatureUri.get(), pickleStepTestStep.getStep().getLine()))
                                            .orElse("UNDEFINED");
                                    String stepArgumentText = "";
                                    StepArgument stepArgument = pickleStepTestStep.getStep().getArgument();
                                    if (stepArgument instanceof DataTableArgument) {
                                        DataTableArgument dataTableArgument = (DataTableArgument) stepArgument;
                                        // A data table is flattened to tab-separated text, while a
                                        // doc string is taken verbatim; other steps keep an empty
                                        // string, stored as null below.
                                        stepArgumentText = dataTableToText(dataTableArgument);
                                    } else if(stepArgument instanceof DocStringArgument){
                                        stepArgumentText = ((DocStringArgument) stepArgument).getContent();
                                    }
                                    resultTxt = pickleStepTestStep.getStep().getText();
                                    if (cucumberContainer != null) {
                                        Map<String, Object> newStepData = new HashMap<>();
                                        // The same identifier is computed at step finish and
                                        // passed to updateStepData, so both records refer to one
                                        // step; it depends on the thread-local feature and test
                                        // case staying unchanged in between.
                                        newStepData.put("id", stepIdentifier(pickleStepTestStep));
                                        newStepData.put("keyword", stepKeyword);
                                        newStepData.put("text", pickleStepTestStep.getStep().getText());
                                        newStepData.put("step_argument", stepArgumentText.equals("") ? null : stepArgumentText);
                                        newStepData.put("started_at", currentTime.toString());
                                        newStepData.put("finished_at", null);
                                        newStepData.put("duration", null);
                                        // A started step is stored as pending with no finish time
                                        // or duration; step finish supplies the finish time and
                                        // result.
                                        newStepData.put("result", "pending");
                                        cucumberContainer.addStepData(newStepData);
                                    }
                                }
                            } else if(eventsList instanceof StepData){
                                StepData stepData = (StepData) eventsList;
                                resultStr = stepData.getStatus();
                                errorMessage = stepData.getErrorMessage();
                            }

                            // Get the instance
                            TestFrameworkInstance stepInstance = getCurrentTestInstance();
                            if (stepInstance != null) {
                                TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_SESSION_NAME, sessionName);
                                // The status is lowercased, so "PASSED" becomes "passed"; without
                                // a StepData status it is "unknown".
                                TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_RESULT, (resultStr != null) ? resultStr.toLowerCase() : "unknown");
                                TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON, errorMessage);
                                TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_ENDED_AT, currentTime.toString());
                                if (resultTxt != null) {
                                    TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_NAME, resultTxt);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Error handling step start for event {}: {}", stateName, e.getMessage(), e);
                        }
                    } else if (HookState.POST.equals(hookState)) {
                        // STEP POST handling
                        String stateName = "AFTER_STEP";

                        try {
                            String resultStr = null;
                            String errorMessage = featureKeyword;
                            String resultTxt = null;

                            // A null event records nothing and leaves the instance's step fields
                            // untouched.
                            if (eventsList == null) {
                                logger.debug("No instance provided for step finish handling");
                            } else {
                                // Check if driver/page is available
                                Object driver = AutomationFramework.getTrackedInstance().getDriver();
                                if (driver == null) {
                                    logger.debug("No driver/page available for step finish handling");
                                }


                                // Handle TestStepFinished events
                                if (eventsList instanceof TestStepFinished) {
                                    TestStepFinished stepFinished = (TestStepFinished) eventsList;
                                    CucumberContainer cucumberContainer = CurrentCucumberDataMap.currentCucumberTestData.get();
                                    if (stepFinished.getTestStep() instanceof PickleStepTestStep) {
                                        PickleStepTestStep pickleStepTestStep = (PickleStepTestStep) stepFinished.getTestStep();
                                        String stepKeyword = Optional.ofNullable(
                                                testSources.getKeywordFromSource(currentFeatureUri.get(), pickleStepTestStep.getStep().getLine()))
                                                .orElse("UNDEFINED");
                                        if (cucumberContainer != null) {
                                            Map<String, Object> newStepData = new HashMap<>();
                                            newStepData.put("id", stepIdentifier(pickleStepTestStep));
                                            newStepData.put("finished_at", currentTime.toString());
                                            newStepData.put("result", CucumberInstanceSupport.translateTestCaseStatus(stepFinished.getResult()));
                                            if (stepFinished.getResult().getError() != null) {
                                                // The failure reason is the error's toString, with
                                                // the newline-free message as the fallback. The type
                                                // is "AssertionError" when that text contains it,
                                                // for example "java.lang.AssertionError: expected
                                                // 2", and "UnhandledError" otherwise.
                                                newStepData.put("failure_reason", stepFinished.getResult().getError().toString() != null ? stepFinished.getResult().getError().toString():stepFinished.getResult().getError().getMessage().replaceAll("\n", " "));
                                                newStepData.put("failure_type", stepFinished.getResult().getError().toString().indexOf("AssertionError") != -1 ? "AssertionError" : "UnhandledError");
                                            }
                                            // Result, error and step name are taken only when a
                                            // container exists; otherwise the instance gets
                                            // "unknown" and the args[2] default.
                                            resultStr = CucumberInstanceSupport.translateTestCaseStatus(stepFinished.getResult());
                                            errorMessage = stepFinished.getResult().getError() != null ? stepFinished.getResult().getError().toString() : null;
                                            resultTxt = pickleStepTestStep.getStep().getText();
                                            cucumberContainer.updateStepData(newStepData);
                                        }
                                    }
                                } else if(eventsList instanceof StepData){
                                    StepData stepData = (StepData) eventsList;
                                    resultStr = stepData.getStatus();
                                    errorMessage = stepData.getErrorMessage();
                                }else{
                                    logger.debug("Instance is neither TestStepFinished nor StepData, cannot extract step details");
                                }

                                // Get the instance
                                TestFrameworkInstance stepInstance = getCurrentTestInstance();
                                if (stepInstance != null) {
                                    TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_RESULT, (resultStr != null) ? resultStr.toLowerCase() : "unknown");
                                    TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON, errorMessage);
                                    TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_ENDED_AT, currentTime.toString());
                                    if (resultTxt != null) {
                                        TestFramework.setState(stepInstance, TestFrameworkConstants.KEY_STEP_NAME, resultTxt);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Error handling step finish for event {}: {}", stateName, e.getMessage(), e);
                        }
                    }
                }

                // Per-thread attachment root under the user's home:
                // .browserstack/UploadedAttachments-<thread id>, with TestLevel, BuildLevel and
                // HookLevel subfolders.
                Path projectBaseDir = Paths.get(System.getProperty("user.home"), ".browserstack",
                        "UploadedAttachments-" + UtilityMethods.getCurrentThreadId());

                // Every PRE stops the monitors left by an earlier event on this thread and starts
                // fresh ones, so POST counts only files created since this PRE.
                if (hookState.equals(HookState.PRE)) {
                    FolderMonitor.stopQuietly(testLevelMonitor.get());
                    FolderMonitor.stopQuietly(buildLevelMonitor.get());
                    Path testLevel = projectBaseDir.resolve("TestLevel");
                    if (!Files.exists(testLevel)) {
                        Files.createDirectories(testLevel);
                    }
                    testLevelMonitor.set(new FolderMonitor(testLevel.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                    testLevelMonitor.get().start();
                    logger.debug("Started monitoring TestLevel folder: {}", testLevel);

                    Path buildLevel = projectBaseDir.resolve("BuildLevel");
                    if (!Files.exists(buildLevel)) {
                        Files.createDirectories(buildLevel);
                    }
                    buildLevelMonitor.set(new FolderMonitor(buildLevel.toString(), FolderMonitor.DEFAULT_POLL_INTERVAL_MS));
                    buildLevelMonitor.get().start();
                    logger.debug("Started monitoring BuildLevel folder: {}", buildLevel);
                }
                // POST expects monitors started by a PRE on this thread; without them the lookup
                // throws, the outer catch takes over and the event goes to the parent framework.
                if (hookState.equals(HookState.POST)) {
                    FolderMonitor.stopQuietly(testLevelMonitor.get());
                    FolderMonitor.stopQuietly(buildLevelMonitor.get());
    
                    List<Path> buildLevelNewAttachments = buildLevelMonitor.get().getNewFilesSinceStart();
         
                    List<Path> newAttachments = testLevelMonitor.get().getNewFilesSinceStart();
                    Path hookEventPath = projectBaseDir.resolve("HookLevel");
    
                    try {
                        // Test-level files go straight into HookLevel and build-level files into
                        // HookLevel/BuildLevelHookEvent. A name already present there makes
                        // Files.move fail, and the remaining files stay unmoved after the error is
                        // logged.
                        Files.createDirectories(hookEventPath);
                        for (Path attachment : newAttachments) {
                            Path destination = hookEventPath.resolve(attachment.getFileName());
                            Files.move(attachment, destination);
                            logger.debug("Moved attachment: {} → {}", attachment, destination);
                        }
                        logger.debug("HookLevel path folder {}", hookEventPath);
                        Path testLevelBuildEvent = hookEventPath.resolve("BuildLevelHookEvent");
                        Files.createDirectories(testLevelBuildEvent);
                        logger.debug("buildLevelNewFiles Content {}", buildLevelNewAttachments.toString());
                        for (Path attachment : buildLevelNewAttachments) {
                            Path destination = testLevelBuildEvent.resolve(attachment.getFileName());
                            Files.move(attachment, destination);
                            logger.debug("Moved BuildLevel attachment: {} → {}", attachment, destination);
                        }
                    } catch (IOException e) {
                        logger.error("Attachment migration failed: {}", e.getMessage());
                    }
                }

                Event trackEventData = new Event();
                trackEventData.addData("testInstance", instance);

                // Events named "step_1", in any case, still update state above but run no hooks.
                if (!("step_1".equalsIgnoreCase(name))) {
                    runHooks(instance, testFrameworkState, hookState, trackEventData);
                }
                // Returning here keeps the parent framework from handling these states a second
                // time.
                return;
            }
    
        }catch(Throwable e){
            logger.error("Track event build level attachment in CucumberTestNgFramework.trackEvent: {}", e.getMessage(), e);
        }



        // Other states, or a failure above, are handled by the parent framework
        try {
            // Reached for non-Cucumber states and after any Throwable in the Cucumber branch.
            super.trackEvent(testFrameworkState, hookState, args);
        } catch (Exception e) {
            logger.error("Error in CucumberTestNgFramework.trackEvent: {}", e.getMessage(), e);
        }
    }

    /**
     * Get the current test instance with Courgette child instance fallback.
     * In Courgette child processes, if no instance is found in ThreadLocal, returns the
     * already-initialized instance.
     */
    @Override
    public TestFrameworkInstance getCurrentTestInstance() {
        // In Courgette child process, try ThreadLocal first, then fall back to super-level instance
        if (courgetteChild && courgetteChildInstance != null) {
            // The parent's per-thread lookup wins; the Courgette child instance is returned only
            // when that lookup finds nothing.
            TestFrameworkInstance instance = super.getCurrentTestInstance();
            if (instance == null) {
                logger.debug("getCurrentTestInstance: Returning Courgette child instance as fallback");
                return courgetteChildInstance;
            }
            return instance;
        }

        // Default behavior for non-Courgette processes
        return super.getCurrentTestInstance();
    }

    /**
     * Initialize the Courgette child process instance.
     * This creates an instance with a test id that identifies the Courgette worker.
     */
    private void initializeCourgetteChildInstance() {
        try {
            // Get parent TestNG thread name which contains platform index
            String parentTestNGThreadName = CourgetteContext.getParentTestNGThreadName();
            // A null or non-numeric index makes parseInt throw NumberFormatException, which gives
            // 0.
            String platformIndexStr = CourgetteContext.getPlatformIndexFromThread(parentTestNGThreadName);

            // Parse platform index
            int platformIndex = 0;
            try {
                platformIndex = Integer.parseInt(platformIndexStr);
            } catch (NumberFormatException e) {
                logger.warn("initializeCourgetteChildInstance: Invalid platform index '{}', defaulting to 0", platformIndexStr);
                platformIndex = 0;
            }

            logger.debug("initializeCourgetteChildInstance: Initializing Courgette child instance with parentThreadName={}, platformIndex={}",
                    parentTestNGThreadName, platformIndex);

            // Create a unique context ID for this Courgette worker
            // Format: "courgette-child-{threadId}@{platformIndex}"
            String contextId = "courgette-child-" + Thread.currentThread().getId() + "@" + platformIndex;
            TrackedContext context = TrackedInstance.createContext(contextId);

            // Create instance with framework metadata
            courgetteChildInstance = new TestFrameworkInstance(context,
                getTestFrameworks(),
                getTestFrameworksVersions(),
                TestFrameworkState.INIT_TEST,
                HookState.PRE);

            // Get a primary framework to represent this test (usually first in list)
            String primaryFramework = getTestFrameworks().get(0);
            String frameworkVersion = getTestFrameworksVersions().get(primaryFramework);
            // When the primary framework has no version, the first framework in list order that
            // has one is used, and "unknown" when none has.
            if (frameworkVersion == null) {
                // Try to find a framework with valid version from framework list
                for (String framework : getTestFrameworks()) {
                    String version = getTestFrameworksVersions().get(framework);
                    if (version != null) {
                        frameworkVersion = version;
                        break;
                    }
                }
            }
            final String finalVersion = (frameworkVersion != null) ? frameworkVersion : "unknown";

            // Create a test name based on Courgette worker context
            String testName = parentTestNGThreadName != null ? parentTestNGThreadName : "courgette-session";
            String testId = contextId != null ? contextId : "courgette-" + Thread.currentThread().getId();

            // Initialize instance with basic metadata
            Map<String, Object> initialData = new HashMap<String, Object>() {
                {
                    put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, primaryFramework);
                    put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, finalVersion);
                    put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
                    put("test_hooks_finished", new HashMap<>());
                    put("test_hooks_started", new HashMap<>());
                    put(TestFrameworkConstants.KEY_TEST_UUID, java.util.UUID.randomUUID().toString());
                    put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
                    put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, testName);
                    put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, testName);
                    put(TestFrameworkConstants.KEY_TEST_ID, testId);
                    put(TestFrameworkConstants.KEY_TEST_NAME, testName); // Set test_name for Courgette child instance
                }
            };

            TestFramework.setInstanceEntries(courgetteChildInstance, initialData);

            // Set Courgette platform index for Courgette workers
            TestFramework.setState(courgetteChildInstance, TestFrameworkConstants.KEY_PLATFORM_INDEX, platformIndex);

            // Set test start time
            String testStartedAt = LocalDateTime.now().toString();
            TestFramework.setState(courgetteChildInstance, TestFrameworkConstants.KEY_TEST_STARTED_AT, testStartedAt);

            // Register in super's instance storage for consistency
            setInstance(context, courgetteChildInstance);
            setInstanceWithThreadId(context, courgetteChildInstance);

            logger.debug("initializeCourgetteChildInstance: Initialized Courgette child instance with parentThreadName={}, platformIndex={}",
                    parentTestNGThreadName, platformIndex);
        } catch (Exception e) {
            logger.error("initializeCourgetteChildInstance: Failed to initialize Courgette child instance: {}", e.getMessage(), e);
            // Log the exception but don't throw - this shouldn't break the framework initialization
        }
    }

    /**
     * Create the test instance for a Cucumber scenario that runs without a TestNG test.
     *
     * <p>args[3] is the TestCaseStarted event, args[4] the optional start time.
     */
    private TestFrameworkInstance createCucumberDrivenInstance(Object... args) {
        try {
            // A SCENARIO PRE without a TestCaseStarted in args[3] mints nothing, and the caller
            // falls back to the existing instance.
            Object testCaseStarted = args.length > 3 ? args[3] : null;
            if (!(testCaseStarted instanceof TestCaseStarted)) {
                logger.error("createCucumberDrivenInstance: SCENARIO PRE without a TestCaseStarted event, got={}",
                    testCaseStarted);
                return null;
            }
            Instant scenarioStartedAt = args.length > 4 && args[4] instanceof Instant
                ? (Instant) args[4] : Instant.now();
            TestCase testCase = ((TestCaseStarted) testCaseStarted).getTestCase();

            // Scenario-scoped target, so each scenario gets its own instance.
            String target = scenarioKey(testCase) + "@" + UtilityMethods.getCurrentThreadId();
            TrackedContext context = TrackedInstance.createContext(target);
            TestFrameworkInstance instance = new TestFrameworkInstance(
                context, getTestFrameworks(), getTestFrameworksVersions(),
                TestFrameworkState.SCENARIO, HookState.PRE);

            String frameworkName = CucumberInstanceSupport.resolveFrameworkName(getTestFrameworks(), "Cucumber-TestNG");
            String frameworkVersion = getFrameworkVersion(frameworkName);
            String sessionName = testCase.getName();
            // All four name keys hold the scenario name; the cucumber-driven flag lets SCENARIO
            // POST finish this instance itself.
            Map<String, Object> initialData = CucumberInstanceSupport.baseScenarioEntries(
                frameworkName, frameworkVersion, scenarioStartedAt.toString(), new HashMap<>());
            initialData.put(TestFrameworkConstants.KEY_TEST_NAME, sessionName);
            initialData.put(TestFrameworkConstants.KEY_SESSION_NAME, sessionName);
            initialData.put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, sessionName);
            initialData.put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, sessionName);
            initialData.put(TestFrameworkConstants.KEY_CUCUMBER_DRIVEN_SCENARIO, true);
            TestFramework.setInstanceEntries(instance, initialData);
            TestFramework.setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX, instance.getPlatformIndex());

            // Registered in both parent stores, as trackTestNgTest does.
            setInstance(context, instance);
            setInstanceWithThreadId(context, instance);
            logger.info("createCucumberDrivenInstance: minted instance for Cucumber-driven run contextId={} target={} instance={}",
                context.getId(), target, instance.ref());
            return instance;
        } catch (Throwable e) {
            // Never break the scenario itself over instance bookkeeping
            logger.error("createCucumberDrivenInstance: failed to mint instance: {}",
                UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    /**
     * Candidate names, in order: the requested name, every configured test framework, then the
     * known Cucumber-TestNG version keys; resolveFrameworkVersion receives that order.
     */
    private String getFrameworkVersion(String frameworkName) {
        List<String> names = new ArrayList<>();
        names.add(frameworkName);
        if (getTestFrameworks() != null) {
            names.addAll(getTestFrameworks());
        }
        names.addAll(CucumberInstanceSupport.CUCUMBER_TESTNG_VERSION_KEYS);
        return CucumberInstanceSupport.resolveFrameworkVersion(getTestFrameworksVersions(), names);
    }

    /**
     * Track a BEFORE_ALL/AFTER_ALL hook event for Cucumber tests.
     * args[0] is the StaticHookDefinition, args[1] the optional hook result.
     */
    public void trackHookEvent(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState hookState, List<Path> newScreenshots, List<Path> newAttachments, Object... args) {
        logger.debug("CucumberTestNgFramework.trackHookEvents: testFrameworkState={} hookState={} argsLength={}", 
                    testFrameworkState, hookState, args.length);
        
        // A non-StaticHookDefinition throws ClassCastException, which trackEvent catches before
        // passing the event to the parent.
        StaticHookDefinition hookDefinition = (StaticHookDefinition) args[0];

        String result = CucumberInstanceSupport.resolveHookResult(args.length > 1 ? args[1] : null);

        // The hook lists are keyed by state name, "BEFORE_ALL" or "AFTER_ALL".
        String hookState_str = testFrameworkState.name();
        // Read from instance state, or a new map when absent; the list for this key is added only
        // when missing.
        final Map<String, List<HashMap<String, Object>>> testHookStartsMap = (HashMap<String, List<HashMap<String, Object>>>) TestFramework.getState(instance, "test_hooks_started", new HashMap<>());
        if(!testHookStartsMap.containsKey(hookState_str)) {
            testHookStartsMap.putIfAbsent(hookState_str, new ArrayList<HashMap<String, Object>>());
        }

        final Map<String, List<HashMap<String, Object>>> testHookFinishesMap = (HashMap<String, List<HashMap<String, Object>>>) TestFramework.getState(instance,"test_hooks_finished", new HashMap<>());
        if(!testHookFinishesMap.containsKey(hookState_str)) {
            testHookFinishesMap.putIfAbsent(hookState_str, new ArrayList<HashMap<String, Object>>());
        }

        Map<String, Object> updateMap = new HashMap<String, Object>() {
        };

        updateMap.put("test_hooks_started", testHookStartsMap);

        Method method;
        try {
            // Access the private field "method" using reflection
            Object methodObj = ReflectionUtils.getFieldFromSuperClass("method", hookDefinition);
            method = (Method) methodObj;
        } catch (NoSuchFieldException e) {
            logger.error("Error accessing method field from hook definition: {}", e.getMessage(), e);
            return;
        } catch (IllegalAccessException e){
            logger.error("Error accessing method field from hook definition: {}", e.getMessage(), e);
            return;
        }
        // Gives BEFORE_ALL, AFTER_ALL or null from the method's annotations, independent of the
        // state passed in.
        String hookType = getHookTypeFromHookDefinition(method);
        if (hookState == HookState.PRE) {
            HookData hookData = (HookData) new HookData().setHookType(hookType).setName(method.getName()).setFilePathFromClassName(method.getDeclaringClass().getName()).setUuid().setStartedAt().setFramework("Cucumber-TestNG");
            hookData.setScope(Arrays.asList(method.getDeclaringClass().getSimpleName()));
            // The hook id is stored on the instance first and read back just below, so the start
            // record and the instance share one id.
            instance.updateData(TestFrameworkConstants.KEY_HOOK_ID, hookData.uuid());
            final Map<String, Object> hookStarts = new HashMap<String, Object>() {
                {
                    put("key", hookState_str);
                    put(TestFrameworkConstants.KEY_HOOK_ID, instance.getData(TestFrameworkConstants.KEY_HOOK_ID, ""));
                    put(TestFrameworkConstants.KEY_HOOK_RESULT, TestFrameworkConstants.DEFAULT_HOOK_RESULT);
                    put(TestFrameworkConstants.KEY_EVENT_STARTED_AT, java.time.LocalDateTime.now().toString());
                    put(TestFrameworkConstants.KEY_HOOK_LOGS, new ArrayList<>());
                    put(TestFrameworkConstants.KEY_HOOK_NAME, hookData.getName());
                    put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                    put(TestFrameworkConstants.KEY_TEST_FILE_PATH, hookData.getFilePath());
                    put(TestFrameworkConstants.KEY_TEST_LOCATION, hookData.getFilePath());
                }
            };
            // PRE pushes onto the list and POST pops the last entry, so nesting pairs up LIFO: PRE
            // A, PRE B, POST closes B.
            List<HashMap<String, Object>> startList = testHookStartsMap.get(hookState_str);
            startList.add((HashMap<String, Object>) hookStarts);
        } else if (hookState == HookState.POST) {
            List<HashMap<String, Object>> startList = testHookStartsMap.getOrDefault(hookState_str, new ArrayList<>());
            logger.info("Hook List in Post {} and args = {}", startList, args);

            if (!startList.isEmpty()) {
                HashMap<String, Object> currentHook = startList.remove(startList.size() - 1);
                // The default hook result set at PRE stays unless a different, non-null result
                // arrives.
                if (result != null && !result.equals(TestFrameworkConstants.DEFAULT_HOOK_RESULT)) {
                    currentHook.put(TestFrameworkConstants.KEY_HOOK_RESULT, result);
                }
                // Custom tags are snapshotted again at POST, replacing the copy taken at PRE.
                currentHook.put(TestFrameworkConstants.KEY_CUSTOM_TAGS, CustomTagManager.deepCopyMetadata(CustomTagManager.getTestLevelCustomMetadata()));
                currentHook.put(TestFrameworkConstants.KEY_EVENT_ENDED_AT, java.time.LocalDateTime.now().toString());
                processHookLevelAttachments(currentHook, newScreenshots, newAttachments);
                try {
                    // A failed send is logged, and the hook still moves to the finished list.
                    sendLogCreatedEvent(instance, testFrameworkState, currentHook);
                } catch (RuntimeException e) {
                    logger.error("trackHookEvent: sendLogCreatedEvent failed for hook key={} exception={}",
                            hookState_str, UtilityMethods.getStackTraceAsString(e));
                }
                List<HashMap<String, Object>> finishList = testHookFinishesMap.get(hookState_str);
                finishList.add(currentHook);
            }
        }
        // Only the started map is written back here; the finished list is changed in place on the
        // map read from state.
        setInstanceEntries(instance, updateMap);
    }

    @Override
    public void trackTestNgTest(TestFrameworkState testFrameworkState, HookState hookState, String target, ITestContext context){
        logger.debug("CucumberTestNgFramework.trackTestNgTest: testFrameworkState={} hookState={} target={}",
                   testFrameworkState, hookState, target);
        // Set before the instance exists and volatile, so trackEvent on any thread stops minting
        // per-scenario instances from here on.
        testNgTracked = true;
        
        TrackedContext ctx = TrackedInstance.createContext(target);
        final TestFrameworkInstance instance = new TestFrameworkInstance(ctx, getTestFrameworks(), getTestFrameworksVersions(), testFrameworkState, hookState);
        
        // Needs a non-empty framework list; get(0) throws on an empty one.
        String primaryFramework = getTestFrameworks().get(0);
        String frameworkVersion = getFrameworkVersion(primaryFramework);
        // Joined without a separator: test "Login" with platform "chrome" gives "Loginchrome", and
        // a missing parameter gives "Loginnull".
        final String automateSessionName = context.getCurrentXmlTest().getName()+context.getCurrentXmlTest().getParameter("platform");
        
        final Map<String, Object> innerUpdateMap = new HashMap<String, Object>() {
            {
                put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, primaryFramework);
                put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, frameworkVersion);
                put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
                put("test_hooks_finished", new HashMap<>());
                put("test_hooks_started", new HashMap<>());
                put(TestFrameworkConstants.KEY_TEST_UUID, java.util.UUID.randomUUID().toString());
                put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
                put(TestFrameworkConstants.KEY_AUTOMATE_SESSION_NAME, automateSessionName);
                put(TestFrameworkConstants.KEY_TEST_RERUN_NAME, context.getCurrentXmlTest().getName());
            }
        };
        
        setInstanceEntries(instance, innerUpdateMap);
        
        // Verify critical fields were set  
        Object frameworkNameCheck = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, null);
        Object frameworkVersionCheck = TestFramework.getState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, null);
        
        if (frameworkNameCheck == null) {
            logger.error("CucumberTestNgFramework.trackTestNgTest: CRITICAL - Framework name is null after setting!");
            // Force set it
            TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, primaryFramework);
        }
        
        if (frameworkVersionCheck == null) {
            logger.error("CucumberTestNgFramework.trackTestNgTest: CRITICAL - Framework version is null after setting!");
            // Force set it  
            TestFramework.setState(instance, TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, frameworkVersion);
        }
        
        // Set platform index
        
        TestFramework.setState(instance, TestFrameworkConstants.KEY_PLATFORM_INDEX, instance.getPlatformIndex());
        
        // Update instance storage
        setInstance(ctx, instance);
        setInstanceWithThreadId(ctx, instance);
        
        logger.info("trackTestNgTest: saved instance contextId={} target={} instances={}",
                   ctx.getId(), target, getInstances().keySet());
    }

    /**
     * Matches on each annotation's toString text; the first one containing "BeforeAll" or
     * "AfterAll" decides, and null means neither. A non-Method argument throws ClassCastException.
     */
    public static String getHookTypeFromHookDefinition(Object methodObj){
        for (Annotation annotation : ((Method)methodObj).getDeclaredAnnotations()){
            String typeName = annotation.toString();
            if(typeName.contains("BeforeAll"))
                return "BEFORE_ALL";
            if(typeName.contains("AfterAll"))
                return "AFTER_ALL";
        }
        return null;
    }

    /**
     * Best-effort feature display name: the {@code Feature:} keyword title parsed from the
     * {@code .feature} file itself, with the file name stem as fallback.
     */
    private static String featureNameFromUri(URI uri){
        try {
            for (String line : Files.readAllLines(Paths.get(uri))) {
                String trimmed = line.trim();
                if (trimmed.startsWith("Feature:")) {
                    String name = trimmed.substring("Feature:".length()).trim();
                    if (!name.isEmpty()) {
                        return name;
                    }
                }
            }
        } catch (Throwable ignored) {
            // file unreadable / non-filesystem URI / unparseable → stem fallback
        }
        // Fallback source: the URI path, else the full URI text, else "Feature" for a null URI.
        String path = uri != null && uri.getPath() != null && !uri.getPath().isEmpty() ? uri.getPath()
                : uri != null ? uri.toString() : "Feature";
        // Both separators are honoured, and ".feature" is dropped: "/x/src/login.feature" gives
        // "login", while "notes.txt" stays as it is.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        String base = slash >= 0 ? path.substring(slash + 1) : path;
        return base.endsWith(".feature") ? base.substring(0, base.length() - ".feature".length()) : base;
    }

    /** Feature URI of a scenario, relative to the working directory when it lies below it. */
    private static String relativeUri(TestCase tc) {
        // URIs outside the working directory are returned whole.
        String feature = tc.getUri().toString();
        return feature.startsWith(cwdUri) ? feature.substring(cwdUri.length()) : feature;
    }

    private String scenarioKey(TestCase tc) {
        // For example "src/a.feature:12"; a scenario outline yields one key per example row,
        // because each row has its own line.
        return relativeUri(tc) + ":" + tc.getLocation().getLine();
    }

    private String scenarioUuid(TestCase tc) {
        // computeIfAbsent gives every caller with the same key the same UUID for the lifetime of
        // the map, on any thread.
        return scenarioUuids.computeIfAbsent(scenarioKey(tc), k -> UUID.randomUUID().toString());
    }

    private String stepIdentifier(PickleStepTestStep step) {
        Feature feature = currentFeature.get();
        String featureName = feature != null ? feature.getName() : String.valueOf(currentFeatureUri.get());
        return featureName + scenarioUuid(currentTestCase.get()) + step.getStep().getText() + step.getStep().getLine();
    }

    /**
     * Cells are joined by tabs and rows end with a newline, with empty rows skipped: [[a, b], [c]]
     * gives "a\tb\nc\n".
     */
    private static String dataTableToText(DataTableArgument dataTableArgument) {
        List<List<String>> rows = dataTableArgument.cells();
        StringBuilder sb = new StringBuilder();
        for(List<String> row : rows){
            if(row.isEmpty()){
                continue;
            }
            for (int i = 0; i < row.size(); i++) {
                if(i == row.size()-1) sb.append(row.get(i));
                else {
                    sb.append(row.get(i));
                    sb.append('\t');
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public Object newStepData(String stepText, String status, String errorMessage) {
        // The result reaches trackEvent as args[3], where the STEP branches read its text, status
        // and error message.
        return new StepData(stepText, status, errorMessage);
    }

    /**
     * Helper class to hold step data for Cucumber tests.
     */
    public static class StepData {
        private final String stepText;
        private final String status;
        private final String errorMessage;

        public StepData(String stepText, String status, String errorMessage) {
            this.stepText = stepText;
            this.status = status;
            this.errorMessage = errorMessage;
        }

        public String getStepText() {
            return stepText;
        }

        public String getStatus() {
            return status;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
