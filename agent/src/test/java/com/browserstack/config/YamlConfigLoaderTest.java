package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlConfigLoaderTest {
    @TempDir
    Path dir;

    @Test
    void nearestDirectoryUpwardsWithAConfigFileWinsAndYamlBeforeYml() throws Exception {
        Path start = Files.createDirectories(dir.resolve("project/module/src"));
        Files.writeString(dir.resolve("browserstack.yml"), "");
        Files.writeString(dir.resolve("project/browserstack.yml"), "");
        Files.writeString(dir.resolve("project/browserstack.yaml"), "");

        assertEquals(dir.resolve("project/browserstack.yaml").toFile(),
                YamlConfigLoader.getInstance().getBrowserStackYmlRecursively(start.toString()));
    }

    // In a surefire fork the -D options of the Maven run are in the booter's surefire_ file,
    // which surefire writes with Properties.store; this fork is made to look like one.
    @Test
    void optionsOfASurefireForkAreReadFromItsPropertiesFile() throws Exception {
        Properties options = new Properties();
        options.setProperty("browserstack.app", "bs://a1b2");
        options.setProperty("browserstack.buildName", "nightly #7 = rc");
        Path propertiesFile = dir.resolve("surefire_0-tmp");
        try (Writer out = Files.newBufferedWriter(propertiesFile)) {
            options.store(out, "surefire_0");
        }
        Field commandLine = JavaProperties.class.getDeclaredField("processCommandLine");
        commandLine.setAccessible(true);
        String classPath = System.getProperty("java.class.path");
        Map<String, String> read;
        try {
            System.setProperty("java.class.path", dir.resolve("surefirebooter-1.jar").toString());
            commandLine.set(null, new String[] {"java", "-jar", dir.resolve("surefirebooter-1.jar").toString(),
                    dir.toString(), "jvmRun1", "surefire-1tmp", propertiesFile.toString()});
            YamlConfigLoader.getInstance().resetState();
            read = YamlConfigLoader.getPropertiesFromCLI();
        } finally {
            System.setProperty("java.class.path", classPath);
            commandLine.set(null, null);
            YamlConfigLoader.getInstance().resetState();
        }

        assertEquals("bs://a1b2", read.get("browserstack.app"));
        assertEquals("nightly #7 = rc", read.get("browserstack.buildname"));
    }
}
