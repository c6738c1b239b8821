package com.browserstack.percy;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Snapshot bookkeeping for one driver (or for the Percy module under the CLI): the queue of
 * deferred captures, a counter per session and capture type, and a lock that keeps a capture
 * from being re-entered by the commands it runs itself.
 */
public class PercyCaptureSession {
    private final Queue<String> deferredCaptures = new ConcurrentLinkedQueue<>();
    private final Map<String, AtomicInteger> captureCounts = new ConcurrentHashMap<>();
    private volatile boolean captureLock = false;
    // Set while Selenium retries an action, so the retried action does not queue a second capture.
    private volatile boolean seleniumActionRetry = false;

    /**
     * Queues a capture named "<session>-<type>-<count>", numbered like the automatic captures, so
     * the first deferred "click" of session "login" is "login-click-0". Call incrementCapture
     * after it to advance the number.
     */
    public void deferCapture(String sessionId, String captureType) {
        if (seleniumActionRetry) {
            return;
        }
        deferredCaptures.add(sessionId + "-" + captureType + "-" + getPercyCaptureCount(sessionId, captureType));
    }

    public void incrementCapture(String sessionId, String captureType) {
        if (seleniumActionRetry) {
            return;
        }
        captureCounts.computeIfAbsent(countKey(sessionId, captureType), k -> new AtomicInteger()).incrementAndGet();
    }

    public int getPercyCaptureCount(String sessionId, String captureType) {
        AtomicInteger count = captureCounts.get(countKey(sessionId, captureType));
        return count == null ? 0 : count.get();
    }

    public boolean isCaptureLock() {
        return captureLock;
    }

    public void lockCapture() {
        captureLock = true;
    }

    public void unlockCapture() {
        captureLock = false;
    }

    public boolean isCaptureEmpty() {
        return deferredCaptures.isEmpty();
    }

    /**
     * Takes the oldest deferred capture off the queue; null when the queue is empty.
     */
    public String consumeCapture() {
        return deferredCaptures.poll();
    }

    /**
     * "set" marks that Selenium is retrying an action and "unset" ends it; any other value is
     * ignored.
     */
    public void handleSeleniumActionRetry(String operation) {
        if ("set".equals(operation)) {
            seleniumActionRetry = true;
        } else if ("unset".equals(operation)) {
            seleniumActionRetry = false;
        }
    }

    private static String countKey(String sessionId, String captureType) {
        // \u0000 can appear in neither part, so "a-b"+"c" and "a"+"b-c" stay apart.
        return sessionId + "\u0000" + captureType;
    }
}
