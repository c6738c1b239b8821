/*
 * Opens an AndroidDriver with the app from EXAMPLE_APP against a local endpoint on port 4723 and
 * checks that the session is Android and returns a PNG screenshot. It then hands the driver to
 * AppPercySDK for a named snapshot, and the driver is quit after each test.
 */
package example.appium;

import java.net.URL;

import com.browserstack.AppPercySDK;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.options.UiAutomator2Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.OutputType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An AndroidDriver with an app capability; the agent uploads the app and opens the session on the device. */
class AndroidAppTest {

    private AndroidDriver driver;

    @BeforeEach
    void startDriver() throws Exception {
        UiAutomator2Options options = new UiAutomator2Options()
                .setDeviceName("Google Pixel 8")
                .setApp(System.getenv("EXAMPLE_APP"));
        driver = new AndroidDriver(new URL("http://127.0.0.1:4723/wd/hub"), options);
    }

    @Test
    void takesAppScreenshot() {
        // String.valueOf turns the platform capability into text before the lowercase compare,
        // whatever type it is returned as.
        assertEquals("android", String.valueOf(driver.getCapabilities().getPlatformName()).toLowerCase());
        byte[] png = driver.getScreenshotAs(OutputType.BYTES);
        // A PNG file starts with byte 0x89 followed by the letters P, N, G. Checking bytes 1 to 3,
        // with a length over 8, tells a real image apart from a short error body.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G', "a PNG from the device");
        AppPercySDK.screenshot(driver, "app home screen");
    }

    @AfterEach
    void quitDriver() {
        // The driver is still null if the session failed to open in startDriver.
        if (driver != null) {
            driver.quit();
        }
    }
}
