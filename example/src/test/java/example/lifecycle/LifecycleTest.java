package example.lifecycle;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * One browser session through the agent: the CLI stand-in hands out the hub, records the session,
 * and lists it in the build's sessions for the CI report written at the end of the run.
 */
public class LifecycleTest {

    static ChromeOptions headlessChrome() {
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        return options;
    }

    @Test
    public void opensAPage() throws Exception {
        // hub.url must be set; without it, new URL(null) throws before any session starts.
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hub.url")), headlessChrome());
        try {
            // A data: URL needs no web server; its title is what getTitle reads back.
            driver.get("data:text/html,<title>lifecycle</title><p>hello</p>");
            Assertions.assertEquals("lifecycle", driver.getTitle());
        } finally {
            // In finally, so the session ends even when the title check fails.
            driver.quit();
        }
    }
}
