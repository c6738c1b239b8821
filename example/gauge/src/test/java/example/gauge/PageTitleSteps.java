/*
 * Gauge steps and hooks for a page-title spec. Each scenario opens a headless Chromium session on
 * a remote WebDriver hub, loads an inline data: page, reads its title and compares it with the
 * expected text, then quits the browser. The driver and the title are instance fields shared
 * between steps, so the open, read and compare steps must run in that order. The suite hooks only
 * print progress lines.
 */
package example.gauge;

import com.thoughtworks.gauge.AfterScenario;
import com.thoughtworks.gauge.AfterSuite;
import com.thoughtworks.gauge.BeforeScenario;
import com.thoughtworks.gauge.BeforeSuite;
import com.thoughtworks.gauge.ExecutionContext;
import com.thoughtworks.gauge.Step;
import java.net.URL;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Steps and hooks of specs/page_title.spec. */
public class PageTitleSteps {
    /**
     * The page is a data: URL, so no web server is needed, and its title is Example page.
     */
    private static final String PAGE = "data:text/html,<html><head><title>Example page</title></head>"
            + "<body><h1>Hello</h1></body></html>";

    private WebDriver driver;
    private String title;

    @BeforeSuite
    public void beforeSuite() {
        System.out.println("BeforeSuite hook: starting the spec run");
    }

    @BeforeScenario
    public void openBrowser(ExecutionContext context) throws Exception {
        System.out.println("BeforeScenario hook: opening a browser for " + context.getCurrentScenario().getName());
        ChromeOptions options = new ChromeOptions();
        // These switches run Chromium without a display and without background network or update
        // traffic.
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        options.setBinary("/usr/bin/chromium");
        // The hub address comes from the hub.url system property and defaults to a local hub on
        // port 4444.
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://127.0.0.1:4444/wd/hub")), options);
    }

    @Step("Open the example page")
    public void openTheExamplePage() {
        driver.get(PAGE);
        System.out.println("Step log: opened the example page");
    }

    @Step("Read the page title")
    public void readThePageTitle() {
        // The title is kept for the compare step; if this step has not run, title stays null and
        // the compare fails.
        title = driver.getTitle();
        System.out.println("Step log: the page title is " + title);
    }

    @Step("The title is <expected>")
    public void theTitleIs(String expected) {
        // Calling equals on expected means a null title gives a mismatch message rather than a
        // NullPointerException.
        if (!expected.equals(title)) {
            throw new AssertionError("expected title <" + expected + "> but was <" + title + ">");
        }
    }

    @AfterScenario
    public void closeBrowser(ExecutionContext context) {
        System.out.println("AfterScenario hook: " + context.getCurrentScenario().getName()
                + (context.getCurrentScenario().getIsFailing() ? " failed" : " passed"));
        // The driver stays null if opening the session threw, so quit is only called on a session
        // that exists.
        if (driver != null) {
            driver.quit();
        }
    }

    @AfterSuite
    public void afterSuite() {
        System.out.println("AfterSuite hook: the spec run is over");
    }
}
