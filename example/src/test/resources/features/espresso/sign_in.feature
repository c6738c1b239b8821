Feature: Sign in on the device

  Scenario: Signing in
    Given the sign-in screen is shown
    When the user taps OK
    Then the welcome text reads "Welcome"

  Scenario: Greeting the user by name
    Given the sign-in screen is shown
    When the user taps OK
    Then the welcome text reads "Welcome, example-user"
