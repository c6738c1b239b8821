package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.junit4.Junit4PatchUtils;
import com.browserstack.junit5.JunitExecutionListener;
import com.browserstack.junit5.JunitPatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import java.lang.instrument.ClassFileTransformer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites JUnit 4, JUnit 5 and Surefire classes as they load by inserting Java source through
 * Javassist. Class names arrive in slash form, such as "org/junit/runners/ParentRunner", and are
 * compared case-insensitively.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    private BrowserStackConfig config;
    private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();


    // Wraps injected code with performance marks and logs any exception it throws
    private static String wrapInPerformanceTimer(String methodBody, String identifier) {
        // The generated block declares the locals label and randomLabel, so methodBody must not
        // declare either name. methodBody is appended with no separator and must end with a
        // complete statement.
        StringBuilder sb = new StringBuilder();

        sb.append("String label = \"").append(identifier).append("\";\n");
        sb.append("String randomLabel = com.browserstack.monitoring.MeasureAspect.getRandomizedLabel(label);\n");

        sb.append("try {\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.mark(randomLabel+\":start\");\n");
        sb.append("    ").append(methodBody);
        // The success mark is reached only if methodBody completes without returning or throwing.
        sb.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", true, null, null, null, null);\n");
        // A Throwable is logged and not rethrown, so the host method carries on as if the injected
        // code had finished.
        sb.append("} catch (java.lang.Throwable e) {\n");
        sb.append("    com.browserstack.monitoring.PerformanceTester.end(label, randomLabel+\":start\", randomLabel+\":end\", false, e.toString(), null, null, null);\n");
        sb.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
        sb.append("} \n");
        return sb.toString();
    }


    private void patchJunit5Methods(String className,CtMethod[] methods) {
        String junit5Version = config.getJunit5Version();
        boolean isTnxFwk = config.isTHJunitSession();
        try {
            if(className.equalsIgnoreCase("org/junit/platform/launcher/core/ExecutionListenerAdapter")) {
                ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("junit5");
                for (CtMethod m: methods) {
                    // executionStarted and executionSkipped are patched only in a TH session or
                    // while the SDK CLI runs. executionFinished below is patched in every case.
                    if(isTnxFwk || SdkCLI.getInstance().isRunning()) {
                        if (m.getName().equals("executionStarted")) {
                            // The patch source refers to the host parameter by the name
                            // "testDescriptor", so it compiles only where that name resolves in
                            // the target method.
                            m.insertBefore(JunitPatchUtils.getExecutionStartedPatch("testDescriptor"));
                        }
                        if (m.getName().equals("executionSkipped")) {
                            // The fragments are concatenated in order because each one declares
                            // _bStack* or scopes locals that the final executionSkipped call
                            // reads.
                            m.insertBefore(wrapWithExceptionLogging(JunitPatchUtils.getTestTagsPatchCode("testDescriptor") +
                                    JunitPatchUtils.getClassAndMethodPatchCode("testDescriptor") +
                                    JunitPatchUtils.getParentIdPatchCode("testDescriptor") +
                                    JunitPatchUtils.getScopesPatchCode("testDescriptor") +
                                    JunitPatchUtils.getDisplayNamePatchCode("testDescriptor") +
                                    "  com.browserstack.junit5.JunitExecutionListener.executionSkipped((Object)testDescriptor, testDescriptor.isTest(), testDescriptor.getUniqueId().toString(), _bStackDisplayName, _bStackClassName, _bStackTestTags, _bStackParentId, _bStackMethod, scopes ); \n "));
                        }
                    }
                    if(m.getName().equals("executionFinished")) {
                        m.insertBefore(wrapWithExceptionLogging(JunitPatchUtils.getExecutionFinishedPatch(false, "testDescriptor")));
                    }
                }
            } else if(isTnxFwk) {
                if (className.equalsIgnoreCase(JunitPatchUtils.getClassDescriptorClass())) {
                    ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("junit5");
                    for (CtMethod method: methods) {
                        if (method.getName().equals("invokeMethodInExtensionContext")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append("com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) context.getTestClass().orElse(null), null); ");
                            StringBuilder insertAfter = new StringBuilder();
                            insertAfter.append("com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) context); ");
                            // Only JUnit 5 versions not larger than 5.5.0 get the added Throwable
                            // catch. Above that, hook failures reach hookFail only through the
                            // ExecutionExceptionHandlers methods patched in this branch.
                            if (!UtilityMethods.isComparableVersionLarge(junit5Version,"5.5.0")){
                                // addCatch runs before insertAfter. Javassist's insertAfter code
                                // runs only on normal return, so hookFinish is not called when the
                                // hook throws.
                                method.addCatch(JunitPatchUtils.getHookFailCatchCode(),ClassPool.getDefault().get("java.lang.Throwable"));
                            }
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                            method.insertAfter(wrapWithExceptionLogging(insertAfter.toString()));
                        } else if (method.getName().contains("lambda$invokeBeforeAllMethods")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                            StringBuilder insertAfter = new StringBuilder();
                            insertAfter.append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");
                            if (!UtilityMethods.isComparableVersionLarge(junit5Version,"5.5.0")){
                                method.addCatch(JunitPatchUtils.getHookFailCatchCode(),ClassPool.getDefault().get("java.lang.Throwable"));
                            }
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                            method.insertAfter(wrapWithExceptionLogging(insertAfter.toString()));
                        } else if (method.getName().equals("invokeBeforeAllMethodExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        } else if(method.getName().contains(JunitPatchUtils.getAfterAllMethodName())  && method.getSignature().startsWith("(Ljava/lang/reflect/Method;")){
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookStart(method, (java.lang.Class/*<?>*/) extensionContext.getTestClass().orElse(null), extensionContext.getUniqueId().toString());");
                            StringBuilder insertAfter = new StringBuilder();
                            insertAfter.append(" com.browserstack.junit5.JunitExecutionListener.hookFinish(method, (Object) extensionContext);");
                            if (!UtilityMethods.isComparableVersionLarge(junit5Version,"5.5.0")){
                                method.addCatch(JunitPatchUtils.getHookFailCatchCode(),ClassPool.getDefault().get("java.lang.Throwable"));
                            }
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                            method.insertAfter(wrapWithExceptionLogging(insertAfter.toString()));
                        } else if (method.getName().equals("invokeAfterAllMethodExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        }
                    }
                } else if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {
                    for (CtMethod method: methods) {
                        if (method.getName().equals("invokeBeforeEachExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        } else if (method.getName().equals("invokeAfterEachExecutionExceptionHandlers")) {
                            StringBuilder insertBefore = new StringBuilder();
                            insertBefore.append(" com.browserstack.junit5.JunitExecutionListener.hookFail((Object) context, (java.lang.Throwable) throwable);");
                            method.insertBefore(wrapWithExceptionLogging(insertBefore.toString()));
                        }
                    }
                } else if (className.equalsIgnoreCase("org/junit/platform/launcher/core/LauncherDiscoveryRequestBuilder")) {
                    String rerunTestsEnv = config.getRerunTests();
                    // With no rerun list configured, build() is left unpatched and discovery runs
                    // unchanged.
                    if (rerunTestsEnv == null) return;
                    String[] rerunTests = JunitExecutionListener.getRerunTests(rerunTestsEnv);
                    for (CtMethod method: methods) {
                        if (method.getName().equals("build")) {
                            method.insertBefore(JunitPatchUtils.getRerunTestsPatchCode(rerunTests));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure stops patching of the remaining methods of this class and is logged only
            // at debug level. Edits already applied stay in place.
            logger.debug("Exception in patching Junit Execution {} - {}" , e.getMessage(), UtilityMethods.getStackTraceAsString(e));
        }
    }

    private void patchJunit4Methods(String className,CtMethod[] methods,CtConstructor[] constructors) {
        String junit4Version = config.getJunit4Version();
        // These flags choose between older and newer JUnit 4 internals: the field name, the
        // Parameterized hook point and the patch variants.
        boolean uptoJunit4_11 = UtilityMethods.isComparableVersionSmall(junit4Version,"4.11");
        boolean uptoJunit4_10 = UtilityMethods.isComparableVersionSmall(junit4Version,"4.10");
        boolean uptoJunit4_8 = UtilityMethods.isComparableVersionSmall(junit4Version,"4.8");

        try {
            if(className.equalsIgnoreCase("org/junit/runner/notification/RunNotifier")) {
                ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("junit4");
                for (CtMethod m: methods) {
                    if(m.getName().equals("fireTestStarted")) {
                        m.insertBefore(Junit4PatchUtils.getJunit4PatchForTest(uptoJunit4_8) +
                                "  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n ");
                    }
                    if(m.getName().equals("fireTestFinished")) {
                        m.insertBefore(Junit4PatchUtils.getJunit4PatchForTest(uptoJunit4_8) +
                                "  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    }
                    if(m.getName().equals("fireTestFailure")) {
                        StringBuilder patch = new StringBuilder();
                        patch.append(Junit4PatchUtils.getPatchForFailedTest(uptoJunit4_8));
                        patch.append("  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                        m.insertBefore(patch.toString());
                        m.insertBefore(patch.toString());
                    }
                    if(m.getName().equals("fireTestIgnored")) {
                        m.insertBefore(Junit4PatchUtils.getPatchForIgnoredTest(uptoJunit4_8) +
                                "  com.browserstack.junit4.Junit4ExecutionListener.testStarted(data); \n   com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                    }
                    if(m.getName().equals("fireTestAssumptionFailed")) {
                        StringBuilder patch = new StringBuilder();
                        patch.append(Junit4PatchUtils.getPatchForAssumptionFailure(uptoJunit4_8));
                        patch.append("  com.browserstack.junit4.Junit4ExecutionListener.testFinished(data); \n ");
                        m.insertBefore(patch.toString());
                    }
                    if(m.getName().equals("fireTestRunFinished")) {
                        StringBuilder patch = new StringBuilder();
                        patch.append("  com.browserstack.junit4.Junit4ExecutionListener.testRunFinished(); \n ");
                        m.insertAfter(patch.toString());
                    }

                }
            }

            // At or below 4.10, runners are built in the Parameterized(Class) constructor. Later
            // versions build them in createRunnersForParameters, on either Parameterized or its
            // nested RunnersFactory.
            if(uptoJunit4_10) {
                if(className.equalsIgnoreCase("org/junit/runners/Parameterized")) {
                    for (CtConstructor constructor : constructors) {
                        String descriptor = constructor.getMethodInfo().getDescriptor();
                        if (descriptor.equals("(Ljava/lang/Class;)V")) {
                            constructor.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                        }
                    }
                }
            } else {
                if(className.equalsIgnoreCase("org/junit/runners/Parameterized")) {
                    for (CtMethod m: methods) {
                        if(m.getName().equals("createRunnersForParameters")) {
                            m.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                        }
                    }
                } else if(className.equalsIgnoreCase("org/junit/runners/Parameterized$RunnersFactory")) {
                    for (CtMethod m: methods) {
                        if(m.getName().equals("createRunnersForParameters")) {
                            m.insertAfter(Junit4PatchUtils.getPatchForParameterizedTest(junit4Version));
                        }
                    }
                }
            }

            if(className.equalsIgnoreCase("org/junit/runners/model/FrameworkMethod")) {
                for (CtMethod m: methods) {
                    if(m.getName().equals("invokeExplosively")) {
                        StringBuilder insertBefore = new StringBuilder();
                        StringBuilder insertAfter = new StringBuilder();
                        // The FrameworkMethod field holding the reflected Method is fMethod up to
                        // 4.11 and method afterwards.
                        String fieldName = uptoJunit4_11 ? "fMethod" : "method";

                        insertBefore.append(String.format("com.browserstack.junit4.Junit4ExecutionListener.hookStart(this.%s);", fieldName));
                        insertAfter.append(String.format("com.browserstack.junit4.Junit4ExecutionListener.hookFinish(this.%s);", fieldName));
                        // The order is hookStart at entry, then a catch around the original body,
                        // then hookFinish on normal return only.
                        m.insertBefore(insertBefore.toString());
                        m.addCatch(Junit4PatchUtils.getHookFailCatchCode(uptoJunit4_11), ClassPool.getDefault().get("java.lang.Throwable"));
                        m.insertAfter(insertAfter.toString());
                    }
                }
            }

            if(className.equalsIgnoreCase("org/junit/runners/ParentRunner")) {
                for (CtMethod m: methods) {
                    if(m.getName().equals("runLeaf")) {
                        StringBuilder insertBefore = new StringBuilder();
                        // The test key joins class name, method name and display name with
                        // underscores. For example, class a.B and method t with display name
                        // "t(a.B)" give "a.B_t_t(a.B)".
                        insertBefore.append("try { \n");
                        insertBefore.append("   java.lang.String testName = description.getClassName() + \"_\" + description.getMethodName() + \"_\" + description.getDisplayName(); \n ");
                        // Returning from runLeaf skips the test entirely when readEnvVariableReRun
                        // returns false.
                        insertBefore.append("  if (!(com.browserstack.junit4.Junit4ExecutionListener.readEnvVariableReRun(testName))) { \n");
                        insertBefore.append("       return;    } \n");
                        // If the rerun check throws, the error is logged and the test runs
                        // normally.
                        insertBefore.append("} catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); } \n");
                        m.insertBefore(insertBefore.toString());
                    }
                }
            }

        } catch (Throwable e) {
            logger.debug("Exception in patching Junit Execution {} - {}" , e.getMessage(), UtilityMethods.getStackTraceAsString(e));
        }
    }

    /**
     * Compile errors propagate to the caller here, unlike the JUnit patchers, which swallow them.
     */
    private void patchSurefireBooterDeserializer(String className,CtConstructor[] constructors) throws CannotCompileException {
        if(className.equalsIgnoreCase("org/apache/maven/surefire/booter/BooterDeserializer")) {
            for (CtConstructor constructor : constructors) {
                StringBuilder filterCode = new StringBuilder();
                String descriptor = constructor.getMethodInfo().getDescriptor();
                String platformIndex = UtilityMethods.getPropertyfromEnvOrSystem("platformIndex");
                // Only the single-InputStream constructor is patched, and only when platformIndex
                // is set and more than one parallel is configured. With one parallel or none,
                // Surefire's own settings stay untouched.
                if (descriptor.equalsIgnoreCase("(Ljava/io/InputStream;)V") && platformIndex != null && config.getNumberOfParallels() != null && config.getNumberOfParallels() > 1) {
                    // perCoreThreadCount "false" makes the thread count absolute rather than
                    // multiplied by CPU cores.
                    filterCode.append("properties.getProperties().put(\"perCoreThreadCount\", Boolean.toString(" + false + "));\n");
                    // Cucumber runs in parallel by methods and other frameworks by classes. For
                    // example, 3 parallels with junit5 set parallel=classes and
                    // threadcountclasses="3".
                    if(config.getFramework().contains("cucumber")) {
                        filterCode.append("properties.getProperties().put(\"parallel\", \"methods\");\n");
                        filterCode.append("properties.getProperties().put(\"threadcountmethods\", Integer.toString(" + config.getNumberOfParallels() + "));\n");
                    } else {
                        filterCode.append("properties.getProperties().put(\"parallel\", \"classes\");\n");
                        filterCode.append("properties.getProperties().put(\"threadcountclasses\", Integer.toString(" + config.getNumberOfParallels() + "));\n");
                    }
                    constructor.insertAfter(filterCode.toString());
                }
            }
        }
    }

    private void patchSurefireReportEntry(String className,CtConstructor[] constructors) throws CannotCompileException {
        String framework = config.getFramework();
        // This picks which constructor parameter gets renamed: "name" for junit4, junit5 or
        // serenity, otherwise "source". The inserted source refers to that parameter by name.
        String name_source = (framework != null && (framework.contains("junit4") || framework.contains("junit5") || framework.contains("serenity"))) ? "name" : "source";
        if(className.equalsIgnoreCase("org/apache/maven/surefire/api/report/SimpleReportEntry")) {
            for (CtConstructor constructor : constructors) {
                String descriptor = constructor.getMethodInfo().getDescriptor();
                // These are two constructor shapes from the newer surefire api package. The second
                // adds RunMode and Long parameters in front.
                if (descriptor.equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")
                        || constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Lorg/apache/maven/surefire/api/report/RunMode;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/api/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    // The empty catch keeps the original name whenever
                    // getModifiedSurefireReportName throws.
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                }
            }
        } else if(className.equalsIgnoreCase("org/apache/maven/surefire/report/SimpleReportEntry")) {
            for (CtConstructor constructor : constructors) {
                // The older report package has three constructor shapes. The eight-argument shape
                // is patched only when surefire-api is at least 3.0.0-M3.
                if (!UtilityMethods.isComparableVersionSmall((String) config.getFrameworkVersionMap().get("surefire-api"), "3.0.0-M3") && constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                } else if (!UtilityMethods.isComparableVersionSmall((String) config.getFrameworkVersionMap().get("surefire-api"), "2.20") && constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;Ljava/util/Map;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                } else if (constructor.getMethodInfo().getDescriptor().equalsIgnoreCase("(Ljava/lang/String;Ljava/lang/String;Lorg/apache/maven/surefire/report/StackTraceWriter;Ljava/lang/Integer;Ljava/lang/String;)V")) {
                    StringBuilder insertBefore = new StringBuilder();
                    insertBefore.append("try { ").append(name_source).append(" = com.browserstack.utils.UtilityMethods.getModifiedSurefireReportName(").append(name_source).append("); } catch (java.lang.Throwable e) {} \n");
                    constructor.insertBefore(insertBefore.toString());
                }
            }
        }
    }

}
