/*
 * Holds per-execution state for one tracked context in a synchronized map, and captures the
 * running platform index when it is constructed. The constructor seeds the automation-session flag
 * from SdkCLI. setDriver and getDriver read that flag to decide which of two keys holds the
 * driver. createContext builds a context from a target's hash code plus the current thread id,
 * process id and class name.
 */
package com.browserstack.v2.instance;

import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrackedInstance {
    private final TrackedContext context;
    private Map<String, Object> dataStore;
    private int platformIndex;

    /**
     * Starts false and has no setter here, so only subclasses can change it.
     */
    protected Boolean isAppAutomate = false;

    /**
     * Constructs a TrackedInstance with the given context.
     * Automatically sets the platform index and initializes the data store.
     *
     * @param context TrackedContext representing execution identity
     */
    public TrackedInstance(TrackedContext context) {
        this.context = context;
        String platformIndexStr = String.valueOf(UtilityMethods.getRunningPlatformIndex());
        // The index is turned into a string and parsed back; an empty string gives 0.
        this.platformIndex = UtilityMethods.isNullOrEmpty(platformIndexStr) ? 0 : Integer.parseInt(platformIndexStr);
        // Each call locks the map, but iterating the map handed out by getAllData or getData still
        // needs a synchronized block on it.
        this.dataStore = Collections.synchronizedMap(new HashMap<>());
        this.dataStore.put("isBrowserstackAutomationSession",
                SdkCLI.getInstance().getIsBrowserstackAutomateSession());

    }

    public Boolean isAutomationSession() {
        return (Boolean) dataStore.get("isBrowserstackAutomationSession");
    }

    public int ref() {
        return this.context.getId();
    }

    public TrackedContext getContext() {
        return context;
    }

    /**
     * Returns the live store, not a copy, so callers' writes change this instance.
     */
    public Map<String, Object> getAllData() {
        return this.dataStore;
    }

    public Map<String, Object> getData() {
        return this.dataStore;
    }

    public void setDriver(Object driver) {
        if (isAutomationSession()) {
            // If the flag changes after a driver is stored, getDriver reads the other key and
            // misses it.
            this.dataStore.put("automation_sessions", driver);
        } else {
            this.dataStore.put("non_browserstack_automation_sessions", driver);
        }
    }

    public Object getDriver() {
        if (isAutomationSession()) {
            return this.dataStore.getOrDefault("automation_sessions", null);
        } else {
            return this.dataStore.getOrDefault("non_browserstack_automation_sessions", null);
        }
    }

    /**
     * The default is returned only when the key is absent; a key stored with null yields null.
     */
    public Object getData(String key, Object defaultParam) {
        return this.dataStore.getOrDefault(key, defaultParam);
    }

    public void updateData(Map<String, Object> data) {
        this.dataStore.putAll(data);
    }

    public void updateData(String key, Object value) {
        this.dataStore.put(key, value);
    }

    public boolean checkData(String key) {
        return this.dataStore.containsKey(key);
    }

    public int getPlatformIndex() {
        return platformIndex;
    }

    public Boolean isAppAutomate() {
        return isAppAutomate;
    }

    /**
     * Utility method to construct a TrackedContext using current thread/process.
     *
     * @param target Object whose hash code is used as context key
     * @return TrackedContext object
     */
    public static TrackedContext createContext(Object target) {
        // Targets with equal hash codes on the same thread and process give contexts with the same
        // hash field.
        int hashcode = target.hashCode();
        Integer tid = UtilityMethods.getCurrentThreadId();
        int pid = UtilityMethods.getCurrentProcessId();
        return new TrackedContext(
                hashcode,
                tid,
                pid,
                target.getClass().getName());
    }
}
