package com.browserstack.gaugeHub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class GaugeEventsHubTest {

    // The scenario's event carries the spec file relative to the git root, and no vc_filepath for
    // a spec file outside it or a scenario without one.
    @Test
    void vcFilePathIsTheSpecFileUnderTheGitRoot() throws Exception {
        String gitRoot = UtilityMethods.findGitConfigPath(Paths.get(".").toAbsolutePath().normalize().toString());
        assertEquals("specs/example.spec",
                testRun(gitRoot + File.separator + "specs" + File.separator + "example.spec").get("vc_filepath"));
        assertFalse(testRun(File.separator + "elsewhere" + File.separator + "example.spec").containsKey("vc_filepath"));
        assertFalse(testRun(null).containsKey("vc_filepath"));
    }

    private static JSONObject testRun(String filePath) throws Exception {
        HashMap<String, Object> eventsData = new HashMap<>();
        eventsData.put("specName", "Example");
        eventsData.put("scenarioName", "Search");
        eventsData.put("filePath", filePath);
        Method prepare = GaugeEventsHub.class.getDeclaredMethod("prepareTestEvents", HashMap.class, String.class, String.class);
        prepare.setAccessible(true);
        return (JSONObject) ((JSONObject) prepare.invoke(null, eventsData, "TestRunStarted", "uuid")).get("test_run");
    }
}
