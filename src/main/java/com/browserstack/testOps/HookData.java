package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.testHub.TestHubUtils;

import java.util.Map;

/**
 * One hook run (BEFORE_EACH, AFTER_ALL, ...) and the payloads of its HookRunStarted and
 * HookRunFinished events.
 */
public class HookData extends EventData {
  private String hookType;
  private String testRunId;

  public HookData() {
  }

  public HookData setHookType(String hookType) {
    this.hookType = hookType;
    return this;
  }

  public String getHookType() {
    return hookType;
  }

  /**
   * The uuid of the test the hook ran for.
   */
  public void setTestRunId(String testRunId) {
    this.testRunId = testRunId;
  }

  /**
   * The hook_run object of the HookRunStarted event.
   */
  public Map<String, Object> startedEventData() {
    JSONObject data = commonEventData();
    data.put("type", "hook");
    data.put("hook_type", hookType);
    // test_run_id is sent as null until setTestRunId is called.
    data.put("test_run_id", testRunId);
    data.put("result", "pending");
    data.put("product_map", TestHubUtils.getProductMap());
    return data;
  }

  /**
   * The hook_run object of the HookRunFinished event.
   */
  public Map<String, Object> finishedEventData() {
    // The finished event starts from the started one; its "pending" result is replaced only when
    // resultEventData has a result to add.
    Map<String, Object> data = startedEventData();
    data.putAll(resultEventData());
    return data;
  }
}
