package com.browserstack.utils;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.RequestUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects reporting events and sends them in batches (api/v1/batch): whenever a batch is full,
 * every batch interval, and on flushAll/tearDown. There is an instance only once the reporting
 * build exists (build id and JWT known); before that getInstance returns null.
 */
public class RequestBatcher {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(RequestBatcher.class);
    private static final int BATCH_SIZE = 1000;
    private static final long DEFAULT_BATCH_INTERVAL_MS = 2000L;

    private static volatile RequestBatcher instance;

    private final Object queueLock = new Object();
    private final Object sendLock = new Object();
    private final ScheduledExecutorService scheduler;
    private List<Object> queue = new ArrayList<>();

    private RequestBatcher() {
        long interval = getBatchInterval();
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "browserstack-request-batcher");
            // Must not keep the test JVM alive; tearDown sends what is left.
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next run starts one interval after the previous run ends, so a
        // slow send never overlaps the next one.
        scheduler.scheduleWithFixedDelay(this::flushAll, interval, interval, TimeUnit.MILLISECONDS);
    }

    public static RequestBatcher getInstance() {
        if (instance == null) {
            synchronized (RequestBatcher.class) {
                // Stays null until the build and JWT exist, and every call checks again. The field
                // is volatile, so the unlocked first check sees a fully built batcher.
                if (instance == null && Config.getInstance().isBuildAndAuthPresent()) {
                    instance = new RequestBatcher();
                }
            }
        }
        return instance;
    }

    /**
     * testObservabilityOptions.batchIntervalTime, in milliseconds, when set to a positive number.
     */
    private static long getBatchInterval() {
        try {
            Map<String, Object> options = BrowserStackConfig.getInstance().getTestObservabilityOptions();
            Object value = options == null ? null : options.get("batchIntervalTime");
            if (value != null) {
                // Accepts a number or a numeric string with spaces, so " 1500" gives 1500. Zero,
                // negatives and unparsable values fall back to 2000 ms.
                long interval = Long.parseLong(String.valueOf(value).trim());
                if (interval > 0) {
                    return interval;
                }
            }
        } catch (Throwable t) {
            logger.debug("Invalid batchIntervalTime, using {} ms: {}", DEFAULT_BATCH_INTERVAL_MS, t.toString());
        }
        return DEFAULT_BATCH_INTERVAL_MS;
    }

    /**
     * Queues one event; a full batch is sent at once, on the batcher's thread.
     */
    public void add(Map<String, Object> event) {
        boolean full;
        synchronized (queueLock) {
            // Plain maps are wrapped in a JSONObject so that every batch entry serializes as a
            // JSON object.
            queue.add(event instanceof JSONObject ? event : new JSONObject(event));
            full = queue.size() >= BATCH_SIZE;
        }
        if (full) {
            try {
                // A full queue is flushed on the batcher thread, so the caller does not wait on
                // the network.
                scheduler.execute(this::flushAll);
            } catch (Throwable t) {
                // Torn down already: send from the caller's thread instead.
                flushAll();
            }
        }
    }

    /**
     * Sends every queued event now, in batches of at most BATCH_SIZE, in the order they came.
     */
    public void flushAll() {
        // sendLock keeps a second flush from sending while one is under way, so batches leave in
        // the order they were queued. queueLock is held only for the swap, so add never waits on
        // the network.
        synchronized (sendLock) {
            List<Object> pending;
            synchronized (queueLock) {
                if (queue.isEmpty()) {
                    return;
                }
                pending = queue;
                queue = new ArrayList<>();
            }
            // For example, 2500 pending events go out as 1000, 1000 and 500.
            for (int start = 0; start < pending.size(); start += BATCH_SIZE) {
                JSONArray batch = new JSONArray();
                batch.addAll(pending.subList(start, Math.min(start + BATCH_SIZE, pending.size())));
                send(batch);
            }
        }
    }

    private void send(JSONArray batch) {
        try {
            logger.debug("[ TESTHUB ] Sending batch of {} events", batch.size());
            String response = RequestUtils.events(batch);
            logger.debug("[ TESTHUB ] Batch sent, response: {}", response);
        } catch (Throwable t) {
            LogReportingAPI.observabilityDebug("\n[" + Instant.now().toString() + "][ TESTHUB ] Exception in sending batch of "
                    + batch.size() + " events : " + UtilityMethods.getStackTraceAsString(t) + "\n", false, true);
        }
    }

    /**
     * Stops the batch timer and sends what is left. The next getInstance starts a new batcher.
     */
    public void tearDown() {
        synchronized (RequestBatcher.class) {
            // Clearing the instance first means later events go to a new batcher and not to this
            // stopped one.
            if (instance == this) {
                instance = null;
            }
        }
        scheduler.shutdown();
        try {
            // Lets a send already under way finish first, so events keep their order.
            scheduler.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the remaining events are still sent.
            Thread.currentThread().interrupt();
        }
        flushAll();
    }
}
