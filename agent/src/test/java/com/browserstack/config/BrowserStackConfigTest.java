package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserStackConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void clearProperties() {
        System.clearProperty("browserstack.buildName");
        System.clearProperty("BS_TEST_ACCESS_KEY");
    }

    @Test
    void ymlWithTwoPlatformsGivesBothPlatforms() throws Exception {
        BrowserStackConfig config = YmlFixture.load(dir, String.join("\n",
                "userName: someone",
                "accessKey: secret",
                "platforms:",
                "  - os: Windows",
                "    osVersion: 11",
                "    browserName: chrome",
                "    browserVersion: latest",
                "  - deviceName: Samsung Galaxy S22",
                "    platformVersion: 12.0",
                "    browserName: samsung",
                ""));

        List<Platform> platforms = config.getPlatforms();
        assertEquals(2, platforms.size());
        assertEquals("Windows, 11, chrome, latest", platforms.get(0).getPlatformString());
        assertEquals("chrome", platforms.get(0).getPlatformCaps().get("browserName"));
        assertEquals("Samsung Galaxy S22", platforms.get(1).getDevice());
        assertEquals("Samsung Galaxy S22, 12.0, samsung", platforms.get(1).getPlatformString());
    }

    // The yml value loses to the environment, which loses to a -D option: the surefire run sets
    // BROWSERSTACK_PROJECT_NAME and BROWSERSTACK_BUILD_NAME.
    @Test
    void environmentOverridesYmlAndSystemPropertyOverridesEnvironment() throws Exception {
        System.setProperty("browserstack.buildName", "build-from-cli");
        BrowserStackConfig config = YmlFixture.load(dir, String.join("\n",
                "userName: someone",
                "accessKey: secret",
                "projectName: project-from-yml",
                "buildName: build-from-yml",
                ""));

        assertEquals("project-from-env", config.getCapabilities().get("projectName"));
        assertEquals("build-from-cli", config.getCapabilities().get("buildName"));
    }

    @Test
    void placeholdersAreFilledFromSystemProperties() throws Exception {
        System.setProperty("BS_TEST_ACCESS_KEY", "key-from-property");
        BrowserStackConfig config = YmlFixture.load(dir, "userName: someone\naccessKey: ${BS_TEST_ACCESS_KEY}\n");

        assertEquals("key-from-property", config.getAccessKey());
    }

    @Test
    void localOptionsTakeTheirCanonicalNamesWhenLocalIsOn() throws Exception {
        BrowserStackConfig config = YmlFixture.load(dir, String.join("\n",
                "userName: someone",
                "accessKey: secret",
                "browserstackLocal: true",
                "browserStackLocalOptions:",
                "  local-identifier: run-1",
                "  forcelocal: true",
                ""));

        assertEquals(Map.of("localIdentifier", "run-1", "forceLocal", "true"), config.getBrowserStackLocalOptions());
    }

    @Test
    void plainJunitFrameworkIsTakenAsJunit5() throws Exception {
        BrowserStackConfig config = YmlFixture.load(dir, "userName: someone\naccessKey: secret\nframework: junit\n");

        assertEquals("junit5", config.getFramework());
    }
}
