Feature: Page title
  A page opened in the browser shows the title it was given.

  Scenario: The title matches
    Given the example page is open
    When I read the page title
    Then the title is "Example page"

  Scenario: The title does not match
    Given the example page is open
    When I read the page title
    Then the title is "Another page"
