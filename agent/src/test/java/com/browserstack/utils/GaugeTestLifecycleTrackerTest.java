package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * One driver per Gauge scenario, in the order the RemoteWebDriver and quit patches and
 * GaugeEventsHub's scenario start and end apply the rule on the runner's thread.
 */
class GaugeTestLifecycleTrackerTest {

    @Test
    void aSecondDriverIsRefusedOnlyWithinTheScenario() {
        GaugeTestLifecycleTracker.reset(); // scenario start without a driver
        assertFalse(GaugeTestLifecycleTracker.isDuplicateDriverCreation());
        GaugeTestLifecycleTracker.incrementDriverCreationCount(); // the scenario's driver
        assertTrue(GaugeTestLifecycleTracker.isDuplicateDriverCreation());
        GaugeTestLifecycleTracker.setDriverQuitInStep(true); // quit in a step: it may be replaced
        assertFalse(GaugeTestLifecycleTracker.isDuplicateDriverCreation());
        GaugeTestLifecycleTracker.incrementDriverCreationCount();

        GaugeTestLifecycleTracker.cleanup(); // scenario end; its driver is quit in an after hook
        GaugeTestLifecycleTracker.setDriverQuitInStep(true);
        // the next scenario starts while the quit driver is still the thread's mapped driver
        GaugeTestLifecycleTracker.setDriverQuitInStep(false);
        assertFalse(GaugeTestLifecycleTracker.isDuplicateDriverCreation());
    }
}
