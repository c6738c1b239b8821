package example.espresso.cucumber1;

import cucumber.api.java.en.Given;
import cucumber.api.java.en.Then;
import cucumber.api.java.en.When;
import example.espresso.DeviceTestRunner;

/**
 * Steps of features/espresso on Cucumber 1.2.6 (the Espresso-Cucumber-Junit4 run of DeviceTestRunner).
 * The project's Cucumber has no cucumber.api package: example/pom.xml compiles this class on its own,
 * against Cucumber 1.2.6.
 */
public class SignInSteps {

    /**
     * Empty on purpose: the step only has to match so the scenario reaches the later steps.
     */
    @Given("^the sign-in screen is shown$")
    public void theSignInScreenIsShown() {
    }

    @When("^the user taps OK$")
    public void theUserTapsOk() {
        DeviceTestRunner.espressoClick();
        DeviceTestRunner.composeClick();
    }

    /**
     * Cucumber 1.2.6 matches by regex; the group captures the quoted text without its quotes.
     */
    @Then("^the welcome text reads \"([^\"]*)\"$")
    public void theWelcomeTextReads(String text) {
        if (!"Welcome".equals(text)) {
            throw new AssertionError("fails on purpose: the screen reads \"Welcome\", not \"" + text + "\"");
        }
    }
}
