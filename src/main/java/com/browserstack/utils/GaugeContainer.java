package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * State of one running Gauge scenario: its spec and tags, start time, the steps and hooks recorded
 * so far, and the first step failure.
 */
public class GaugeContainer {
    private final String specName;
    private final String specFilePath;
    private final String scenarioName;
    private final List<String> specTags;
    private final List<String> scenarioTags;
    private final Instant testStartTime;
    /**
     * Step maps are kept as passed in, so a change made by the caller to the same map later shows
     * here too.
     */
    private final List<Map<String, Object>> steps = Collections.synchronizedList(new ArrayList<>());
    private final List<String> hooks = Collections.synchronizedList(new ArrayList<>());
    private volatile Throwable failureThrowable;

    public GaugeContainer(String specName, String specFilePath, String scenarioName, List<String> specTags, List<String> scenarioTags) {
        this.specName = specName;
        this.specFilePath = specFilePath;
        this.scenarioName = scenarioName;
        // Copies taken, so later changes to the caller's lists do not show here; a null list
        // becomes empty.
        this.specTags = specTags == null ? new ArrayList<>() : new ArrayList<>(specTags);
        this.scenarioTags = scenarioTags == null ? new ArrayList<>() : new ArrayList<>(scenarioTags);
        // The start is when the container is built, not when the first step is added.
        this.testStartTime = Instant.now();
    }

    public String getSpecFilePath() {
        return specFilePath;
    }

    public String getScenarioName() {
        return scenarioName;
    }

    public List<String> getSpecTags() {
        return specTags;
    }

    public List<String> getScenarioTags() {
        return scenarioTags;
    }

    public Instant getTestStartTime() {
        return testStartTime;
    }

    /**
     * The spec as the feature and the scenario with its steps; Gauge has no examples, so that list
     * is empty.
     */
    public JSONObject getMeta() {
        JSONObject meta = new JSONObject();
        JSONObject feature = new JSONObject();
        feature.put("path", specFilePath);
        feature.put("name", specName != null ? specName : "Default Feature");
        feature.put("description", "");
        meta.put("feature", feature);
        JSONObject scenario = new JSONObject();
        scenario.put("name", scenarioName);
        meta.put("scenario", scenario);
        JSONArray stepsArray = new JSONArray();
        // Iterating a synchronized list needs its lock; without it, a step added meanwhile could
        // throw ConcurrentModificationException.
        synchronized (steps) {
            for (Map<String, Object> step : steps) {
                JSONObject stepObj = new JSONObject();
                // Each step is copied into its own object, so later updates to the step maps do
                // not change a meta already built.
                stepObj.putAll(step);
                stepsArray.add(stepObj);
            }
        }
        meta.put("steps", stepsArray);
        meta.put("examples", new JSONArray());
        return meta;
    }

    public List<String> getHooks() {
        synchronized (hooks) {
            return new ArrayList<>(hooks);
        }
    }

    public void addHookData(String hookUuid) {
        hooks.add(hookUuid);
    }

    public void addStepData(Map<String, Object> stepData) {
        steps.add(stepData);
    }

    /**
     * Merges the values into the step with the same "id" and sets its duration in milliseconds
     * once both timestamps are known. The first failed step that carries a failure message becomes
     * the scenario's failure.
     */
    public void updateStepData(Map<String, Object> stepData) {
        // A step without an "id" cannot be matched and is dropped. So is an update whose id
        // matches no recorded step.
        Object id = stepData.get("id");
        if (id == null) {
            return;
        }
        synchronized (steps) {
            for (Map<String, Object> step : steps) {
                if (!id.equals(step.get("id"))) {
                    continue;
                }
                // Values in the update replace earlier ones under the same key.
                step.putAll(stepData);
                Object startedAt = step.get("started_at");
                Object finishedAt = step.get("finished_at");
                if (startedAt != null && finishedAt != null) {
                    try {
                        // Both must be ISO-8601 instants. Times 1.25 seconds apart give "1250",
                        // and a finish before the start gives a negative value. It is stored as
                        // text.
                        step.put("duration", String.valueOf(Duration.between(Instant.parse(startedAt.toString()), Instant.parse(finishedAt.toString())).toMillis()));
                    } catch (Exception e) {
                        // Unparseable timestamps give "0" rather than failing the update.
                        step.put("duration", "0");
                    }
                }
                // Only the first such step counts; later failures never replace it.
                if (failureThrowable == null && "failed".equals(step.get("result")) && step.get("failure") != null) {
                    failureThrowable = new RuntimeException(String.valueOf(step.get("failure")));
                }
                // Only the first step with this id is updated.
                return;
            }
        }
    }

    public List<Map<String, Object>> getStepsHash() {
        synchronized (steps) {
            // The list is a snapshot, but its maps are the live step maps.
            return new ArrayList<>(steps);
        }
    }

    public Throwable getFailureThrowable() {
        return failureThrowable;
    }
}
