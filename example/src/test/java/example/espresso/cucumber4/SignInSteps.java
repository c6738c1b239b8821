package example.espresso.cucumber4;

import example.espresso.DeviceTestRunner;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

/**
 * Steps of features/espresso on Cucumber 4.8.1 (the Espresso-Cucumber-Junit4 run of DeviceTestRunner).
 * Compiled against the project's Cucumber, whose io.cucumber.java.en annotations 4.8.1 has too.
 */
public class SignInSteps {

    @Given("the sign-in screen is shown")
    public void theSignInScreenIsShown() {
    }

    @When("the user taps OK")
    public void theUserTapsOk() {
        DeviceTestRunner.espressoClick();
        DeviceTestRunner.composeClick();
    }

    /**
     * The {string} parameter passes the quoted text without its quotes, as the regex group of the
     * 1.2.6 steps does.
     */
    @Then("the welcome text reads {string}")
    public void theWelcomeTextReads(String text) {
        // Only "Welcome" passes; any other feature text fails the step.
        if (!"Welcome".equals(text)) {
            throw new AssertionError("fails on purpose: the screen reads \"Welcome\", not \"" + text + "\"");
        }
    }
}
