package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;

/**
 * Decides load-testing mode from config, then the environment, then system properties.
 */
public class LoadTestUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(LoadTestUtils.class);

    /**
     * Returns true if we are currently running inside a load testing session.
     * This checks config-first (overrideLoadTesting && !browserstackAutomation) and then
     * falls back to env var / system property override.
     *
     * @return true if load-testing session, false otherwise
     */
    public static boolean isLoadTestingSession() {
        // Config-first check
        try {
            final BrowserStackConfig cfg = BrowserStackConfig.getInstance();
            final Boolean overrideFlagCfg = cfg != null ? cfg.getOverrideLoadTesting() : null;
            final Boolean automationFlagCfg = cfg != null ? cfg.isBStackAutomationEnabled() : null;

            logger.debug("isLoadTestingSession: config.overrideLoadTesting={}", overrideFlagCfg);
            logger.debug("isLoadTestingSession: config.browserstackAutomation(isBstacksessionEnabled)={}", automationFlagCfg);

            // Both flags must be exactly TRUE and FALSE. A null from a missing config or an unset
            // value does not qualify.
            if (Boolean.TRUE.equals(overrideFlagCfg)
                    && Boolean.FALSE.equals(automationFlagCfg)) {
                logger.debug("isLoadTestingSession: returning true based on config (overrideLoadTesting=true AND browserstackAutomation=false)");
                return true;
            }
        } catch (Throwable t) {
            // swallow, but log technical error for visibility
            logger.error("isLoadTestingSession: exception reading config: {}", UtilityMethods.getStackTraceAsString(t));
        }

        // Env var override
        final String envOverride = System.getenv("overrideLoadTesting");
        // Accepts "true" in any case, or "1" after trimming, so " 1 " counts and " true " does
        // not. A set but non-matching env var falls through to the system property.
        if (envOverride != null && ("true".equalsIgnoreCase(envOverride) || "1".equals(envOverride.trim()))) {
            Boolean automationFlag = null;
            try {
                final BrowserStackConfig cfg = BrowserStackConfig.getInstance();
                automationFlag = cfg != null ? cfg.isBStackAutomationEnabled() : null;
            } catch (Throwable t) {
                logger.debug("isLoadTestingSession (env path): config probe failed: {}", UtilityMethods.getStackTraceAsString(t));
            }
            // Even with an override, true needs browserstackAutomation to be exactly FALSE. A null
            // flag or a failed probe gives false.
            final boolean result = Boolean.FALSE.equals(automationFlag);
            logger.debug("isLoadTestingSession: env override detected (overrideLoadTesting={}), browserstackAutomation={} -> {}", envOverride, automationFlag, result);
            return result;
        }

        // System property fallback
        final String sysOverride = System.getProperty("overrideLoadTesting");
        if (sysOverride != null && ("true".equalsIgnoreCase(sysOverride) || "1".equals(sysOverride.trim()))) {
            Boolean automationFlag = null;
            try {
                final BrowserStackConfig cfg = BrowserStackConfig.getInstance();
                automationFlag = cfg != null ? cfg.isBStackAutomationEnabled() : null;
            } catch (Throwable t) {
                logger.debug("isLoadTestingSession (system property path): config probe failed: {}", UtilityMethods.getStackTraceAsString(t));
            }
            final boolean result = Boolean.FALSE.equals(automationFlag);
            logger.debug("isLoadTestingSession: system property override requested, browserstackAutomation={} -> {}", automationFlag, result);
            return result;
        }

        logger.debug("isLoadTestingSession: no env/system override and config did not qualify -> false");
        return false;
    }

    /**
     * Returns the LTS session ID (BROWSERSTACK_LTS_SESSION_ID) from the environment,
     * falling back to the system property of the same name.
     * Returns empty string if neither is set.
     *
     * @return the LTS session ID, or empty string if not set
     */
    public static String getLtsSessionId() {
        String val = System.getenv("BROWSERSTACK_LTS_SESSION_ID");
        if (!UtilityMethods.isNullOrEmpty(val)) {
            // Logs only the length, never the ID. The emptiness check runs before trim, so a
            // whitespace-only env value returns "" without consulting the system property.
            logger.debug("getLtsSessionId: using env var (len={})", val.length());
            return val.trim();
        }
        logger.debug("getLtsSessionId: env var not set or empty");

        val = System.getProperty("BROWSERSTACK_LTS_SESSION_ID");
        if (!UtilityMethods.isNullOrEmpty(val)) {
            logger.debug("getLtsSessionId: using system property (len={})", val.length());
            return val.trim();
        }
        logger.debug("getLtsSessionId: system property not set or empty");

        return "";
    }
}
