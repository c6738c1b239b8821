/*
 * Reports two tests by hand through TestClient, with no framework hooks involved. Each test builds
 * a client from a name, a class-and-method hierarchy and the source path, calls start, and then
 * finishes the client with Pass or Fail. The passed test runs a remote browser session between
 * start and Pass.
 */
package example.testclient;

import java.net.URL;
import java.util.Arrays;

import com.browserstack.Sdk.TestClient;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * A java-generic run: no framework patch reports these tests; each one starts and finishes its
 * own test through TestClient, one passed with a browser session and one failed.
 */
public class TestClientTest {

    /**
     * A path relative to the working directory, given to both clients as the test's file.
     */
    private static final String FILE = "src/test/java/example/testclient/TestClientTest.java";

    @Test
    public void reportsAPassedTest() throws Exception {
        TestClient client = new TestClient()
                .setTestName("manual passed test")
                .setTestHierarchy(Arrays.asList("TestClientTest", "reportsAPassedTest"))
                .setFilePath(FILE);
        client.start();
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
                "--disable-background-networking", "--disable-component-update", "--no-first-run");
        RemoteWebDriver driver = new RemoteWebDriver(new URL(System.getProperty("hub.url")), options);
        try {
            driver.get("data:text/html,<title>manual</title>");
            Assertions.assertEquals("manual", driver.getTitle());
        } finally {
            driver.quit();
        }
        // Pass runs only after the driver has quit without error; if the title check throws, Pass
        // is skipped and the client stays started but unfinished.
        client.Pass();
        Assertions.assertTrue(client.isStarted() && client.isFinished());
    }

    @Test
    public void reportsAFailedTest() {
        TestClient client = new TestClient()
                .setTestName("manual failed test")
                .setTestHierarchy(Arrays.asList("TestClientTest", "reportsAFailedTest"))
                .setFilePath(FILE);
        client.start();
        // Fail reports this error as the failure; the JUnit test itself passes, because it only
        // checks that the client finished.
        client.Fail(new AssertionError("expected failure reported by hand"));
        Assertions.assertTrue(client.isFinished());
    }
}
