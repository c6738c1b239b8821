package example.selenium;

import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** A RemoteWebDriver pointed at the default hub address; the agent sends it to the hub it was given. */
public class RemoteWebDriverTest {

    private WebDriver driver;

    @BeforeMethod
    public void startDriver() throws Exception {
        // The default hub address, not hub.url; the test relies on the agent to redirect it.
        driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), HeadlessChrome.options());
    }

    @Test
    public void readsPageTitleThroughHub() {
        driver.get(HeadlessChrome.page("Remote hub page"));
        // TestNG order: actual first, then expected.
        Assert.assertEquals(driver.getTitle(), "Remote hub page");
    }

    @AfterMethod(alwaysRun = true)
    public void quitDriver() {
        // Null when the constructor threw; alwaysRun still calls this method then.
        if (driver != null) {
            driver.quit();
        }
    }
}
