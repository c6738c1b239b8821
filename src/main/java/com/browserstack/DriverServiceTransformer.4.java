package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.CtConstructor;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.scopedpool.ScopedClassPoolFactoryImpl;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import java.lang.instrument.ClassFileTransformer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites selected Selenium, Appium and Playwright classes with Javassist source strings. Class
 * names are compared in the slash-separated internal form and ignore case.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
  static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
  private ScopedClassPoolFactoryImpl scopedClassPoolFactory = new ScopedClassPoolFactoryImpl();
  private BrowserStackConfig config;

  /**
   * Bodies of methods whose names contain "getCdpEndPoint" are replaced outright. They return the
   * URI cached by the getReportedUri hook, or an empty Optional when none is cached or the lookup
   * throws. So the endpoint is empty until a reported URI with "se:cdp" has been seen.
   */
  private static void patchCdpEndpointFinder(String currentClassName, CtMethod[] ctMethods)
      throws CannotCompileException {
    if (!currentClassName.equalsIgnoreCase("org/openqa/selenium/devtools/CdpEndpointFinder")) {
      return;
    }

    for (CtMethod method : ctMethods) {
      if (method.getName().contains("getCdpEndPoint")) {
        StringBuilder sbuild = new StringBuilder();
        sbuild.append("{ \n");
        sbuild.append("try { \n");
        sbuild.append(
                "    if (com.browserstack.utils.UtilityMethods.getCdpEndpoint() != null) { \n");
        sbuild.append("        java.net.URI reportedUri = com.browserstack.utils.UtilityMethods.getCdpEndpoint();\n");
        sbuild.append("        return java.util.Optional.of(reportedUri);\n");
        sbuild.append("    } else {\n");
        sbuild.append("        return java.util.Optional.empty(); }\n");
        sbuild.append("} catch(java.lang.Throwable e) {\n");
        sbuild.append("    return java.util.Optional.empty(); } }\n");

        method.setBody(sbuild.toString());
      }

      // This runs before the original getReportedUri body. It records the "se:cdp" capability for
      // the replaced getCdpEndPoint to return. The code refers to the parameter by the name
      // `caps`.
      if (method.getMethodInfo().getName().equalsIgnoreCase("getReportedUri")) {
        StringBuilder sbuild = new StringBuilder();
        sbuild.append("if (caps.getCapability(\"se:cdp\") != null) { \n");
        sbuild.append(
                "    com.browserstack.utils.UtilityMethods.setCdpEndpoint(new java.net.URI(String.valueOf(caps.getCapability(\"se:cdp\"))));");
        sbuild.append("}\n");

        method.insertBefore(sbuild.toString());
      }
    }
  }

  private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

  private void patchAppiumDriverConstructors(
      String currentClassName, CtConstructor[] javaConstructors) throws CannotCompileException {
    if (!currentClassName.equalsIgnoreCase("io/appium/java_client/AppiumDriver")) {
      return;
    }

    for (CtConstructor constructor : javaConstructors) {
      String descriptor = constructor.getMethodInfo().getDescriptor();
      // Constructor patching applies only when patching is enabled, the session is not App
      // Automate, and the Appium version compares small against 8.4.0. A version that also
      // compares small against 7.6.0 takes the `desiredCapabilities` branch; any other qualifying
      // version takes the `capabilities` branch.
      if (config.shouldPatch()
          && !config.isAppAutomateSession()
          && UtilityMethods.isComparableVersionSmall(config.getAppiumVersion(), "8.4.0")) {
        if (UtilityMethods.isComparableVersionSmall(config.getAppiumVersion(), "7.6.0")
            && !descriptor.equalsIgnoreCase(
                "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
          StringBuilder builder = new StringBuilder();

          // The injected source refers to `desiredCapabilities` by name. A constructor without a
          // parameter of that name fails to compile and throws CannotCompileException out of this
          // method.
          builder.append(
              "if (com.browserstack.utils.SeleniumMethodUtils.isSDKEnabled(desiredCapabilities) && com.browserstack.selenium.SeleniumHandler.isNotAppDriver()) {\n");
          // Instantiating Appium driver from inside a try/catch boundary so failures are
          // reported as a troubleshooting event; the exception is still rethrown.
          builder.append("    io.appium.java_client.remote.AppiumCommandExecutor __bsExec = null;\n");
          builder.append("    try {\n");
          builder.append(
              "        __bsExec = new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()));\n");
          builder.append("    } catch (Throwable __bsInitErr) {\n");
          builder.append(
              "        com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure(__bsInitErr, \"appium\");\n");
          builder.append("        throw __bsInitErr;\n");
          builder.append("    }\n");
          builder.append("    return super(__bsExec, desiredCapabilities);\n");
          builder.append("}\n");

          constructor.insertBefore(builder.toString());
        } else if (!descriptor.equalsIgnoreCase("(Ljava/net/URL;Ljava/lang/String;Ljava/lang/String;)V")) {
          StringBuilder builder = new StringBuilder();

          builder.append(
              "if (com.browserstack.utils.SeleniumMethodUtils.isSDKEnabled(capabilities) && com.browserstack.selenium.SeleniumHandler.isNotAppDriver()) {\n");
          // See comment on the 7.6.0 sibling above — same rationale.
          builder.append("    io.appium.java_client.remote.AppiumCommandExecutor __bsExec = null;\n");
          builder.append("    try {\n");
          builder.append(
              "        __bsExec = new io.appium.java_client.remote.AppiumCommandExecutor(io.appium.java_client.MobileCommand.commandRepository, new java.net.URL(com.browserstack.utils.UtilityMethods.getHubUrl()));\n");
          builder.append("    } catch (Throwable __bsInitErr) {\n");
          builder.append(
              "        com.browserstack.utils.ClientTroubleshootingService.reportDriverInitFailure(__bsInitErr, \"appium\");\n");
          builder.append("        throw __bsInitErr;\n");
          builder.append("    }\n");
          builder.append("    return super(__bsExec, capabilities);\n");
          builder.append("}\n");

          constructor.insertBefore(builder.toString());
        }
      }
      // This check does not depend on the version branches above. Javassist's insertBefore
      // prepends, so if this constructor was also patched above, the registration block runs
      // before that earlier-inserted code.
      if (config.isTestOpsSession()
          && descriptor.equalsIgnoreCase(
              "(Lorg/openqa/selenium/remote/HttpCommandExecutor;Lorg/openqa/selenium/Capabilities;)V")) {
        String block = buildRemoteUrlRegistrationCode(Boolean.TRUE);
        constructor.insertBefore(block);
      }
    }
  }

  /**
   * Everything below runs inside one Throwable catch, so a failure is only logged. Patches already
   * inserted before the failure stay on their CtMethod objects.
   */
  private void patchPlaywrightClass(String currentClassName, CtMethod[] ctMethods) {
    try {
      if (AccessibilityUtilityMethods.isAccessibilityAutomationSession(config)) {
        if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/driver/Driver")) {
          Optional<CtMethod> optionalMethod =
              findMethodByName(ctMethods, "createProcessBuilder");

          if (optionalMethod.isPresent()) {

            StringBuilder sbuild = new StringBuilder();
            sbuild.append("try {\n");
            sbuild.append(
                "   com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightCoreProcCreate(this.driverDir().toString());\n");
            sbuild.append("} catch (Throwable e) {\n");
            sbuild.append(
                "com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
            sbuild.append("}\n");

            optionalMethod.get().insertBefore(sbuild.toString());
            sbuild = new StringBuilder();
            sbuild.append("try {\n");
            sbuild.append("   Integer currentThreadId = com.browserstack.utils.UtilityMethods.getCurrentThreadId();\n");
            sbuild.append("   Integer currentProcessId = com.browserstack.utils.UtilityMethods.getCurrentProcessId();\n");
            // $_ is the ProcessBuilder that createProcessBuilder returns. Entries put here reach
            // the spawned driver process's environment. A null id becomes the string "null".
            // insertAfter code runs only on a normal return.
            sbuild.append("   $_.environment().put(\"BSTACK_JAVA_THREAD_ID\", String.valueOf(currentThreadId));\n");
            sbuild.append("   $_.environment().put(\"BSTACK_JAVA_PROCESS_ID\", String.valueOf(currentProcessId));\n");
            sbuild.append("} catch (Throwable e) {\n");
            sbuild.append(
                "   com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
            sbuild.append("}\n");

            optionalMethod.get().insertAfter(sbuild.toString());
          }
        }

        if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/PlaywrightImpl")) {
          Optional<CtMethod> optionalMethod = findMethodByName(ctMethods, "createImpl");

          if (optionalMethod.isPresent()) {

            StringBuilder sbuild = new StringBuilder();
            sbuild.append("try {\n");
            sbuild.append(
                "    com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightCoreProcSpawn();");
            sbuild.append("} catch (Throwable e) {\n");
            sbuild.append(
                "com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e);\n");
            sbuild.append("}\n");

            optionalMethod.get().insertBefore(sbuild.toString());
          }
        }
      }

      // Skip Playwright's browser download unless the user has set
      // PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD in the params or the environment.
      if ( config.shouldPatch() &&
          currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/driver/jar/DriverJar")) {
        Optional<CtMethod> optionalMethod =
            findMethodByName(ctMethods, "installBrowsers");

        if (optionalMethod.isPresent()) {
          StringBuilder sbuild = new StringBuilder();
          // $1 is the first parameter, read as a map. A value there takes precedence over the
          // environment. Any non-null value, even an empty one, lets the original install run.
          sbuild.append("{ String existing = (String) $1.get(\"PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD\");\n");
          sbuild.append("  if (existing == null) existing = System.getenv(\"PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD\");\n");
          sbuild.append("  if (existing == null) {\n");
          sbuild.append(
              "    com.browserstack.utils.UtilityMethods.logFromPatch(\"Skipping Playwright browsers download (BrowserStack hub mode). Set PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD to any value to defer to Playwright's own handling.\");\n");
          sbuild.append("    return;\n");
          sbuild.append("  }\n");
          sbuild.append("}");

          // This inner catch keeps an install failure at debug level instead of the error log in
          // the outer catch.
          try {
            optionalMethod.get().insertBefore(wrapWithExceptionLogging(sbuild.toString()));
          } catch (Throwable installErr) {
            // Best-effort patch: a failure is only logged.
            logger.debug("Failed to install DriverJar.installBrowsers skip patch — Playwright internals may have changed: " + installErr.getMessage());
          }
        }
      }

      // Patch Connection to hook message dispatch for all platforms (not just accessibility)
      if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/Connection")) {
        // Hook into dispatch method to intercept __create__ messages for Browser and AndroidDevice
        Optional<CtMethod> dispatchMethod = findMethodByName(ctMethods, "dispatch");

        if (dispatchMethod.isPresent()) {
          StringBuilder sbuild = new StringBuilder();
          // The null and "type" checks keep ordinary messages from throwing inside dispatch. Only
          // __create__ messages for Browser or AndroidDevice reach the handler.
          sbuild.append("if (message.method != null && message.method.equals(\"__create__\") && message.params != null && message.params.has(\"type\")) { \n");
          sbuild.append("  String __bsType = message.params.get(\"type\").getAsString(); \n");
          sbuild.append("  if (__bsType.equalsIgnoreCase(\"Browser\") || __bsType.equalsIgnoreCase(\"AndroidDevice\")) { \n");
          sbuild.append("    com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightMessage(message.params); \n");
          sbuild.append("  } \n");
          sbuild.append("} \n");

          dispatchMethod.get().insertBefore(wrapWithExceptionLogging(sbuild.toString()));
        } else {
          logger.debug("Couldn't find dispatch method in com/microsoft/playwright/impl/Connection");
        }

        // Patch internalSendMessage, or sendMessageAsync when it is missing, to log sent commands
        Optional<CtMethod> internalSendMessageMethod = findMethodByName(ctMethods, "internalSendMessage");
        String targetMethodName = "internalSendMessage";
        
        // When internalSendMessage is absent, sendMessageAsync is hooked instead. The name is kept
        // only for the log line.
        if (!internalSendMessageMethod.isPresent()) {
          internalSendMessageMethod = findMethodByName(ctMethods, "sendMessageAsync");
          targetMethodName = "sendMessageAsync";
        }

        if (internalSendMessageMethod.isPresent()) {
          logger.debug("Installing Playwright per-command EXECUTE/a11y-scan hook on Connection." + targetMethodName);
          // Log before command is sent
          StringBuilder sbuild = new StringBuilder();
          // SdkCLI.isRunning() is read once, when the class is transformed, not when a command is
          // sent. If the CLI starts after Connection is loaded, the PRE tracking is never compiled
          // in. Only onPlaywrightMethodExecution below is always present. $2 is the second
          // parameter, passed on as the command method name.
          if (SdkCLI.getInstance().isRunning()) {
            sbuild.append("try {\n");
            sbuild.append("      java.util.HashMap cliArgsPre = new java.util.HashMap();\n");
            sbuild.append("      cliArgsPre.put(\"hook\", \"PRE\");\n");
            sbuild.append("      cliArgsPre.put(\"frameworkState\", \"EXECUTE\");\n");
            sbuild.append("      cliArgsPre.put(\"method\", $2);\n");
            sbuild.append("      com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
            sbuild.append("        com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
            sbuild.append("        com.browserstack.v2.framework.state.HookState.PRE,\n");
            sbuild.append("        cliArgsPre);\n");
            sbuild.append("    } catch (Throwable cliExPre) {\n");
            sbuild.append("      com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliExPre);\n");
            sbuild.append("    }\n");
          }
          sbuild.append("com.browserstack.playwright.PlaywrightPatchHandler.onPlaywrightMethodExecution($2); \n");

          internalSendMessageMethod.get().insertBefore(wrapWithExceptionLogging(sbuild.toString()));

          // Log after command completes — only when CLI is running
          StringBuilder sbuildAfter = new StringBuilder();
          // The POST hook is added only when the CLI is running at transform time. Otherwise this
          // method gets no insertAfter at all.
          if (SdkCLI.getInstance().isRunning()) {
            sbuildAfter.append("try {\n");
            sbuildAfter.append("      java.util.HashMap cliArgs = new java.util.HashMap();\n");
            sbuildAfter.append("      cliArgs.put(\"hook\", \"POST\");\n");
            sbuildAfter.append("      cliArgs.put(\"frameworkState\", \"EXECUTE\");\n");
            sbuildAfter.append("      com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
            sbuildAfter.append("        com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
            sbuildAfter.append("        com.browserstack.v2.framework.state.HookState.POST,\n");
            sbuildAfter.append("        cliArgs);\n");
            sbuildAfter.append("    } catch (Throwable cliEx) {\n");
            sbuildAfter.append("      com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliEx);\n");
            sbuildAfter.append("    }\n");
            internalSendMessageMethod.get().insertAfter(wrapWithExceptionLogging(sbuildAfter.toString()));
          }
        } else {
          logger.debug("Couldn't find internalSendMessage/sendMessageAsync method in com/microsoft/playwright/impl/Connection");
        }
      }

      if (currentClassName.equalsIgnoreCase("com/microsoft/playwright/impl/PageImpl")) {
        Optional<CtMethod> screenshotImplMethod =
                findMethodByName(ctMethods, "screenshotImpl");
        if (screenshotImplMethod.isPresent()) {
          StringBuilder sbuild = new StringBuilder();
          // The module check inside the injected code runs per screenshot, but whether it is
          // compiled in at all depends on the CLI state at transform time. $_ is the returned
          // image bytes.
          if (SdkCLI.getInstance().isRunning()) {
            sbuild.append("if (com.browserstack.v2.SdkCLI.getInstance().isModuleLoaded(com.browserstack.v2.module.ObservabilityModule.class)) {\n");
            sbuild.append("  String screenshotFilePath = com.browserstack.v2.utils.ScreenshotFileUtils.writeScreenshotBytesToTempFile($_);\n");
            sbuild.append("  try {\n");
            sbuild.append("      java.util.HashMap cliArgs = new java.util.HashMap();\n");
            sbuild.append("      cliArgs.put(\"hook\", \"POST\");\n");
            sbuild.append("      cliArgs.put(\"frameworkState\", \"EXECUTE\");\n");
            // An empty temp-file path falls back to sending the image inline as Base64.
            sbuild.append("      if (!screenshotFilePath.isEmpty()) {\n");
            sbuild.append("        cliArgs.put(com.browserstack.v2.module.ObservabilityModule.KEY_SCREENSHOT_FILE_PATH, screenshotFilePath);\n");
            sbuild.append("      } else {\n");
            sbuild.append("        cliArgs.put(\"screenshot\", java.util.Base64.getEncoder().encodeToString($_));\n");
            sbuild.append("      }\n");
            sbuild.append("      cliArgs.put(\"isScreenshot\", \"true\");\n");
            sbuild.append("      com.browserstack.v2.SdkCLI.getInstance().getAutomationFramework().trackEvent(\n");
            sbuild.append("        com.browserstack.v2.framework.state.AutomationFrameworkState.EXECUTE,\n");
            sbuild.append("        com.browserstack.v2.framework.state.HookState.POST,\n");
            sbuild.append("        cliArgs);\n");
            sbuild.append("    } catch (Throwable cliEx) {\n");
            sbuild.append("      com.browserstack.utils.UtilityMethods.logExceptionFromPatch(cliEx);\n");
            sbuild.append("    }\n");
            sbuild.append("}\n");
          }
          // This runs whether or not the CLI block above exists, so with the CLI running the bytes
          // may be Base64-encoded twice.
          sbuild.append("  String base64Screenshot = java.util.Base64.getEncoder().encodeToString($_);\n");
          sbuild.append(wrapInPerformanceTimer(
                  "com.browserstack.playwright.PlaywrightPatchHandler.onScreenshot(base64Screenshot);\n",
                  Events.SDK_O11Y_TAKE_SCREENSHOT.toString()));
          screenshotImplMethod.get().insertAfter(wrapWithExceptionLogging(sbuild.toString()));
        }
        // Each evaluate or close patch has its own catch, so one failing method does not stop the
        // rest of the loop.
        for(CtMethod ctMethod: ctMethods){
          if (ctMethod.getName().equalsIgnoreCase("evaluate")) {
            try {
              // Get the method signature to determine parameter types
              String descriptor = ctMethod.getMethodInfo().getDescriptor();

              StringBuilder sbuild = new StringBuilder();
              // Only the (String, Object) -> Object overload of evaluate is hooked. For any other
              // descriptor the builder stays empty and nothing is inserted.
              if ( descriptor.equals("(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;") ){
                // evaluate(String expression, Object arg) -> Object
                sbuild.append("  Object[] args = {$2};\n");
                sbuild.append("  com.browserstack.playwright.PlaywrightPatchHandler.logAutomationCommandFromPlaywright($1, args, $_);\n");
              }
              if (sbuild.length() > 0) {
                ctMethod.insertAfter(sbuild.toString());
              }
            } catch (Exception e) {
              logger.debug("Could not add automation logging to evaluate method: " + e.getMessage());
            }
          }

          // When the CLI isn't running, mark the current session on close()
          if (ctMethod.getName().equalsIgnoreCase("close") && !SdkCLI.getInstance().isRunning()) {
            try {
              ctMethod.insertBefore("try { com.browserstack.playwright.PlaywrightUtils.markCurrentSessionOnClose(); } catch (java.lang.Throwable e) { com.browserstack.utils.UtilityMethods.logExceptionFromPatch(e); }\n");
            } catch (Exception e) {
              logger.debug("Could not add Playwright close-marking to PageImpl.close: " + e.getMessage());
            }
          }
        }
      }
    } catch (Throwable e) {
      logger.error("Unable to modify playwright class: {}", UtilityMethods.getStackTraceAsString(e));
    }
  }

}
