/*
 * Tests for GaugeEventsHub. One test calls the private prepareTestEvents by reflection and
 * inspects the vc_filepath in the resulting test_run payload. The other registers a driver for the
 * current thread, runs two scenarios through scenarioStarted and scenarioFinished, and checks the
 * session status the driver is left with.
 */
package com.browserstack.gaugeHub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.config.YmlFixture;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.remote.RemoteWebDriver;

class GaugeEventsHubTest {
    @TempDir
    Path dir;

    // The scenario's event carries the spec file relative to the git root, and no vc_filepath for
    // a spec file outside it or a scenario without one.
    @Test
    void vcFilePathIsTheSpecFileUnderTheGitRoot() throws Exception {
        // The git root is found from the working directory, so the expected path holds wherever
        // the repository sits; the expected value uses '/' even though the input is built with
        // File.separator.
        String gitRoot = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
        assertEquals("specs/example.spec",
                testRun(gitRoot + File.separator + "specs" + File.separator + "example.spec").get("vc_filepath"));
        assertFalse(testRun(File.separator + "elsewhere" + File.separator + "example.spec").containsKey("vc_filepath"));
        assertFalse(testRun(null).containsKey("vc_filepath"));
    }

    // A session that several scenarios share stays failed once one of them fails.
    @Test
    void aSharedSessionStaysFailedAfterAPassingScenario() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\nframework: gauge\n");
        // The driver is registered under the current thread's id before any scenario runs, and the
        // finally block removes it so the entry doesn't outlive this test.
        TestNgCurrentRemoteWebdriver driver = new TestNgCurrentRemoteWebdriver(new RemoteWebDriver() {}, UtilityMethods.getCurrentThreadId(), "session", null, null, null);
        BrowserStackDriverMap.addToTestNgCurrentRemoteWebdriverHashMap(UtilityMethods.getCurrentThreadId(), driver);
        try {
            // The failing scenario runs first, so the passing one afterwards is what could reset
            // the status; the reverse order wouldn't test this.
            for (String scenario : new String[] {"Fails", "Passes"}) {
                HashMap<String, Object> eventsData = new HashMap<>();
                eventsData.put("specName", "Example");
                eventsData.put("scenarioName", scenario);
                GaugeEventsHub.scenarioStarted(eventsData);
                // The flag passed is true only for the "Fails" scenario.
                GaugeEventsHub.scenarioFinished(eventsData, scenario.equals("Fails"));
            }
        } finally {
            BrowserStackDriverMap.removeFromTestNgCurrentRemoteWebdriverHashMap(UtilityMethods.getCurrentThreadId());
        }
        assertEquals("failed", driver.getSessionStatus());
    }

    private static JSONObject testRun(String filePath) throws Exception {
        HashMap<String, Object> eventsData = new HashMap<>();
        eventsData.put("specName", "Example");
        eventsData.put("scenarioName", "Search");
        eventsData.put("filePath", filePath);
        // The lookup needs the exact parameter types, and invoke takes null because the method is
        // static.
        Method prepare = GaugeEventsHub.class.getDeclaredMethod("prepareTestEvents", HashMap.class, String.class, String.class);
        prepare.setAccessible(true);
        // Only the nested test_run object of the built event is returned.
        return (JSONObject) ((JSONObject) prepare.invoke(null, eventsData, "TestRunStarted", "uuid")).get("test_run");
    }
}
