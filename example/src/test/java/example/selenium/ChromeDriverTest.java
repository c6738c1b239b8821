/*
 * Starts a local headless ChromeDriver before each test, loads a page built by HeadlessChrome.page
 * and compares its title, then quits the driver after the test.
 */
package example.selenium;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** A local ChromeDriver, which the agent swaps for a session on the hub. */
public class ChromeDriverTest {

    private WebDriver driver;

    @BeforeMethod
    public void startDriver() {
        driver = new ChromeDriver(HeadlessChrome.options());
    }

    @Test
    public void readsPageTitleWithLocalDriverClass() {
        driver.get(HeadlessChrome.page("Local driver page"));
        Assert.assertEquals(driver.getTitle(), "Local driver page");
    }

    /**
     * alwaysRun makes the driver quit even after a failed start or test; the null check skips the
     * quit when no driver was assigned.
     */
    @AfterMethod(alwaysRun = true)
    public void quitDriver() {
        if (driver != null) {
            driver.quit();
        }
    }
}
