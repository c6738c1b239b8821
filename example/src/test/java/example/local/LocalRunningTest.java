package example.local;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The tunnel binary (the BrowserStackLocal stand-in) is up while the tests run: its log names the
 * start, with the local identifier of the yml, by a process that is still alive. Its stop, at the end
 * of the run, follows in the same log.
 */
public class LocalRunningTest {

    /**
     * Captures the digits of the "pid" field, e.g. "pid":4242 gives 4242.
     */
    private static final Pattern PID = Pattern.compile("\"pid\":(\\d+)");

    @Test
    public void localIsRunningDuringTheTests() throws Exception {
        String log = System.getenv("BROWSERSTACK_LOCAL_STUB_LOG");
        Assert.assertNotNull(log, "BROWSERSTACK_LOCAL_STUB_LOG not set");
        List<String> lines = Files.readAllLines(Paths.get(log));
        String start = null;
        // Keeps the last start line, so after a restart the newest start is checked.
        for (String line : lines) {
            if (line.contains("\"event\":\"start\"")) {
                start = line;
            }
        }
        Assert.assertNotNull(start, "no start in " + log + ": " + lines);
        Assert.assertTrue(start.contains("\"localIdentifier\":\"example-local\""), start);
        Matcher pid = PID.matcher(start);
        Assert.assertTrue(pid.find(), start);
        // A pid with no live process gives an empty Optional, which counts as not running.
        Assert.assertTrue(ProcessHandle.of(Long.parseLong(pid.group(1))).map(ProcessHandle::isAlive).orElse(false),
                "the tunnel process " + pid.group(1) + " is not running");
    }
}
