package com.browserstack.junit5;

import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtMethod;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.YmlFixture;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JunitPatchUtilsTest {
    @TempDir
    Path dir;

    // The generated source is compiled into the JUnit classes on the test class path, at the
    // places the transformer puts it, once for each version branch of the generators.
    @Test
    void patchSourceCompilesIntoTheJupiterClasses() throws Exception {
        BrowserStackConfig config = YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        for (String version : new String[] {"5.14.5", "5.4.0", "5.2.0"}) {
            config.setJunit5Version(version);
            ClassPool pool = new ClassPool(true);

            CtClass adapter = pool.get("org.junit.platform.launcher.core.ExecutionListenerAdapter");
            adapter.getDeclaredMethod("executionStarted").insertBefore(JunitPatchUtils.getExecutionStartedPatch("testDescriptor"));
            adapter.getDeclaredMethod("executionFinished").insertBefore(wrap(JunitPatchUtils.getExecutionFinishedPatch(false, "testDescriptor")));

            CtMethod execute = pool.get("org.junit.jupiter.engine.descriptor.TestMethodTestDescriptor")
                    .getMethod("execute", JunitPatchUtils.EXECUTE_METHOD_SIGNATURE);
            execute.insertBefore(JunitPatchUtils.getAbortBuildOnFailurePatch());
            execute.insertBefore(wrap(JunitPatchUtils.getExecutionStartedPatch("this")));
            execute.insertAfter(wrap(JunitPatchUtils.getTestRetryPatch()));
            execute.insertAfter(wrap(JunitPatchUtils.getExecutionFinishedPatch(true, "this")), true);
            execute.addCatch(JunitPatchUtils.getHookFailCatchCode(), pool.get("java.lang.Throwable"));

            pool.get("org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder").getDeclaredMethod("build")
                    .insertBefore(JunitPatchUtils.getRerunTestsPatchCode(new String[] {"[engine:junit-jupiter]/[class:a.BTest]/[method:c()]"}));
        }
    }

    private static String wrap(String source) {
        return "try {\n" + source + "} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n";
    }
}
