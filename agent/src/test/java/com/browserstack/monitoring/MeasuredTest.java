package com.browserstack.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONArray;

import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.config.YmlFixture;
import com.browserstack.utils.UtilityMethods;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MeasuredTest {
    @TempDir
    Path dir;

    // UtilityMethods carries its weaving written out and the aspect leaves it out; other classes
    // are woven by ajc. Either way one call is one measurement in the key-metrics file.
    @Test
    void measuredCallsLeaveOneMeasurementEach() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        Path metrics = Paths.get(System.getProperty("BROWSERSTACK_LOG_DIR"), "key-metrics.json");
        Files.createDirectories(metrics.getParent());
        Files.deleteIfExists(metrics);

        UtilityMethods.generateCIArtifacts(new JSONArray(), "https://example.invalid/builds/1");
        assertEquals(List.of("sdk:automate:ci-artifacts"), names(metrics));

        new TestNgCurrentRemoteWebdriver(null, 1, null, null, null, null).quitWebDriver();
        assertEquals(List.of("sdk:automate:ci-artifacts", "sdk:automate:idle-timeout"), names(metrics));
    }

    private static List<String> names(Path metrics) throws Exception {
        List<String> names = new ArrayList<>();
        for (JsonNode node : new ObjectMapper().readTree(metrics.toFile())) {
            names.add(node.get("name").asText());
        }
        return names;
    }
}
