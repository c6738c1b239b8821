package com.browserstack.config;

import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads a browserstack.yml the way the agent does (browserstack.config names it), starting from a
 * fresh configuration each time.
 */
public final class YmlFixture {
    private YmlFixture() {
    }

    public static BrowserStackConfig load(Path dir, String yml) throws Exception {
        Path file = dir.resolve("browserstack.yml");
        Files.writeString(file, yml);
        System.setProperty("browserstack.config", file.toString());
        YamlConfigLoader.getInstance().resetState();
        Field instance = BrowserStackConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UtilityMethods.setBrowserstackEnabled(true);
        return BrowserStackConfig.getInstance();
    }
}
