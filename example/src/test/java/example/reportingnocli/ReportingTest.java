package example.reportingnocli;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Reported by the agent's own reporting client (the CLI is off in this run): the collector stand-in
 * gets the build start, both tests' events, and the build stop. One test fails on purpose, so a
 * failed result reaches it too.
 */
public class ReportingTest {

    @Test
    public void passingTestIsReported() {
        // "reporting" has 9 characters, so this always passes.
        Assert.assertEquals("reporting".length(), 9);
    }

    @Test
    public void failingTestIsReported() {
        // Always fails, so a failed result reaches the collector.
        Assert.fail("fails on purpose: the failed result is reported to the collector stand-in");
    }
}
