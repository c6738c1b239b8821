package com.browserstack.testOps;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.browserstack.config.YmlFixture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestUtilsTest {
    private static final String NAME = RequestUtils.class.getName();

    @TempDir
    Path dir;

    // A proxy whose port can't be used is logged and the clients are built without it, so the
    // requests can still be made.
    @Test
    void clientsAreBuiltWhenTheProxyPortIsOutOfRange() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\nhttpProxy: http://127.0.0.1:99999\n");
        // RequestUtils builds its clients once, when its class is first initialised: a fresh copy
        // of the class is initialised with this configuration.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(NAME)) {
                    return super.loadClass(className, resolve);
                }
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    if (loaded == null) {
                        byte[] bytes = readClass();
                        loaded = defineClass(className, bytes, 0, bytes.length);
                    }
                    return loaded;
                }
            }
        };
        assertDoesNotThrow(() -> Class.forName(NAME, true, loader));
    }

    private static byte[] readClass() {
        try (InputStream in = RequestUtilsTest.class.getClassLoader().getResourceAsStream(NAME.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
