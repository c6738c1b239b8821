package com.browserstack.testOrchestration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browserstack.shaded.jackson.databind.ObjectMapper;

import com.browserstack.config.YmlFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestOrchestrationOptionsTest {
    @TempDir
    Path dir;

    @Test
    void ymlBlockIsBoundWithAPercentageFailureLimit() throws Exception {
        TestOrchestrationOptions options = YmlFixture.load(dir, String.join("\n",
                "userName: someone",
                "accessKey: secret",
                "testOrchestrationOptions:",
                "  retryTestsOnFailure: { enabled: true, maxRetries: 2 }",
                "  abortBuildOnFailure: { enabled: true, maxFailures: '10%' }",
                "  runPreviouslyFailedFirst: true",
                "")).getTestOrchestrationOptions();

        assertTrue(options.retryTestsOnFailureEnabled());
        assertEquals(2, options.getMaxRetries());
        assertTrue(options.abortBuildOnFailureEnabled());
        assertTrue(options.isMaxFailuresPercentageMode());
        assertEquals(10.0, options.getMaxFailures());
        assertEquals("runPreviouslyFailedFirst", options.getTestOrderingName());
    }

    @Test
    void countLimitAndSmartSelectionFirst() throws Exception {
        TestOrchestrationOptions options = new ObjectMapper().readValue(
                "{\"abortBuildOnFailure\":{\"enabled\":true,\"maxFailures\":3},\"rerunPreviouslyFailed\":true,"
                        + "\"runSmartSelection\":{\"enabled\":true},\"unknownOption\":1}",
                TestOrchestrationOptions.class);

        assertFalse(options.isMaxFailuresPercentageMode());
        assertEquals(3.0, options.getMaxFailures());
        assertEquals("runSmartSelection", options.getTestOrderingName());
    }
}
