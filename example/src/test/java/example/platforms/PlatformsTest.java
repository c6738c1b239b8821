package example.platforms;

import java.net.URL;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Runs once in each platform's child JVM; the child reports the test and its driver to the
 * parent's CLI under its platform index.
 */
public class PlatformsTest {

    @Test
    public void runsOnItsPlatform() throws Exception {
        // Checked first, so no session opens outside a per-platform child JVM.
        Assertions.assertNotNull(System.getenv("platformIndex"), "runs in a per-platform child JVM");
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hub.url")), options);
        try {
            // The title embeds the index, e.g. index 2 gives "platform 2", so each child checks
            // its own page.
            driver.get("data:text/html,<title>platform " + System.getenv("platformIndex") + "</title>");
            Assertions.assertEquals("platform " + System.getenv("platformIndex"), driver.getTitle());
        } finally {
            driver.quit();
        }
    }
}
