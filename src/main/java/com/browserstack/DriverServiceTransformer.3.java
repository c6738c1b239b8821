package com.browserstack;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtClass;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.selenium.SeleniumPatchUtils;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DriverServiceTransformer implements ClassFileTransformer {
    static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);

    private ScopedClassPoolFactoryImpl classPoolFactory = new ScopedClassPoolFactoryImpl();
    private BrowserStackConfig config;

    private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

    private void instrumentRemoteWebDriver(String finalClassName, CtMethod[] methods, CtConstructor[] constructors) {
        if (finalClassName.equalsIgnoreCase("org/openqa/selenium/remote/RemoteWebDriver")) {
            try {
                for (CtConstructor constructor : constructors) {
                    String desc = constructor.getMethodInfo().getDescriptor();
                    if(!desc.equals("()V")) {
                        logger.trace("Disabling static driver patch for current thread for driver start: {}", constructor.getMethodInfo().getDescriptor());

                        // Add duplicate prevention logic before driver creation
                        StringBuilder duplicatePreventionCodeString = new StringBuilder();
                        duplicatePreventionCodeString.append("{\n");
                        duplicatePreventionCodeString.append("  // Check if this is a Gauge TestOps session before applying duplicate prevention\n");
                        duplicatePreventionCodeString.append("  com.browserstack.config.BrowserStackConfig config = com.browserstack.config.BrowserStackConfig.getInstance();\n");
                        duplicatePreventionCodeString.append("  if (config.isGaugeTestOpsSession()) {\n");
                        duplicatePreventionCodeString.append("    // Prevent duplicate driver creation in the same test context for Gauge TestOps\n");
                        duplicatePreventionCodeString.append("    if (com.browserstack.utils.GaugeTestLifecycleTracker.isDuplicateDriverCreation()) {\n");
                        duplicatePreventionCodeString.append("      com.browserstack.utils.UtilityMethods.logFromPatch(\"[DUPLICATE_PREVENTION] Preventing duplicate RemoteWebDriver creation in Gauge TestOps session for thread: \" + Thread.currentThread().getId());\n");
                        duplicatePreventionCodeString.append("      throw new java.lang.RuntimeException(\"Duplicate RemoteWebDriver creation prevented. Only one driver per test is allowed to avoid duplicate BrowserStack sessions.\");\n");
                        duplicatePreventionCodeString.append("    } else {\n");
                        duplicatePreventionCodeString.append("      com.browserstack.utils.UtilityMethods.logFromPatch(\"[DUPLICATE_PREVENTION] Allowing RemoteWebDriver creation in Gauge TestOps session for thread: \" + Thread.currentThread().getId());\n");
                        duplicatePreventionCodeString.append("    }\n");
                        duplicatePreventionCodeString.append("  }\n");
                        duplicatePreventionCodeString.append("}\n");

                        constructor.insertBefore(duplicatePreventionCodeString.toString());

                        String code = "com.browserstack.utils.BrowserStackDriverMap.disableStaticWebDriver(Integer.valueOf((int) Thread.currentThread().getId()));";
                        constructor.insertBefore(code);

                        // Mark driver creation as successful for duplicate prevention (only if not exception)
                        StringBuilder successTrackingCode = new StringBuilder();
                        successTrackingCode.append("{\n");
                        successTrackingCode.append("  // Mark driver creation as successful only for Gauge TestOps sessions\n");
                        successTrackingCode.append("  com.browserstack.config.BrowserStackConfig config = com.browserstack.config.BrowserStackConfig.getInstance();\n");
                        successTrackingCode.append("  if (config.isGaugeTestOpsSession()) {\n");
                        successTrackingCode.append("    com.browserstack.utils.GaugeTestLifecycleTracker.incrementDriverCreationCount();\n");
                        successTrackingCode.append("    com.browserstack.utils.UtilityMethods.logFromPatch(\"[DUPLICATE_PREVENTION] RemoteWebDriver creation completed successfully in Gauge TestOps session for thread: \" + Thread.currentThread().getId());\n");
                        successTrackingCode.append("  }\n");
                        successTrackingCode.append("}\n");

                        // Use insertAfter to only execute if no exception was thrown
                        // This ensures we only mark successful driver creation
                        constructor.insertAfter(successTrackingCode.toString());
                    }
                    if (UtilityMethods.isComparableVersionSmall(this.config.getSeleniumVersion(), "3.3.0")) {
                        if (desc.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/Capabilities;)V")) {
                            logger.debug("Patching RemoteWebDriver constructor (Selenium < 3.3.0): {}", desc);
                            applyBeforeInitPatches(constructor);
                            constructor.insertAfter(getPostInitPatch());
                        }
                    } else {
                        if (desc.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
                            logger.debug("Patching RemoteWebDriver constructor (Selenium >= 3.3.0, 2-arg): {}", desc);
                            applyBeforeInitPatches(constructor);
                            constructor.insertAfter(getPostInitPatch());
                        } else if (desc.equalsIgnoreCase(
                                "(Lorg/openqa/selenium/remote/CommandExecutor;Lorg/openqa/selenium/Capabilities;Lorg/openqa/selenium/remote/http/ClientConfig;)V")) {
                            logger.debug("Patching RemoteWebDriver constructor (Selenium 4.x with ClientConfig): {}",
                                    desc);
                            applyBeforeInitPatches(constructor);
                            constructor.insertAfter(getPostInitPatch());
                        } else {
                            logger.debug("Skipping RemoteWebDriver constructor (unsupported signature): {}", desc);
                        }
                    }
                }
            } catch (Throwable ex) {
                logger.error("Could not intercept config capabilities- {}", UtilityMethods.getStackTraceAsString(ex));
            }

            for (CtMethod method : methods) {
                if (method.getName().equals("execute") &&
                        (method.getMethodInfo().getDescriptor()
                                .equals("(Ljava/lang/String;Ljava/util/Map;)Lorg/openqa/selenium/remote/Response;") ||
                                method.getMethodInfo().getDescriptor().equals(
                                        "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;"))) {
                    boolean cloudfiedDriverMode = method.getMethodInfo().getDescriptor().equals(
                            "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;");
                    // Patch content for automation command logging
                    try {
                        method.insertAfter(
                                SeleniumPatchUtils.wrapWithTryCatch(SeleniumPatchUtils.getAutomationLoggingPatch(cloudfiedDriverMode)));
                    } catch (Exception e) {
                        logger.debug("Exception is instrumenting A11Y commands for automation - {}", e);
                    }

                    if (getBrowserStackConfig().shouldPatch() || SdkCLI.getInstance().isRunning()) {
                        try {
                            // Called at the start of every execute method
                            StringBuilder beforeCodeString = new StringBuilder();
                            if (cloudfiedDriverMode) {
                                beforeCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                            } else {
                                beforeCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1, $2);\n");
                            }

                            if (SdkCLI.getInstance().isRunning()) {
                                beforeCodeString
                                        .append("java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                beforeCodeString.append("args.put(\"hook\", \"PRE\");");
                                beforeCodeString.append("args.put(\"frameworkState\", \"EXECUTE\");");
                                beforeCodeString.append("args.put(\"command\", newCommand);");
                                beforeCodeString.append("args.put(\"driver\", this);");
                                beforeCodeString.append("args.put(\"arguments\", $args);");
                                beforeCodeString.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                beforeCodeString.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                beforeCodeString.append("com.browserstack.v2.framework.state.HookState.PRE, args);\n");
                            }

                            method.insertBefore(SeleniumPatchUtils.wrapWithTryCatch(beforeCodeString.toString()));

                            // Called at the end of every execute method
                            StringBuilder afterCodeString = new StringBuilder();
                            if (cloudfiedDriverMode) {
                                afterCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                            } else {
                                afterCodeString.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1, $2);\n");
                            }

                            if (SdkCLI.getInstance().isRunning()) {
                                afterCodeString
                                        .append("java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                afterCodeString.append("args.put(\"hook\", \"POST\");");
                                afterCodeString.append("args.put(\"frameworkState\", \"EXECUTE\");");
                                afterCodeString.append("args.put(\"command\", newCommand);");
                                afterCodeString.append("args.put(\"driver\", this);");
                                afterCodeString.append("args.put(\"arguments\", $args);");
                                afterCodeString.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                afterCodeString.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                afterCodeString.append("com.browserstack.v2.framework.state.HookState.POST, args);\n");
                            }

                            method.insertAfter(afterCodeString.toString());

                            CtClass exception = ClassPool.getDefault().get("java.lang.Throwable");

                            StringBuilder cb = new StringBuilder();

                            // Report driver init failures raised by newSession commands
                            final String executeDriverSignature = method.getMethodInfo().getDescriptor();
                            String cmdNameForInitCatch = executeDriverSignature.equals(
                                    "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")
                                            ? "$1.getName()" : "$1";
                            cb.append(
                                    "{ if ($e != null && $1 != null && \"newSession\".equals(" + cmdNameForInitCatch + ")) {\n");
                            cb.append(
                                    "      try { com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure($e, \"selenium\"); } catch (Throwable __driverInitIgnored) {}\n");
                            cb.append("  }\n");

                            cb.append("if ($e != null) {\n");

                            cb.append(
                                    "    if ($e.getCause() != null && $e.getCause().toString().contains(\"javax.net.ssl.SSLHandshakeException\") && !com.browserstack.utils.UtilityMethods.getCertIssue()) {\n");
                            cb.append(
                                    "        System.out.println(\"Got SSL Handshake Error, falling back to HTTP Hub URL : \" + $e.toString());\n");

                            cb.append("        com.browserstack.utils.UtilityMethods.setCertIssue(true);\n");
                            cb.append("        com.browserstack.utils.UtilityMethods.setHubUrl(\""
                                    + Constants.HTTP_HUB_URL + "\");\n");

                            String seleniumVersion = this.config.getSeleniumVersion();

                            // Retries newSession through a freshly created command executor
                            StringBuilder retryNewSessionCode = new StringBuilder();

                            String instantiateCommandExecutor = SeleniumPatchUtils.instantiateCommandExecutor();

                            if (UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.141.59")) {
                                retryNewSessionCode.append(
                                        "if ($1.equals(org.openqa.selenium.remote.DriverCommand.NEW_SESSION)) {");
                                retryNewSessionCode.append(instantiateCommandExecutor);
                                retryNewSessionCode
                                        .append("    org.openqa.selenium.remote.Response retryResponse = execute($1, $2);\n");

                                if (SdkCLI.getInstance().isRunning()) {
                                    retryNewSessionCode.append(
                                            "    java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                    retryNewSessionCode.append("    args.put(\"hook\", \"POST\");");
                                    retryNewSessionCode.append("    args.put(\"frameworkState\", \"EXECUTE\");");
                                    retryNewSessionCode.append("    args.put(\"command\", $1);");
                                    retryNewSessionCode.append("    args.put(\"driver\", this);");
                                    retryNewSessionCode.append("    args.put(\"arguments\", $args);");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                    retryNewSessionCode
                                            .append("    com.browserstack.v2.framework.state.HookState.POST, args);\n");
                                }

                                retryNewSessionCode.append("    return retryResponse;\n }");
                            } else {
                                retryNewSessionCode.append(
                                        "org.openqa.selenium.remote.Command newCommand = new org.openqa.selenium.remote.Command(sessionId, $1);\n");

                                retryNewSessionCode
                                        .append("if (newCommand != null && java.util.Objects.equals(newCommand.getName(), org.openqa.selenium.remote.DriverCommand.NEW_SESSION)) {");
                                retryNewSessionCode.append(instantiateCommandExecutor);
                                retryNewSessionCode.append("    org.openqa.selenium.remote.Response retryResponse = execute($1);\n");

                                if (SdkCLI.getInstance().isRunning()) {
                                    retryNewSessionCode.append(
                                            "    java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                    retryNewSessionCode.append("    args.put(\"hook\", \"POST\");");
                                    retryNewSessionCode.append("    args.put(\"frameworkState\", \"EXECUTE\");");
                                    retryNewSessionCode.append("    args.put(\"command\", newCommand);");
                                    retryNewSessionCode.append("    args.put(\"driver\", this);");
                                    retryNewSessionCode.append("    args.put(\"arguments\", $args);");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                    retryNewSessionCode.append(
                                            "    com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                    retryNewSessionCode
                                            .append("    com.browserstack.v2.framework.state.HookState.POST, args);\n");
                                }

                                retryNewSessionCode.append("    return retryResponse;\n }");
                            }

                            cb.append(retryNewSessionCode.toString());
                            cb.append("    } else {\n");
                            cb.append("        String err = $e.toString();\n");
                            cb.append(
                                    "        if (com.browserstack.utils.UtilityMethods.checkNudgeLocalError(err)) {\n");
                            if (method.getMethodInfo().getDescriptor().equals(
                                    "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                                cb.append(
                                        "            if ($1.getName() == \"get\" && $1.getParameters().get(\"url\") != null) {\n");
                                cb.append(wrapInPerformanceTimer(
                                        "com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($1.getParameters().get(\"url\").toString(), true);\n",
                                        Events.SDK_DRIVER_GET.toString()));
                                cb.append("            }\n");
                            } else {
                                cb.append("            if($1 == \"get\" && $2.get(\"url\") != null) {\n");
                                cb.append(wrapInPerformanceTimer(
                                        "com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError($2.get(\"url\").toString(), true);\n",
                                        Events.SDK_DRIVER_GET.toString()));
                                cb.append("            }\n");
                            }
                            cb.append("        }\n");
                            cb.append("    }\n");
                            cb.append(
                                    "}\n");
                            cb.append(
                                    "com.browserstack.utils.UtilityMethods.logFromPatch(\"Error while performing execute command with error \" + ($e).getMessage());\n");

                            if (cloudfiedDriverMode) {
                                cb.append(
                                        "org.openqa.selenium.remote.Command commandCopy = new org.openqa.selenium.remote.Command(sessionId, $1);\n");
                            } else {
                                cb.append(
                                        "org.openqa.selenium.remote.Command commandCopy = new org.openqa.selenium.remote.Command(sessionId, $1, $2);\n");
                            }

                            if (SdkCLI.getInstance().isRunning()) {
                                cb.append(
                                        "java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                cb.append("args.put(\"hook\", \"POST\");");
                                cb.append("args.put(\"frameworkState\", \"EXECUTE\");");
                                cb.append("args.put(\"command\", commandCopy);");
                                cb.append("args.put(\"driver\", this);");
                                cb.append("args.put(\"exception\", $e);");
                                cb.append("args.put(\"arguments\", $args);");
                                cb.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                cb.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                                cb.append("com.browserstack.v2.framework.state.HookState.POST, args);\n");

                                cb.append(
                                        "org.openqa.selenium.remote.Response response = (org.openqa.selenium.remote.Response) com.browserstack.v2.module.AIModule.getHealingResponse();");
                                cb.append("if (response != null) { \n");
                                cb.append("  return response; \n");
                                cb.append("}\n");

                            }

                            cb.append("throw $e; }");

                            method.addCatch(cb.toString(), exception);
                        } catch (Throwable e) {
                            logger.error("Session Retry Failed on SSL Error | nudgeLocal response Error - ", e);
                        }
                    } else {
                        addExecuteDriverInitCatch(method, "selenium");
                    }
                    // patch for percy auto/on demand
                    try {
                        if (this.getBrowserStackConfig().getPercy() && this.getBrowserStackConfig()
                                .getPercyCaptureMode() != PercyCaptureMode.MANUAL) {
                            StringBuilder sb = new StringBuilder();
                            if (method.getMethodInfo().getDescriptor().equals(
                                    "(Lorg/openqa/selenium/remote/CommandPayload;)Lorg/openqa/selenium/remote/Response;")) {
                                sb.append(wrapInPerformanceTimer(
                                        "com.browserstack.percy.PercyUtils.tryPercyScreenshot($1.getName());\n",
                                        Events.SDK_PERCY_AUTO_CAPTURE.toString()));
                                method.insertBefore(sb.toString());
                            } else {
                                sb.append(wrapInPerformanceTimer("com.browserstack.percy.PercyUtils.tryPercyScreenshot($1);\n",
                                        Events.SDK_PERCY_AUTO_CAPTURE.toString()));
                                method.insertBefore(sb.toString());
                            }
                        }

                    } catch (Throwable e) {
                        logger.debug("Error patching percy auto capture -", e);
                    }
                }

                try {
                    // Patch Session File Detector for SDK Web Driver
                    if (this.getBrowserStackConfig().shouldPatch() && method.getName().equalsIgnoreCase("startSession")) {
                        StringBuilder sb = new StringBuilder();

                        sb.append("if (com.browserstack.utils.BrowserStackDriverMap.isSDKWebDriver()) {\n");
                        sb.append(" fileDetector = new org.openqa.selenium.remote.LocalFileDetector();\n");
                        sb.append("}\n");

                        method.insertBefore(sb.toString());

                        method.insertAfter(
                                "com.browserstack.utils.SeleniumMethodUtils.setOptimalHub(this.capabilities);");
                    }

                    if (this.getBrowserStackConfig().shouldPatch()
                            && Objects.equals(method.getName(), "get")
                            && Objects.equals(method.getMethodInfo().getDescriptor(), "(Ljava/lang/String;)V")
                            && !UtilityMethods.castNullToBoolean(this.getBrowserStackConfig().getBrowserstackLocal())) {

                        StringBuilder sb = new StringBuilder();
                        sb.append("try { \n");
                        sb.append(
                                "    com.browserstack.utils.UtilityMethods.nudgeLocalNotSetError(url, false);\n");
                        sb.append("} catch (Exception e) {}\n");

                        method.insertBefore(sb.toString());
                    }
                } catch (Throwable e) {
                    logger.debug("Error patching start session -", e);
                }

                try {
                    if (method.getName().equalsIgnoreCase("quit")) {
                        if (this.getBrowserStackConfig().shouldPatch() || SdkCLI.getInstance().isRunning()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(
                                    "com.browserstack.utils.GaugeTestLifecycleTracker.setDriverQuitInStep(true);\n");

                            if (SdkCLI.getInstance().isRunning()) {
                                sb.append(
                                        "java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();");
                                sb.append("args.put(\"hook\", \"PRE\");");
                                sb.append("args.put(\"frameworkState\", \"QUIT\");");
                                sb.append("args.put(\"driver\", this);");
                                sb.append(
                                        "com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
                                sb.append(
                                        "com.browserstack.v2.framework.state.AutomationFrameworkState.QUIT,\n");
                                sb.append("com.browserstack.v2.framework.state.HookState.PRE, args);\n");
                            }

                            sb.append(
                                    "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n");

                            sb.append(
                                    "String bstackSessionName = com.browserstack.utils.BrowserStackDriverMap.getSessionName(Integer.valueOf((int) Thread.currentThread().getId()));\n");
                            sb.append("if (testNgCurrentRemoteWebdriver != null) {\n");

                            sb.append("    if (bstackSessionName != null) {\n");
                            sb.append("      testNgCurrentRemoteWebdriver.updateSessionName(bstackSessionName);\n");
                            sb.append("    }\n");

                            sb.append("    testNgCurrentRemoteWebdriver.updateStatus();\n");
                            sb.append(wrapInPerformanceTimer(
                                    "testNgCurrentRemoteWebdriver.quitSessionProcessing();\n",
                                    Events.SDK_DRIVER_QUIT.toString()));
                            sb.append("} else {\n");
                            sb.append(wrapInPerformanceTimer(
                                    "com.browserstack.utils.SeleniumMethodUtils.markSessionStatusThreadInactive(this);\n",
                                    Events.SDK_DRIVER_QUIT.toString()));
                            sb.append("}\n");
                            method.insertBefore(sb.toString());
                        }

                        if (!this.getBrowserStackConfig().shouldPatch()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(
                                    "com.browserstack.utils.GaugeTestLifecycleTracker.setDriverQuitInStep(true);\n");

                            sb.append(
                                    "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n");

                            sb.append("if (testNgCurrentRemoteWebdriver != null) {\n");
                            sb.append(wrapInPerformanceTimer(
                                    "testNgCurrentRemoteWebdriver.quitSessionProcessing();\n",
                                    Events.SDK_DRIVER_QUIT.toString()));
                            sb.append("} else {\n");
                            sb.append(
                                    "    com.browserstack.utils.UtilityMethods.logFromPatch(\"Driver not found while calling quitSessionProcessing\");\n");
                            sb.append("}\n");
                            method.insertBefore(sb.toString());
                        }

                        if(TestHubUtils.shouldProcessEventForTesthub()){
                            StringBuilder sb = new StringBuilder();
                            sb.append(
                                    "com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriverTestOps =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getCurrentActiveDriver();\n");
                            sb.append("if (testNgCurrentRemoteWebdriverTestOps != null) {\n");
                            sb.append("    com.browserstack.utils.ObservabilitySeleniumUtilityMethods.sendPlatformDetails(testNgCurrentRemoteWebdriverTestOps.getRemoteWebDriver(), testNgCurrentRemoteWebdriverTestOps.getRemoteWebDriver().getCapabilities());\n");
                            sb.append("}\n");
                            method.insertBefore(sb.toString());
                        }
                    }

                    if (this.getBrowserStackConfig().isTestOpsSession()
                            && method.getName().equalsIgnoreCase("getScreenshotAs")
                            && UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS") != null
                            && UtilityMethods.getPropertyfromEnvOrSystem("OBSERVABILITY_ALLOW_SCREENSHOTS")
                                    .equals("true")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("try {\n");
                        sb.append(
                                "  com.browserstack.v2.SdkCLI cli = com.browserstack.v2.SdkCLI.getInstance();\n");
                        sb.append(
                                "  java.util.HashMap/*<String,Object>*/ args = new java.util.HashMap/*<String,Object>*/();\n");
                        sb.append("  args.put(\"hook\", \"POST\");\n");
                        sb.append("  args.put(\"frameworkState\", \"EXECUTE\");\n");
                        sb.append("  args.put(\"driver\", this);\n");
                        sb.append("  args.put(\"arguments\", $args);");
                        sb.append(
                                "  org.openqa.selenium.remote.Response response_testops = execute(org.openqa.selenium.remote.DriverCommand.SCREENSHOT);\n");
                        sb.append("  Object result_testops = response_testops.getValue();\n");
                        sb.append("  if (result_testops instanceof String) {\n");
                        sb.append(
                                "    String base64EncodedPng_testops = (String) result_testops;\n");
                        sb.append(
                                "    if (cli.isModuleLoaded(com.browserstack.v2.module.ObservabilityModule.class)) {\n");
                        sb.append(
                                "      String screenshotFilePath_testops = com.browserstack.v2.utils.ScreenshotFileUtils.writeBase64ScreenshotToTempFile(base64EncodedPng_testops);\n");
                        sb.append("      args.put(\"isScreenshot\", \"true\");\n");
                        sb.append("      if (!screenshotFilePath_testops.isEmpty()) {\n");
                        sb.append(
                                "        args.put(com.browserstack.v2.module.ObservabilityModule.KEY_SCREENSHOT_FILE_PATH, screenshotFilePath_testops);\n");
                        sb.append("      } else {\n");
                        sb.append(
                                "        args.put(\"screenshot\", base64EncodedPng_testops);\n");
                        sb.append("      }\n");
                        sb.append(
                                "      cli.getAutomationFramework().trackEvent(\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.HookState.POST, args);\n");
                        sb.append("     } else {\n");
                        sb.append(
                                "       com.browserstack.testOps.ScreenshotUtils.processScreenshot(base64EncodedPng_testops);}\n");
                        sb.append("  } else if (result_testops instanceof byte[]) {\n");
                        sb.append("    if (cli.isModuleLoaded(com.browserstack.v2.module.ObservabilityModule.class)) {\n");
                        sb.append(
                                "      String screenshotFilePath_testops = com.browserstack.v2.utils.ScreenshotFileUtils.writeScreenshotBytesToTempFile((byte[]) result_testops);\n");
                        sb.append("      args.put(\"isScreenshot\", \"true\");\n");
                        sb.append("      if (!screenshotFilePath_testops.isEmpty()) {\n");
                        sb.append(
                                "        args.put(com.browserstack.v2.module.ObservabilityModule.KEY_SCREENSHOT_FILE_PATH, screenshotFilePath_testops);\n");
                        sb.append("      } else {\n");
                        sb.append(
                                "        args.put(\"screenshot\", new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));\n");
                        sb.append("      }\n");
                        sb.append(
                                "      cli.getAutomationFramework().trackEvent(\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
                        sb.append(
                                "      com.browserstack.v2.framework.state.HookState.POST, args);\n");
                        sb.append("     } else {\n");
                        sb.append(
                                "    com.browserstack.testOps.ScreenshotUtils.processScreenshot(new String(java.util.Base64.getEncoder().encode((byte[]) result_testops)));}\n");
                        sb.append("  } else {\n");
                        sb.append("  }\n");
                        sb.append(
                                "} catch(Throwable e){ com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); }\n");
                        method.insertBefore(sb.toString());
                    }

                    if (this.getBrowserStackConfig().getPercy()
                            && this.getBrowserStackConfig().getFramework().contains("testng")) {
                        PercyCaptureMode mode = this.getBrowserStackConfig().getPercyCaptureMode();
                        String methodName = method.getName();
                        if (Percy.driverTransforms.getOrDefault(mode, Arrays.asList(new String[0])).contains(methodName)) {
                            method.insertBefore(buildPercyDeferCode(methodName));
                        }
                    }

                    if (this.getBrowserStackConfig().isTestOpsSession()
                            && !UtilityMethods.isComparableVersionSmall(this.config.getSeleniumVersion(), "3.3.0")
                            && method.getName().equalsIgnoreCase("createExecutor")) {
                        method.insertBefore(buildRemoteUrlRegistrationCode(Boolean.FALSE));
                    }

                } catch (Throwable e) {
                    logger.debug("Error patching percy auto capture -", e);
                }
            }
        }
    }

}
