package example.espresso.junit4;

import example.espresso.DeviceTestRunner;
import org.junit.Assert;
import org.junit.Test;

/**
 * The Espresso-Junit4 run's tests, run by {@link DeviceTestRunner} as on the device: one passes, one
 * fails on purpose. Each clicks in the app, once with Espresso and once with Compose.
 */
public class SignInTest {

    @Test
    public void signsIn() {
        DeviceTestRunner.espressoClick();
        DeviceTestRunner.composeClick();
        // Compares two equal literals, so this test passes whenever both clicks return normally.
        Assert.assertEquals("Welcome", "Welcome");
    }

    @Test
    public void showsTheUserName() {
        DeviceTestRunner.espressoClick();
        DeviceTestRunner.composeClick();
        // Message first, then expected and actual; the two values differ, so this always fails.
        Assert.assertEquals("fails on purpose", "Welcome, example-user", "Welcome");
    }
}
