package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage of test reporting in this process: whether it was switched on explicitly and how many
 * events of each type were queued for upload. Child processes save their counts in their report
 * file; the parent adds them up for the funnel event.
 */
public class UsageStats {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(UsageStats.class);
  private static volatile UsageStats instance;

  private volatile boolean manuallySet = false;
  private final ConcurrentHashMap<String, AtomicLong> eventCounts = new ConcurrentHashMap<>();

  private UsageStats() {
  }

  /**
   * Created lazily once, using the same double-checked locking as the volatile field.
   */
  public static UsageStats getInstance() {
    if (instance == null) {
      synchronized (UsageStats.class) {
        if (instance == null) {
          instance = new UsageStats();
        }
      }
    }
    return instance;
  }

  /**
   * Test reporting was switched on or off by the user rather than by default.
   */
  public void manuallySet() {
    this.manuallySet = true;
  }

  public void eventQueued(String eventType) {
    // String.valueOf turns a null type into the key "null". computeIfAbsent with an AtomicLong
    // keeps counts exact when threads queue events at the same time.
    eventCounts.computeIfAbsent(String.valueOf(eventType), k -> new AtomicLong()).incrementAndGet();
  }

  /**
   * This process's counts, as saved in its report file.
   */
  public JSONObject getDataToSave() {
    JSONObject data = new JSONObject();
    data.put("events", countsAsJson());
    return data;
  }

  /**
   * The usage of the whole run: the flags of this (parent) process and the event counts of this
   * process plus those saved by every process in processData, a JSON array of report files each
   * holding productUsage.testObservability.
   */
  public JSONObject getFormattedData(String processData) {
    JSONObject events = countsAsJson();
    if (!UtilityMethods.isNullOrEmpty(processData)) {
      try {
        JSONArray processes = (JSONArray) new JSONParser().parse(processData);
        for (Object process : processes) {
          // A file of the wrong shape throws ClassCastException, which the catch below handles.
          JSONObject productUsage = (JSONObject) ((JSONObject) process).get("productUsage");
          JSONObject saved = productUsage != null ? (JSONObject) productUsage.get("testObservability") : null;
          JSONObject savedEvents = saved != null ? (JSONObject) saved.get("events") : null;
          if (savedEvents == null) {
            continue;
          }
          for (Object entry : savedEvents.entrySet()) {
            Map.Entry<?, ?> count = (Map.Entry<?, ?>) entry;
            // Counts are summed per event type. For example, 3 TestRunStarted here plus files
            // holding 2 and 5 gives 10.
            long previous = events.containsKey(count.getKey()) ? ((Number) events.get(count.getKey())).longValue() : 0L;
            events.put(count.getKey(), previous + ((Number) count.getValue()).longValue());
          }
        }
      } catch (Throwable e) {
        logger.debug("Unable to read test reporting usage of the processes: {}", UtilityMethods.getStackTraceAsString(e));
      }
    }
    JSONObject data = new JSONObject();
    BrowserStackConfig config = BrowserStackConfig.getInstance();
    // Reflects only this process's config.
    data.put("enabled", config != null && config.isTestOpsSession());
    data.put("manuallySet", manuallySet);
    data.put("buildHashedId", Config.getInstance().getBuildHashedId());
    data.put("events", events);
    return data;
  }

  private JSONObject countsAsJson() {
    JSONObject counts = new JSONObject();
    // A snapshot read value by value; counts may still rise while it is taken.
    for (Map.Entry<String, AtomicLong> entry : eventCounts.entrySet()) {
      counts.put(entry.getKey(), entry.getValue().get());
    }
    return counts;
  }
}
