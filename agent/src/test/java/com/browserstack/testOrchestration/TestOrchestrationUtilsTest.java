package com.browserstack.testOrchestration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browserstack.shaded.jackson.databind.ObjectMapper;

import com.browserstack.config.YmlFixture;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestOrchestrationUtilsTest {
    @TempDir
    Path dir;

    @Test
    void buildIsAbortedWhenEnoughTestsFailAfterTheirRetries() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        TestOrchestrationUtils utils = TestOrchestrationUtils.getInstance();
        utils.options = new ObjectMapper().readValue("{\"retryTestsOnFailure\":{\"enabled\":true,\"maxRetries\":1},"
                + "\"abortBuildOnFailure\":{\"enabled\":true,\"maxFailures\":2}}", TestOrchestrationOptions.class);
        Field failedTests = TestOrchestrationUtils.class.getDeclaredField("failedTests");
        failedTests.setAccessible(true);
        ((Set<?>) failedTests.get(null)).clear();
        utils.setBuildAbortedOnFailure(false);

        assertTrue(utils.shouldRetry("a"));
        utils.testFailed("a", "a", false);
        assertFalse(utils.shouldRetry("a"));
        utils.testFailed("a", "a", false);
        utils.testFailed("b", "b", false);
        assertEquals(1, utils.getTestFailureCount());
        assertFalse(utils.isBuildAbortedOnFailure());

        utils.testFailed("b", "b", false);
        assertEquals(2, utils.getTestFailureCount());
        assertTrue(utils.isBuildAbortedOnFailure());
        utils.setBuildAbortedOnFailure(false);
    }
}
