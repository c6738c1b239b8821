/*
 * Enumerates the test-framework lifecycle points that the SDK tracks, and pairs each one with a
 * fixed integer code from 0 to 24 that getValue returns.
 */
package com.browserstack.v2.framework.state;

public enum TestFrameworkState {
  NONE(0),
  BEFORE_ALL(1),
  LOG(2),
  SETUP_FIXTURE(3),
  INIT_TEST(4),
  BEFORE_EACH(5),
  AFTER_EACH(6),
  TEST(7),
  STEP(8),
  LOG_REPORT(9),
  AFTER_ALL(10),

  BEFORE_SUITE(11),
  BEFORE_CLASS(12),
  BEFORE_METHOD(13),
  BEFORE_GROUPS(14),
  BEFORE_TEST(15),

  AFTER_SUITE(16),
  AFTER_CLASS(17),
  AFTER_METHOD(18),
  AFTER_GROUPS(19),
  AFTER_TEST(20),

  SCENARIO(21),
  FEATURE(22),
  BEFORE_STEP(23),
  AFTER_STEP(24);

  private final int value;

  TestFrameworkState(int value) {
    this.value = value;
  }

  public final int getValue() {
    return value;
  }

  /**
   * Prefixes the constant name, so BEFORE_ALL prints as TestFrameworkState.BEFORE_ALL.
   */
  @Override
  public final String toString() {
    return "TestFrameworkState." + name();
  }
}
