package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.YmlFixture;
import com.browserstack.utils.BrowserStackSDKException;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserStackJavaAgentTest {
    @TempDir
    Path dir;

    // The start-up catches this exception and exits the JVM; here initializeConfig is called
    // directly, so only the check itself runs.
    @Test
    void configWithoutUserNameIsRefused() throws Exception {
        YmlFixture.load(dir, "accessKey: secret\n");
        Method initializeConfig = BrowserStackJavaAgent.class.getDeclaredMethod("initializeConfig", Instrumentation.class);
        initializeConfig.setAccessible(true);

        InvocationTargetException thrown = assertThrows(InvocationTargetException.class,
                () -> initializeConfig.invoke(null, (Instrumentation) null));
        assertInstanceOf(BrowserStackSDKException.class, thrown.getCause());
    }

    @Test
    void reportPathStaysInsideItsDirectory() throws Exception {
        Method resolve = BrowserStackJavaAgent.class.getDeclaredMethod("resolveReportPath", String.class, String.class);
        resolve.setAccessible(true);
        Path base = Files.createDirectories(dir.resolve("reports"));
        Files.createSymbolicLink(base.resolve("link.json"), Files.createFile(dir.resolve("outside.json")));

        assertEquals(base.toRealPath().resolve("0.json").toString(), resolve.invoke(null, base.toString(), "0.json"));
        assertNull(resolve.invoke(null, base.toString(), "../0.json"));
        assertNull(resolve.invoke(null, base.toString(), "sub/0.json"));
        assertNull(resolve.invoke(null, base.toString(), dir.resolve("0.json").toString()));
        assertNull(resolve.invoke(null, base.toString(), "link.json"));
    }

    // A platform whose child JVM cannot even start counts as failed, so the run does not end green.
    @Test
    void platformThatCannotStartFailsTheRun() throws Exception {
        BrowserStackConfig config = YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        new CustomRunner(new String[] {dir.resolve("no-such-java").toString()}, "1", null, null, null, null, null, null).run();
        assertEquals(1, config.getExitCodeList());
    }
}
