package com.browserstack.testOps;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.serenityListeners.SerenityEventListener;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.UtilityMethods;

import java.time.Instant;
import java.util.ArrayList;

/**
 * Turns a screenshot taken during a test into a reporting log of kind TEST_SCREENSHOT and uploads
 * it. Called from the injected getScreenshotAs code and from the Playwright screenshot patch.
 */
public class ScreenshotUtils {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(ScreenshotUtils.class);

  /**
   * The screenshot is attached to the test running on the current thread; without one, or outside
   * a reporting session with a build, it is dropped.
   */
  public static void processScreenshot(String base64Png) {
    try {
      BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
      // Without a reporting session and a build, the screenshot has nowhere to go.
      if (browserStackConfig == null || !browserStackConfig.isTestOpsSession()
          || !Config.getInstance().isBuildAndAuthPresent()) {
        return;
      }
      if (UtilityMethods.isNullOrEmpty(base64Png)) {
        return;
      }
      JSONObject log = new JSONObject();
      log.put("kind", "TEST_SCREENSHOT");
      log.put("timestamp", Instant.now().toString());
      // The message carries the whole base64 image.
      log.put("message", base64Png);

      ArrayList<JSONObject> logs = new ArrayList<>();
      logs.add(log);
      JSONObject event = new JSONObject();
      event.put("event_type", "LogCreated");
      event.put("logs", logs);

      if (browserStackConfig.isTestOpsSerenitySession()) {
        // Serenity knows the test's id only when it finishes; the screenshot waits until then.
        JSONObject banked = new JSONObject();
        banked.put("requestKind", "Screenshot:LogCreated");
        banked.put("data", event);
        SerenityEventListener.bankDataForTestFinish(banked);
        return;
      }

      // Serenity sessions return above, so this thread lookup only runs for the other frameworks.
      String testRunUuid = CurrentTestMap.getTestForCurrentThread();
      // Both null and the text "null" mean no test is running.
      if (testRunUuid == null || testRunUuid.equals("null")) {
        logger.debug("processScreenshot: no test running on this thread, screenshot dropped");
        return;
      }
      // The log is already inside event, so setting the uuid here still sends it with the event.
      log.put("test_run_uuid", testRunUuid);

      JSONArray screenshots = new JSONArray();
      screenshots.add(event);
      Listener.getInstance().onScreenshot(screenshots);
    } catch (Throwable t) {
      logger.debug("processScreenshot: failed to send screenshot: {}", UtilityMethods.getStackTraceAsString(t));
    }
  }
}
