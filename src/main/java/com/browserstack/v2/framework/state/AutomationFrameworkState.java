package com.browserstack.v2.framework.state;

/**
 * Phase in the life cycle of a driver or page. Each constant carries an explicit integer, as in
 * TestFrameworkState, so new states must take an unused number.
 */
public enum AutomationFrameworkState {
  NONE(0),
  CREATE(1),
  EXECUTE(2),
  QUIT(3),
  DISPATCH(4);

  private final int value;

  /**
   * The explicit value does not follow declaration order, so reordering the constants keeps every
   * getValue result.
   */
  AutomationFrameworkState(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

  @Override
  public final String toString() {
    return "AutomationFrameworkState." + name();
  }
}
