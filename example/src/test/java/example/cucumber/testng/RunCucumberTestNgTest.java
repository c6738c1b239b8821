package example.cucumber.testng;

import io.cucumber.testng.AbstractTestNGCucumberTests;
import io.cucumber.testng.CucumberOptions;

/** Runs features/cucumber through cucumber-testng. */
@CucumberOptions(features = "classpath:features/cucumber", glue = "example.cucumber.steps")
public class RunCucumberTestNgTest extends AbstractTestNGCucumberTests {
}
