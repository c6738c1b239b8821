package example.courgette;

import courgette.api.CourgetteOptions;
import courgette.api.CourgetteRunLevel;
import courgette.api.CourgetteTestOutput;
import courgette.api.CucumberOptions;
import courgette.api.testng.TestNGCourgette;
import org.testng.annotations.Test;

/** Runs features/courgette through Courgette: each feature in its own child JVM. */
@Test
@CourgetteOptions(
        threads = 1,
        runLevel = CourgetteRunLevel.FEATURE,
        testOutput = CourgetteTestOutput.CONSOLE,
        reportTargetDir = "courgette-report",
        cucumberOptions = @CucumberOptions(
                // relative to the working directory, target/courgette-run: Courgette reads the feature files from disk
                features = "../../src/test/resources/features/courgette",
                glue = "example.cucumber.steps",
                publish = false))
public class RunCourgetteTest extends TestNGCourgette {
}
