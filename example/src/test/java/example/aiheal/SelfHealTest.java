package example.aiheal;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * With selfHeal on, a findElement whose locator no longer matches is healed: the agent asks the CLI
 * (AISelfHealGetResult) and answers the command with the element the healed locator finds.
 */
public class SelfHealTest {

    /**
     * The submit button carries a name, a type, a class and text besides its id. Only the id is
     * changed later in the test.
     */
    private static final String PAGE = "<html><head><title>shop</title></head><body>"
            + "<form><input id=\"qty\" name=\"quantity\" value=\"1\">"
            + "<button id=\"submit-btn\" name=\"submit\" type=\"button\" class=\"primary\">Place order</button>"
            + "<button id=\"cancel-btn\" type=\"button\">Cancel</button></form>"
            + "</body></html>";

    @Test
    public void changedIdIsHealed() throws Exception {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://127.0.0.1:4444/wd/hub")), options);
        try {
            // URLEncoder writes spaces as '+', which a data: URL would keep literally, so they
            // become %20.
            driver.get("data:text/html;charset=utf-8," + URLEncoder.encode(PAGE, StandardCharsets.UTF_8).replace("+", "%20"));
            // found: the agent describes the element to the CLI
            Assert.assertEquals(driver.findElement(By.id("submit-btn")).getText(), "Place order");

            // a new release renames the button's id
            ((JavascriptExecutor) driver).executeScript("document.getElementById('submit-btn').id = 'place-order';");

            // The old locator no longer matches anything. The element returned must be the renamed
            // button, with its text intact.
            WebElement healed = driver.findElement(By.id("submit-btn"));
            Assert.assertEquals(healed.getAttribute("id"), "place-order");
            Assert.assertEquals(healed.getText(), "Place order");
            // The click shows that the returned element accepts further commands.
            healed.click();

            // a locator that never matched has nothing to heal from
            Assert.assertThrows(NoSuchElementException.class, () -> driver.findElement(By.id("never-there")));
            // The session id limits the log check to the heal for this session.
            assertCliHealed(driver.getSessionId().toString());
        } finally {
            driver.quit();
        }
    }

    /** The CLI stand-in's log: the failure was answered with a healed locator for this session. */
    private static void assertCliHealed(String sessionId) throws Exception {
        // Without the log variable or the file the check is skipped.
        String log = System.getenv("BROWSERSTACK_CLI_STUB_LOG");
        if (log == null || !Files.exists(Paths.get(log))) {
            return;
        }
        boolean healed = false;
        for (String line : Files.readAllLines(Paths.get(log))) {
            // All three markers must be on one line. The success check also requires "success" to
            // be the first key of the response.
            if (line.contains("\"rpc\":\"AISelfHealGetResult\"") && line.contains(sessionId)
                    && line.contains("\"response\":{\"success\":true")) {
                healed = true;
            }
        }
        Assert.assertTrue(healed, "AISelfHealGetResult answered with a healed locator");
    }
}
