/*
 * Thin helpers that forward TestNG session actions to SeleniumMethodUtils.
 */
package com.browserstack.utils;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;

public class AutomationUtils {
  @Measured(event =Events.SDK_AUTOMATE_SESSION_ANNOTATION ,stage = Stage.SINGLE)
  public static void seleniumAnnotate(BrowserStackConfig browserStackConfig, String data, String level, TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver){
    // Annotation is skipped for non-Automate sessions and when no remote driver is set.
    if(browserStackConfig.isAutomateSession() && testNgCurrentRemoteWebdriver.getRemoteWebDriver()!=null){
      SeleniumMethodUtils.annotateTest(data, level,testNgCurrentRemoteWebdriver.getRemoteWebDriver());
    }
  }

  public static void seleniumStatusRestApi(TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver){
    // The status is sent through the REST API only when the driver is no longer alive.
    if (!SeleniumMethodUtils.isDriverAlive(testNgCurrentRemoteWebdriver.getRemoteWebDriver())) {
      SeleniumMethodUtils.markSessionStatusRestApi(testNgCurrentRemoteWebdriver);
    }
  }
}
