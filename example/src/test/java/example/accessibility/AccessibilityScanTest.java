package example.accessibility;

import com.browserstack.accessibility.AccessibilityUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * With accessibility on, the CLI hands out scan scripts; the agent runs a scan in the page before
 * wrapped commands (findElement), reads the results and the summary back through them, and saves
 * the results when a test ends. One driver for the class, so it is still open when a test ends.
 */
public class AccessibilityScanTest {

    /**
     * The issues expected here are #logo with no alt and #search with no label. #decor, #email and
     * the named #go button must not be reported.
     */
    private static final String PAGE = "<html lang=\"en\"><head><title>a11y</title></head><body>"
            + "<img id=\"logo\" src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\">"
            + "<img id=\"decor\" alt=\"a dot\" src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\">"
            + "<label for=\"email\">E-mail</label><input id=\"email\" type=\"text\">"
            + "<input id=\"search\" type=\"text\">"
            + "<button id=\"go\">Go</button>"
            + "</body></html>";

    /** The scans the page keeps (the stand-in's scripts keep them on window on a data: page). */
    private static final String STORED_SCANS = "return window.__a11yStandInScans || null;";

    /**
     * One driver is shared across both tests because the second test reads what the page kept
     * after the first test ended.
     */
    private WebDriver driver;
    /**
     * Set by the first test and read by the dependent second test.
     */
    private String firstTestScans;

    @BeforeClass
    public void openDriver() throws Exception {
        ChromeOptions options = new ChromeOptions();
        options.setBinary("/usr/bin/chromium");
        options.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://127.0.0.1:4444/wd/hub")), options);
    }

    @AfterClass(alwaysRun = true)
    public void quitDriver() {
        if (driver != null) {
            driver.quit();
        }
    }

    @Test
    public void scanFindsImagesWithoutAltAndInputsWithoutLabels() throws Exception {
        // URLEncoder writes spaces as '+', which a data: URL would keep literally, so they are
        // rewritten as %20.
        driver.get("data:text/html;charset=utf-8," + URLEncoder.encode(PAGE, StandardCharsets.UTF_8).replace("+", "%20"));
        // findElement is a wrapped command: a scan runs in the page before it
        driver.findElement(By.id("go"));

        ArrayList<Map<String, Object>> results = AccessibilityUtils.getResults(driver);
        System.out.println("accessibility results: " + results);
        Assert.assertTrue(hasIssue(results, "image-alt", "#logo"), "image without alt reported");
        Assert.assertFalse(hasIssue(results, "image-alt", "#decor"), "image with alt not reported");
        Assert.assertTrue(hasIssue(results, "label", "#search"), "input without label reported");
        Assert.assertFalse(hasIssue(results, "label", "#email"), "labelled input not reported");
        Assert.assertFalse(hasIssue(results, "button-name", "#go"), "named button not reported");

        Map<String, Object> summary = AccessibilityUtils.getResultsSummary(driver);
        System.out.println("accessibility summary: " + summary);
        // issueCount must equal the number of results that getResults returned.
        Assert.assertEquals(((Number) summary.get("issueCount")).intValue(), results.size());
        // This page must yield exactly two critical issues.
        Assert.assertEquals(((Number) ((Map<?, ?>) summary.get("byImpact")).get("critical")).intValue(), 2);

        // The scans are captured now so the next test can look for this run's id after the results
        // are saved.
        firstTestScans = (String) ((JavascriptExecutor) driver).executeScript(STORED_SCANS);
        Assert.assertNotNull(firstTestScans, "scans kept in the page");
        assertCliHandedOutScripts();
    }

    @Test(dependsOnMethods = "scanFindsImagesWithoutAltAndInputsWithoutLabels")
    public void resultsOfTheEndedTestWereSaved() {
        // saveResults ran when the first test ended: its scans left the page's store
        String scans = (String) ((JavascriptExecutor) driver).executeScript(STORED_SCANS);
        System.out.println("scans kept after the first test: " + scans);
        // Pulls out the first testRunUuid value. If nothing matches, replaceAll returns the input
        // unchanged, and the next assertion catches that.
        String firstRun = firstTestScans.replaceAll("(?s).*\"testRunUuid\":\"([^\"]+)\".*", "$1");
        Assert.assertFalse(firstRun.isEmpty() || firstRun.equals(firstTestScans), "first test's run id found");
        // Passes when the store is gone or no longer holds the first run's id.
        Assert.assertFalse(scans != null && scans.contains(firstRun), "saved scans removed from the page");
    }

    /**
     * A match needs both the rule and the selector. Issues missing either key never match.
     */
    private static boolean hasIssue(List<Map<String, Object>> results, String rule, String selector) {
        for (Map<String, Object> issue : results) {
            if (rule.equals(issue.get("rule")) && selector.equals(issue.get("selector"))) {
                return true;
            }
        }
        return false;
    }

    /** The CLI stand-in's log: the bin session answer carried the accessibility section. */
    private static void assertCliHandedOutScripts() throws Exception {
        // Without the log variable or the file the check is skipped, so the test still passes when
        // no log is written.
        String log = System.getenv("BROWSERSTACK_CLI_STUB_LOG");
        if (log == null || !Files.exists(Paths.get(log))) {
            return;
        }
        boolean found = false;
        for (String line : Files.readAllLines(Paths.get(log))) {
            // All three markers must appear on the same log line.
            if (line.contains("\"rpc\":\"StartBinSession\"") && line.contains("\"accessibility\":{\"options\"")
                    && line.contains("\"name\":\"scan\"")) {
                found = true;
            }
        }
        Assert.assertTrue(found, "StartBinSession answered with the accessibility scripts");
    }
}
