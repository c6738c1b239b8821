/*
 * Sends Selenium screenshot requests to PercySDK through two entry points. screenshot takes the
 * driver held by a TestNgCurrentRemoteWebdriver and calls PercySDK.screenshot. screenshotForCli
 * forwards a bare driver object to PercySDK.screenshotForCli and is marked with the @Measured
 * SDK_PERCY_SCREENSHOT event. Both catch every Throwable and log its stack trace at debug level,
 * so a failed capture never fails the calling test.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.PercySDK;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.UtilityMethods;

public class PercySeleniumUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercySeleniumUtils.class);

    public static void screenshot(TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver, String name) {
        try {
            logger.debug("Capturing Percy Screenshot with name {} ", name);
            PercySDK.screenshot(testNgCurrentRemoteWebdriver.getRemoteWebDriver(), name);
        } catch (Throwable e) {
            logger.debug(String.format("Error in taking Percy Screenshot - %s", UtilityMethods.getStackTraceAsString(e)));
        }
    }

    @Measured(
            event = Events.SDK_PERCY_SCREENSHOT,
            stage = Stage.SINGLE)
    public static void screenshotForCli(Object driver, String name) {
        try {
            logger.debug("Capturing Percy Screenshot for cli with name {} ", name);
            // Unlike the app variant, the driver is not cast here; checking its type is left to
            // PercySDK.
            PercySDK.screenshotForCli(driver, name);
        } catch (Throwable e) {
            logger.debug("Error in taking Percy Screenshot - {}", UtilityMethods.getStackTraceAsString(e));
        }
    }
}
