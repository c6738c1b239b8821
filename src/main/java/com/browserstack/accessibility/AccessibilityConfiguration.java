package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;

/**
 * Accessibility settings of the run that come from the build start rather than from the yml:
 * today the longest time, in seconds, to wait for scan results.
 */
public class AccessibilityConfiguration {

    private final Integer pollingTimeout;

    public AccessibilityConfiguration(Integer pollingTimeoutSeconds) {
        this.pollingTimeout = pollingTimeoutSeconds;
    }

    public Integer getPollingTimeout() {
        return pollingTimeout;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A null timeout is still written, as a JSON null value, because JSONObject is a HashMap
        // and accepts null values.
        json.put("pollingTimeout", pollingTimeout);
        return json;
    }
}
