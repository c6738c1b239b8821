/*
 * Seeds a test's data map with the given framework name and version, a fresh random test UUID, the
 * default result and the current local start time as text. It also adds an empty log list.
 */
package com.browserstack.v2.framework;

import com.browserstack.v2.framework.constants.TestFrameworkConstants;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class InitialTestEntries extends HashMap<String, Object> {

    InitialTestEntries(CucumberJunit5Framework cucumberJunit5Framework, String frameworkName, String frameworkVersion) {
        put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_NAME, frameworkName);
        put(TestFrameworkConstants.KEY_TEST_FRAMEWORK_VERSION, frameworkVersion);
        put(TestFrameworkConstants.KEY_TEST_LOGS, new ArrayList<>());
        // Each entry gets its own new maps for started and finished hooks, so no two tests share
        // these containers.
        put("test_hooks_started", new HashMap<>());
        put("test_hooks_finished", new HashMap<>());
        put(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
        put(TestFrameworkConstants.KEY_TEST_RESULT, TestFrameworkConstants.DEFAULT_TEST_RESULT);
        put(TestFrameworkConstants.KEY_TEST_STARTED_AT, LocalDateTime.now().toString());
    }
}
