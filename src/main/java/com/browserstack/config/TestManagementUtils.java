package com.browserstack.config;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.Map;

/**
 * Utility methods for Test Management related configuration parsing and
 * precedence resolution.
 */
public final class TestManagementUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestManagementUtils.class);

    private TestManagementUtils() {
        // Utility class; prevent instantiation
    }

    /**
     * Normalizes a testPlanId value to either a trimmed, non-empty String or null.
     */
    public static String normalizeTestPlanId(Object value) {
        // Non-String values such as numbers give null, so a numeric id is ignored rather than
        // converted.
        if (!(value instanceof String)) {
            return null;
        }
        String trimmed = ((String) value).trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Reads testPlanId from CLI-like args supporting both forms:
     * - with value: "--flag value" or "--flag=value"
     * - valueless flag: "--flag" (returns null)
     */
    public static String readTestPlanIdFromCliArgs(String[] args) {
        if (args == null) {
            return null;
        }
        // The flag must match exactly. The first occurrence wins, and a following argument that
        // starts with "--" counts as no value. For example "--flag --x" gives null, and "--flag="
        // gives null.
        final String flag = "--browserstack.testManagementOptions.testPlanId";
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg == null) {
                continue;
            }
            if (arg.equals(flag)) {
                String next = (i + 1) < args.length ? args[i + 1] : null;
                boolean valueMissing = next == null || next.startsWith("--");
                return valueMissing ? null : next;
            }
            if (arg.startsWith(flag + "=")) {
                String candidate = arg.substring((flag + "=").length());
                return candidate.isEmpty() ? null : candidate;
            }
        }
        return null;
    }

    /**
     * Reads testPlanId with precedence: browserstackConfig > fallback
     */
    public static String readTestPlanIdFromConfig(Map<String, Object> browserstackConfig, Object fallback) {
        if (browserstackConfig != null) {
            Object fromConfig = browserstackConfig.get("testPlanId");
            String normalized = normalizeTestPlanId(fromConfig);
            if (normalized != null) {
                return normalized;
            }
        }
        return normalizeTestPlanId(fallback);
    }

    /**
     * Resolves testPlanId with precedence:
     * capability (testPlanId) > CLI args > bstackOptions (testPlanId) > browserstackConfig > 
     * capabilities.browserstack.testPlanId.
     * Returns null if not present or any unexpected error occurs.
     */
    public static String resolveTestPlanId(
            String[] args,
            String capabilityTestPlanId,
            String bstackOptionsTestPlanId,
            Map<String, Object> browserstackConfig,
            Object capabilitiesBrowserstackTestPlanId) {
        // Each source is trimmed and blank values are skipped. For example, capability " " with
        // CLI "42" resolves to "42". Any throwable gives null instead of failing the session.
        try {
            // 1) capability-level overrides all
            String fromCapability = normalizeTestPlanId(capabilityTestPlanId);
            if (fromCapability != null) {
                return fromCapability;
            }

            // 2) CLI args
            String fromCliArgs = normalizeTestPlanId(readTestPlanIdFromCliArgs(args));
            if (fromCliArgs != null) {
                return fromCliArgs;
            }

            // 3) bstack:options
            String fromBstackOptions = normalizeTestPlanId(bstackOptionsTestPlanId);
            if (fromBstackOptions != null) {
                return fromBstackOptions;
            }

            // 4) browserstack config
            String fromConfig = readTestPlanIdFromConfig(browserstackConfig, capabilitiesBrowserstackTestPlanId);
            return fromConfig;
        } catch (Throwable t) {
            logger.debug("Failed to resolve testPlanId, ignoring: {}", t.toString());
            return null;
        }
    }
}
