/*
 * Cucumber glue for the page-title feature, shared by the Cucumber runners. Before each scenario a
 * headless Chromium session is opened on a remote WebDriver hub. The steps then load an inline
 * data: page, read its title and compare it, and after the scenario the browser is quit. Cucumber
 * builds a new glue instance for each scenario, so driver and title hold per-scenario state, while
 * the static BeforeAll and AfterAll hooks only print.
 */
package example.cucumber.steps;

import io.cucumber.java.After;
import io.cucumber.java.AfterAll;
import io.cucumber.java.Before;
import io.cucumber.java.BeforeAll;
import io.cucumber.java.Scenario;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;
import java.net.URL;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** Steps and hooks shared by the Cucumber runners (JUnit 5 platform, TestNG). */
public class PageTitleSteps {
    /**
     * The page is a data: URL, so no web server is needed, and its title is Example page.
     */
    private static final String PAGE = "data:text/html,<html><head><title>Example page</title></head>"
            + "<body><h1>Hello</h1></body></html>";

    private WebDriver driver;
    private String title;

    @BeforeAll
    public static void beforeAll() {
        System.out.println("BeforeAll hook: starting the feature run");
    }

    @Before
    public void openBrowser(Scenario scenario) throws Exception {
        System.out.println("Before hook: opening a browser for " + scenario.getName());
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        options.setBinary("/usr/bin/chromium");
        // The hub address comes from the hub.url system property and defaults to a local hub on
        // port 4444.
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://127.0.0.1:4444/wd/hub")), options);
    }

    @Given("the example page is open")
    public void theExamplePageIsOpen() {
        driver.get(PAGE);
        System.out.println("Step log: opened the example page");
    }

    @When("I read the page title")
    public void iReadThePageTitle() {
        // The title is kept for the Then step; if this step has not run, title stays null and the
        // compare fails.
        title = driver.getTitle();
        System.out.println("Step log: the page title is " + title);
    }

    @Then("the title is {string}")
    public void theTitleIs(String expected) {
        ((TakesScreenshot) driver).getScreenshotAs(OutputType.BYTES);
        // The screenshot above is taken and discarded before the compare, so a capture happens
        // even when the check fails. Calling equals on expected turns a null title into a mismatch
        // message.
        if (!expected.equals(title)) {
            throw new AssertionError("expected title <" + expected + "> but was <" + title + ">");
        }
    }

    @After
    public void closeBrowser(Scenario scenario) {
        // getStatus adds the scenario's result, such as PASSED or FAILED, to the log line.
        System.out.println("After hook: " + scenario.getName() + " " + scenario.getStatus());
        // The driver is still null if the Before hook failed to open the session.
        if (driver != null) {
            driver.quit();
        }
    }

    @AfterAll
    public static void afterAll() {
        System.out.println("AfterAll hook: the feature run is over");
    }
}
