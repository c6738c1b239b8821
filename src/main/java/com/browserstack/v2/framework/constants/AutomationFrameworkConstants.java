/*
 * Holds the string keys and command names used for automation-session data, all as public static
 * fields that are not final, so any code can reassign them at runtime.
 */
package com.browserstack.v2.framework.constants;

public class AutomationFrameworkConstants {
  /**
   * Names an environment variable, unlike the snake_case data keys below.
   */
  public static String ENV_BROWSERSTACK_PLATFORM_INDEX = "BROWSERSTACK_PLATFORM_INDEX";
  public static String KEY_HUB_URL = "hub_url";
  public static String KEY_FRAMEWORK_SESSION_ID = "framework_session_id";
  public static String KEY_OWNER_TEST_UUID = "owner_test_uuid";
  public static String KEY_REGISTER_STOP = "register_stop";
  public static String KEY_TEST_BOUND = "test_bound";
  public static String KEY_INPUT_CAPABILITIES = "input_capabilities";
  public static String KEY_CAPABILITIES = "capabilities";
  public static String KEY_IS_BROWSERSTACK_HUB = "is_browserstack_hub";
  public static String KEY_STARTED_AT = "started_at";
  public static String KEY_ENDED_AT = "ended_at";
  /**
   * Same string as TestFrameworkConstants.KEY_PLATFORM_INDEX, so both refer to one data key.
   */
  public static String KEY_PLATFORM_INDEX = "platform_index";

  /**
   * Command names are lowercase with no separators, for example w3cexecutescriptasync.
   */
  public static String COMMAND_NEW_SESSION = "newsession";
  public static String COMMAND_GET = "get";
  public static String COMMAND_SCREENSHOT = "screenshot";
  public static String COMMAND_W3C_EXECUTE_SCRIPT = "w3cexecutescript";
  public static String COMMAND_W3C_EXECUTE_SCRIPT_ASYNC = "w3cexecutescriptasync";
  public static String COMMAND_QUIT = "quit";
}
