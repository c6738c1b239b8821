package example.cucumber.junit5;

import static io.cucumber.junit.platform.engine.Constants.GLUE_PROPERTY_NAME;

import org.junit.platform.suite.api.ConfigurationParameter;
import org.junit.platform.suite.api.IncludeEngines;
import org.junit.platform.suite.api.SelectPackages;
import org.junit.platform.suite.api.Suite;

/** Runs features/cucumber through cucumber-junit-platform-engine. */
@Suite
@IncludeEngines("cucumber")
@SelectPackages("features.cucumber")
@ConfigurationParameter(key = GLUE_PROPERTY_NAME, value = "example.cucumber.steps")
public class RunCucumberJunit5Test {
}
