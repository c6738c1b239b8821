package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.CurrentTestMap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One test run and the payloads of its TestRunStarted and TestRunFinished events.
 */
public class TestData extends EventData {
  /**
   * Starts empty, so finishedEventData always sends a list, never null.
   */
  private List<String> hooks = new ArrayList<>();
  private List logs;
  private Map customMetadata;
  private JSONObject productMap;
  private String retryOf;
  private boolean testRunFinishedSent = false;

  /**
   * Uuids of the hooks that ran for this test.
   */
  public void setHooks(List<String> hooks) {
    // Copied, so later changes to the caller's list do not alter this test's hooks. A null list
    // becomes an empty one.
    this.hooks = hooks == null ? new ArrayList<>() : new ArrayList<>(hooks);
  }

  public void setLogs(List logs) {
    this.logs = logs;
  }

  public void setCustomMetadata(Map customMetadata) {
    this.customMetadata = customMetadata;
  }

  /**
   * Takes the product map of the build, with the accessibility flag the current thread recorded
   * for this test when there is one.
   */
  public void setProductMap() {
    JSONObject map = TestHubUtils.getProductMap();
    String a11yProductMap = CurrentTestMap.getA11yProductMap();
    // Applied only when the current thread recorded a flag. parseBoolean ignores case, and any
    // text other than "true" gives false.
    if (a11yProductMap != null) {
      map.put("accessibility", Boolean.parseBoolean(a11yProductMap));
    }
    this.productMap = map;
  }

  /**
   * The uuid of the earlier run this one retries.
   */
  public void setRetryOf(String retryOf) {
    this.retryOf = retryOf;
  }

  public boolean isTestRunFinishedSent() {
    return testRunFinishedSent;
  }

  public void setTestRunFinishedSent(Boolean testRunFinishedSent) {
    // A null argument counts as false.
    this.testRunFinishedSent = Boolean.TRUE.equals(testRunFinishedSent);
  }

  /**
   * Marks a test that never ran: skipped, with no time spent.
   */
  public void skip() {
    Instant now = Instant.now();
    // A start time that is already recorded is kept. Otherwise start and finish are the same
    // instant, so the duration is zero.
    if (getStartedAt() == null) {
      setStartedAt(now);
    }
    setFinishedAt(now);
    stop(Result.skipped());
  }

  /**
   * "passed", "failed" or "skipped"; null until the test is stopped.
   */
  public String getResultStatus() {
    return getResult() != null ? getResult().getResult() : null;
  }

  /**
   * result, finished_at, duration_in_ms and, for failures, failure, failure_reason and
   * failure_type.
   */
  public Map<String, Object> resultDetails() {
    // Returned as a copy, so callers may change it freely.
    return new HashMap<String, Object>(resultEventData());
  }

  /**
   * The test_run object of the TestRunStarted event.
   */
  public Map<String, Object> startedEventData() {
    JSONObject data = commonEventData();
    data.put("meta", getMeta() != null ? getMeta() : new JSONObject());
    // Falls back to the build's map when setProductMap was never called.
    data.put("product_map", productMap != null ? productMap : TestHubUtils.getProductMap());
    data.put("retry_of", retryOf);
    if (getRerunId() != null) {
      JSONObject customRerunParam = new JSONObject();
      customRerunParam.put("rerun_name", getRerunId());
      data.put("customRerunParam", customRerunParam);
    }
    if (customMetadata != null && !customMetadata.isEmpty()) {
      data.put("custom_metadata", customMetadata);
    }
    return data;
  }

  /**
   * The test_run object of the TestRunFinished event: the started fields, the outcome and the
   * hooks of the test.
   */
  public Map<String, Object> finishedEventData() {
    // Built from startedEventData, so the finished event repeats every started field. The outcome
    // fields are put in after it and replace any field with the same name.
    Map<String, Object> data = startedEventData();
    data.putAll(resultEventData());
    // A copy, so later setHooks calls do not change an event that was already built.
    data.put("hooks", new ArrayList<>(hooks));
    if (logs != null && !logs.isEmpty()) {
      data.put("logs", logs);
    }
    return data;
  }
}
