package com.browserstack.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browserstack.shaded.ch.qos.logback.classic.Level;
import browserstack.shaded.ch.qos.logback.classic.LoggerContext;
import browserstack.shaded.ch.qos.logback.classic.spi.LoggingEvent;

import com.browserstack.config.YmlFixture;
import com.browserstack.utils.UtilityMethods;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedactionTest {
    @TempDir
    Path dir;

    @Test
    void sensitiveJsonKeysAreMaskedAtAnyDepth() {
        String redacted = UtilityMethods.redactForLogging(
                "{\"caps\":{\"browserName\":\"chrome\",\"proxy.password\":\"p1\"},\"list\":[{\"token\":\"t1\"}],\"-localProxyPass\":\"p2\"}");

        assertEquals("{\"caps\":{\"browserName\":\"chrome\",\"proxy.password\":\"****\"},\"list\":[{\"token\":\"****\"}],\"-localProxyPass\":\"****\"}", redacted);
    }

    @Test
    void configuredCredentialsAreMaskedInPlainText() throws Exception {
        YmlFixture.load(dir, "userName: user-7q\naccessKey: key-9z\n");

        assertEquals("hub https://[REDACTED]:[REDACTED]@hub.example/wd/hub",
                UtilityMethods.redactForLogging("hub https://user-7q:key-9z@hub.example/wd/hub"));
    }

    @Test
    void converterMasksSecretsHeldInArguments() {
        LoggerContext context = new LoggerContext();
        LoggingEvent event = new LoggingEvent(getClass().getName(), context.getLogger("t"), Level.INFO,
                "caps {}", null, new Object[] {Map.of("accessKey", "s3cr3t", "browserName", "chrome")});

        String message = new RedactingMessageConverter().convert(event);

        assertFalse(message.contains("s3cr3t"), message);
        assertTrue(message.contains("\"accessKey\":\"****\"") && message.contains("chrome"), message);
    }
}
