/*
 * Reports the start and end of every TestNG method invocation, both tests and configuration
 * methods. When the CLI's ObservabilityModule is loaded and the method maps to a hook type, PRE
 * and POST events go through the CLI test framework. After each @AfterMethod, the
 * PendingCliTestEvent countdown is advanced, and the deferred test events are flushed once it
 * reaches zero. Otherwise a test-ops path tags configuration and group hooks with a UUID, tracks
 * them in CurrentTestMap and calls hookStarted or hookFinished, and Percy testcase capture may
 * run. Once the failure limit is breached, beforeInvocation throws SkipException; every other
 * error is only logged.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.percy.PercyUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ServiceInterface;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.module.ObservabilityModule;

import java.time.Instant;
import java.util.UUID;

import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.SkipException;

public class InvokedMethodListener implements IInvokedMethodListener {

    /**
     * The config and test-ops singletons are captured once, when TestNG builds the listener, and
     * reused for every invocation.
     */
    private BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    private final ServiceInterface testOpsService = Listener.getInstance();
    private final Config testOpsConfig = Config.getInstance();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(InvokedMethodListener.class);

    @Override
    public void beforeInvocation(final IInvokedMethod iInvokedMethod, ITestResult testResult) {

        try {
            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }
            if (browserStackConfig != null && !browserStackConfig.enableTestNGListeners()) {
                return;
            }
            SdkCLI cli = SdkCLI.getInstance();
            ITestNGMethod iTestNGMethod = iInvokedMethod.getTestMethod();
            // A null hookType sends the method down the non-CLI branches in both callbacks. A
            // non-null value is used as a TestFrameworkState constant name.
            String hookType = TestNGUtils.getHookTypeForMethod(iTestNGMethod);
            // With the CLI running, the failure-limit check happens before any event is tracked,
            // so a skipped method produces no PRE event.
            if (cli.isRunning() && TestNGUtils.shouldSkipInvokedMethod(iInvokedMethod)) {
                logger.debug("beforeInvocation: Failure count exceeded max failures for cli. Skipping method: {}", testResult.getTestClass().getName() + "-" + iInvokedMethod.getTestMethod().getMethodName());
                // Throwing SkipException marks the method as skipped
                throw new SkipException("Failure count breached max failures. Test suite stopped.");
            }
            if(cli.isModuleLoaded(ObservabilityModule.class) && hookType != null) {
                try {
                    // valueOf throws IllegalArgumentException when hookType names no constant. The
                    // catch below handles that case.
                    cli.getTestFramework().trackEvent(
                            TestFrameworkState.valueOf(hookType),
                            HookState.PRE,
                            testResult,
                            iTestNGMethod
                    );
                    // The thread is named method@platform from the XmlTest parameter. For example,
                    // a method login with no platform parameter gives "login@null".
                    Thread.currentThread().setName(iInvokedMethod.getTestMethod().getMethodName() + "@" + testResult.getTestClass().getXmlTest().getParameter("platform"));
                } catch (IllegalArgumentException e) {
                    // The rename is repeated here so the thread is named even when tracking fails.
                    Thread.currentThread().setName(iInvokedMethod.getTestMethod().getMethodName() + "@" + testResult.getTestClass().getXmlTest().getParameter("platform"));
                    logger.error("beforeInvocation: could not track event, error={}", e.getMessage());
                    return;
                }
            } else if (TestNGUtils.shouldSkipInvokedMethod(iInvokedMethod)) {
                // This failure-limit check covers invocations where the CLI path above is not
                // taken, including when the CLI is not running.
                logger.debug("Failure count exceeded max failures. Skipping method: {}", testResult.getTestClass().getName() + "-" + iInvokedMethod.getTestMethod().getMethodName());
                throw new SkipException("Failure count breached max failures. Test suite stopped.");
            } else {
                Thread.currentThread().setName(iInvokedMethod.getTestMethod().getMethodName() + "@" + testResult.getTestClass().getXmlTest().getParameter("platform"));
                ITestResult iTestResult = iInvokedMethod.getTestResult();
                // Hook reporting needs all of the following: a test-ops session, build and auth
                // present, and either a configuration method or a hook type containing "GROUPS".
                if (browserStackConfig != null && browserStackConfig.isTestOpsSession() && testOpsConfig.isBuildAndAuthPresent() && (iInvokedMethod.isConfigurationMethod() || (hookType != null && hookType.contains("GROUPS")))){
                    // The UUID is stored on the result so populateTestDataForBSTestOps can pick up
                    // this hook's id. It is also registered under the thread id, cast to int,
                    // which afterInvocation uses to remove it.
                    iTestResult.setAttribute("hookAnalyticsId", UUID.randomUUID().toString());
                    CurrentTestMap.addToCurrentHookMap((int) Thread.currentThread().getId(), iTestResult.getAttribute("hookAnalyticsId").toString());
                    testOpsService.hookStarted(TestNGUtils.populateTestDataForBSTestOps(iTestResult, iTestNGMethod, "HookRunStarted"));
                }
            }
        }catch(Throwable e){
            // SkipException is rethrown so TestNG marks the method skipped. All other errors are
            // logged and swallowed, so reporting never fails the method itself.
            if (e instanceof SkipException){
                throw (SkipException) e;
            }
            LogReportingAPI.observabilityDebug("\n"+"["+ Instant.now().toString() +"][ OBSERVABILITY ] Exception in populating data for method started : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod iInvokedMethod, ITestResult testResult) {
        try {
            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }
            if (browserStackConfig != null && !browserStackConfig.enableTestNGListeners()) {
                return;
            }
            SdkCLI cli = SdkCLI.getInstance();
            ITestNGMethod iTestNGMethod = iInvokedMethod.getTestMethod();
            String hookType = TestNGUtils.getHookTypeForMethod(iTestNGMethod);
            if (cli.isModuleLoaded(ObservabilityModule.class) && hookType != null) {
                try {
                    // This is the POST counterpart of the PRE event tracked in beforeInvocation,
                    // using the same hookType mapping.
                    cli.getTestFramework().trackEvent(
                            TestFrameworkState.valueOf(hookType),
                            HookState.POST,
                            testResult,
                            iTestNGMethod
                    );
                    // Once every @AfterMethod for a stashed test has finished, emit its
                    // deferred LOG_REPORT + TEST events. See PendingCliTestEvent.
                    if ("AFTER_METHOD".equals(hookType)) {
                        // The stash is per thread, so only a test stashed on this worker thread is
                        // counted down.
                        ITestResult pending = PendingCliTestEvent.getResult();
                        if (pending != null) {
                            // For example, a test stashed with 2 @AfterMethods gets 1 here on the
                            // first call and waits, then 0 on the second and flushes. With no
                            // counter set, decrementAndGet returns Integer.MAX_VALUE, so nothing
                            // flushes.
                            int remaining = PendingCliTestEvent.decrementAndGet();
                            if (remaining > 0) {
                                logger.debug("flushPendingCliTestEventIfReady: {} @AfterMethod config(s) remaining, not flushing yet", remaining);
                            } else {
                                try {
                                    logger.debug("flushPendingCliTestEventIfReady: all @AfterMethod(s) finished, emitting deferred LOG_REPORT PRE/POST + TEST POST");
                                    cli.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, pending);
                                    cli.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, pending);
                                    cli.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, pending);
                                } catch (Throwable t) {
                                    logger.error("flushPendingCliTestEventIfReady: error while flushing deferred test event: {}", UtilityMethods.getStackTraceAsString(t));
                                } finally {
                                    // Clearing in finally means a failed flush is never retried by
                                    // a later @AfterMethod on this thread.
                                    PendingCliTestEvent.clear();
                                }
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Returning here skips the deferred-event countdown for this invocation.
                    logger.error("afterInvocation: could not track event, error={}", e.getMessage());
                    return;
                }
            } else {
                ITestResult iTestResult = iInvokedMethod.getTestResult();
                String methodName = iTestNGMethod.getMethodName();
                // for test based capture mode
                if (browserStackConfig != null && !browserStackConfig.getFramework().contains("cucumber") && browserStackConfig.getPercy() && browserStackConfig.getPercyCaptureMode().equals(PercyCaptureMode.TESTCASE)) {
                    if (methodName != "tearDown" && methodName != "setUp") {
                        PercyUtils.autoCapturePercy("testcase");
                    }
                }
                if (browserStackConfig != null && browserStackConfig.isTestOpsSession() && testOpsConfig.isBuildAndAuthPresent() && (iInvokedMethod.isConfigurationMethod() || (hookType != null && hookType.contains("GROUPS")))){
                    // Removes the hook id that beforeInvocation registered under the same int
                    // thread id.
                    CurrentTestMap.removeFromCurrentHookMap((int) Thread.currentThread().getId());
                    // Before-hooks are not reported as finished here. They are stored in the
                    // before-hooks map, keyed by platform index for OBS-supported TestNG-Cucumber
                    // sessions or hook types listed in TESTNG_BEFORE_HOOKS_PLATFORM, and by thread
                    // id otherwise.
                    if (hookType != null && hookType.contains("BEFORE")){
                        if (browserStackConfig.isOBSSupportedTestNGCucumberSession() || Constants.TESTNG_BEFORE_HOOKS_PLATFORM.contains(hookType)){
                            int platformIndex = UtilityMethods.getRunningPlatformIndex();
                            CurrentTestMap.addToBeforeHooksMap(platformIndex,TestNGUtils.wrap(iInvokedMethod));
                        }else {
                            CurrentTestMap.addToBeforeHooksMap((int) Thread.currentThread().getId(),TestNGUtils.wrap(iInvokedMethod));
                        }
                    }else {
                        // Hook types without "BEFORE", such as after-hooks, report hookFinished
                        // straight away with the id set in beforeInvocation.
                        testOpsService.hookFinished(TestNGUtils.populateTestDataForBSTestOps(iTestResult, iTestNGMethod, "HookRunFinished"));
                    }
                }
            }
        } catch(Throwable e) {
            // Errors are only logged, so a reporting failure after a method never changes that
            // method's TestNG outcome.
            LogReportingAPI.observabilityDebug("\n" + "["+Instant.now().toString()+"][ OBSERVABILITY ] Exception in populating data for method finished : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
        }
    }
}
