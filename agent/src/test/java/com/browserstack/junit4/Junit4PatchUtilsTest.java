package com.browserstack.junit4;

import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtClass;

import org.junit.jupiter.api.Test;

class Junit4PatchUtilsTest {
    // The generated source is compiled into JUnit 4.13.2 (the test class path) at the places the
    // transformer puts it; the display-name branch for JUnit up to 4.8 compiles against it too.
    @Test
    void patchSourceCompilesIntoTheJunit4Classes() throws Exception {
        for (boolean uptoJunit4_8 : new boolean[] {false, true}) {
            ClassPool pool = new ClassPool(true);
            CtClass notifier = pool.get("org.junit.runner.notification.RunNotifier");
            notifier.getDeclaredMethod("fireTestStarted").insertBefore(Junit4PatchUtils.getJunit4PatchForTest(uptoJunit4_8)
                    + "  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ");
            notifier.getDeclaredMethod("fireTestFailure").insertBefore(Junit4PatchUtils.getPatchForFailedTest(uptoJunit4_8)
                    + "  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
            notifier.getDeclaredMethod("fireTestIgnored").insertBefore(Junit4PatchUtils.getPatchForIgnoredTest(uptoJunit4_8)
                    + "  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
            notifier.getDeclaredMethod("fireTestAssumptionFailed").insertBefore(Junit4PatchUtils.getPatchForAssumptionFailure(uptoJunit4_8)
                    + "  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
        }
        ClassPool pool = new ClassPool(true);
        pool.get("org.junit.runners.Parameterized$RunnersFactory").getDeclaredMethod("createRunnersForParameters")
                .insertAfter(Junit4PatchUtils.getPatchForParameterizedTest("4.13.2"));
        pool.get("org.junit.runners.model.FrameworkMethod").getDeclaredMethod("invokeExplosively")
                .addCatch(Junit4PatchUtils.getHookFailCatchCode(false), pool.get("java.lang.Throwable"));
    }
}
