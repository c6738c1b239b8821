/*
 * Opens one remote Chrome session at the hub, loads an inline page titled "example", prints a line
 * and checks the title. The finally block quits the driver whether or not the check passed.
 */
package example.testng;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.Test;

import java.net.URL;

/** Opens one remote driver at the hub; the agent asks the CLI for it (DriverInit). */
public class DriverTest {

    @Test
    public void opensRemoteDriver() throws Exception {
        ChromeOptions options = new ChromeOptions();
        // The binary path goes into the capabilities, so the machine that starts the browser must
        // have chromium at this path.
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        WebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://127.0.0.1:4444/wd/hub")), options);
        try {
            driver.get("data:text/html,<title>example</title><p>hello</p>");
            System.out.println("testng log line from opensRemoteDriver");
            Assert.assertEquals(driver.getTitle(), "example");
        } finally {
            driver.quit();
        }
    }
}
