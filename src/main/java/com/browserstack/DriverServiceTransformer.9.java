package com.browserstack;

import browserstack.shaded.javassist.CannotCompileException;
import browserstack.shaded.javassist.ClassPool;
import browserstack.shaded.javassist.CtMethod;
import browserstack.shaded.javassist.expr.ExprEditor;
import browserstack.shaded.javassist.expr.MethodCall;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.junit5.JunitPatchUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import java.lang.instrument.ClassFileTransformer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Load-time transformer that uses javassist to inject status and session-name reporting into JUnit
 * 4 and JUnit 5 engine classes. Class names arrive in JVM internal form with slashes, which is why
 * the comparisons below use that form.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
  static final Logger logger = BrowserstackLoggerFactory.getLogger(DriverServiceTransformer.class);
  private BrowserStackConfig config;
  /**
   * Concurrent key set, so it can be read and updated from several class-loading threads without
   * external locking.
   */
  private static final Set<String> processedClasses = ConcurrentHashMap.newKeySet();

  private void patchTestMethodDescriptor(String className, CtMethod[] methods) throws CannotCompileException {
    if (className.equalsIgnoreCase("org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor")) {
      // These flags are computed once per class. Playwright counts as enabled only when the
      // version map exists and holds a non-empty "playwright" entry; a null map gives false.
      boolean seleniumEnabled = !UtilityMethods.isNullOrEmpty(config.getSeleniumVersion());
      boolean playwrightEnabled = config.getFrameworkVersionMap() != null && config.getFrameworkVersionMap().get("playwright") != null && !config.getFrameworkVersionMap().get("playwright").isEmpty();
      boolean isAutomationEnabled = this.config.isBStackAutomationEnabled();
      for (CtMethod method : methods) {
        if (method.getName().equals("invokeTestMethod") && isAutomationEnabled) {
          StringBuilder patch = new StringBuilder();
          if (seleniumEnabled) {
            // Each injected block is wrapped in catch Throwable, so an error in reporting code is
            // swallowed and never reaches the JUnit test run. The session name is class name plus
            // "-" plus method name, for example "com.x.LoginTest-testLogin".
            patch.append("try {\n")
                .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
                .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                .append("      String sessionName = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n")
                .append("      testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n")
                .append("      testNgCurrentRemoteWebdriver.setTestStatus(null);")
                .append("} catch (java.lang.Throwable e) {} \n ");
          }
          if (playwrightEnabled) {
            // Playwright blocks do nothing while SdkCLI is running. The page is looked up by the
            // current thread id cast to int. Their session name uses " - ", giving
            // "com.x.LoginTest - testLogin".
            patch.append("try {\n")
                .append("  if (!com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n")
                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                .append("  if (pwPage != null) {\n")
                .append("    String sessionName = getTestMethod().getDeclaringClass().getName() + \" - \" + getTestMethod().getName();\n")
                .append("    pwPage.updateSessionName(sessionName);\n")
                .append("  }\n")
                .append("  }\n")
                .append("} catch (java.lang.Throwable e) {}\n");
          }
          method.insertBefore(patch.toString());

          // insertAfter
          StringBuilder patchAfter = new StringBuilder();
          if (seleniumEnabled) {
            // A passed status is reported only when nothing has set a test status yet. The
            // exception-handler patch sets "failed" first, so failed tests are left alone. An
            // existing session status is never overwritten.
            patchAfter.append("try {\n")
                .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
                .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                .append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {")
                .append("          String data = getTestMethod().getDeclaringClass().getName() + \"-\" + getTestMethod().getName();\n")
                .append("           com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"passed\", \"\", data);\n")
                .append("      }\n")
                .append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n")
                .append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n")
                .append("      }\n")
                .append("   }\n")
                .append("} catch (java.lang.Throwable e) {} \n ");
          }
          if (playwrightEnabled) {
            patchAfter.append("try {\n")
                .append("  if (!com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n")
                .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                .append("  if (pwPage != null) {\n")
                .append("    if (pwPage.getSessionStatus() == null) {\n")
                .append("      pwPage.setSessionStatus(\"passed\");\n")
                .append("    }\n")
                .append("    pwPage.updateStatus();\n")
                .append("  }\n")
                .append("  }\n")
                .append("} catch (java.lang.Throwable e) {}\n");
          }
          method.insertAfter(patchAfter.toString());
        }

        if (method.getName().equals("invokeTestExecutionExceptionHandlers") && isAutomationEnabled) {
          String methodDesc = method.getMethodInfo().getDescriptor();
          // Only the three-argument overload (registry, context, throwable) is patched, since the
          // injected code reads the throwable parameter.
          if (methodDesc.equals("(Lorg/junit/jupiter/engine/extension/ExtensionRegistry;Lorg/junit/jupiter/api/extension/ExtensionContext;Ljava/lang/Throwable;)V")) {
            StringBuilder patch = new StringBuilder();
            if (seleniumEnabled) {
              patch.append("try {\n")
                  .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
                  .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
                  .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
              // The handler's Throwable parameter is referenced by name: ex when this version
              // check holds against 5.4.2, throwable otherwise. The injected source must use the
              // name the loaded class has.
              if (UtilityMethods.isComparableVersionSmall(config.getJunit5Version(), "5.4.2")) {
                patch.append("      String throwableMessage = ex.getMessage();\n");
              } else {
                patch.append("      String throwableMessage = throwable.getMessage();\n");
              }
              patch.append("      com.browserstack.utils.SeleniumMethodUtils.setScenarioStatus(\"failed\", throwableMessage, \"\");\n")
                  .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {} \n ");
            }
            if (playwrightEnabled) {
              patch.append("try {\n")
                  .append("  if (!com.browserstack.v2.SdkCLI.getInstance().isRunning()) {\n")
                  .append("  com.browserstack.config.PlaywrightCurrentPage pwPage = (com.browserstack.config.PlaywrightCurrentPage) com.browserstack.utils.PlaywrightDriverMap.getPlaywrightPageMap().get(Integer.valueOf((int) Thread.currentThread().getId()));\n")
                  .append("  if (pwPage != null) {\n");
              if (UtilityMethods.isComparableVersionSmall(config.getJunit5Version(), "5.4.2")) {
                patch.append("    String throwableMessage = ex.getMessage();\n");
              } else {
                patch.append("    String throwableMessage = throwable.getMessage();\n");
              }
              patch.append("    pwPage.setSessionStatus(\"failed\");\n")
                  .append("    pwPage.addSessionErrorMessage(throwableMessage);\n")
                  .append("  }\n")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {}\n");
            }
            method.insertBefore(patch.toString());
          }
        } else if (method.getName().equals("execute") && method.getSignature().equals(JunitPatchUtils.EXECUTE_METHOD_SIGNATURE)) {
          // Abort build on failure
          try {
            // Reading the orchestration options is inside the try, so an error there only skips
            // the abort-on-failure patch.
            if (config.getTestOrchestrationOptions().abortBuildOnFailureEnabled()) {
              method.insertBefore(JunitPatchUtils.getAbortBuildOnFailurePatch());
            }
          } catch (Exception ex) {
            logger.debug("Exception in patching TestMethodTestDescriptor execute method for abortBuildOnFailure: {}",
                UtilityMethods.getStackTraceAsString(ex));
          }

          // Emit per-test TestRun.Started/Finished for a TH JUnit session or when the SDK CLI is running
          boolean emitPerTestEvents = config.isTHJunitSession() || SdkCLI.getInstance().isRunning();
          boolean retryTestsOnFailure = config.getTestOrchestrationOptions().retryTestsOnFailureEnabled();

          if (emitPerTestEvents) {
            try {
              method.insertBefore(wrapWithExceptionLogging(JunitPatchUtils.getExecutionStartedPatch("this")));
              // when retries are enabled, TestRun.Finished moves to the post-retry insertAfter instead
              if (!retryTestsOnFailure) {
                  // Passing true makes this run as a finally block, so TestRun.Finished is emitted
                  // even when execute throws.
                  method.insertAfter(wrapWithExceptionLogging(JunitPatchUtils.getExecutionFinishedPatch(true, "this")), true);
              }
            } catch (Exception ex) {
              logger.debug("Exception in patching TestMethodTestDescriptor execute method for launcher-independent TestRun emission: {}",
                  UtilityMethods.getStackTraceAsString(ex));
            }
          }

          if (retryTestsOnFailure) {
            try {
              // Above 5.7.0 the retry code goes after the execute body; otherwise it is attached
              // to the invokeAfterEachCallbacks call.
              if (JunitPatchUtils.isVersionGreaterThan("5.7.0")) {
                method.insertAfter(wrapWithExceptionLogging(JunitPatchUtils.getTestRetryPatch()));
              } else {
                // At 5.7.0 and below, the retry code is spliced in right after every call to
                // invokeAfterEachCallbacks inside execute. $_ = $proceed($$) keeps the original
                // call and its result.
                method.instrument(
                    new ExprEditor() {
                      @Override
                      public void edit(MethodCall m) {
                        // Every other call inside execute is left untouched.
                        if (!m.getMethodName().equals("invokeAfterEachCallbacks"))
                            return;
                        try {
                          m.replace("{ $_ = $proceed($$);" + JunitPatchUtils.getTestRetryPatch() + " }");
                        } catch (Exception ex) {
                          logger.debug("Exception in editing TestMethodTestDescriptor invokeAfterEachCallbacks call: {}",
                              UtilityMethods.getStackTraceAsString(ex));
                        }
                      }
                    });
              }
              // with retries enabled, the (post-retry) TestRun.Finished is emitted here
              if (emitPerTestEvents) {
                // This runs after the retry code inserted above, because insertAfter appends in
                // call order. It is not a finally block, so it runs only when execute returns
                // normally.
                method.insertAfter(wrapWithExceptionLogging(JunitPatchUtils.getExecutionFinishedPatch(true, "this")));
              }
            } catch (Exception ex) {
              logger.debug("Exception in patching TestMethodTestDescriptor execute method: {}",
                  UtilityMethods.getStackTraceAsString(ex));
            }
          }
        }
      }
    }
  }

  private void patchJunitClasses(String className, CtMethod[] methods) throws CannotCompileException {
    // JUnit 4 entry point for running a single test or hook method.
    if (className.equalsIgnoreCase("org/junit/runners/model/FrameworkMethod")) {
      boolean playwrightEnabled = config.getFrameworkVersionMap() != null && config.getFrameworkVersionMap().get("playwright") != null && !config.getFrameworkVersionMap().get("playwright").isEmpty();
      for (CtMethod method : methods) {
        if (method.getName().equalsIgnoreCase("invokeExplosively")) {
          StringBuilder patch = new StringBuilder();
          // A null hook type from getHookType marks a test method rather than a hook, and only
          // those get a session name.
          patch.append("try {\n")
              .append("  String hookType=com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod());\n")
              .append("  if(hookType == null){\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      String sessionName = getMethod().getDeclaringClass().getName() + \"-\" + getName();\n")
              .append("      testNgCurrentRemoteWebdriver.updateSessionName(sessionName);\n }\n")
              .append(" }\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());

          if (playwrightEnabled) {
            try {
              StringBuilder startPatch = new StringBuilder();
              startPatch.append("try {\n")
                  .append("  if (com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod()) == null) {\n")
                  .append("    String pwSessionName = getMethod().getDeclaringClass().getName() + \"-\" + getName();\n")
                  .append("    com.browserstack.playwright.PlaywrightUtils.markCurrentSessionName(pwSessionName);\n")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {}\n");
              // insertBefore prepends, so this marking runs before the session-name block inserted
              // earlier.
              method.insertBefore(startPatch.toString());

              StringBuilder catchPatch = new StringBuilder();
              catchPatch.append("{\n")
                  .append("  try {\n")
                  .append("    if (com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod()) == null) {\n")
                  .append("      com.browserstack.playwright.PlaywrightUtils.markCurrentSessionFailedAndFlush($e.getMessage());\n")
                  .append("    }\n")
                  .append("  } catch (java.lang.Throwable ignorePw) {}\n")
                  .append("  throw $e;\n")
                  .append("}\n");
              // The rethrow of $e keeps the failure visible to JUnit after the session is marked
              // failed. Looking up java.lang.Throwable may throw, and that is caught below.
              method.addCatch(catchPatch.toString(), ClassPool.getDefault().get("java.lang.Throwable"));

              StringBuilder finallyPatch = new StringBuilder();
              finallyPatch.append("try {\n")
                  .append("  if (com.browserstack.junit4.Junit4ExecutionListener.getHookType(getMethod()) == null) {\n")
                  .append("    com.browserstack.playwright.PlaywrightUtils.markCurrentSessionPassedAndFlush();\n")
                  .append("  }\n")
                  .append("} catch (java.lang.Throwable e) {}\n");
              // This is not a finally block, so a passed mark is applied only when
              // invokeExplosively returns normally. Thrown failures go through the catch above
              // instead.
              method.insertAfter(finallyPatch.toString());

            } catch (Throwable t) {
              logger.debug("Could not add Playwright marking to JUnit4 FrameworkMethod.invokeExplosively: {}",
                  UtilityMethods.getStackTraceAsString(t));
            }
          }
        }
      }

    }

    // Failure and lifecycle notifications for each JUnit 4 test.
    if (className.equalsIgnoreCase("org/junit/internal/runners/model/EachTestNotifier")) {
      for (CtMethod method : methods) {
        if (method.getName().equalsIgnoreCase("addFailure")) {
          StringBuilder patch = new StringBuilder();
          patch.append("try {\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n")
              .append("      String data = \"Failed - \" + targetException.getMessage();\n")
              .append("      if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.SeleniumMethodUtils.annotateTest(data, \"error\", remoteWebDriver);\n")
              .append("      testNgCurrentRemoteWebdriver.addSessionErrorMessage(targetException.getMessage());")
              .append("      testNgCurrentRemoteWebdriver.setSessionStatus(\"failed\");")
              .append("      testNgCurrentRemoteWebdriver.setTestStatus(\"failed\");")
              .append("  }\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());
        }

        if (method.getName().equalsIgnoreCase("fireTestStarted")) {
          StringBuilder patch = new StringBuilder();
          // This clears any test status left from the previous test on this thread.
          patch.append("try {\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n")
              .append("      if (remoteWebDriver.getSessionId() != null) {\n")
              .append("          testNgCurrentRemoteWebdriver.setTestStatus(null);")
              .append("  }\n}\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());
        }

        if (method.getName().equalsIgnoreCase("fireTestFinished")) {
          StringBuilder patch = new StringBuilder();
          patch.append("try {\n")
              .append("  com.browserstack.config.TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver =  (com.browserstack.config.TestNgCurrentRemoteWebdriver) com.browserstack.utils.BrowserStackDriverMap.getTestNGCurrentThreadDriver();\n")
              .append("  if (testNgCurrentRemoteWebdriver != null) {\n")
              .append("      org.openqa.selenium.remote.RemoteWebDriver remoteWebDriver = testNgCurrentRemoteWebdriver.getRemoteWebDriver();\n");
          // The description field is named fDescription or description depending on this check
          // against 4.11.
          if (UtilityMethods.isComparableVersionSmall(config.getJunit4Version(), "4.11")) {
            patch.append("          String data = fDescription.getDisplayName() + \" - Passed\";\n");
          } else {
            patch.append("          String data = description.getDisplayName() + \" - Passed\";\n");
          }
          // "Passed" is annotated only if addFailure has not already set a test status.
          patch.append("      if (testNgCurrentRemoteWebdriver.getTestStatus() == null) {")
              .append("          if (remoteWebDriver.getSessionId() != null) com.browserstack.utils.SeleniumMethodUtils.annotateTest(data, \"info\", remoteWebDriver);\n")
              .append("      }\n")
              .append("      if (testNgCurrentRemoteWebdriver.getSessionStatus() == null) {\n")
              .append("          testNgCurrentRemoteWebdriver.setSessionStatus(\"passed\");\n")
              .append("      }\n")
              .append("      if (remoteWebDriver.getSessionId() == null) {\n")
              .append("          com.browserstack.utils.SeleniumMethodUtils.markSessionStatusRestApi(testNgCurrentRemoteWebdriver);\n")
              .append("          com.browserstack.utils.BrowserStackDriverMap.removeFromTestNgCurrentRemoteWebdriverHashMap(Integer.valueOf((int) Thread.currentThread().getId()));\n")
              .append("  }\n}\n")
              .append("} catch (java.lang.Throwable e) {} \n ");
          method.insertBefore(patch.toString());

        }
      }
    }
  }
}
