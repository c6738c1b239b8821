/*
 * Checks that PercySDK.snapshot sends a page to the snapshot server. Before each test a remote
 * headless Chrome session is opened. The test loads an inline HTML page, snapshots it as "home",
 * then fetches the server's snapshot list over HTTP and looks for that name and the page text. The
 * driver is quit after every test, even a failed one.
 */
package example.percy;

import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.browserstack.PercySDK;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** A snapshot taken through PercySDK ends up in the store of the snapshot server the agent started. */
public class PercySnapshotTest {

    private WebDriver driver;

    @BeforeMethod
    public void startDriver() throws Exception {
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        driver = new RemoteWebDriver(new URL(System.getProperty("hub.url", "http://127.0.0.1:4444/wd/hub")), options);
    }

    @Test
    public void snapshotReachesTheSnapshotServer() throws Exception {
        String html = "<html><head><title>Home</title></head><body><h1>Home page</h1></body></html>";
        // URLEncoder turns spaces into '+', which a data: URL would keep as a literal plus, so
        // they become %20; "Home page" is loaded as Home%20page.
        driver.get("data:text/html;charset=utf-8," + URLEncoder.encode(html, StandardCharsets.UTF_8).replace("+", "%20"));

        PercySDK.snapshot(driver, "home");

        // PERCY_SERVER_ADDRESS, when set, replaces the localhost:5338 default.
        String server = System.getenv().getOrDefault("PERCY_SERVER_ADDRESS", "http://localhost:5338");
        HttpResponse<String> stored = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(server + "/percy/snapshots")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        Assert.assertEquals(stored.statusCode(), 200);
        // These are plain substring checks on the JSON body, so the name must appear exactly as
        // "name":"home", with no spaces.
        Assert.assertTrue(stored.body().contains("\"name\":\"home\""), "snapshot 'home' not stored: " + stored.body());
        Assert.assertTrue(stored.body().contains("Home page"), "DOM of the page not stored: " + stored.body());
    }

    @AfterMethod(alwaysRun = true)
    public void quitDriver() {
        if (driver != null) {
            driver.quit();
        }
    }
}
