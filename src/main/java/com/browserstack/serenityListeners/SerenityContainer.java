package com.browserstack.serenityListeners;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one Serenity (Cucumber) test: its story, file, steps and, once it finished, the result,
 * timing, tags, example row and failure, as reported in the test run event.
 */
public class SerenityContainer {
    private final String uuid;
    private final String storyId;
    private final String featureDescription;
    private final String path;
    private final String name;
    private final String scenarioName;
    private final String keyword;
    private final String featureName;
    private final List<Map<String, String>> steps = new ArrayList<>();

    private Instant startedAt;
    private Instant finishedAt;
    private Long durationInMs;
    private String status;
    private String failureReason;
    private String failureType;
    private List<String> failureBacktrace = new ArrayList<>();
    private List<String> tags = new ArrayList<>();
    private Map<String, String> examples = new HashMap<>();

    /**
     * The path is the feature file as Serenity names it, usually relative to the working directory
     * (for example "/src/test/resources/features/login.feature"). A null start time is filled in
     * by update from the end time and duration.
     */
    public SerenityContainer(Instant start, String uuid, String storyId, String featureIdOrNarrative, String path,
                             String name, String scenarioName, String keyword) {
        this.startedAt = start;
        this.uuid = uuid;
        this.storyId = storyId;
        this.featureDescription = featureIdOrNarrative;
        this.path = path;
        this.name = name;
        this.scenarioName = scenarioName;
        this.keyword = keyword;
        this.featureName = readFeatureName(path, storyId);
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public String getFeatureName() {
        return featureName;
    }

    /**
     * "passed", "failed", "skipped" or "pending" once finished; null before, or for a Serenity
     * result that has no mapping.
     */
    public String getStatus() {
        return status;
    }

    /**
     * The scenario as Gherkin text, tags first: e.g. "@smoke\nScenario: Login".
     */
    public String getCode() {
        return String.join(" ", tags) + "\n" + keyword + ": " + scenarioName;
    }

    public Map<String, String> getFileParams() {
        Map<String, String> fileParams = new HashMap<>();
        String fileName = path == null ? null : path.replaceFirst("^[/\\\\]+", "");
        fileParams.put("file_name", fileName);
        fileParams.put("location", fileName);
        String vcFilePath = null;
        if (fileName != null && !fileName.isEmpty()) {
            File file = new File(fileName);
            String absolutePath = file.isAbsolute() ? file.getPath() : Paths.get(".").toAbsolutePath().normalize().resolve(fileName).toString();
            vcFilePath = UtilityMethods.calculateVcFilePath(absolutePath);
        }
        fileParams.put("vc_filepath", vcFilePath);
        return fileParams;
    }

    /**
     * Index 0 is the start time, 1 the finish time (both ISO-8601) and 2 the duration in ms.
     */
    public List<Object> getTestMarkers() {
        return Arrays.asList(
                startedAt != null ? startedAt.toString() : null,
                finishedAt != null ? finishedAt.toString() : null,
                durationInMs);
    }

    public List<String> getTags() {
        return tags;
    }

    public Object getMeta() {
        JSONObject meta = new JSONObject();
        JSONObject feature = new JSONObject();
        feature.put("path", getFileParams().get("file_name"));
        feature.put("name", featureName);
        feature.put("description", featureDescription);
        meta.put("feature", feature);
        JSONObject scenario = new JSONObject();
        scenario.put("name", scenarioName);
        meta.put("scenario", scenario);
        JSONArray examplesArray = new JSONArray();
        for (Map.Entry<String, String> example : examples.entrySet()) {
            examplesArray.add(example.getKey() + " : " + example.getValue());
        }
        meta.put("examples", examplesArray);
        JSONArray stepsArray = new JSONArray();
        synchronized (steps) {
            for (Map<String, String> step : steps) {
                JSONObject stepObj = new JSONObject();
                stepObj.putAll(step);
                stepsArray.add(stepObj);
            }
        }
        meta.put("steps", stepsArray);
        return meta;
    }

    /**
     * "failure" is a one-entry list with the backtrace, "failure_reason" the error message and
     * "failure_type" AssertionError or UnhandledError; all null unless the test failed.
     */
    public Map<String, Object> getFailureParams() {
        Map<String, Object> failureParams = new HashMap<>();
        if (!"failed".equals(status)) {
            failureParams.put("failure", null);
            failureParams.put("failure_reason", null);
            failureParams.put("failure_type", null);
            return failureParams;
        }
        JSONArray failure = new JSONArray();
        JSONObject backtrace = new JSONObject();
        JSONArray lines = new JSONArray();
        lines.addAll(failureBacktrace);
        backtrace.put("backtrace", lines);
        failure.add(backtrace);
        failureParams.put("failure", failure);
        failureParams.put("failure_reason", failureReason);
        failureParams.put("failure_type", failureType);
        return failureParams;
    }

    /**
     * Completes the test. The finish time is the given end, or now; the duration is taken from the
     * start when known, otherwise the given duration is used to work the start out backwards.
     */
    public void update(String failureReason, String shortFailureReason, StackTraceElement[] stack, String status,
                       String failureType, Long duration, List<String> tags, Map<String, String> examples, Instant end) {
        this.status = status;
        this.finishedAt = end != null ? end : Instant.now();
        if (startedAt == null && duration != null) {
            startedAt = finishedAt.minusMillis(duration);
        }
        if (startedAt != null) {
            durationInMs = Duration.between(startedAt, finishedAt).toMillis();
        } else {
            durationInMs = duration;
        }
        if (tags != null) {
            this.tags = new ArrayList<>(tags);
        }
        if (examples != null) {
            this.examples = new HashMap<>(examples);
        }
        this.failureReason = failureReason != null ? failureReason : shortFailureReason;
        String failureText = (failureType != null ? failureType : "") + " " + (this.failureReason != null ? this.failureReason : "");
        this.failureType = failureText.contains("AssertionError") ? "AssertionError" : "UnhandledError";
        List<String> backtrace = new ArrayList<>();
        if (this.failureReason != null) {
            backtrace.add(this.failureReason);
        }
        if (stack != null) {
            for (StackTraceElement element : stack) {
                backtrace.add(element.toString());
            }
        }
        this.failureBacktrace = backtrace;
    }

    public void addStepData(Map<String, String> stepData) {
        synchronized (steps) {
            steps.add(stepData);
        }
    }

    /**
     * Completes the latest open step ("pending", no finish time) with the same keyword and text,
     * and sets its duration in ms. A step with no open match is ignored.
     */
    public void updateStepData(Map<String, String> stepData) {
        synchronized (steps) {
            for (int i = steps.size() - 1; i >= 0; i--) {
                Map<String, String> step = steps.get(i);
                boolean sameStep = (step.get("keyword") + step.get("text")).equals(stepData.get("keyword") + stepData.get("text"));
                if (sameStep && step.get("finished_at") == null && "pending".equals(step.get("result"))) {
                    step.putAll(stepData);
                    try {
                        step.put("duration", String.valueOf(Duration.between(Instant.parse(step.get("started_at")), Instant.parse(step.get("finished_at"))).toMillis()));
                    } catch (Exception e) {
                        step.put("duration", null);
                    }
                    return;
                }
            }
        }
    }

    /**
     * The name after "Feature:" in the feature file; when the file cannot be read, the story id.
     */
    private static String readFeatureName(String path, String storyId) {
        try {
            if (path != null && !path.isEmpty()) {
                Path featureFile = Paths.get(path);
                if (!Files.isRegularFile(featureFile)) {
                    featureFile = Paths.get(".").toAbsolutePath().normalize().resolve(path.replaceFirst("^[/\\\\]+", ""));
                }
                if (Files.isRegularFile(featureFile)) {
                    for (String line : Files.readAllLines(featureFile, StandardCharsets.UTF_8)) {
                        String trimmed = line.trim();
                        if (trimmed.startsWith("Feature:")) {
                            String featureName = trimmed.substring("Feature:".length()).trim();
                            if (!featureName.isEmpty()) {
                                return featureName;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ OBSERVABILITY ] Unable to read feature name from " + path + " : " + ObservabilityUtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
        return storyId;
    }
}
