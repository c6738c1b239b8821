package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * State of one running Cucumber scenario: its feature and scenario details, the steps recorded so
 * far, the final status, and whether the accessibility scan for it has started or completed.
 */
public class CucumberContainer {
    private final String featureName;
    private final String featureDescription;
    private final String featureFilePath;
    private final String nameWithExamples;
    private final String scenarioNamePlain;
    private final String scenarioKeyword;
    /**
     * Kept by reference when the caller passes an ArrayList, so in-place edits of the caller's
     * list (such as stripping the leading '@') show here too.
     */
    private final ArrayList<String> tags;
    private final List<?> examples;
    private final JSONArray steps = new JSONArray();

    /**
     * Each flag is set once and never cleared. They are volatile rather than guarded by the lock
     * because neither depends on the steps.
     */
    private volatile boolean a11yScanStarted = false;
    private volatile boolean a11yScanCompleted = false;

    public CucumberContainer(String featureName, String featureDescription, String featureFilePath,
                             String nameWithExamples, String scenarioNamePlain, String scenarioKeyword,
                             List<String> tags, List<?> examples) {
        this.featureName = featureName;
        this.featureDescription = featureDescription;
        this.featureFilePath = featureFilePath;
        this.nameWithExamples = nameWithExamples;
        this.scenarioNamePlain = scenarioNamePlain;
        this.scenarioKeyword = scenarioKeyword;
        // The cast is unchecked, so any ArrayList, including a subclass, is kept as given. Other
        // lists are copied, and later changes to the caller's list do not show here. Null becomes
        // an empty list.
        if (tags instanceof ArrayList) {
            this.tags = (ArrayList<String>) tags;
        } else {
            this.tags = tags == null ? new ArrayList<>() : new ArrayList<>(tags);
        }
        // Kept by reference; null becomes an empty list.
        this.examples = examples == null ? new ArrayList<>() : examples;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getNameWithExamples() {
        return nameWithExamples;
    }

    /**
     * The name the scenario runs under, which for an outline row includes the row's values.
     */
    public String getScenarioName() {
        return nameWithExamples;
    }

    public String getScenarioNamePlain() {
        return scenarioNamePlain;
    }

    public String getScenarioKeyword() {
        return scenarioKeyword;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * Feature, scenario, examples and steps in the shape of the Cucumber reporting meta, e.g.
     * {"feature": {"path", "name", "description"}, "scenario": {"name"}, "examples": [..],
     * "steps": [..]}.
     */
    public synchronized Object getMeta() {
        JSONObject meta = new JSONObject();
        JSONObject feature = new JSONObject();
        feature.put("path", featureFilePath);
        feature.put("name", featureName);
        feature.put("description", featureDescription);
        meta.put("feature", feature);
        JSONObject scenario = new JSONObject();
        scenario.put("name", nameWithExamples);
        meta.put("scenario", scenario);
        JSONArray examplesArray = new JSONArray();
        // Only the list is new. The example entries are the same objects the caller passed.
        examplesArray.addAll(examples);
        meta.put("examples", examplesArray);
        meta.put("steps", getStepsHash());
        return meta;
    }

    public synchronized Object getStepsHash() {
        // The copy is shallow: the step maps are shared, so a later updateStepData also changes a
        // copy that was already handed out.
        JSONArray copy = new JSONArray();
        copy.addAll(steps);
        return copy;
    }

    public synchronized void addStepData(Map<String, Object> stepData) {
        // Stored as given, not copied. It must be a mutable map, because updateStepData and
        // updateTestCaseStatus write into it.
        steps.add(stepData);
    }

    /**
     * Merges the given values into the most recent step with the same "id" and fills in its
     * duration in milliseconds once both timestamps are known. An unknown id is ignored.
     */
    public synchronized void updateStepData(Map<String, Object> stepData) {
        // A null id matches no step. The search runs from the newest step, so a repeated id
        // updates the latest step with that id.
        Object id = stepData.get("id");
        for (int i = steps.size() - 1; i >= 0; i--) {
            Map<String, Object> step = (Map<String, Object>) steps.get(i);
            if (id != null && id.equals(step.get("id"))) {
                step.putAll(stepData);
                setDuration(step);
                return;
            }
        }
    }

    /**
     * Called when the scenario ends. Steps that never finished are closed as skipped, since the
     * scenario ended without running them to completion; a failed scenario's error is already on
     * the step that failed.
     */
    public synchronized void updateTestCaseStatus(String status, Throwable error) {
        // All the steps closed here get the same finish time. Only a result of exactly "pending"
        // is changed.
        String now = Instant.now().toString();
        for (Object item : steps) {
            Map<String, Object> step = (Map<String, Object>) item;
            if ("pending".equals(step.get("result"))) {
                step.put("result", "skipped");
                step.put("finished_at", now);
                setDuration(step);
            }
        }
    }

    public boolean isA11yScanStarted() {
        return a11yScanStarted;
    }

    public void startA11yScan() {
        a11yScanStarted = true;
    }

    public boolean isA11yScanCompleted() {
        return a11yScanCompleted;
    }

    public void completeA11yScan() {
        a11yScanCompleted = true;
    }

    private static void setDuration(Map<String, Object> step) {
        Object startedAt = step.get("started_at");
        Object finishedAt = step.get("finished_at");
        if (startedAt == null || finishedAt == null) {
            return;
        }
        try {
            // Needs timestamps in the ISO-8601 form that Instant parses. Times 1.25 s apart give
            // "1250", and a finish before the start gives a negative value.
            long millis = Duration.between(Instant.parse(startedAt.toString()), Instant.parse(finishedAt.toString())).toMillis();
            step.put("duration", String.valueOf(millis));
        } catch (Exception ignored) {
            // A timestamp in another format leaves the duration as it was.
        }
    }
}
