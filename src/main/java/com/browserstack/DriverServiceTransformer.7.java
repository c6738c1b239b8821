package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.NotFoundException;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class-file transformer that edits test-framework classes in place by inserting Java source
 * through javassist. Class names arrive in slash-separated internal form and are matched
 * case-insensitively.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    private ClassPool classPool;
    private BrowserStackConfig config;
    private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

    /**
     * Each branch patches one Cucumber class. A class that matches no branch is left unchanged.
     * Most injected blocks catch Throwable, so a failing listener never interrupts the framework's
     * own event dispatch.
     */
    private static void applyCucumberPatches(String classNameName, CtMethod[] methods, CtConstructor[] constructors) throws CannotCompileException, NotFoundException {
        String classPath = JavaProperties.getClassPath();
        // This branch applies only when the classpath is known and cucumber-core is older than
        // 4.8.1. If the classpath is null, the check short-circuits and the later branches are
        // tried instead.
        if (classPath != null && UtilityMethods.isComparableVersionSmall(UtilityMethods.getJarVersion(classPath, "cucumber-core"), "4.8.1") && classNameName.equalsIgnoreCase("cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("send")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("try {");
                sb.append("if(event instanceof cucumber.api.event.TestStepStarted) {\n");
                sb.append("cucumber.api.event.TestStepStarted testStepEvent = (cucumber.api.event.TestStepStarted) event;\n");
                sb.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                sb.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                sb.append(" } else if (event instanceof cucumber.api.event.TestStepFinished){ \n");
                sb.append("cucumber.api.event.TestStepFinished testStepEvent = (cucumber.api.event.TestStepFinished) event;\n");
                sb.append("  if(testStepEvent.testStep instanceof cucumber.runner.PickleStepTestStep) {\n");
                sb.append("    cucumber.runner.PickleStepTestStep pickleStepTestStep = (cucumber.runner.PickleStepTestStep) testStepEvent.testStep;\n");
                sb.append("    com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener( testStepEvent.result.getStatus().firstLetterCapitalizedName(), testStepEvent.result.getErrorMessage(), pickleStepTestStep.getStepText());\n");
                sb.append("  }\n");
                sb.append(" }\n");
                // The empty catch keeps a listener failure from stopping the original send, which
                // then runs as usual.
                sb.append("} catch (java.lang.Throwable e) {}");
                String methodSource = sb.toString();
                method.insertBefore(methodSource);
            }
        } else if(classNameName.equalsIgnoreCase("io/cucumber/core/runtime/SynchronizedEventBus")) {
            // Reported before patching, so detection is recorded even if every insertBefore below
            // fails.
            ClientTroubleshootingService clientTroubleshootingService = ClientTroubleshootingService.getInstance();
            clientTroubleshootingService.testFrameworkPatchDetected("cucumber");
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("send")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("try {");
                sb.append("if(event instanceof io.cucumber.plugin.event.TestStepStarted) {\n");
                sb.append("io.cucumber.plugin.event.TestStepStarted testStepEvent = (io.cucumber.plugin.event.TestStepStarted) event;\n");
                sb.append("String sessionName = testStepEvent.getTestCase().getName();\n");
                sb.append("com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(sessionName);\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.stepStartedHandler(testStepEvent);\n");
                sb.append(" } else if (event instanceof io.cucumber.plugin.event.TestStepFinished){ \n");
                // The finished listener gets the event before the TestCaseListener handler,
                // keeping the existing listener order.
                sb.append("com.browserstack.utils.CucumberUtilityMethods.testStepFinishedListener((io.cucumber.plugin.event.TestStepFinished) event);\n");
                sb.append("io.cucumber.plugin.event.TestStepFinished testStepEvent = (io.cucumber.plugin.event.TestStepFinished) event;\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.stepFinishedHandler(testStepEvent);\n");
                sb.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseStarted){ \n");
                sb.append("io.cucumber.plugin.event.TestCaseStarted testCaseEvent = (io.cucumber.plugin.event.TestCaseStarted) event;\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.caseStartedHandler(testCaseEvent);\n");
                sb.append(" } else if (event instanceof io.cucumber.plugin.event.TestCaseFinished){ \n");
                sb.append("io.cucumber.plugin.event.TestCaseFinished testCaseEvent = (io.cucumber.plugin.event.TestCaseFinished) event;\n");
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.caseFinishedHandler(testCaseEvent);\n");
                sb.append(" }\n");
                sb.append("} catch (java.lang.Throwable e) {}");
                String methodSource = sb.toString();
                // A failed insertion is logged and skipped, so the other send overloads still get
                // patched.
                try {
                    method.insertBefore(methodSource);
                } catch (Throwable e) {
                    logger.debug("[transformTestNGCucumberRunner] Failed to patch send method of io/cucumber/core/eventbus/AbstractEventBus: {}", e);
                }
            }
        } else if (classNameName.equalsIgnoreCase("cucumber/runtime/java/JavaHookDefinition")){
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("execute")) continue;
                StringBuilder sb = new StringBuilder();
                // Not wrapped in try/catch: an exception in this check escapes into the hook's own
                // execute. Only hooks annotated with After are reported, using the scenario name.
                sb.append("if (method.getDeclaredAnnotations() != null) {\n");
                sb.append("for(int i= 0; i< method.getDeclaredAnnotations().length; i++){\n");
                sb.append("            if ((method.getDeclaredAnnotations()[i].annotationType() != null) && (method.getDeclaredAnnotations()[i].annotationType().equals(cucumber.api.java.After.class))) {\n" +
                        "                com.browserstack.utils.CucumberUtilityMethods.testStepStartedListener(scenario.getName());\n" +
                        "            }\n");
                sb.append("        }\n");
                sb.append("}\n");
                method.insertBefore(sb.toString());
            }
        } else if (classNameName.equalsIgnoreCase("cucumber/runtime/Runtime")) {
            for(CtMethod method : methods) {
                if (method.getName().equalsIgnoreCase("addStepToCounterAndResult")) {
                    // The same status call is injected into both the step and the hook counter
                    // methods. That way hook results also reach the scenario status.
                    String addStepToCounterAndResult= "com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");";
                    method.insertBefore(addStepToCounterAndResult);
                }
                if (method.getName().equalsIgnoreCase("addHookToCounterAndResult")) {
                    String addHookToCounterAndResult = "com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(result.getStatus(), result.getErrorMessage(), \"\");";
                    method.insertBefore(addHookToCounterAndResult);
                }
            }
        } else if(classNameName.equalsIgnoreCase("io/cucumber/plugin/event/TestSourceRead")) {
            for (CtConstructor constructor : constructors) {
                String descriptor = constructor.getMethodInfo().getDescriptor();
                // Only the three-argument constructor is patched. insertAfter means the handler
                // sees a fully initialised event.
                if (!descriptor.equalsIgnoreCase("(Ljava/time/Instant;Ljava/net/URI;Ljava/lang/String;)V")) continue;
                StringBuilder sb = new StringBuilder();
                sb.append("com.browserstack.cucumberListeners.TestCaseListener.featureStartedHandler(this);\n");
                constructor.insertAfter(sb.toString());
            }
        } else if (classNameName.equalsIgnoreCase("io/cucumber/core/runner/Runner")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("executeHook")) continue;
                // The start handler is inserted before the body and the finish handler on normal
                // return. The catch below covers the failure path.
                StringBuilder before = new StringBuilder();
                StringBuilder after = new StringBuilder();
                StringBuilder addCatchSB = new StringBuilder();
                addCatchSB.append("{ \n");
                // The failure is reported and then rethrown, so Cucumber still sees the hook
                // exception as before.
                addCatchSB.append("   com.browserstack.cucumberListeners.TestCaseListener.hookFailedHandler((Object) null, (java.lang.Throwable) $e); \n");
                addCatchSB.append("   throw $e; \n");
                addCatchSB.append("}");
                before.append("com.browserstack.cucumberListeners.TestCaseListener.hooksStartedHandler(hookDefinition);\n");
                after.append("com.browserstack.cucumberListeners.TestCaseListener.hooksFinishedHandler(hookDefinition);\n");
                method.insertBefore(before.toString());
                CtClass eType = ClassPool.getDefault().get("java.lang.Throwable");
                method.addCatch(addCatchSB.toString(), eType);
                // insertAfter without the finally flag runs only on normal return. A throwing hook
                // therefore gets hookFailedHandler and never hooksFinishedHandler.
                method.insertAfter(after.toString());
            }
        }
    }


    /**
     * Patches Courgette classes to correlate TestNG thread IDs with Courgette's
     * worker thread IDs, and to inject the TestNG thread name to child processes.
     *
     * @param classNameName fully qualified class name (with slashes)
     * @param methods array of methods to process
     */
    private static void patchCourgetteMethods(String classNameName, CtMethod[] methods) {
        // Catches everything so a Courgette patch problem never stops the transformer. This method
        // declares no checked exceptions.
        try {
            if (classNameName.equalsIgnoreCase("courgette/api/testng/TestNGCourgette")) {
                logger.debug("[COURGETTE-DEBUG] Detected TestNGCourgette - capturing TestNG thread context");
                for (CtMethod method : methods) {
                    // Per-method try, so one method that fails to compile does not block patching
                    // of the others.
                    try {
                        if (method.getName().equalsIgnoreCase("parallelRun")) {
                            // Records the TestNG worker's thread name on the thread that enters
                            // parallelRun. The Builder patches below read it back.
                            String insertBefore = "try {\n" +
                                    "  com.browserstack.courgetteListeners.CourgetteContext.setTestNGThreadNameForCurrentThread(Thread.currentThread().getName());\n" +
                                    "} catch (Throwable e) {}\n";
                            // Runs as a finally block, so the per-thread name is cleared even when
                            // parallelRun throws.
                            String insertAfter = "try {\n" +
                                    "  com.browserstack.courgetteListeners.CourgetteContext.clearForCurrentThread();\n" +
                                    "} catch (Throwable e) {}\n";
                            method.insertBefore(insertBefore);
                            method.insertAfter(insertAfter, true); // true = always execute (even on exceptions)
                        }
                    } catch (Exception e) {
                        logger.debug("[COURGETTE-DEBUG] Could not patch TestNGCourgette.{}: {}", method.getName(), e.getMessage());
                    }
                }
            } else if (classNameName.equalsIgnoreCase("courgette/runtime/CourgetteFeatureRunner$Builder")) {
                logger.debug("[COURGETTE-DEBUG] Detected CourgetteFeatureRunner$Builder - patching thread correlation");
                for (CtMethod method : methods) {
                    try {
                        if (method.getName().equalsIgnoreCase("addCourgetteSystemProperties")) {
                            // Runs after addCourgetteSystemProperties on the same thread. It maps
                            // this thread id to the TestNG name only when one was recorded.
                            String insertAfter = "try {\n"
                                    + "  long courgetteThreadId = Thread.currentThread().getId();\n"
                                    + "  String testngThreadName = com.browserstack.courgetteListeners.CourgetteContext.getTestNGThreadNameForCurrentThread();\n"
                                    + "  if (testngThreadName != null) {\n"
                                    + "    com.browserstack.courgetteListeners.CourgetteContext.mapCourgetteThreadToTestNG(courgetteThreadId, testngThreadName);\n"
                                    + "  }\n"
                                    + "} catch (Throwable e) {}\n";
                            method.insertAfter(insertAfter);
                        } else if (method.getName().equalsIgnoreCase("buildProcess")) {
                            // $_ is the value buildProcess returns; its environment() is edited
                            // before the child starts. Everything is skipped unless
                            // browserstack.agent.path is set and non-empty. Each value is copied
                            // only when present, so missing settings never write empty variables.
                            // The agent is appended to JAVA_TOOL_OPTIONS only if no -javaagent: is
                            // already there. For example, "-Xmx1g" becomes "-Xmx1g
                            // -javaagent:agent.jar", while "-javaagent:x.jar" is left as is.
                            String insertAfter = "try {\n"
                                    + "  long courgetteThreadId = Thread.currentThread().getId();\n"
                                    + "  String testngThreadName = com.browserstack.courgetteListeners.CourgetteContext.getTestNGThreadNameByCourgetteThreadId(courgetteThreadId);\n"
                                    + "  String agentPath = System.getProperty(\"browserstack.agent.path\");\n"
                                    + "  if (agentPath != null && !agentPath.isEmpty()) {\n"
                                    + "    java.util.Map env = $_.environment();\n"
                                    + "    env.put(\"BROWSERSTACK_COURGETTE_CHILD\", \"true\");\n"
                                    + "    com.browserstack.config.BrowserStackConfig config = com.browserstack.config.BrowserStackConfig.getInstance();\n"
                                    + "    String detectedFramework = config.getDetectedFramework();\n"
                                    + "    if (detectedFramework != null && !detectedFramework.isEmpty()) {\n"
                                    + "      env.put(\"BROWSERSTACK_DETECTED_FRAMEWORK\", detectedFramework);\n"
                                    + "    }\n"
                                    + "    String buildIdentifier = config.getBuildIdentifier();\n"
                                    + "    if (buildIdentifier != null && !buildIdentifier.isEmpty()) {\n"
                                    + "      env.put(\"buildIdentifier\", buildIdentifier);\n"
                                    + "    }\n"
                                    + "    if (config.getBrowserStackLocalOptions() != null && config.getBrowserStackLocalOptions().get(\"localIdentifier\") != null) {\n"
                                    + "      env.put(\"localIdentifier\", config.getBrowserStackLocalOptions().get(\"localIdentifier\"));\n"
                                    + "    }\n"
                                    + "    if (config.getAppOptions() != null && config.getAppOptions().get(\"app\") != null) {\n"
                                    + "      env.put(\"appUrl\", config.getAppOptions().get(\"app\"));\n"
                                    + "    }\n"
                                    + "    String binSessionId = com.browserstack.utils.UtilityMethods.getPropertyfromEnvOrSystem(\"BROWSERSTACK_CLI_BIN_SESSION_ID\");\n"
                                    + "    if (binSessionId != null && !binSessionId.isEmpty()) {\n"
                                    + "      env.put(\"BROWSERSTACK_CLI_BIN_SESSION_ID\", binSessionId);\n"
                                    + "    }\n"
                                    + "    String binListenAddr = com.browserstack.utils.UtilityMethods.getPropertyfromEnvOrSystem(\"BROWSERSTACK_CLI_BIN_LISTEN_ADDR\");\n"
                                    + "    if (binListenAddr != null && !binListenAddr.isEmpty()) {\n"
                                    + "      env.put(\"BROWSERSTACK_CLI_BIN_LISTEN_ADDR\", binListenAddr);\n"
                                    + "    }\n"
                                    + "    String errReportsDir = com.browserstack.utils.UtilityMethods.getPropertyfromEnvOrSystem(\"browserstackErrorReportsDirectory\");\n"
                                    + "    if (errReportsDir != null && !errReportsDir.isEmpty()) {\n"
                                    + "      env.put(\"browserstackErrorReportsDirectory\", errReportsDir);\n"
                                    + "    }\n"
                                    + "    String dataFile = com.browserstack.utils.UtilityMethods.getPropertyfromEnvOrSystem(\"browserStackDataFile\");\n"
                                    + "    if (dataFile != null && !dataFile.isEmpty()) {\n"
                                    + "      env.put(\"browserStackDataFile\", dataFile);\n"
                                    + "    }\n"
                                    + "  if (testngThreadName != null) {\n"
                                    + "    env.put(\"platformIndex\", com.browserstack.courgetteListeners.CourgetteContext.getPlatformIndexFromThread(testngThreadName));\n"
                                    + "    env.put(\"BROWSERSTACK_COURGETTE_TESTNG_THREAD\", testngThreadName);\n"
                                    + "    com.browserstack.utils.UtilityMethods.logFromPatch(\"[courgette-debug] Injected TestNG thread name to child: \" + testngThreadName + \" (from Courgette thread: \" + courgetteThreadId + \")\");\n"
                                    + "  }\n"
                                    + "    String existingOptions = (String) env.get(\"JAVA_TOOL_OPTIONS\");\n"
                                    + "    String agentOption = \"-javaagent:\" + agentPath;\n"
                                    + "    if (existingOptions != null && !existingOptions.isEmpty()) {\n"
                                    + "      if (!existingOptions.contains(\"-javaagent:\")) {\n"
                                    + "        env.put(\"JAVA_TOOL_OPTIONS\", existingOptions + \" \" + agentOption);\n"
                                    + "        com.browserstack.utils.UtilityMethods.logFromPatch(\"[courgette-debug] Appended agent to JAVA_TOOL_OPTIONS\");\n"
                                    + "      }\n"
                                    + "    } else {\n"
                                    + "      env.put(\"JAVA_TOOL_OPTIONS\", agentOption);\n"
                                    + "      com.browserstack.utils.UtilityMethods.logFromPatch(\"[courgette-debug] Injected agent to JAVA_TOOL_OPTIONS\");\n"
                                    + "    }\n"
                                    + "  }\n"
                                    + "} catch (Throwable e) {\n"
                                    + "  com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n"
                                    + "}\n";
                            // Errors inside the injected block are logged, and the built process
                            // is still returned unchanged.
                            method.insertAfter(insertAfter);
                        }
                    } catch (Exception e) {
                        logger.debug("[COURGETTE-DEBUG] Could not patch CourgetteFeatureRunner$Builder.{}: {}", method.getName(), e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("[courgette-debug] Error in transformCourgetteRunner for class {}: {}", classNameName, e.getMessage());
        }
    }

    /**
     * Injecting "return true;" ahead of the body means isParallel always reports true, and the
     * original body never runs.
     */
    private static void patchDataProviderAnnotation(String classNameName, CtMethod[] methods) throws CannotCompileException {
        if (classNameName.equalsIgnoreCase("org/testng/internal/annotations/DataProviderAnnotation")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("isParallel")) continue;
                String methodchanges = "return true;\n";
                method.insertBefore(methodchanges);
            }
        }
    }

    private static void patchTestNGLog4testngLogger(String classNameName, CtMethod[] methods) throws CannotCompileException {
            if (classNameName.equalsIgnoreCase("org/testng/log4testng/Logger")) {
                for (CtMethod m : methods) {
                    // Only logger methods listed in MODIFY_LOG4TESTNG_METHODS are patched. The
                    // method name, upper-cased, becomes the level, so debug is sent as DEBUG.
                    if (Arrays.asList(Constants.MODIFY_LOG4TESTNG_METHODS).contains(m.getName())) {
                        StringBuilder str = new StringBuilder();
                        str.append("try {");
                        str.append("  com.browserstack.utils.LogReportingAPI.logToObservability(\"" + m.getName().toUpperCase() + "\", message);");
                        str.append("} catch (java.lang.Throwable e) {}");
                        String src = str.toString();
                        try {
                            m.insertBefore(src);
                        } catch(CannotCompileException e) {
                            m.insertBefore(src.replace("message", "$1"));
                        }
                    }
                }
            }
    }

    private void patchCucumberJunitConstructors(String classNameName, CtConstructor[] constructors) throws CannotCompileException {
        // Applies only when the session supports Cucumber JUnit4. If no rerun list is configured,
        // no constructor is touched.
        if (classNameName.equalsIgnoreCase("io/cucumber/junit/Cucumber") && config.isTHSupportedCucumberJunit4Session()) {
            String rerunTests = this.config.getRerunTests();
            // The literal string "null" counts as absent, the same as null or empty.
            if (rerunTests == null || rerunTests.isEmpty() || rerunTests.equals("null")) {
                return;
            }
            for (CtConstructor constructor : constructors) {
                // Inserted into every constructor, before its body, so the rerun selection is
                // applied before the runner reads its options.
                String source = "com.browserstack.utils.CucumberUtilityMethods.applyRerunFeatureSelection();\n";
                constructor.insertBefore(wrapWithExceptionLogging(source));
            }
        }
    }

    private void patchCucumberOptions(String classNameName, CtMethod[] methods, CtConstructor[] constructors) throws CannotCompileException {
        // The PluginOption path is used for TestNG runs and the RuntimeOptionsBuilder path for all
        // others. The two never both apply to one run.
        if (classNameName.equalsIgnoreCase("io/cucumber/core/options/PluginOption") && this.config.getFramework().contains("testng")) {
            for (CtConstructor constructor : constructors) {
                String descriptor = constructor.getMethodInfo().getDescriptor();
                if (!descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/Class;Ljava/lang/String;)V")) continue;
                // Reassigns the constructor argument before the body stores it, so the plugin
                // receives the rewritten reporter file.
                String source = "argument = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginClass, argument);\n";
                constructor.insertBefore(source);
            }
        } else if (classNameName.equalsIgnoreCase("io/cucumber/core/options/RuntimeOptionsBuilder") && !this.config.getFramework().contains("testng")) {
            for (CtMethod method : methods) {
                if (!method.getName().equalsIgnoreCase("addPluginName")) continue;
                // The injected source names the method's parameter, and that name differs either
                // side of Cucumber 6.2.0. Version 6.2.0 and later use pluginSpecification, and
                // older versions use name.
                if (!UtilityMethods.isComparableVersionSmall((String) this.config.getFrameworkVersionMap().get("cucumber"), "6.2.0")) {
                    String source = " pluginSpecification = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(pluginSpecification);\n";
                    method.insertBefore(source);
                    continue;
                }
                String source = " name = com.browserstack.utils.CucumberUtilityMethods.updateReporterFile(name);\n";
                method.insertBefore(source);
            }
        }
    }


    private void patchParallelExecutionConfiguration(String classNameName, CtConstructor[] constructors) throws CannotCompileException {
        if (classNameName.equalsIgnoreCase("org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration")) {
            for (CtConstructor constructor : constructors) {
                StringBuilder sb = new StringBuilder();
                String descriptor = constructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // Only five-int constructors are patched, with or without a trailing object
                // parameter. The patch also needs platformIndex to be set and a parallel count to
                // be configured.
                if (!(descriptor.equals("(IIIII)V") || descriptor.startsWith("(IIIIIL")) || platformIndex == null || config.getNumberOfParallels() == null)
                    continue;
                // The parameters are overwritten before the body copies them. With 3 parallels,
                // maxPoolSize becomes 3 and minimumRunnable becomes 0.
                sb.append("maxPoolSize = " + config.getNumberOfParallels().toString() + ";");
                sb.append("minimumRunnable = 0;");
                constructor.insertBefore(sb.toString());
            }
        }
    }

    /**
     * Any Throwable from the patched code is logged and swallowed, so the host constructor or
     * method continues normally.
     */
    private static String wrapWithExceptionLogging(String src) {
        return "try {\n" +
                src +
                "} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n";
    }
}
