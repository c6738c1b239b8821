package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.YmlFixture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openqa.selenium.remote.http.ClientConfig;

class DriverServiceTransformerTest {
    private static final String JDK_CLIENT_PACKAGE = "org.openqa.selenium.remote.http.jdk.";

    @TempDir
    Path dir;

    // With a proxy that needs a password, the JDK HTTP client that Selenium builds is given the
    // proxy authenticator.
    @Test
    void jdkHttpClientGetsTheProxyAuthenticator() throws Exception {
        BrowserStackConfig config = YmlFixture.load(dir,
                "userName: someone\naccessKey: secret\nhttpProxy: http://user:pass@127.0.0.1:3128\n");
        config.setSeleniumVersion("4.25.0");
        DriverServiceTransformer transformer = new DriverServiceTransformer();
        transformer.init(config);
        String name = JDK_CLIENT_PACKAGE + "JdkHttpClient";
        byte[] patched = transformer.transform(getClass().getClassLoader(), name.replace('.', '/'), null, null, readClass(name));

        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.startsWith(JDK_CLIENT_PACKAGE)) {
                    return super.loadClass(className, resolve);
                }
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    if (loaded == null) {
                        byte[] bytes = className.equals(name) ? patched : readClass(className);
                        loaded = defineClass(className, bytes, 0, bytes.length);
                    }
                    return loaded;
                }
            }
        };
        Constructor<?> constructor = loader.loadClass(name).getDeclaredConstructor(ClientConfig.class);
        constructor.setAccessible(true);
        Object client = constructor.newInstance(ClientConfig.defaultConfig().baseUrl(new URL("http://localhost:4444/wd/hub")));
        Field httpClient = client.getClass().getDeclaredField("client");
        httpClient.setAccessible(true);
        assertTrue(((java.net.http.HttpClient) httpClient.get(client)).authenticator().isPresent());
    }

    private static byte[] readClass(String name) {
        try (InputStream in = DriverServiceTransformerTest.class.getClassLoader()
                .getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
