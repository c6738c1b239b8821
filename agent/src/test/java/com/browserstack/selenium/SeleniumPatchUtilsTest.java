package com.browserstack.selenium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtNewMethod;

import com.browserstack.config.YmlFixture;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeleniumPatchUtilsTest {
    @TempDir
    Path dir;

    // A capability map with whole and decimal numbers becomes source that compiles and rebuilds
    // the same map.
    @Test
    void numbersInOptionsCompileWithTheirValues() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        HashMap<String, Object> options = new HashMap<>();
        options.put("ratio", 1.5);
        options.put("count", 2);
        String source = SeleniumPatchUtils.parseOptionsToInjectInBuilder("caps", options, new StringBuilder());

        CtClass generated = new ClassPool(true).makeClass("com.browserstack.selenium.GeneratedOptions");
        generated.addMethod(CtNewMethod.make("public static Object build() {\n" + source + " return capsoptionsMap; }", generated));
        Map<?, ?> built = (Map<?, ?>) generated.toClass(SeleniumPatchUtilsTest.class).getMethod("build").invoke(null);
        assertEquals(Map.of("ratio", 1.5, "count", 2), built);
    }
}
