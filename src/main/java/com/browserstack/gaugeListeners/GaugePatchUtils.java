package com.browserstack.gaugeListeners;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.gaugeHub.GaugeEventsHub;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Javassist source for the Gauge patches that feed GaugeEventsHub, and the runtime helpers that
 * source calls. Gauge's own classes appear only inside the generated strings.
 *
 * Bookkeeping across the run: the deepest directory holding every executed spec, the steps Gauge
 * validated (and which of them failed validation or never ran), the hook run open on each thread,
 * and the log lines Gauge's Logger writes for itself.
 */
public class GaugePatchUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(GaugePatchUtils.class);

    private static final String LOG_ERROR = "com.browserstack.utils.UtilityMethods.logExceptionFromPatch";
    private static final String SELF = "com.browserstack.gaugeListeners.GaugePatchUtils";
    private static final String HUB = "com.browserstack.gaugeHub.GaugeEventsHub";
    private static final String UNKNOWN_TEST_RUN_ID = "UNKNOWN_TEST_RUN_ID";
    /**
     * Upper bound on distinct lines kept by blacklistLogLine.
     */
    private static final int MAX_BLACKLISTED_LINES = 1000;

    /**
     * Volatile because reportNotExecutedScenarios reads it without taking the class lock.
     */
    private static volatile String deepestCommonSpecParent = null;
    private static final Set<String> executedSpecFiles = ConcurrentHashMap.newKeySet();
    /**
     * Normalized texts of every step Gauge validated for this run.
     */
    private static final Set<String> validatedSteps = ConcurrentHashMap.newKeySet();
    /**
     * Validated steps that have not run yet; a step leaves when it executes.
     */
    private static final Set<String> definedSteps = ConcurrentHashMap.newKeySet();
    /**
     * Normalized step text to the reason its validation failed.
     */
    private static final Map<String, String> invalidSteps = new ConcurrentHashMap<>();
    /**
     * Scenario identifiers already sent as skipped, so a second finishExecution sends none of them
     * again.
     */
    private static final Set<String> reportedSkippedScenarios = ConcurrentHashMap.newKeySet();
    private static final Map<String, String[]> sourceFileByClass = new ConcurrentHashMap<>();
    /**
     * Only one hook run can be open per thread; a start before the previous one finished replaces
     * it.
     */
    private static final ThreadLocal<HashMap<String, Object>> currentHookEventsData = new ThreadLocal<>();
    /**
     * Line to the number of writes not yet matched by isBlacklistedLogLine.
     */
    private static final Map<String, Integer> blacklistedLogLines = new ConcurrentHashMap<>();

    // ---- Generators ----

    /**
     * insertBefore MethodExecutionMessageProcessor.executeHooks(List hooks, Message, ExecutionContext):
     * opens one hook run for the hooks about to run and reports its start.
     */
    public static String getPatchForHookStarted() {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        // With no hooks no run is opened, and the finish snippet uses the same check so it never
        // closes one.
        patch.append("    if ($1 != null && !$1.isEmpty()) {\n");
        patch.append("        java.util.ArrayList bsHookMethods = new java.util.ArrayList();\n");
        patch.append("        java.util.ArrayList bsHookTags = new java.util.ArrayList();\n");
        patch.append("        java.util.Iterator bsHookIterator = $1.iterator();\n");
        patch.append("        while (bsHookIterator.hasNext()) {\n");
        patch.append("            com.thoughtworks.gauge.hook.Hook bsHook = (com.thoughtworks.gauge.hook.Hook) bsHookIterator.next();\n");
        patch.append("            bsHookMethods.add(bsHook.getMethod());\n");
        patch.append("            if (bsHook.getTags() != null) {\n");
        patch.append("                bsHookTags.addAll(bsHook.getTags());\n");
        patch.append("            }\n");
        patch.append("        }\n");
        patch.append("        String bsSpecName = null;\n");
        patch.append("        String bsSpecFileName = null;\n");
        patch.append("        String bsScenarioName = null;\n");
        patch.append("        if ($3 != null && $3.getCurrentSpecification() != null) {\n");
        patch.append("            bsSpecName = $3.getCurrentSpecification().getName();\n");
        patch.append("            bsSpecFileName = $3.getCurrentSpecification().getFileName();\n");
        patch.append("        }\n");
        patch.append("        if ($3 != null && $3.getCurrentScenario() != null) {\n");
        patch.append("            bsScenarioName = $3.getCurrentScenario().getName();\n");
        patch.append("        }\n");
        // The concrete processor class name is what getHookType maps to a hook type.
        patch.append("        java.util.HashMap bsHookEventsData = " + SELF + ".startHookEventsData(this.getClass().getName(), bsHookMethods, bsHookTags, bsSpecName, bsSpecFileName, bsScenarioName);\n");
        patch.append("        if (bsHookEventsData != null) {\n");
        patch.append("            " + HUB + ".hookStarted(bsHookEventsData);\n");
        patch.append("        }\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable bsHookStartedError) {\n");
        patch.append("    " + LOG_ERROR + "(bsHookStartedError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * insertAfter executeHooks: closes the hook run with the result in the returned message ($_).
     */
    public static String getPatchForHookFinished() {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if ($1 != null && !$1.isEmpty()) {\n");
        patch.append("        boolean bsHookFailed = false;\n");
        patch.append("        String bsHookErrorMessage = null;\n");
        patch.append("        String bsHookStackTrace = null;\n");
        // Without an execution-status response the hook counts as passed.
        patch.append("        if ($_ != null && $_.hasExecutionStatusResponse()) {\n");
        patch.append("            gauge.messages.Spec.ProtoExecutionResult bsHookResult = $_.getExecutionStatusResponse().getExecutionResult();\n");
        patch.append("            bsHookFailed = bsHookResult.getFailed();\n");
        patch.append("            bsHookErrorMessage = bsHookResult.getErrorMessage();\n");
        patch.append("            bsHookStackTrace = bsHookResult.getStackTrace();\n");
        patch.append("        }\n");
        patch.append("        java.util.HashMap bsHookEventsData = " + SELF + ".finishHookEventsData(bsHookFailed, bsHookErrorMessage, bsHookStackTrace);\n");
        patch.append("        if (bsHookEventsData != null) {\n");
        patch.append("            " + HUB + ".hookFinished(bsHookEventsData);\n");
        patch.append("        }\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable bsHookFinishedError) {\n");
        patch.append("    " + LOG_ERROR + "(bsHookFinishedError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * insertAfter StepExecutionStage.executeStep(): adds a log entry with the step's text, outcome
     * and time to the running scenario's logs.
     */
    public static String getPatchForStepExecutionStageExecuteStepEntryLog() {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if ($_ != null && this.executeStepRequest != null) {\n");
        patch.append("        " + HUB + ".sendLogCreated(" + SELF + ".getStepLogEntry(this.executeStepRequest.getActualStepText(), $_.getFailed(), $_.getExecutionTime(), $_.getErrorMessage()), \"TEST_LOG\");\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable bsStepLogError) {\n");
        patch.append("    " + LOG_ERROR + "(bsStepLogError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * insertBefore RunnerServiceHandler.finishExecution: the run is over, so scenarios Gauge
     * selected but never started are reported as skipped.
     */
    public static String getPatchForRunnerServiceHandlerFinishExecution() {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    " + SELF + ".reportNotExecutedScenarios();\n");
        patch.append("} catch (java.lang.Throwable bsFinishExecutionError) {\n");
        patch.append("    " + LOG_ERROR + "(bsFinishExecutionError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * insertAfter com.thoughtworks.gauge.Logger.getJsonObject: the JSON line Gauge's Logger is
     * about to print is Gauge's own runner output, so it is put on the list of lines that must not
     * be captured as test logs.
     */
    public static String getPatchForGaugeLoggerBlacklist(String upperCaseMethodName) {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if ($_ != null) {\n");
        // The name is spliced into a string literal of the generated source, so it is escaped to
        // keep that source compilable.
        patch.append("        " + SELF + ".blacklistLogLine(\"" + UtilityMethods.escapeJavaStringLiteral(upperCaseMethodName) + "\", $_.toString());\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable bsLoggerBlacklistError) {\n");
        patch.append("    " + LOG_ERROR + "(bsLoggerBlacklistError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * insertBefore SkipScenarioException(String): notes the skip and its reason ($1).
     */
    public static String getPatchForSkipScenarioExceptionConstructorStringArg() {
        return getSkipScenarioPatch();
    }

    /**
     * insertBefore SkipScenarioException(String, Throwable): notes the skip and its reason ($1).
     */
    public static String getPatchForSkipScenarioExceptionConstructorStringThrowableArg() {
        return getSkipScenarioPatch();
    }

    /**
     * insertBefore ValidateStepProcessor.validateStep(StepValidateRequest): records the step as one
     * Gauge will run.
     */
    public static String getPatchForValidateStepProcessorValidateStep() {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if ($1 != null) {\n");
        patch.append("        " + SELF + ".addDefinedStep($1.getStepText());\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable bsValidateStepError) {\n");
        patch.append("    " + LOG_ERROR + "(bsValidateStepError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    /**
     * insertAfter validateStep: records a step that failed validation with the reason ($_).
     */
    public static String getPatchForValidateStepProcessorValidateStepAfter() {
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    if ($1 != null && $_ != null && !$_.getIsValid()) {\n");
        patch.append("        " + SELF + ".addInvalidStep($1.getStepText(), $_.getErrorMessage());\n");
        patch.append("    }\n");
        patch.append("} catch (java.lang.Throwable bsValidateStepAfterError) {\n");
        patch.append("    " + LOG_ERROR + "(bsValidateStepAfterError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    private static String getSkipScenarioPatch() {
        // Runs before the super constructor call, so only the arguments are used.
        StringBuilder patch = new StringBuilder();
        patch.append("try {\n");
        patch.append("    " + SELF + ".recordScenarioSkip($1);\n");
        patch.append("} catch (java.lang.Throwable bsSkipScenarioError) {\n");
        patch.append("    " + LOG_ERROR + "(bsSkipScenarioError);\n");
        patch.append("}\n");
        return patch.toString();
    }

    // ---- Runtime helpers called from the generated source ----

    /**
     * Narrows the directory that holds every spec seen so far: "/p/specs/a/x.spec" then
     * "/p/specs/b/y.spec" gives "/p/specs".
     */
    public static void updateDeepestCommonSpecParent(String specFileName) {
        // Blank names are ignored, so they neither count as executed nor narrow the directory.
        if (specFileName == null || specFileName.trim().isEmpty()) {
            return;
        }
        try {
            Path specFile = Paths.get(specFileName).toAbsolutePath().normalize();
            executedSpecFiles.add(specFile.toString());
            Path parent = specFile.getParent();
            if (parent == null) {
                return;
            }
            // The read-modify-write of the shared directory is locked because specs can be
            // reported from several threads.
            synchronized (GaugePatchUtils.class) {
                if (deepestCommonSpecParent == null) {
                    deepestCommonSpecParent = parent.toString();
                    return;
                }
                Path common = Paths.get(deepestCommonSpecParent);
                // Path.startsWith compares whole name elements, so "/p/spec" is not taken as an
                // ancestor of "/p/specs/a"; the walk climbs until it reaches an ancestor.
                while (common != null && !parent.startsWith(common)) {
                    common = common.getParent();
                }
                // Null only when the two paths share no root, such as different drives; the old
                // directory is then kept.
                if (common != null) {
                    deepestCommonSpecParent = common.toString();
                }
            }
        } catch (Throwable t) {
            logger.debug("Unable to update the spec directory from {}: {}", specFileName, t.toString());
        }
    }

    /**
     * The step ran, so it no longer counts as validated but not executed.
     */
    public static void removeDefinedStep(String actualStepText) {
        String step = normalizeStep(actualStepText);
        if (step != null) {
            definedSteps.remove(step);
        }
    }

    public static void addDefinedStep(String stepText) {
        String step = normalizeStep(stepText);
        if (step != null) {
            // validatedSteps keeps every step, while definedSteps loses a step once it runs.
            validatedSteps.add(step);
            definedSteps.add(step);
        }
    }

    public static void addInvalidStep(String stepText, String errorMessage) {
        String step = normalizeStep(stepText);
        if (step != null) {
            // An empty reason is replaced so every reported skip carries text.
            invalidSteps.put(step, errorMessage == null || errorMessage.isEmpty() ? "Step validation failed" : errorMessage);
        }
    }

    /**
     * Builds the events data of a hook run for the hooks a processor is about to run, keeps it for
     * finishHookEventsData on this thread and marks the hook as running for logs. Null for a
     * processor whose hooks are not reported.
     */
    public static HashMap<String, Object> startHookEventsData(String processorClassName, List<?> hookMethods, List<?> hookTags,
                                                             String specName, String specFileName, String scenarioName) {
        String hookType = getHookType(processorClassName);
        // Returning null here stores nothing on the thread, so the matching finish also gives null
        // and no hook is reported.
        if (hookType == null || hookMethods == null || hookMethods.isEmpty()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        String declaringClass = null;
        for (Object item : hookMethods) {
            // Entries that are not Methods add nothing to the name or the code.
            if (!(item instanceof Method)) {
                continue;
            }
            Method method = (Method) item;
            names.add(method.getName());
            signatures.add(method.toString());
            // The declaring class, and so the source file, comes from the first Method only.
            if (declaringClass == null) {
                declaringClass = method.getDeclaringClass().getName();
            }
        }

        HashMap<String, Object> eventsData = new HashMap<>();
        String hookUuid = UUID.randomUUID().toString();
        eventsData.put("uuid", hookUuid);
        eventsData.put("hook_type", hookType);
        eventsData.put("name", String.join(", ", names));
        eventsData.put("declaring_class", declaringClass);
        eventsData.put("started_at", Instant.now().toString());

        String testRunId = null;
        // Only scenario and step hooks are tied to a test; suite and spec hooks always get
        // UNKNOWN_TEST_RUN_ID.
        if (hookType.endsWith("_EACH") || hookType.endsWith("_STEP")) {
            testRunId = GaugeEventsHub.getCurrentTestRunId();
            // After-scenario hooks run once the scenario's test has been finished and taken off
            // the thread, so they belong to the test that ended last on it.
            if ((testRunId == null || "null".equals(testRunId)) && hookType.equals("AFTER_EACH")) {
                testRunId = CurrentTestMap.getLastTestForCurrentThread();
            }
        }
        // The text "null" is treated like a missing id.
        eventsData.put("test_run_id", testRunId == null || "null".equals(testRunId) ? UNKNOWN_TEST_RUN_ID : testRunId);

        String[] sourceFile = getSourceFile(declaringClass);
        eventsData.put("file_name", sourceFile[0]);
        eventsData.put("location", sourceFile[0]);
        eventsData.put("vc_filepath", sourceFile[1]);

        List<String> tags = new ArrayList<>();
        if (hookTags != null) {
            // LinkedHashSet drops tags shared by several hooks and keeps first-seen order.
            for (Object tag : new LinkedHashSet<>(hookTags)) {
                tags.add(String.valueOf(tag));
            }
        }
        eventsData.put("tags", tags);

        List<String> scopes = new ArrayList<>();
        if (!UtilityMethods.isNullOrEmpty(specName)) {
            scopes.add(specName);
        } else if (!UtilityMethods.isNullOrEmpty(specFileName)) {
            scopes.add(specFileName);
        }
        // Suite and spec hooks are not scoped to a scenario even when one is current.
        if (!UtilityMethods.isNullOrEmpty(scenarioName) && !hookType.endsWith("_ALL")) {
            scopes.add(scenarioName);
        }
        // No scope gives null rather than an empty list.
        eventsData.put("scopes", scopes.isEmpty() ? null : scopes);

        HashMap<String, Object> body = new HashMap<>();
        body.put("code", String.join("\n", signatures));
        eventsData.put("body", body);

        currentHookEventsData.set(eventsData);
        CurrentTestMap.addHookToCurrentThread(hookUuid);
        return eventsData;
    }

    /**
     * Completes the hook run opened on this thread with its outcome; null when none is open.
     */
    public static HashMap<String, Object> finishHookEventsData(boolean failed, String errorMessage, String stackTrace) {
        HashMap<String, Object> eventsData = currentHookEventsData.get();
        // Removed straight away, so a second finish on this thread without a new start returns
        // null instead of reusing this run.
        currentHookEventsData.remove();
        if (eventsData == null) {
            return null;
        }
        // Only reached when a run was open, matching the addHookToCurrentThread of its start.
        CurrentTestMap.removeHookFromCurrentThread();
        eventsData.put("finished_at", Instant.now().toString());
        eventsData.put("result", failed ? "failed" : "passed");
        if (failed) {
            String failureText = (errorMessage != null ? errorMessage : "") + (stackTrace != null ? "\n" + stackTrace : "");
            // "AssertionError" anywhere in the message or the trace makes the type AssertionError;
            // every other failure is UnhandledError.
            eventsData.put("failure_type", failureText.contains("AssertionError") ? "AssertionError" : "UnhandledError");
            List<String> backtrace = new ArrayList<>();
            if (!UtilityMethods.isNullOrEmpty(errorMessage)) {
                backtrace.add(errorMessage);
            }
            if (!UtilityMethods.isNullOrEmpty(stackTrace)) {
                // Splitting on an optional "\r" handles both Unix and Windows line endings.
                backtrace.addAll(Arrays.asList(stackTrace.split("\\r?\\n")));
            }
            Map<String, Object> failure = new HashMap<>();
            failure.put("backtrace", backtrace);
            List<Map<String, Object>> failureData = new ArrayList<>();
            failureData.add(failure);
            eventsData.put("failure_data", failureData);
        }
        return eventsData;
    }

    /**
     * E.g. "Step: Open the login page - passed (1204 ms)", with the error appended for a failure.
     */
    public static String getStepLogEntry(String stepText, boolean failed, long executionTimeMs, String errorMessage) {
        StringBuilder entry = new StringBuilder();
        entry.append("Step: ").append(stepText).append(" - ").append(failed ? "failed" : "passed")
                .append(" (").append(executionTimeMs).append(" ms)");
        if (failed && !UtilityMethods.isNullOrEmpty(errorMessage)) {
            entry.append(": ").append(errorMessage);
        }
        return entry.toString();
    }

    /**
     * A step asked Gauge to skip the running scenario; the reason goes to the scenario's logs.
     */
    public static void recordScenarioSkip(String reason) {
        String message = "Scenario skipped" + (UtilityMethods.isNullOrEmpty(reason) ? "" : ": " + reason);
        logger.debug("[GaugePatchUtils] {} (test run {})", message, GaugeEventsHub.getCurrentTestRunId());
        GaugeEventsHub.sendLogCreated(message, "TEST_LOG");
    }

    /**
     * Reports, once each, the scenarios Gauge selected for this run but never started: scenarios
     * in the specs below the spec directory that were not processed, all of whose steps Gauge
     * validated, and that hold a step which failed validation or never ran anywhere.
     */
    public static void reportNotExecutedScenarios() {
        // Without any executed spec, the hub's specs directory is searched instead.
        String specsDirectory = deepestCommonSpecParent != null ? deepestCommonSpecParent : GaugeEventsHub.getSpecsDirectory();
        // With no validated steps no scenario can pass the all-validated test below, so nothing is
        // read.
        if (UtilityMethods.isNullOrEmpty(specsDirectory) || validatedSteps.isEmpty()) {
            return;
        }
        // Executed specs stay in the set even when they lie outside the searched directory, and a
        // failed listing still leaves them to check.
        Set<String> specFiles = new LinkedHashSet<>(executedSpecFiles);
        try (Stream<Path> paths = Files.walk(Paths.get(specsDirectory))) {
            specFiles.addAll(paths.filter(path -> path.toString().endsWith(".spec") && Files.isRegularFile(path))
                    .map(path -> path.toAbsolutePath().normalize().toString())
                    .collect(Collectors.toList()));
        } catch (Throwable t) {
            logger.debug("[GaugePatchUtils] Unable to list spec files in {}: {}", specsDirectory, t.toString());
        }

        for (String specFile : specFiles) {
            GaugeReportParser.SpecModel spec = GaugeReportParser.parseSpec(specFile);
            if (spec == null) {
                continue;
            }
            for (GaugeReportParser.ScenarioModel scenario : spec.scenarios) {
                String scenarioId = GaugeEventsHub.getScenarioIdentifier(specFile, scenario.name);
                if (GaugeEventsHub.isScenarioProcessed(scenarioId) || reportedSkippedScenarios.contains(scenarioId)) {
                    continue;
                }
                List<String> steps = spec.getAllSteps(scenario);
                String invalidStepReason = null;
                // A scenario with no steps is never reported.
                boolean allValidated = !steps.isEmpty();
                boolean neverRan = false;
                for (String step : steps) {
                    String normalized = normalizeStep(step);
                    allValidated &= validatedSteps.contains(normalized);
                    // Steps are tracked by text across the whole run, so this is true when some
                    // step of the scenario was validated but no scenario ran it.
                    neverRan |= definedSteps.contains(normalized);
                    if (invalidStepReason == null && invalidSteps.containsKey(normalized)) {
                        invalidStepReason = invalidSteps.get(normalized) + ": " + step;
                    }
                }
                // Reported only when every step was validated and at least one step either never
                // ran or failed validation; a scenario whose steps all ran elsewhere is left out.
                if (!allValidated || (!neverRan && invalidStepReason == null)) {
                    continue;
                }
                // Recorded before sending, so the scenario is not sent again even if sending
                // throws.
                reportedSkippedScenarios.add(scenarioId);
                GaugeEventsHub.sendComprehensiveTestRunSkipped(buildSkippedTestData(specFile, spec, scenario, steps, invalidStepReason));
            }
        }
    }

    /**
     * Remembers a JSON line that Gauge's Logger builds for the runner protocol (source names the
     * patched method, e.g. "GETJSONOBJECT"), so that the line is not taken for test output.
     */
    public static void blacklistLogLine(String source, String jsonLine) {
        if (jsonLine == null) {
            return;
        }
        // At the cap every pending line and count is dropped, which keeps memory bounded.
        if (blacklistedLogLines.size() >= MAX_BLACKLISTED_LINES) {
            blacklistedLogLines.clear();
        }
        // Each write of the same line adds one to its count, so each write is matched once.
        blacklistedLogLines.merge(jsonLine, 1, Integer::sum);
        logger.trace("[GaugePatchUtils] Blacklisted log line from {}: {}", source, jsonLine);
    }

    /**
     * True, once per time it was written, for a line that Gauge's Logger produced for the runner
     * protocol; such a line is not test output.
     */
    public static boolean isBlacklistedLogLine(String line) {
        if (line == null) {
            return false;
        }
        // The lookup key is trimmed; the stored line is kept as Gauge built it.
        String key = line.trim();
        // A one-element array, because the lambda cannot assign a local variable.
        boolean[] found = new boolean[1];
        blacklistedLogLines.computeIfPresent(key, (k, count) -> {
            found[0] = true;
            // Returning null removes the entry when the last recorded write is used up.
            return count > 1 ? count - 1 : null;
        });
        return found[0];
    }

    private static HashMap<String, Object> buildSkippedTestData(String specFile, GaugeReportParser.SpecModel spec,
                                                                GaugeReportParser.ScenarioModel scenario, List<String> steps,
                                                                String failureReason) {
        // A skipped scenario gets one timestamp for start and finish and a duration of zero.
        String now = Instant.now().toString();
        // A spec without a heading is named after its file.
        String specName = spec.name != null ? spec.name : new File(specFile).getName();
        HashMap<String, Object> testData = new HashMap<>();
        testData.put("uuid", UUID.randomUUID().toString());
        testData.put("name", scenario.name);
        testData.put("scope", scenario.name);
        testData.put("scopes", new ArrayList<>(Arrays.asList(specName)));
        testData.put("framework", "gauge");
        testData.put("started_at", now);
        testData.put("finished_at", now);
        testData.put("duration_in_ms", 0L);
        testData.put("file_name", specFile);
        testData.put("location", specFile);
        testData.put("vc_filepath", UtilityMethods.calculateVcFilePath(specFile));

        JSONObject body = new JSONObject();
        body.put("lang", "java");
        body.put("code", "# " + specName + "\n## " + scenario.name);
        testData.put("body", body);

        JSONObject meta = new JSONObject();
        JSONObject feature = new JSONObject();
        feature.put("name", specName);
        feature.put("description", "");
        meta.put("feature", feature);
        JSONObject scenarioMeta = new JSONObject();
        scenarioMeta.put("name", scenario.name);
        meta.put("scenario", scenarioMeta);
        JSONArray stepsArray = new JSONArray();
        for (String step : steps) {
            JSONObject stepObj = new JSONObject();
            stepObj.put("id", UUID.randomUUID().toString());
            stepObj.put("text", step);
            stepObj.put("keyword", "Step");
            stepObj.put("step_argument", null);
            stepObj.put("started_at", null);
            stepObj.put("finished_at", null);
            stepObj.put("duration", null);
            stepObj.put("result", "skipped");
            stepsArray.add(stepObj);
        }
        meta.put("steps", stepsArray);
        meta.put("examples", new JSONArray());
        testData.put("meta", meta);

        List<String> tags = new ArrayList<>(spec.tags);
        tags.addAll(scenario.tags);
        testData.put("tags", tags);
        testData.put("hooks", new ArrayList<String>());
        // Product map and integrations are optional; if either fails, its key is left out and the
        // skip is still reported.
        try {
            testData.put("product_map", TestHubUtils.getProductMap());
        } catch (Throwable t) {
            logger.debug("[GaugePatchUtils] Product map unavailable: {}", t.toString());
        }
        try {
            testData.put("integrations", ObservabilityUtilityMethods.getIntegrationsData());
        } catch (Throwable t) {
            logger.debug("[GaugePatchUtils] Integrations unavailable: {}", t.toString());
        }
        // Failure data is added only for a step that failed validation; a scenario that merely
        // never ran has none.
        if (failureReason != null) {
            JSONArray failure = new JSONArray();
            JSONObject backtrace = new JSONObject();
            JSONArray lines = new JSONArray();
            lines.add(failureReason);
            backtrace.put("backtrace", lines);
            failure.add(backtrace);
            testData.put("failure", failure);
            testData.put("failure_type", "UnhandledError");
        }
        return testData;
    }

    /**
     * The reported hook type of the hooks a processor runs, from its class name: suite and spec
     * hooks are BEFORE_ALL/AFTER_ALL, scenario hooks BEFORE_EACH/AFTER_EACH, step hooks
     * BEFORE_STEP/AFTER_STEP. Null for any other processor.
     */
    private static String getHookType(String processorClassName) {
        if (processorClassName == null) {
            return null;
        }
        String[][] mapping = {
                {"SuiteExecutionStartingProcessor", "BEFORE_ALL"},
                {"SuiteExecutionEndingProcessor", "AFTER_ALL"},
                {"SpecExecutionStartingProcessor", "BEFORE_ALL"},
                {"SpecExecutionEndingProcessor", "AFTER_ALL"},
                {"ScenarioExecutionStartingProcessor", "BEFORE_EACH"},
                {"ScenarioExecutionEndingProcessor", "AFTER_EACH"},
                {"StepExecutionStartingProcessor", "BEFORE_STEP"},
                {"StepExecutionEndingProcessor", "AFTER_STEP"},
        };
        for (String[] entry : mapping) {
            // A suffix match, so the package of the processor class does not matter.
            if (processorClassName.endsWith(entry[0])) {
                return entry[1];
            }
        }
        return null;
    }

    /**
     * The source file of a class as [path relative to the working directory, path relative to the
     * git root]; both null when the file is not found. Looked up once per class.
     */
    private static String[] getSourceFile(String className) {
        if (className == null) {
            return new String[]{null, null};
        }
        // Results, including the not-found pair, are cached per class so the file system is
        // searched once for each class.
        return sourceFileByClass.computeIfAbsent(className, name -> {
            // A nested class such as "a.B$C" is looked up as "a/B.java".
            String outerClass = name.contains("$") ? name.substring(0, name.indexOf('$')) : name;
            String workingDir = Paths.get(".").toAbsolutePath().normalize().toString();
            String absolutePath = UtilityMethods.findFileMatcher(workingDir, outerClass.replace('.', '/') + ".java");
            if (absolutePath == null) {
                return new String[]{null, null};
            }
            String relativePath = absolutePath.startsWith(workingDir) ? absolutePath.substring(workingDir.length()) : absolutePath;
            // Cutting off the working directory leaves a leading separator, which is removed so
            // the path is relative.
            relativePath = relativePath.replace('\\', '/').replaceFirst("^/+", "");
            return new String[]{relativePath, UtilityMethods.calculateVcFilePath(absolutePath)};
        });
    }

    /**
     * Puts a step's text in the form Gauge validates it in, with every parameter as "{}": both
     * 'Say "hi" to <name>' and 'Say {} to {}' give "Say {} to {}".
     */
    static String normalizeStep(String stepText) {
        if (stepText == null) {
            return null;
        }
        // Quoted values are replaced before "<...>" parameters, then runs of whitespace become one
        // space, so 'Say  "hi there"' gives "Say {}".
        String step = stepText.trim()
                .replaceAll("\"[^\"]*\"", "{}")
                .replaceAll("<[^>]*>", "{}")
                .replaceAll("\\s+", " ");
        // A blank step gives null and is never recorded.
        return step.isEmpty() ? null : step;
    }
}
