/*
 * Defines the string keys used to read and write per-test data on framework instances, plus
 * default result values, event kinds and a hook-name pattern; the fields are static but not final.
 */
package com.browserstack.v2.framework.constants;

public class TestFrameworkConstants {
  /**
   * getTrackedInstance overwrites this key with a fresh random UUID and removes
   * KEY_SESSION_EMITTED when it copies an instance for another thread.
   */
  public static String KEY_TEST_UUID = "test_uuid";
  public static String KEY_SESSION_EMITTED = "session_integration_emitted";

  public static String KEY_TEST_SKIP_REPORTED = "test_skip_reported";
  public static String KEY_TEST_ID = "test_id";
  public static String KEY_TEST_NAME = "test_name";
  public static String KEY_TEST_FILE_PATH = "test_file_path";
  public static String KEY_TEST_TAGS = "test_tags";
  public static String KEY_TEST_RESULT = "test_result";
  public static String KEY_TEST_RETRY_OF = "retry_of";
  public static String KEY_TEST_RESULT_AT = "test_result_at";
  public static String KEY_TEST_STARTED_AT = "test_started_at";
  public static String KEY_TEST_ENDED_AT = "test_ended_at";
  public static String KEY_TEST_LOCATION = "test_location";
  public static String KEY_TEST_SCOPE = "test_scope";
  public static String KEY_TEST_SCOPES = "test_scopes";
  public static String KEY_TEST_FRAMEWORK_NAME = "test_framework_name";
  public static String KEY_TEST_FRAMEWORK_VERSION = "test_framework_version";
  public static String KEY_TEST_CODE = "test_code";
  public static String KEY_TEST_RERUN_NAME = "test_rerun_name";
  /**
   * Same string as AutomationFrameworkConstants.KEY_PLATFORM_INDEX.
   */
  public static String KEY_PLATFORM_INDEX = "platform_index";
  public static String KEY_CUCUMBER_DRIVEN_SCENARIO = "cucumber_driven_scenario";
  public static String KEY_TEST_FAILURE = "test_failure";
  public static String KEY_TEST_FAILURE_TYPE = "test_failure_type";
  public static String KEY_TEST_FAILURE_REASON = "test_failure_reason";
  public static String KEY_TEST_LOGS = "test_logs";
  public static String KEY_TEST_META = "test_meta";
  /**
   * These session keys carry a test_ prefix in their values though their names do not, for example
   * KEY_SESSION_NAME is test_session_name.
   */
  public static String KEY_SESSION_NAME = "test_session_name";
  public static String KEY_SESSION_NAME_MARKED = "test_session_name_marked";
  public static String KEY_SESSION_STATUS_MARKED = "test_session_status_marked";
  /**
   * The value is custom_metadata despite the field's name.
   */
  public static String KEY_CUSTOM_TAGS = "custom_metadata";
  public static String KEY_AUTOMATE_SESSION_NAME = "automate_session_name";

  public static String KEY_EVENT_STARTED_AT = "event_started_at";
  public static String KEY_EVENT_ENDED_AT = "event_ended_at";

  public static String KEY_HOOK_ID = "hook_id";
  public static String KEY_HOOK_RESULT = "hook_result";
  public static String KEY_HOOK_LOGS = "hook_logs";
  public static String KEY_HOOK_NAME = "hook_name";

  public static String KEY_STEP_ID = "step_id";
  public static String KEY_STEP_NAME = "step_name";
  public static String KEY_STEP_RESULT = "step_result";
  public static String KEY_STEP_FAILURE_REASON = "step_failure_reason";
  public static String KEY_STEP_STARTED_AT = "step_started_at";
  public static String KEY_STEP_ENDED_AT = "step_ended_at";


  public static String KEY_ACCUMULATED_SESSION_STATUS = "accumulated_session_status";

  public static String KEY_ACCUMULATED_ERROR_MESSAGES = "accumulated_error_messages";

  /**
   * Test and hook results share the same default, pending.
   */
  public static String DEFAULT_TEST_RESULT = "pending";
  public static String DEFAULT_HOOK_RESULT = "pending";

  /**
   * Kind values are uppercase with underscores, unlike the snake_case keys.
   */
  public static String KIND_SCREENSHOT = "TEST_SCREENSHOT";
  public static String KIND_LOG = "TEST_LOG";

  /**
   * Anchored at the start and checks only the prefix: BEFORE_ALL and AFTER_EACH match,
   * TEST_BEFORE_ALL does not.
   */
  public static String HOOK_REGEX = "^(BEFORE_|AFTER_)";
}
