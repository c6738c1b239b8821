package com.browserstack.instrumentation;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts, for the funnel event, the drivers created with sdkDriverHandling set to false.
 */
public class Instrumentation {
    /**
     * Created eagerly, so there is one counter per loaded class with no lazy-init race.
     */
    private static final Instrumentation instance = new Instrumentation();

    /**
     * Atomic so drivers created on parallel threads are all counted.
     */
    private final AtomicInteger sdkDisabledDriversCount = new AtomicInteger(0);

    private Instrumentation() {
    }

    public static Instrumentation getInstance() {
        return instance;
    }

    public void incrementSDKDisabledDriversCount() {
        sdkDisabledDriversCount.incrementAndGet();
    }

    /**
     * Null while no driver has been created with the SDK disabled, so the event then leaves the
     * entry out.
     */
    public HashMap<String, Object> getsSDKDisabledDriversData() {
        int count = sdkDisabledDriversCount.get();
        if (count == 0) {
            return null;
        }
        HashMap<String, Object> data = new HashMap<>();
        // Each call returns a new map holding the count as read at that moment.
        data.put("count", count);
        return data;
    }
}
