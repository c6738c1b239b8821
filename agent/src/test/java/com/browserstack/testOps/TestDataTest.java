package com.browserstack.testOps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TestDataTest {
    static class SoftAssertionException extends RuntimeException {
        SoftAssertionException(String message) {
            super(message);
        }
    }

    @Test
    void failureIsReportedWithItsTypeAndBacktrace() {
        TestData test = new TestData();
        test.setStartedAt(Instant.ofEpochMilli(1000));
        test.setFinishedAt(Instant.ofEpochMilli(1250));
        test.stop(Result.failed(new SoftAssertionException("expected 2")));

        Map<String, Object> details = test.resultDetails();
        assertEquals("failed", details.get("result"));
        assertEquals(250L, details.get("duration_in_ms"));
        assertEquals("AssertionError", details.get("failure_type"));
        String backtrace = (String) ((Map<?, ?>) ((List<?>) details.get("failure")).get(0)).get("backtrace");
        assertTrue(backtrace.startsWith(SoftAssertionException.class.getName() + ": expected 2\n"), backtrace);
        assertTrue(backtrace.contains("failureIsReportedWithItsTypeAndBacktrace"), backtrace);
    }

    @Test
    void otherErrorsAreUnhandledAndPassesCarryNoFailure() {
        assertEquals("UnhandledError", Result.failed(new IllegalStateException("boom")).failureType());

        TestData passed = new TestData();
        passed.stop(Result.passed());
        Map<String, Object> details = passed.resultDetails();
        assertEquals("passed", details.get("result"));
        assertFalse(details.containsKey("failure") || details.containsKey("failure_type"));
    }
}
