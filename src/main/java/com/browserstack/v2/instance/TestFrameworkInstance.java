/*
 * Holds the state of one test-framework entity on top of the tracked context from the parent: its
 * tags, attributes, current and last test and hook states, and creation time. The copy constructor
 * makes an independent snapshot, copying the tags, the attributes and the parent's data map so
 * that changes to lists and maps in the copy do not reach the original.
 */
package com.browserstack.v2.instance;

import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestFrameworkInstance extends TrackedInstance {

    private List<String> tags;
    private Map<String, String> attributes;
    private TestFrameworkState currentTestState;
    private HookState currentHookState;
    private TestFrameworkState lastTestState;
    private HookState lastHookState;
    private LocalDateTime createdAt;

    public TestFrameworkInstance(
            TrackedContext context,
            List<String> tags,
            Map<String, String> attributes,
            TestFrameworkState currentTestFrameworkState,
            HookState currentHookState
    ) {
        super(context);
        this.tags = tags;
        this.attributes = attributes;
        this.currentTestState = currentTestFrameworkState;
        this.currentHookState = currentHookState;
        // Last states start at NONE, so a fresh instance reports no previous test or hook state.
        this.lastTestState = TestFrameworkState.NONE;
        this.lastHookState = HookState.NONE;
        // createdAt records construction time and is never passed in.
        this.createdAt = LocalDateTime.now();
    }

    public TestFrameworkInstance(TestFrameworkInstance original) {
        // The context object itself is shared with the original, not copied.
        super(original.getContext());
        this.tags = original.tags != null ? new ArrayList<>(original.tags) : null;
        this.attributes = original.attributes != null ? new HashMap<>(original.attributes) : null;
        this.currentTestState = original.currentTestState;
        this.currentHookState = original.currentHookState;
        this.lastTestState = original.lastTestState;
        this.lastHookState = original.lastHookState;
        // A copy gets its own creation time rather than the original's.
        this.createdAt = LocalDateTime.now();

        // Copy all state data that might be important
        if (original.getData() != null) {
            // The data map is deep-copied through copyMap before being merged in with updateData.
            this.updateData(copyMap(original.getData()));
        }
    }

    private Map<String, Object> copyMap(Map<String, Object> source) {
        Map<String, Object> copy = new HashMap<>();
        // Iteration holds the source map's monitor, so writers that lock the same map cannot
        // change it mid-copy.
        synchronized (source) {
            for (Map.Entry<String, Object> entry : source.entrySet()) {
                copy.put(entry.getKey(), copyValue(entry.getValue()));
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private Object copyValue(Object value) {
        if (value == null) {
            return null;
        }

        // Handle primitives and immutables
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }

        // For collections and maps, create new instances
        if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            List<Object> newList = new ArrayList<>();
            for (Object item : list) {
                newList.add(copyValue(item));
            }
            return newList;
        }

        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            Map<String, Object> newMap = new HashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                newMap.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return newMap;
        }

        // For other object types, just return the reference
        return value;
    }

    public TestFrameworkState getCurrentTestState() {
        return currentTestState;
    }

    public void setCurrentTestState(TestFrameworkState currentTestState) {
        this.currentTestState = currentTestState;
    }

    public HookState getCurrentHookState() {
        return currentHookState;
    }

    public void setCurrentHookState(HookState currentHookState) {
        this.currentHookState = currentHookState;
    }

    public TestFrameworkState getLastTestState() {
        return lastTestState;
    }

    public void setLastTestState(TestFrameworkState lastTestState) {
        this.lastTestState = lastTestState;
    }

    public HookState getLastHookState() {
        return lastHookState;
    }

    public void setLastHookState(HookState lastHookState) {
        this.lastHookState = lastHookState;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }
}
