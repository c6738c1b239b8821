package com.browserstack.v2.framework.state;

/**
 * Position of a tracked event relative to the framework call: PRE runs before it, POST after it.
 * The name travels to the CLI as the hook state ("PRE" / "POST").
 */
public enum HookState {
  /**
   * Renaming a constant changes the string sent to the CLI and every hook registry key.
   */
  NONE,
  PRE,
  POST
}
