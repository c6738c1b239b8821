package example.appaccessibility;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.browserstack.accessibility.AccessibilityUtils;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.options.UiAutomator2Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.json.Json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * App accessibility without the CLI: getResults/getResultsSummary scan the screen on the device (an
 * executor command) and read the results back from the app accessibility host, which must hold
 * exactly the issues the device stand-in found on its screen.
 */
class AppAccessibilityTest {

    private AndroidDriver driver;

    @BeforeEach
    void startDriver() throws Exception {
        UiAutomator2Options options = new UiAutomator2Options()
                .setDeviceName("Google Pixel 8")
                .setApp(System.getenv("EXAMPLE_APP"));
        driver = new AndroidDriver(new URL(System.getenv("EXAMPLE_DEVICE_URL")), options);
    }

    @Test
    @SuppressWarnings("unchecked")
    void readsBackTheDevicesIssues() throws Exception {
        // Both reads run before the device record is fetched, so that record already holds the
        // scans these two calls caused.
        List<Map<String, Object>> issues = AccessibilityUtils.getResults(driver);
        Map<String, Object> summary = AccessibilityUtils.getResultsSummary(driver);

        // what the device recorded for this session: its scans and the issues it computed
        URI scansUri = URI.create(System.getenv("EXAMPLE_DEVICE_URL"))
                .resolve("/a11y/scans?session_id=" + driver.getSessionId());
        List<Map<String, Object>> scans;
        // The device answers with a JSON object whose value field is the list of scans, and
        // try-with-resources closes the stream.
        try (InputStream in = scansUri.toURL().openStream()) {
            Map<String, Object> answer = new Json().toType(new String(in.readAllBytes(), StandardCharsets.UTF_8), Json.MAP_TYPE);
            scans = (List<Map<String, Object>>) answer.get("value");
        }
        // There must be at least two scans, one for each of the two reads above.
        assertTrue(scans.size() >= 2, "a scan before each read: " + scans);
        // Each issue is reduced to a ruleId@elementId key in a sorted set, so repeats across scans
        // collapse; for example, missing-label@menu found by both scans counts once.
        Set<String> computed = new TreeSet<>();
        for (Map<String, Object> scan : scans) {
            for (Map<String, Object> issue : (List<Map<String, Object>>) scan.get("issues")) {
                computed.add(issue.get("ruleId") + "@" + ((Map<?, ?>) issue.get("element")).get("id"));
            }
        }
        assertEquals(Set.of("color-contrast@toolbar_title", "missing-label@menu", "missing-label@name_input",
                "touch-target-size@ok_button"), computed);

        Set<String> read = new TreeSet<>();
        for (Map<String, Object> issue : issues) {
            read.add(issue.get("ruleId") + "@" + ((Map<?, ?>) issue.get("element")).get("id"));
        }
        // The read-back keys must equal the computed keys, and the list size must equal the key
        // count. Together these mean getResults returns each issue once, even though two scans
        // found it.
        assertEquals(computed, read, "getResults: " + issues);
        assertEquals(computed.size(), issues.size(), "each issue once");

        assertFalse(summary.isEmpty(), "getResultsSummary answered");
        // The summary must report four issues in total, two of them missing-label, and byImpact
        // must include at least the critical, serious and moderate keys.
        assertEquals(4L, ((Number) summary.get("issueCount")).longValue(), "summary: " + summary);
        Map<?, ?> byRule = (Map<?, ?>) summary.get("byRule");
        assertEquals(2L, ((Number) byRule.get("missing-label")).longValue(), "summary: " + summary);
        List<Object> impacts = new ArrayList<>(((Map<?, ?>) summary.get("byImpact")).keySet());
        assertTrue(impacts.containsAll(List.of("critical", "serious", "moderate")), "summary: " + summary);
    }

    @AfterEach
    void quitDriver() {
        // The driver is still null if the session failed to open in startDriver.
        if (driver != null) {
            driver.quit();
        }
    }
}
