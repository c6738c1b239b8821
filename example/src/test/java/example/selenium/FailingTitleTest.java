/*
 * Opens a remote session on localhost port 4444 and loads a page titled "Actual title" while
 * asserting "Expected title", so the test fails on every run. The driver is quit afterwards.
 */
package example.selenium;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Fails on purpose: the session is marked failed, with the assertion message as the reason. */
public class FailingTitleTest {

    private WebDriver driver;

    @BeforeMethod
    public void startDriver() throws Exception {
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), HeadlessChrome.options());
    }

    @Test
    public void expectsAnotherTitle() {
        driver.get(HeadlessChrome.page("Actual title"));
        // TestNG takes the actual value first and the expected one second; the failure message
        // names both titles.
        Assert.assertEquals(driver.getTitle(), "Expected title");
    }

    @AfterMethod(alwaysRun = true)
    public void quitDriver() {
        if (driver != null) {
            driver.quit();
        }
    }
}
