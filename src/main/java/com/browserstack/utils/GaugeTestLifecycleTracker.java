package com.browserstack.utils;

/**
 * Per-thread driver bookkeeping for Gauge scenarios: how many RemoteWebDrivers the thread has
 * created, so a second one for the same scenario can be refused, and whether a driver was quit
 * while a step ran.
 */
public class GaugeTestLifecycleTracker {
    /**
     * Thread-local, so drivers made by scenarios on other threads never count here.
     */
    private static final ThreadLocal<Integer> driverCreationCount = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> driverQuitInStep = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void setDriverQuitInStep(boolean quit) {
        driverQuitInStep.set(quit);
    }

    public static boolean isDriverQuitInStep() {
        return driverQuitInStep.get();
    }

    /**
     * A driver already exists on this thread and was not quit, so creating another would open a
     * second session for the same scenario.
     */
    public static boolean isDuplicateDriverCreation() {
        // With count 1 and no quit this is true; after setDriverQuitInStep(true) it is false.
        return driverCreationCount.get() > 0 && !driverQuitInStep.get();
    }

    /**
     * A new driver is live again, so an earlier quit no longer applies.
     */
    public static void incrementDriverCreationCount() {
        driverCreationCount.set(driverCreationCount.get() + 1);
        driverQuitInStep.set(Boolean.FALSE);
    }

    public static void reset() {
        driverCreationCount.set(0);
        driverQuitInStep.set(Boolean.FALSE);
    }

    /**
     * End of a scenario: its drivers no longer count. A driver created before the next scenario
     * starts (in a spec or suite hook) counts for that scenario.
     */
    public static void cleanup() {
        // After remove, the next get starts again from 0 and false. On pooled threads this also
        // drops the thread's entries.
        driverCreationCount.remove();
        driverQuitInStep.remove();
    }
}
