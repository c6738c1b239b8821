/*
 * Captures app screenshots by passing a driver to AppPercySDK.screenshot. One entry point takes
 * the driver held by a TestNgCurrentRemoteWebdriver. The other takes a bare driver object and is
 * marked with the @Measured SDK_PERCY_SCREENSHOT_APP event. Both cast to AppiumDriver and catch
 * every Throwable, including a failed cast, and log its stack trace at debug level, so a failed
 * capture never reaches the test.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.AppPercySDK;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;

import io.appium.java_client.AppiumDriver;

public class PercyAppiumUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyAppiumUtils.class);

    public static void screenshot(TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver, String name) {
        try {
            logger.debug("Capturing Percy App Screenshot with name {} ", name);
            // The intermediate (Object) cast lets the AppiumDriver cast compile whatever static
            // type getRemoteWebDriver returns; a non-Appium driver then fails at run time with
            // ClassCastException, which the catch logs.
            AppPercySDK.screenshot((AppiumDriver) (Object) testNgCurrentRemoteWebdriver.getRemoteWebDriver(), name);
        } catch (Throwable e) {
            logger.debug("Error in taking Percy App Screenshot : {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    @Measured(
            event = Events.SDK_PERCY_SCREENSHOT_APP,
            stage = Stage.SINGLE)
    public static void screenshotForCli(Object driver, String name) {
        try {
            logger.debug("Capturing Percy App Screenshot for cli with name {} ", name);
            AppPercySDK.screenshot((AppiumDriver) driver, name);
        } catch (Throwable e) {
            logger.debug("Error in taking Percy App for cli Screenshot : {}", UtilityMethods.getStackTraceAsString(e));
        }
    }
}
