/*
 * Takes Percy screenshots of an Appium app. Each public screenshot overload is marked as a
 * measured SDK event and hands off to a private static synchronized helper. That helper rebuilds
 * the shared AppPercy around the given driver and then takes the screenshot with it. The helpers
 * all lock on the class, so the rebuild and the screenshot happen as one step and no other thread
 * can swap the field between them.
 */
package com.browserstack;

import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;

import io.appium.java_client.AppiumDriver;
import io.percy.appium.AppPercy;
import io.percy.appium.lib.ScreenshotOptions;

/**
 * Every screenshot call builds a fresh AppPercy for the given driver and stores it in a shared
 * static field; building and using it are synchronized, so each call uses its own driver's instance.
 */
public class AppPercySDK {
  /**
   * Replaces the shared instance. Callers must hold the class lock, as the synchronized helpers
   * do, so that the next use of the field is this driver's instance.
   */
  private static void setAppPercy(final AppiumDriver driver) {
    appPercy = new AppPercy(driver);
  }

  @Measured(event = Events.SDK_PERCY_SCREENSHOT_APP, stage = Stage.SINGLE)
  public static void screenshot(final AppiumDriver driver, final String name) {
      screenshotApp(driver, name);
  }

  @Measured(event = Events.SDK_PERCY_SCREENSHOT_APP, stage = Stage.SINGLE)
  public static void screenshot(final AppiumDriver driver, final String name, final ScreenshotOptions options) {
      screenshotAppWithOptions(driver, name, options);
  }

  @Measured(event = Events.SDK_PERCY_SCREENSHOT_APP, stage = Stage.SINGLE)
  public static void screenshot(final AppiumDriver driver, final String name, final Boolean fullScreen, final ScreenshotOptions options) {
      screenshotAppFullScreen(driver, name, fullScreen, options);
  }

  private static synchronized void screenshotApp(AppiumDriver driver, String name) {
    setAppPercy(driver);
    appPercy.screenshot(name);
  }

  private static synchronized void screenshotAppWithOptions(AppiumDriver driver, String name, ScreenshotOptions options) {
    setAppPercy(driver);
    appPercy.screenshot(name, options);
  }

  private static synchronized void screenshotAppFullScreen(AppiumDriver driver, String name, Boolean fullScreen, ScreenshotOptions options) {
    setAppPercy(driver);
    appPercy.screenshot(name, fullScreen, options);
  }

    private static AppPercy appPercy = null;
}
