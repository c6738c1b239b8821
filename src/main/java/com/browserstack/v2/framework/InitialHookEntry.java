/*
 * Seeds a hook's data map with a fresh random hook id, the default result and the current local
 * start time as text. It also adds an empty log list, empty custom tags, and the given hook name
 * and test file path.
 */
package com.browserstack.v2.framework;

import com.browserstack.v2.framework.constants.TestFrameworkConstants;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class InitialHookEntry extends HashMap<String, Object> {

    InitialHookEntry(Junit5Framework junit5Framework, String hookName, String testFilePath) {
        put("key", hookName);
        put(TestFrameworkConstants.KEY_HOOK_ID, UUID.randomUUID().toString());
        put(TestFrameworkConstants.KEY_HOOK_RESULT, TestFrameworkConstants.DEFAULT_HOOK_RESULT);
        put(TestFrameworkConstants.KEY_EVENT_STARTED_AT, LocalDateTime.now().toString());
        put(TestFrameworkConstants.KEY_HOOK_LOGS, new ArrayList<>());
        put(TestFrameworkConstants.KEY_HOOK_NAME, hookName);
        put(TestFrameworkConstants.KEY_CUSTOM_TAGS, new HashMap<>());
        put(TestFrameworkConstants.KEY_TEST_FILE_PATH, testFilePath);
        // The location starts as an empty string rather than being left out, so the key is present
        // from creation.
        put(TestFrameworkConstants.KEY_TEST_LOCATION, "");
    }
}
