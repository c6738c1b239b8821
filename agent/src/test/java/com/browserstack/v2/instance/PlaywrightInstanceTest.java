/*
 * Checks that PlaywrightInstance.markSessionStatus still reports a failed status through the
 * page's evaluate call when the reason is null.
 */
package com.browserstack.v2.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.YmlFixture;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.microsoft.playwright.Page;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaywrightInstanceTest {
    @TempDir
    Path dir;

    // A failed test whose error has no message still marks the remote session failed.
    @Test
    void failedStatusWithoutReasonIsSentAsFailed() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        List<Object> evaluated = new ArrayList<>();
        // A dynamic proxy stands in for the Playwright Page. Every method returns null, and each
        // evaluate call records its second argument, the payload handed to the page script, so the
        // test can inspect what was sent.
        Page page = (Page) Proxy.newProxyInstance(Page.class.getClassLoader(), new Class<?>[] {Page.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("evaluate")) {
                        evaluated.add(args[1]);
                    }
                    return null;
                });
        // The YAML fixture loaded above provides the credentials, and the instance is built with a
        // fresh tracking context and the NONE framework state.
        PlaywrightInstance instance = new PlaywrightInstance(TrackedInstance.createContext("playwright-test"), "playwright", "1.52.0",
                AutomationFrameworkState.NONE);
        instance.markSessionStatus(null, "failed", page);
        // Exactly one evaluate call is expected, and its payload's string form must hold the JSON
        // pair status failed, so the null reason must neither suppress the call nor change the
        // status.
        assertEquals(1, evaluated.size());
        assertTrue(evaluated.get(0).toString().contains("\"status\":\"failed\""));
    }
}
