/*
 * Chooses the hub URL (ending in /wd/hub) that is written into the shared Constants hub URLs and
 * passed to UtilityMethods.setHubUrl, and keeps a snapshot of how it was chosen. An environment
 * override wins outright. Otherwise a candidate host list is fetched on a helper thread, every
 * candidate is probed in parallel, and the first host to answer wins, with the list's first entry
 * as the fallback. The snapshot lives in static volatile fields and a concurrent map.
 * storeInitialAllocation and a later enrichment callback write it, and getHubAllocationData reads
 * it back as JSON, returning null until a snapshot is stored.
 */
package com.browserstack.hubAllocator;

import browserstack.shaded.okhttp3.HttpUrl;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All state is static, so allocation results are shared by every caller in the process, and a
 * later allocation overwrites the earlier snapshot.
 */
public class HubAllocatorUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(HubAllocatorUtils.class);
    /**
     * Candidate host names without a scheme. getNextHubs replaces this on each parsed response,
     * and it becomes null when the response lacks a hubs key, which configureHubUrl checks for.
     */
    private static ArrayList<String> nextHubs = new ArrayList<>();

    // Snapshot of the initial hub allocation, set from configureHubUrl().
    private static volatile boolean allocated = false;
    private static volatile List<String> nearestHubs = java.util.Collections.emptyList();
    private static final java.util.concurrent.ConcurrentHashMap<String, Long> hubLatencies =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile String selectedHub = null;
    /**
     * Null whenever fallback is true, because no successful probe supplied a latency.
     */
    private static volatile Long selectedHubLatency = null;
    private static volatile long allocationTimestamp = 0L;
    private static volatile boolean fallback = false;

    /**
     * The annotation ties the call to a monitoring event. All work, including the swallowing of
     * every error, happens in configureHubUrl.
     */
    @Measured(event = Events.SDK_AUTOMATE_HUB_MANAGEMENT, stage = Stage.SINGLE)
    public static void allocateHub() {
        configureHubUrl();
    }
    
    /**
     * Fetches the candidate list with a GET through the proxy-aware client and parses a JSON
     * object whose hubs entry is the host list. Errors are only logged at debug level and never
     * thrown.
     */
    public static void getNextHubs() {
        try {
            // Preparing request
            HashMap proxySettings = BrowserStackConfig.getInstance().getProxySettings();
            OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(proxySettings);

            HttpUrl url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("hub.browserstack.com")
                    .addPathSegment("next_hubs")
                    .build();

            Request okhttpRequest = new Request.Builder()
                    .url(url)
                    .addHeader("method", "GET")
                    .build();

            // Running the request
            try (Response response = httpClient.newCall(okhttpRequest).execute()) {
                // Parsing response
                String nextHubsString = response.body().string();
                // An empty body leaves nextHubs as it was.
                if (!nextHubsString.equals("")) {
                    JSONParser parser = new JSONParser();
                    JSONObject jsonResponse = (JSONObject) parser.parse(nextHubsString);
                    // This is an unchecked cast. A missing hubs key sets nextHubs to null, and a
                    // value that is not a list throws here and is caught by the inner handler.
                    nextHubs = (ArrayList<String>) jsonResponse.get("hubs");
                    logger.debug(String.format("NEXT HUBS ARE: %s", nextHubs));
                }
            } catch (Throwable t) {
                logger.debug(String.format("NEXT HUBS NOT FOUND - %s", t));
            }
        } catch (Throwable t) {
            logger.debug(String.format("ERROR IN GETTING RESPONSE FOR NEXT HUBS - %s", t));
        }
    }

    /**
     * Never throws. Any failure before the final assignments leaves the hub URL constants
     * unchanged.
     */
    private static final void configureHubUrl() {
        try {

            String parentHubUrl = System.getenv("BSTACK_AUT_HUB_URL");

            if (parentHubUrl != null && !parentHubUrl.isEmpty()) {
                logger.debug("HUB URL FROM PARENT ENV - {}", parentHubUrl);
                if (!parentHubUrl.startsWith("http://") && !parentHubUrl.startsWith("https://")){
                    parentHubUrl = "https://" + parentHubUrl;
                    logger.debug("Updated HUB URL - {}", parentHubUrl);
                }
                if (!parentHubUrl.endsWith("/wd/hub")){
                    parentHubUrl = parentHubUrl + "/wd/hub";
                    logger.debug("Updated HUB URL - {}", parentHubUrl);
                }
                Constants.HTTPS_HUB_URL = parentHubUrl;
                Constants.HTTP_HUB_URL = Constants.HTTPS_HUB_URL.replace("https://", "http://");
                UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);
                return;
            }

            // Get the next hubs
            // Using a separate thread so a slow response can be abandoned
            Thread getNextHubsThread = new Thread(new NextHubsFetcher());

            // join waits at most 5000 ms, then interrupt asks the thread to stop. Whatever
            // nextHubs holds at that moment is what gets used.
            getNextHubsThread.start();

            // Maximum 5 seconds will be added to run
            getNextHubsThread.join(5000);
            getNextHubsThread.interrupt();


            // Nothing to allocate without next hubs
            if (nextHubs == null || nextHubs.isEmpty()) {
                logger.debug("HUB NOT ALLOCATED - got null or empty response");
                return;
            }

            // Making List of next hubs immutable
            final List<String> finalNextHubs = Collections.unmodifiableList(new ArrayList<>(nextHubs));
            // The first candidate becomes the fallback whenever no probe succeeds or the race
            // times out.
            final String fallbackHub = finalNextHubs.get(0);

            // Running check calls on hubs simultaneously with 1s read timeout
            List<CompletableFuture<HubCheckResult>> checkFutures = new ArrayList<>(finalNextHubs.size());
            for (final String currentHub : finalNextHubs) {
                // supplyAsync without an executor runs each probe on the common ForkJoinPool. The
                // supplier catches every Throwable, so each future completes with a result rather
                // than exceptionally.
                checkFutures.add(CompletableFuture.supplyAsync(() -> {
                    long startTime = System.currentTimeMillis();
                    try {
                        HashMap proxySettings = BrowserStackConfig.getInstance().getProxySettings();

                        // The 500 ms connect timeout and 1000 ms read timeout bound each probe.
                        // The measured latency also includes the time spent building this client.
                        OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(proxySettings).newBuilder()
                                .connectTimeout(500, TimeUnit.MILLISECONDS)
                                .readTimeout(1000, TimeUnit.MILLISECONDS)
                                .build();

                        HttpUrl url = new HttpUrl.Builder()
                                .scheme("https")
                                .host(currentHub)
                                .addPathSegment("check")
                                .build();

                        Request okhttpRequest = new Request.Builder()
                                .url(url)
                                .addHeader("method", "GET")
                                .build();

                        // Any response, whatever its status code, counts as reachable; only an
                        // exception marks the hub unreachable.
                        try (Response response = httpClient.newCall(okhttpRequest).execute()) {
                            long executionTime = System.currentTimeMillis() - startTime;
                            logger.debug(String.format("EXECUTION TIME OF %s HUB IS: %sms", currentHub, executionTime));
                            return new HubCheckResult(currentHub, executionTime, true);
                        }
                    } catch (Throwable t) {
                        long executionTime = System.currentTimeMillis() - startTime;
                        logger.debug(String.format("ERROR IN CHECKING %s HUB - %s", currentHub, t));
                        return new HubCheckResult(currentHub, executionTime, false);
                    }
                }));
            }

            // Race: first successful hub wins immediately. If all fail, fall back to first in list.
            CompletableFuture<HubCheckResult> chosen = new CompletableFuture<>();
            // Only failures count down, so this reaches zero only when every probe failed. With
            // hubs A, B and C: A fails (2 left), B succeeds and completes chosen, C fails (1
            // left), and chosen stays B. If all three fail, the third failure reaches zero and
            // completes chosen with the fallback.
            AtomicInteger remaining = new AtomicInteger(checkFutures.size());

            for (CompletableFuture<HubCheckResult> f : checkFutures) {
                f.thenAccept(result -> {
                    // Callbacks may run in any order on probe threads. Since complete is ignored
                    // once chosen is done, the earliest success wins and later results change
                    // nothing.
                    if (result != null && result.reachable) {
                        // First successful hub wins immediately
                        chosen.complete(result);
                        logger.debug("Hub Latency check successful for {}, responding with this hub", result.hub);
                    } else {
                        // This hub failed, check if all are done
                        if (remaining.decrementAndGet() == 0) {
                            logger.debug("Hub Latency checks failed, falling back to first hub");
                            chosen.complete(new HubCheckResult(fallbackHub, null, false));
                        }
                    }
                });
            }

            // Block on the result with a timeout as a safety net (5s)
            HubCheckResult result;
            try {
                // The 5 s limit guards against chosen never completing. On timeout or interruption
                // the fallback is used, with no latency.
                result = chosen.get(5, TimeUnit.SECONDS);
            } catch (Throwable t) {
                // If get times out, fall back to first hub
                result = new HubCheckResult(fallbackHub, null, false);
                logger.debug("Latency check timed out, falling back to first hub: {}", fallbackHub);
            }
            String selectedHub = result.hub;

            logger.debug(String.format("NEAREST HUB ALLOCATED IS - %s", selectedHub));

            // Store allocation snapshot, then enrich asynchronously (non-blocking) with the
            // latencies of the remaining check calls once they finish. The hub selection above is final.
            final List<String> snapNextHubs = finalNextHubs;
            final HubCheckResult fallbackResult = result;
            // Stored before enrichment is registered, so allocated is already true even if every
            // probe has finished and the callback runs at once.
            storeInitialAllocation(snapNextHubs, fallbackResult);

            final List<CompletableFuture<HubCheckResult>> snapCheckFutures = checkFutures;
            try {
                CompletableFuture
                        .allOf(snapCheckFutures.toArray(new CompletableFuture[0]))
                        .whenComplete((v, e) -> {
                            try {
                                // This is false only if no snapshot has ever been fully stored, in
                                // which case there is nothing to enrich.
                                if (!allocated) {
                                    return; // no snapshot to enrich
                                }
                                for (CompletableFuture<HubCheckResult> f : snapCheckFutures) {
                                    try {
                                        if (f.isCompletedExceptionally() || f.isCancelled()) {
                                            continue;
                                        }
                                        HubCheckResult r = f.getNow(null);
                                        if (r != null && r.reachable) {
                                            hubLatencies.put("https://" + r.hub, r.latency);
                                        }
                                        // Unreachable hubs are skipped
                                    } catch (Throwable ignored) {
                                        logger.debug("Hub enrichment: skipped a check future due to: " + ignored.getMessage());
                                    }
                                }
                                logger.debug(String.format("Hub allocation enrichment complete: %d latencies recorded", hubLatencies.size()));
                            } catch (Throwable t) {
                                logger.debug("Hub allocation enrichment failed (swallowed): " + t.getMessage());
                            }
                        });
            } catch (Throwable t) {
                logger.debug("Failed to schedule hub allocation enrichment (swallowed): " + t.getMessage());
            }

            // Update Hub Url
            Constants.HTTPS_HUB_URL = "https://" + selectedHub + "/wd/hub";
            Constants.HTTP_HUB_URL = "http://" + selectedHub + "/wd/hub";
            UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);

        } catch (Throwable t) {
            logger.debug(String.format("HUB NOT ALLOCATED - %s", t));
        }
    }

    /**
     * Outcome of one probe, or a fallback. latency is in milliseconds and is null for the fallback
     * results built by the race or the timeout. reachable is true only when a response arrived.
     */
    static final class HubCheckResult {
        final String hub;
        final Long latency;
        final boolean reachable;

        HubCheckResult(String hub, Long latency, boolean reachable) {
            this.hub = hub;
            this.latency = latency;
            this.reachable = reachable;
        }
    }

    // Store the initial hub allocation in immutable form.
    // Enrichment with the other check latencies happens separately via
    // the allOf().whenComplete hook above.
    private static void storeInitialAllocation(List<String> finalNextHubs, HubCheckResult result) {
        try {
            java.util.ArrayList<String> hubsCopy = new java.util.ArrayList<>(finalNextHubs.size());
            for (String h : finalNextHubs) {
                hubsCopy.add("https://" + h);
            }
            nearestHubs = java.util.Collections.unmodifiableList(hubsCopy);

            String selected = "https://" + result.hub;
            selectedHub = selected;

            // Clearing drops the latencies recorded by any earlier allocation.
            hubLatencies.clear();
            if (result.reachable) {
                hubLatencies.put(selected, result.latency);
                selectedHubLatency = result.latency;
                fallback = false;
            } else {
                selectedHubLatency = null;
                fallback = true;
            }
            allocationTimestamp = System.currentTimeMillis();
            // Written last. Because allocated is volatile, a reader that sees true also sees every
            // field written before it.
            allocated = true;

            logger.debug(String.format(
                    "Initial hub allocation data stored: selectedHub=%s latency=%s",
                    selected, selectedHubLatency));
        } catch (Throwable t) {
            logger.debug("Error storing initial hub allocation data: " + t.getMessage());
        }
    }

    // Build a JSONObject snapshot of current hub allocation state.
    // Returns null if allocation did not succeed or the snapshot could not be built.
    public static JSONObject getHubAllocationData() {
        if (!allocated) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject();

            // Copies into new containers, so the returned object does not share the live list or
            // map.
            obj.put("nearestHubs", new ArrayList<>(nearestHubs));

            JSONObject latencies = new JSONObject();
            for (java.util.Map.Entry<String, Long> e : hubLatencies.entrySet()) {
                latencies.put(e.getKey(), e.getValue());
            }
            obj.put("hubLatencies", latencies);

            obj.put("selectedHub", selectedHub);
            obj.put("selectedHubLatency", selectedHubLatency);

            if (fallback) {
                obj.put("fallback", Boolean.TRUE);
            }

            obj.put("timestamp", allocationTimestamp);
            return obj;
        } catch (Throwable t) {
            logger.debug("Error building hub allocation data snapshot: " + t.getMessage());
            return null;
        }
    }

}
