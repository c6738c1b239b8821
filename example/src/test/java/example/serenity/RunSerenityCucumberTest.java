package example.serenity;

import static io.cucumber.junit.platform.engine.Constants.GLUE_PROPERTY_NAME;
import static io.cucumber.junit.platform.engine.Constants.PLUGIN_PROPERTY_NAME;

import org.junit.platform.suite.api.ConfigurationParameter;
import org.junit.platform.suite.api.IncludeEngines;
import org.junit.platform.suite.api.SelectPackages;
import org.junit.platform.suite.api.Suite;

/**
 * Runs features/serenity through cucumber-junit-platform-engine with Serenity's Cucumber reporter
 * (serenity-cucumber), which drives Serenity's StepEventBus.
 */
@Suite
@IncludeEngines("cucumber")
@SelectPackages("features.serenity")
@ConfigurationParameter(key = GLUE_PROPERTY_NAME, value = "example.cucumber.steps")
@ConfigurationParameter(key = PLUGIN_PROPERTY_NAME, value = "io.cucumber.core.plugin.SerenityReporterParallel")
public class RunSerenityCucumberTest {
}
