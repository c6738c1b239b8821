/*
 * Declares the callbacks a reporting service implements: start, update and completion of a run,
 * and test and hook start and finish, each given either as TestData/HookData or as raw JSON. It
 * also covers logs, screenshots, session creation, queueing requests for batching, and triggering
 * a pending deferred build launch.
 */
package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.BrowserStackConfig;

import java.util.HashMap;

public interface ServiceInterface {
    public void onStart(BrowserStackConfig browserStackConfig);
    public void onUpdate(JSONObject callback);
    public void onComplete(BrowserStackConfig browserStackConfig);
    public void triggerDeferredLaunchBuildIfPending();
    public void testStarted(TestData test);
    public void testFinished(TestData test);
    public void hookStarted(HookData hook);
    public void hookFinished(HookData hook);
    public void testStarted(JSONObject testData);
    public void testFinished(JSONObject testData);
    public void hookStarted(JSONObject hookData);
    public void hookFinished(JSONObject hookData);
    public void logCreated(JSONObject logData);
    public void onScreenshot(JSONArray screenshot);
    public void cbtSessionCreated(JSONObject sessionData);
    public void addToRequestBatcher(HashMap<String, Object> request);
}
