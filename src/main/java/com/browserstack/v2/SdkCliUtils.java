package com.browserstack.v2;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Helpers shared by the CLI layer: observer registry keys, the reporting dashboard link and a
 * writable working directory.
 */
public final class SdkCliUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SdkCliUtils.class);

    private static final String O11Y_BUILD_URL = "https://observability.browserstack.com/builds/";

    private SdkCliUtils() {
    }

    /**
     * Key under which observers of a test framework state and hook state are registered. The
     * state's toString carries its enum type ("TestFrameworkState.TEST"), so it never collides
     * with an automation state of the same name.
     */
    public static String getHookRegistryKey(TestFrameworkState testFrameworkState, HookState hookState) {
        return testFrameworkState + ":" + hookState.name();
    }

    /**
     * For example EXECUTE with POST gives "AutomationFrameworkState.EXECUTE:POST", because that
     * enum's toString adds its type name. A null hookState throws a NullPointerException from
     * name().
     */
    public static String getHookRegistryKey(AutomationFrameworkState automationFrameworkState, HookState hookState) {
        return automationFrameworkState + ":" + hookState.name();
    }

    /**
     * The line printed at the end of the run that points to the build's report; null without a
     * build id.
     */
    public static String getO11yBuildLink(String buildHashedId) {
        if (UtilityMethods.isNullOrEmpty(buildHashedId)) {
            return null;
        }
        return "View build on Test Reporting and Analytics dashboard: " + O11Y_BUILD_URL + buildHashedId;
    }

    /**
     * First usable base directory, in the order ~/.browserstack, user.dir, java.io.tmpdir: it must
     * exist (or be created) and be writable. Null when none is.
     */
    public static String getWritableDir() {
        String[] candidates = new String[] {
            Paths.get(UtilityMethods.homedir(), ".browserstack").toString(),
            System.getProperty("user.dir"),
            System.getProperty("java.io.tmpdir")
        };
        for (String candidate : candidates) {
            // user.dir or java.io.tmpdir can be unset, and System.getProperty then returns null,
            // so that candidate is skipped.
            if (UtilityMethods.isNullOrEmpty(candidate)) {
                continue;
            }
            try {
                File dir = new File(candidate);
                // mkdirs also creates missing parents. A path that exists as a plain file fails
                // both checks and is skipped.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    continue;
                }
                if (Files.isWritable(dir.toPath())) {
                    // The path is made absolute, so a relative candidate still names a fixed
                    // directory.
                    return dir.getAbsolutePath();
                }
            } catch (Throwable t) {
                // Any failure on one candidate, including a SecurityException, only moves the
                // search to the next candidate.
                logger.debug("getWritableDir: {} is not usable: {}", candidate, t.toString());
            }
        }
        return null;
    }
}
