/*
 * Holds static helpers for the CLI-based SDK's test reporting path. setO11yRelatedSettings reads a
 * session start response, copies the screenshot option into a JVM system property and stores a
 * build link in a static field on SdkCLI. performO11ySync is measured as a start-stage sync event.
 * It takes the driver from an automation framework instance and sends a timestamped debug
 * annotation through it, but only when that driver points at a BrowserStack hub. The two regex
 * checks, one for hook step text and one for hub URLs, are independent of each other.
 */
package com.browserstack.v2.framework.utils;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.SdkCliUtils;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.module.ObservabilityModule;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FrameworkUtils {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(ObservabilityModule.class);

  /**
   * Compiles the hook pattern on every call and uses find, so a match anywhere in the step text
   * counts, not only a full match.
   */
  public static boolean matchHookRegex(String stepText) {
    Pattern pattern = Pattern.compile(TestFrameworkConstants.HOOK_REGEX);
    Matcher matcher = pattern.matcher(stepText);
    boolean matchFound = matcher.find();
    return matchFound;
  }

  public static void setO11yRelatedSettings(Sdk.StartBinSessionResponse startBinSessionResponse) throws JsonProcessingException {
    ByteString optionsAsBytes = startBinSessionResponse.getObservability().getOptionsAsBytes();
    ObjectMapper objectMapper = new ObjectMapper();

    // When the options are empty, the screenshot property keeps its earlier value. Otherwise it is
    // set to true or false, and it falls back to false when the key is absent.
    if(!optionsAsBytes.isEmpty()) {
      HashMap<String, Object> o11yOptions = objectMapper.readValue(
          optionsAsBytes.toStringUtf8(), new TypeReference<HashMap<String, Object>>() {
          });

      /* mirror the allow_screenshots option into a system property */
      Boolean allowScreenshot = (Boolean) o11yOptions.getOrDefault("allow_screenshots", false);
      if (allowScreenshot) {
        System.setProperty("OBSERVABILITY_ALLOW_SCREENSHOTS", "true");
      } else {
        System.setProperty("OBSERVABILITY_ALLOW_SCREENSHOTS", "false");
      }
    }

    // The build link is updated only when the response carries a testhub section.
    if(startBinSessionResponse.hasTesthub()) {
      SdkCLI.o11yBuildLink = SdkCliUtils.getO11yBuildLink(startBinSessionResponse.getTesthub().getBuildHashedId());
    }
  }

  public static Boolean isBrowserstackHubUrl(String browserstackUrl) {
    if(browserstackUrl == null || browserstackUrl.isEmpty()) {
      return Boolean.FALSE;
    }

    Pattern pattern = Pattern.compile("\\.browserstack[a-z0-9-]*\\.com", Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(browserstackUrl);
    boolean matchFound = matcher.find();
    return matchFound;
  }

  @Measured(event = Events.SDK_CLI_O11Y_SYNC, stage = Stage.START)
  public static void performO11ySync(AutomationFrameworkInstance automationInstance) {
    performTestReportingSync(automationInstance);
  }

  private static void performTestReportingSync(AutomationFrameworkInstance automationInstance) {
    logger.info("performTestReportingSync: Performing {} Sync", "TEST REPORTING AND ANALYTICS");
    Object driver = automationInstance.getDriver();

    if (driver == null) {
      logger.debug("{} before test failed with error - driver is null", "TEST REPORTING AND ANALYTICS");
      return;
    }

    // The annotation name embeds the current epoch milliseconds, for example
    // ObservabilitySync:1700000000000.
    if(SdkCLI.getInstance().getAutomationFramework().isBrowserstackHubUrl(driver)) {
      SeleniumMethodUtils.annotateTest(
          "ObservabilitySync:" + new Timestamp(System.currentTimeMillis()).getTime(),
          "debug",
          driver
      );
    }
  }
}
