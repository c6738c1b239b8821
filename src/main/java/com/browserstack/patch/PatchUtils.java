package com.browserstack.patch;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

/**
 * Holds the logger that source inserted into third-party classes writes to, as
 * com.browserstack.patch.PatchUtils.LOGGER.
 */
public class PatchUtils {
    /**
     * Public and static so inserted code, compiled in another class, can reach it by its full
     * name.
     */
    public static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(PatchUtils.class);
}
