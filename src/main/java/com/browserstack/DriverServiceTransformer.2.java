package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtBehavior;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.Modifier;
import browserstack.shaded.javassist.NotFoundException;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.gaugeListeners.GaugePatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.patch.BrowserStackClass;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.selenium.SeleniumHandler;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.UtilityMethods;
import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DriverServiceTransformer implements ClassFileTransformer {
    final static Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    private ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
    private ClassPool classPool;
    private BrowserStackConfig config;
    // Keys ("class#name descriptor") of behaviors that already got the driver init catch
    private static final Set<String> driverInitCatchKeys = ConcurrentHashMap.newKeySet();

    // Patch Selenium WebDriver class implementations
    private static void patchDriverConstructors(String className, CtConstructor[] declaredConstructors) throws CannotCompileException {
        if (!Arrays.asList(Constants.MODIFY_DRIVER_CLASSES_CONSTRUCTORS).contains(className)) return;

        for (CtConstructor ctConstructor : declaredConstructors) {
            // Only public constructors are hooked. Other constructors of a listed class stay
            // unchanged.
            if (Modifier.isPublic(ctConstructor.getModifiers())) {
                // insertBefore on a constructor puts code ahead of the super() or this() call, so
                // the inserted code cannot use this. $args passes the constructor arguments as an
                // Object[].
                ctConstructor.insertBefore("com.browserstack.selenium.SeleniumHandler.beforeDriverConstructor($args);");
            }
        }
    }

    /**
     * Utility method to find a method and log a warning when it is missing.
     */
    private static CtMethod findMethod(CtClass ctClass, String methodName, String methodDescriptor) {
        try {
            // getMethod also searches inherited methods. On a miss this returns null, and every
            // caller must check for it.
            return ctClass.getMethod(methodName, methodDescriptor);
        } catch (NotFoundException e) {
            logger.warn("Javassist: Method '{}' with descriptor '{}' not found in class '{}'", methodName, methodDescriptor, ctClass.getName());
            return null;
        }
    }

    //Patching gauge classes
    private void patchGaugeClass(String className, CtClass ctClass, CtMethod[] declaredMethods) throws CannotCompileException {
        if (Constants.GAUGE_TEST_EVENTS_MAP.keySet().contains(className)) {
            ClientTroubleshootingService.getInstance().testFrameworkPatchDetected("gauge");
            logger.debug("Transforming Gauge processor class: {}", className);

            for (CtMethod ctMethod : declaredMethods) {
                StringBuilder sb = new StringBuilder();

                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("process")) {
                    String messageClass = Constants.GAUGE_TEST_EVENTS_MAP.get(className);

                    // The whole body is wrapped in try/catch Throwable so a failure while
                    // collecting event data is logged and never breaks Gauge's own process method.
                    sb.append("try {");
                    // The request getter is built from the mapped message class name. A mapped
                    // value "X" yields "gauge.messages.Messages.X request = message.getX();".
                    sb.append("    gauge.messages.Messages." + messageClass + " request = message.get" + messageClass + "();");

                    sb.append("  gauge.messages.Messages.ExecutionInfo currentExecutionInfo = request.getCurrentExecutionInfo();");

                    sb.append("  java.util.List/*<String>*/ specTagsList = currentExecutionInfo.getCurrentSpec().getTagsList();");
                    sb.append("  java.util.List/*<String>*/ scenarioTagsList = currentExecutionInfo.getCurrentScenario().getTagsList();");
                    sb.append("  java.util.HashMap/*<String,Object>*/ eventsData = new java.util.HashMap/*<String,Object>*/();");

                    sb.append("  eventsData.put(\"specName\", currentExecutionInfo.getCurrentSpec().getName());");
                    sb.append("  eventsData.put(\"filePath\", currentExecutionInfo.getCurrentSpec().getFileName());");
                    sb.append("  eventsData.put(\"scenarioName\", currentExecutionInfo.getCurrentScenario().getName());");
                    sb.append("  eventsData.put(\"currentScenario\", currentExecutionInfo.getCurrentScenario());");
                    sb.append("   com.browserstack.utils.UtilityMethods.logFromPatch" + "(\"currentExecutionInfo Block from patch::\" + currentExecutionInfo.toString());");

                    sb.append("  eventsData.put(\"specTagsList\", specTagsList);");
                    sb.append("  eventsData.put(\"scenarioTagsList\", scenarioTagsList);");

                    sb.append("  com.browserstack.gaugeListeners.GaugePatchUtils.updateDeepestCommonSpecParent(currentExecutionInfo.getCurrentSpec().getFileName());");

                    // Step text, failure state and the removal of the defined step only apply to
                    // the step processors.
                    if (className.contains("StepExecutionStartingProcessor") || className.contains("StepExecutionEndingProcessor")) {
                        sb.append("  gauge.messages.Messages.StepInfo currentStep = currentExecutionInfo.getCurrentStep();");
                        // The step is only read when it is present and initialized.
                        sb.append("  if (currentStep != null && currentStep.isInitialized()) {");

                        sb.append("    eventsData.put(\"stepText\", currentStep.getStep().getActualStepText());");
                        sb.append("    eventsData.put(\"stepIsFailed\", java.lang.Boolean.valueOf(currentStep.getIsFailed()));");
                        sb.append("    if (currentStep.getIsFailed()) {");
                        sb.append("      eventsData.put(\"failureMessage\", currentStep.getErrorMessage());");
                        sb.append("      eventsData.put(\"stackTrace\", currentStep.getStackTrace());");
                        sb.append("    }");
                        sb.append("    com.browserstack.gaugeListeners.GaugePatchUtils.removeDefinedStep(currentStep.getStep().getActualStepText());");
                        sb.append("  }");
                    }

                    if (className.contains("ScenarioExecutionStartingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioStarted(eventsData);");
                    }

                    if (className.contains("ScenarioExecutionEndingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.scenarioFinished(eventsData,currentExecutionInfo.getCurrentScenario().getIsFailed());");
                    }

                    if (className.contains("StepExecutionStartingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.stepStarted(eventsData);");
                    }
                    if (className.contains("StepExecutionEndingProcessor")) {
                        sb.append("com.browserstack.gaugeHub.GaugeEventsHub.stepFinished(eventsData,currentExecutionInfo.getCurrentStep().getIsFailed());");
                    }

                    sb.append("}");

                    sb.append("catch (Throwable e) {com.browserstack.utils.UtilityMethods.logExceptionFromPatch" + "(e);}");


                } else if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("executeHooks")) {

                    logger.debug("Found executeHooks method in class: {}, applying hook patches", className);
                    String before = GaugePatchUtils.getPatchForHookStarted();
                    // Javassist runs insertAfter code only on normal return, so the hook-finished
                    // patch does not run when executeHooks throws.
                    ctMethod.insertBefore(before);
                    String after = GaugePatchUtils.getPatchForHookFinished();
                    ctMethod.insertAfter(after);
                    logger.debug("Patched the Gauge hooks for class: {}", className);
                }
                ctMethod.insertBefore(sb.toString());
            }
        }

        /*
         * Patch for StepExecutionStage class to add entry log
         */
        if (className.equals("com/thoughtworks/gauge/execution/StepExecutionStage")) {
            logger.debug("Attempting to patch Gauge class: {}", className);
            // The descriptor matches only the no-argument overload returning the nested
            // ProtoExecutionResult type. If it is absent, findMethod returns null and only a
            // warning is logged.
            CtMethod executeStepMethod = findMethod(ctClass, "executeStep", "()Lgauge/messages/Spec$ProtoExecutionResult;");
            if (executeStepMethod != null) {
                try {
                    String patch = GaugePatchUtils.getPatchForStepExecutionStageExecuteStepEntryLog();
                    // Compilation failures are caught, so the other Gauge patches for this class
                    // still run.
                    executeStepMethod.insertAfter(patch);
                    logger.debug("Successfully patched {}.{} with entry log", className, "executeStep");
                } catch (Exception e) {
                    logger.error("Failed to patch {}.{}: {}", className, "executeStep", e.getMessage(), e);
                }
            } else {
                logger.warn("Could not find method '{}' in class '{}' to patch.", "executeStep", className);
            }
        }

        // Patch for RunnerServiceHandler.finishExecution
        if (className.equals("com/thoughtworks/gauge/RunnerServiceHandler")) {
            logger.debug("Attempting to patch RunnerServiceHandler class: {}", className);
            try {
                // The method is looked up by name only. If it is missing, the exception is caught
                // and logged and the class is still loaded.
                CtMethod finishExecutionMethod = ctClass.getDeclaredMethod("finishExecution");
                String patch = GaugePatchUtils.getPatchForRunnerServiceHandlerFinishExecution();
                finishExecutionMethod.insertBefore(patch);
                logger.debug("Successfully patched RunnerServiceHandler.finishExecution method");
            } catch (Exception e) {
                logger.error("Failed to patch RunnerServiceHandler.finishExecution method: {}", e.getMessage());
            }
        }

        // globally blacklist getJsonObject 
        if (className.equals("com/thoughtworks/gauge/Logger")) {
            logger.debug("Applying blacklist patches for Gauge Logger class");
            for (CtMethod ctMethod : declaredMethods) {
                String methodName = ctMethod.getMethodInfo().getName();
                
                if (methodName.equals("getJsonObject")) {
                    // The method name is passed upper-cased, "GETJSONOBJECT".
                    String patch = GaugePatchUtils.getPatchForGaugeLoggerBlacklist(methodName.toUpperCase());
                    ctMethod.insertAfter(patch);
                    logger.debug("Patched Logger.{}() method for blacklisting", methodName);
                }
            }
            // Returning here ends patching for the Logger class.
            return;
        }
    }

    //Patch for executable file
    private void patchExecutableMethods(String className, CtMethod[] declaredMethods) throws CannotCompileException {
        if(Arrays.asList(Constants.MODIFY_EXECUTABLE_CLASS).contains(className)) {
            for (CtMethod ctMethod: declaredMethods) {
                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("findDefaultExecutable")){
                    StringBuilder sb = new StringBuilder();
                    sb.append(" try {" + "\n");
                    sb.append(" " + "\n");
                    // For an SDK-managed driver, a fresh temporary file is returned in place of a
                    // real executable lookup and is deleted at JVM exit. Any failure here is
                    // swallowed and the original lookup runs.
                    sb.append("   if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {" + "\n");
                    sb.append("        java.io.File tempFile = null;" + "\n");
                    sb.append("        tempFile = java.io.File.createTempFile(\"Webdriver\",\".exe\");" + "\n");
                    sb.append("        tempFile.deleteOnExit();" + "\n");
                    sb.append("        return tempFile; " + "\n");
                    sb.append("   } " + "\n");
                    sb.append("} catch (java.lang.Throwable e) {} \n ");
                    ctMethod.insertBefore(sb.toString());
                }
            }

        }
    }

    /*
      Apply the patches defined through BrowserStackClass
      to each matching class and method
    */
    private static void applyBrowserStackPatches(String className, CtMethod[] declaredMethods) {
        if (BrowserStackClass.shouldPatchClass(className)) {
            for (CtMethod ctMethod: declaredMethods) {
                if (BrowserStackClass.shouldPatchMethod(className, ctMethod.getMethodInfo().getName())) {
                    for (BrowserStackPatch patch: BrowserStackClass.getMethod(className, ctMethod.getMethodInfo().getName()).getPatches()) {
                        if (patch.shouldPatch()) {
                            logger.debug("Patching class: {}, method: {}", className, ctMethod.getMethodInfo().getName());
                            patch.applyPrefix(ctMethod);
                            patch.applyPostfix(ctMethod);
                        }
                    }
                }
            }
        }
    }

    //Patch for driver classes
    private static void addStaticDriverPatches(String className, CtMethod[] declaredMethods) {
        if (Arrays.asList(Constants.MODIFY_DRIVER_CLASSES).contains(className)) {
            StringBuilder sb = new StringBuilder();
            // methodName is declared outside the loop so the catch can log the method being
            // patched when it failed. Because the try wraps the whole loop, one failure leaves the
            // remaining methods of the class unpatched.
            String methodName = "";
            try {
                for (CtMethod ctMethod: declaredMethods) {

                    boolean isPublic = Modifier.isPublic(ctMethod.getModifiers());
                    boolean isStatic = Modifier.isStatic(ctMethod.getModifiers());
                    // Only public instance methods are patched, because the generated code uses
                    // this.hashCode().
                    if (isPublic && !isStatic) {
                        List<String> params = new ArrayList<>();
                        String returnTypeName = ctMethod.getReturnType().getName();
                        methodName = ctMethod.getName();
                        // $1, $2 ... refer to the method's arguments in the inserted code
                        for (int i = 0; i < ctMethod.getParameterTypes().length; i++) {
                            // For example, a method with two parameters gets "$1, $2", so the
                            // forwarded call passes the same arguments.
                            params.add("$" + (i + 1));
                        }
                        String classParams = String.join(", ", params);
                        String actualClassName = className.replace("/",".");
                        sb.append(" com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] Check for patching. Hashcode: \" + this.hashCode() + \", Thread ID: \" + com.browserstack.utils.UtilityMethods.getCurrentThreadId() + \" Method name : " + methodName + ", Class: " + actualClassName + "\"); \n");
                        sb.append("if(com.browserstack.utils.BrowserStackDriverMap.getStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId())) == \"true\") {");
                        // Driver not disabled for the SDK
                        sb.append("    if(!com.browserstack.utils.BrowserStackDriverMap.isWebDriverHashCodeSDKDisabled(this.hashCode())) {");
                        sb.append("        if(com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver() != null || (com.browserstack.v2.SdkCLI.getInstance().isRunning() && com.browserstack.v2.framework.AutomationFramework.getTrackedInstance() != null)) {");
                        sb.append("            " + actualClassName + " bstackDriver = null;");
                        sb.append("            Object bstackDriverObject = null;");
                        // When the CLI is running, the driver is resolved from the tracked
                        // framework instance by this hash code. Otherwise it is the current TestNG
                        // thread's driver.
                        sb.append("            if(com.browserstack.v2.SdkCLI.getInstance().isRunning()) {");
                        sb.append("                bstackDriverObject = com.browserstack.v2.framework.AutomationFramework.resolveDriverForStaticField(this.hashCode());");
                        sb.append("            } else {");
                        sb.append("                bstackDriverObject = com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver().getRemoteWebDriver();");
                        sb.append("            }");
                        sb.append("            com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] bstackDriverObject: \" + (bstackDriverObject != null ? (bstackDriverObject.getClass().getName() + \" Hashcode: \" + bstackDriverObject.hashCode()) : \"Null value\"));");
                        // A driver that is not of this class fails the instanceof check, and the
                        // original method body runs instead.
                        sb.append("            if ( bstackDriverObject instanceof " + actualClassName + ") {");
                        sb.append("                " + actualClassName + " bstackDriver = (" + actualClassName + ") bstackDriverObject;");
                        // Forwarding only happens when the resolved driver is a different object.
                        // In the forwarded call, the resolved driver equals this, so the original
                        // body runs and the call is not forwarded again.
                        sb.append("                if (bstackDriver != null && bstackDriver.hashCode() != this.hashCode()) {");
                        sb.append("                    com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] Hashcode mismatch. Calling thread's driver method: \" + bstackDriver.hashCode());");
                        if (returnTypeName.equals("void")) {
                            sb.append("                    bstackDriver." + methodName + "(" + classParams + ");");
                            sb.append("                    return;");
                        } else {
                            sb.append("                    return bstackDriver." + methodName + "(" + classParams + ");");
                        }
                        sb.append("                }");
                        sb.append("            }");
                        sb.append("        }");
                        sb.append("    } else {");
                        // SDK disabled driver handling
                        sb.append("        com.browserstack.patch.PatchUtils.LOGGER.trace(\"[StaticDriver] SDK Disabled driver: \" + this.hashCode());");
                        sb.append("        if(com.browserstack.utils.BrowserStackDriverMap.getCurrentSDKDisabledDriver(this.hashCode()) != null) {");
                        sb.append("            " + actualClassName + " bstackDriver = null;");
                        sb.append("            Object bstackDriverObject = com.browserstack.utils.BrowserStackDriverMap.getCurrentSDKDisabledDriver(this.hashCode()).getRemoteWebDriver();");
                        sb.append("            if ( bstackDriverObject instanceof " + actualClassName + ") {");
                        sb.append("                " + actualClassName + " bstackDriver = (" + actualClassName + ") bstackDriverObject;");
                        sb.append("                if (bstackDriver != null && bstackDriver.hashCode() != this.hashCode()) {");

                        if (returnTypeName.equals("void")) {
                            sb.append("                    bstackDriver." + methodName + "(" + classParams + ");");
                            sb.append("                    return;");
                        } else {
                            sb.append("                    return bstackDriver." + methodName + "(" + classParams + ");");
                        }

                        sb.append("                }");
                        sb.append("            }");
                        sb.append("        }");
                        sb.append("    }");
                        sb.append("}");

                        ctMethod.insertBefore(sb.toString());

                        // StringBuilder need to ready for next appending
                        sb = new StringBuilder();
                    }
                }
            } catch (Throwable e) {
                logger.error("Could not add static driver patch to - {} - {}", className, methodName, e);
            }
        }
    }

    /*
        patching percy methods
     */

    private void patchRemoteWebElement(String className, CtMethod[] declaredMethods) {
        // Percy element patches apply only when Percy is enabled and the framework string contains
        // "testng".
        if(className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebElement")  && getBrowserStackConfig().getPercy() && getBrowserStackConfig().getFramework().contains("testng")) {
            PercyCaptureMode percyCaptureMode = getBrowserStackConfig().getPercyCaptureMode();
            for (CtMethod ctMethod: declaredMethods) {
                String methodName = ctMethod.getName();
                try {
                    // A capture mode with no entry maps to an empty list, so no element method is
                    // patched.
                    if (Percy.elementTransforms.getOrDefault(percyCaptureMode, Arrays.asList(new String[0])).contains(methodName)) {
                        String percyCode = buildPercyDeferCode(methodName);
                        ctMethod.insertAfter(percyCode);
                    }
                } catch (Throwable e) {
                    logger.error("Could not patch RemoteWebElement {} with percy", methodName);
                }
            }
        }
    }

    // Patching RemoteWebdriverBuilder
    private void patchRemoteWebDriverBuilder(String className, CtMethod[] declaredMethods) throws CannotCompileException {
        // Check if the selenium version is less than 4.1.0 (required for RemoteWebdriverBuilder)
        if(UtilityMethods.isComparableVersionSmall(this.config.getSeleniumVersion(), "4.1.0")) return;

        if(className.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriverBuilder")) {
            for (CtMethod ctMethod : declaredMethods) {
                if (ctMethod.getMethodInfo().getName().equalsIgnoreCase("build")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("try {\n");
                    // requestedCapabilities and remoteHost are resolved by name in the patched
                    // builder. Each entry is replaced in place with a copy carrying the updated
                    // bstack:options.
                    sb.append("    for(int i = 0; i < requestedCapabilities.size(); i++) {\n");
                    sb.append("        org.openqa.selenium.Capabilities originalCaps = requestedCapabilities.get(i);\n");

                    // Get the bstack:options from the capabilities
                    sb.append("        java.util.Map/*<String, Object>*/ bstackOptions = (java.util.Map/*<String, Object>*/) originalCaps.getCapability(\"bstack:options\");\n");

                    // Get the updated bstack:options
                    sb.append("        java.util.Map/*<String, Object>*/ modifiedBstackOptions = com.browserstack.utils.UtilityMethods.getBstackOptions(bstackOptions, remoteHost);\n");

                    // Create a new capabilities object with the updated bstack:options
                    sb.append("        org.openqa.selenium.MutableCapabilities mutableCaps = new org.openqa.selenium.MutableCapabilities(originalCaps);\n");
                    sb.append("        mutableCaps.setCapability(\"bstack:options\", modifiedBstackOptions);\n");
                    sb.append("        org.openqa.selenium.Capabilities finalCaps = new org.openqa.selenium.ImmutableCapabilities(mutableCaps);\n");

                    // Replace the original capabilities object with the updated one
                    sb.append("        requestedCapabilities.set(i, finalCaps);\n");

                    sb.append("    }\n");
                    // An exception stops the loop, so later entries keep their original
                    // capabilities, but build itself continues.
                    sb.append("} catch (Exception e) {\n");
                    sb.append("    com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
                    sb.append("}\n");
                    ctMethod.insertBefore(sb.toString());
                }
            }
        }
    }

    /* Insert the before-init patches at the start of the constructor.
        They are inserted in reverse so that they run in list order.
     */
    private static void applyBeforeInitPatches(CtConstructor ctConstructor) {
        List<String> beforeInitPatches = SeleniumHandler.getBeforeInitPatches();

        // Iterating from the end means each insertBefore puts its patch in front of the ones
        // already inserted. For example, with [A, B], B goes in first and A lands in front of it,
        // so A runs before B.
        ListIterator li=beforeInitPatches.listIterator(beforeInitPatches.size());
        while (li.hasPrevious()){
            try {
                // A patch that fails to compile is logged and skipped, and the rest are still
                // inserted.
                ctConstructor.insertBefore((String)li.previous());
            } catch (Throwable e) {
                logger.error("Exception in applying before init patch: ", e);
            }
        }
    }

    private String getPostInitPatch() {
        // In Javassist source, $0 is the instance the method runs on, here the driver just
        // initialized.
        return buildPercyDeferCode(
                "com.browserstack.selenium.SeleniumHandler.afterDriverInit($0, this.capabilities);\n",
                Events.SDK_POST_INITIALIZE.toString()
        );
    }

    // Report driver init failures thrown from the behavior, once per behavior
    private static void addDriverInitCatch(CtBehavior behavior, String className) {
        try {
            String behaviorKey = behavior.getDeclaringClass().getName() + "#" + behavior.getName() + behavior.getMethodInfo().getDescriptor();
            // Set.add returns false for a key already present, so a behavior gets the catch only
            // once even if it is transformed again. The key holds the declaring class, name and
            // descriptor, so overloads are kept apart. The set is static, shared by all
            // transformer instances and never cleared.
            if (!driverInitCatchKeys.add(behaviorKey)) {
                return;
            }
            CtClass throwableClass = ClassPool.getDefault().get("java.lang.Throwable");
            // The class name is embedded in a string literal of generated source, so a quote in it
            // would break compilation of the catch block.
            String escapedClassName = className.replace("\"", "\\\"");
            // $e is the caught exception, and rethrowing it keeps the method's own failure
            // behavior. The catch covers the whole body, so any throw from the behavior is
            // reported first.
            behavior.addCatch("{ com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure($e, \"" + escapedClassName + "\"); throw $e; }", throwableClass);
        } catch (Throwable e) {
            logger.debug("Failed to add driver init error catch: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    // Report driver init failures thrown while executing a "newSession" command
    private static void addDriverInitExecuteCatch(CtMethod ctMethod, String className) {
        try {
            CtClass throwableClass = ClassPool.getDefault().get("java.lang.Throwable");
            String descriptor = ctMethod.getMethodInfo().getDescriptor();
            String commandName;
            // For the CommandPayload and Command overloads, the command name comes from
            // $1.getName(). For any other descriptor, $1 itself is compared, so only a String
            // argument equal to "newSession" can match.
            if (!descriptor.equals("(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")
                    && !descriptor.equals("(Lorg/openqa/selenium/remote/Command;)Lorg/openqa/selenium/remote/Response;")) {
                commandName = "$1";
            } else {
                commandName = "$1.getName()";
            }
            String escapedClassName = className.replace("\"", "\\\"");
            // The inner try swallows any failure in reporting, so the original exception is always
            // rethrown unchanged. The $1 != null check keeps $1.getName() from throwing on a null
            // argument.
            ctMethod.addCatch("{ try {    if ($1 != null && \"newSession\".equals(" + commandName
                    + ")) {        com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure($e, \""
                    + escapedClassName + "\");    }" + "  } catch (Throwable __driverInitIgnored) {}  throw $e; }", throwableClass);
        } catch (Throwable e) {
            logger.debug("Failed to add driver init execute catch: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }
}
