Feature: Page title with Serenity
  A page opened in the browser shows the title it was given.

  Scenario: The title matches under Serenity
    Given the example page is open
    When I read the page title
    Then the title is "Example page"
