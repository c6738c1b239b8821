// Stand-in for the visual-testing client for Appium. It is not the published client: it keeps only
// the members that AppPercySDK calls and sends each screenshot to the percy stand-in's snapshot server.
package io.percy.appium;

import java.util.LinkedHashMap;
import java.util.Map;

import io.appium.java_client.AppiumDriver;
import io.percy.appium.lib.ScreenshotOptions;
import io.percy.selenium.Percy;
import org.openqa.selenium.OutputType;

public class AppPercy {
  private final AppiumDriver driver;

  public AppPercy(AppiumDriver driver) {
    this.driver = driver;
  }

  public void screenshot(String name) {
    screenshot(name, false, null);
  }

  public void screenshot(String name, ScreenshotOptions options) {
    screenshot(name, false, options);
  }

  public void screenshot(String name, Boolean fullScreen, ScreenshotOptions options) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("name", name);
    body.put("fullScreen", fullScreen);
    body.put("screenshot", driver.getScreenshotAs(OutputType.BASE64));
    Percy.post("/percy/screenshot", body);
  }
}
