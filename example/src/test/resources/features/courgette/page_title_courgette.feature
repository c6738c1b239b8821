Feature: Page title in a Courgette child
  A page opened in the browser shows the title it was given.

  Scenario: The title matches in a Courgette child
    Given the example page is open
    When I read the page title
    Then the title is "Example page"
