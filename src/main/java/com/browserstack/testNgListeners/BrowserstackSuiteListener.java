/*
 * Connects the BrowserStack SDK to the TestNG suite lifecycle. alter runs before any suite starts
 * and passes each XmlSuite to the orchestration handler. onStart stores the suite XML in the
 * shared config, lets the handler process the suite, swaps System.out and System.err for
 * LogReportingAPI wrappers in test-ops sessions, and closes the SDK_PRE_TEST timing mark. onFinish
 * flushes deferred test events left in PendingCliTestEvent, merges reporter files and closes
 * SDK_POST_TEST. State is shared through the BrowserStackConfig, TestOrchestrationUtils and SdkCLI
 * singletons and the PendingCliTestEvent stashes.
 */
package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

import java.io.PrintStream;
import java.time.Instant;
import java.util.List;

import org.testng.IAlterSuiteListener;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestResult;
import org.testng.xml.XmlSuite;

/**
 * TestNG calls alter with the full suite list before it calls onStart for any suite, so
 * orchestration can reorder tests before they are scheduled.
 */
public class BrowserstackSuiteListener implements ISuiteListener, IAlterSuiteListener {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(BrowserstackSuiteListener.class);

    /**
     * Before the suites run: test orchestration orders (and splits) their tests.
     */
    @Override
    public void alter(List<XmlSuite> suites) {
        // Not for a dry run (testng.mode.dryrun), which executes nothing.
        if (!UtilityMethods.getBrowserstackEnabled() || Boolean.getBoolean("testng.mode.dryrun")) {
            return;
        }
        // Only a TestNGOrchestrationHandler acts on the suites; any other handler type leaves them
        // unchanged.
        if (TestOrchestrationUtils.getInstance()
                .getTestOrchestrationHandler() instanceof TestNGOrchestrationHandler) {
            for (XmlSuite suite : suites) {
                ((TestNGOrchestrationHandler) TestOrchestrationUtils.getInstance().getTestOrchestrationHandler()).orchestrate(suite);
            }
        }
    }

    @Override
    public void onStart(ISuite suite) {
        if (!UtilityMethods.getBrowserstackEnabled()) {
            return;
        }
		BrowserStackConfig config = BrowserStackConfig.getInstance();
        // The suite XML is recorded before the listeners-enabled check, so it is stored even when
        // the rest of onStart is skipped.
        config.setTestNGXml(suite.getXmlSuite().toXml());
        if (config != null && !config.enableTestNGListeners()) {
            return;
        }
		// This runs on every enabled suite start, whether or not log patching happens below.
		if (TestOrchestrationUtils.getInstance()
				.getTestOrchestrationHandler() instanceof TestNGOrchestrationHandler) {
			((TestNGOrchestrationHandler) TestOrchestrationUtils.getInstance().getTestOrchestrationHandler())
					.processTestSuite(suite.getXmlSuite());
		}
        try {
            // Skip log stream patching when Logs events are filtered out
            if (ObservabilityUtilityMethods.shouldSkipEvent("Logs")){
                // Returning here also skips PerformanceTester.end, so SDK_PRE_TEST is left without
                // an end mark when Logs events are filtered.
                return;
            }
            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][TEST REPORTING AND ANALYTICS" +"] Processing Logs patching stream", false, false);
            // Only test-ops sessions get patched streams. Each wrapper is built around the stream
            // it replaces and flags whether it stands for stderr.
            if (config !=null && config.isTestOpsSession()){
                LogReportingAPI stdoutApi = new LogReportingAPI(System.out,false/*isStdErr*/);
                System.setOut(stdoutApi);
                LogReportingAPI stderrApi = new LogReportingAPI(System.err,true /*isStdErr*/);
                System.setErr(stderrApi);
            }

            // Marks the pre-test phase as successful. The catch below records the same event as
            // failed, with the exception message.
            PerformanceTester.end(Events.SDK_PRE_TEST.toString(), Events.SDK_PRE_TEST+":start", Events.SDK_PRE_TEST+":end", true, null, null, null ,null);

        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug("\n"+"["+ Instant.now().toString() +"][TEST REPORTING AND ANALYTICS"+"] Exception in patching log stream : "+ ObservabilityUtilityMethods.getStackTraceAsString(e)+"\n", false, true);
            PerformanceTester.end(Events.SDK_PRE_TEST.toString(), Events.SDK_PRE_TEST+":start", Events.SDK_PRE_TEST+":end", false, e.getMessage(),null, null, null);
        }
    }

    @Override
    public void onFinish(ISuite suite) {
        try {
            if (!UtilityMethods.getBrowserstackEnabled()) {
                return;
            }
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config != null && !config.enableTestNGListeners()) {
                return;
            }
            // Safety net for deferred test events: if the stashed test result on this
            // thread was never flushed, flush it here so the test is still reported.
            try {
                SdkCLI cli = SdkCLI.getInstance();
                // Only the current thread's stash is visible here, because PendingCliTestEvent
                // keeps it in a ThreadLocal. Stashes on other threads are handled by the call
                // after this block.
                ITestResult pending = PendingCliTestEvent.getResult();
                if (pending != null) {
                    logger.debug("suite onFinish safety net: flushing leftover pending test event (LOG_REPORT + TEST POST)");
                    // The three events are sent in the same order as the AFTER_METHOD flush in
                    // InvokedMethodListener: LOG_REPORT PRE, LOG_REPORT POST, then TEST POST.
                    cli.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.PRE, pending);
                    cli.getTestFramework().trackEvent(TestFrameworkState.LOG_REPORT, HookState.POST, pending);
                    cli.getTestFramework().trackEvent(TestFrameworkState.TEST, HookState.POST, pending);
                    // Clearing comes only after all three events are tracked. If tracking throws,
                    // the stash stays and the stranded-thread report is skipped.
                    PendingCliTestEvent.clear();
                }
                // Report and drop stashes left behind on any other worker thread.
                PendingCliTestEvent.reportStrandedOnOtherThreads(null, "suite onFinish safety net");
            } catch (Throwable t) {
                // Failures in the safety net are swallowed so that reporter merging and the
                // SDK_POST_TEST mark still run.
                logger.debug("suite onFinish safety net failed: {}", t.getMessage());
            }
            UtilityMethods.mergeReporterFiles(true);
            PerformanceTester.end(Events.SDK_POST_TEST.toString(), Events.SDK_POST_TEST+":start", Events.SDK_POST_TEST+":end", true, null, null, null ,null);
        } catch (Exception e) {
            // Any other exception marks SDK_POST_TEST as failed instead of letting it reach
            // TestNG.
            logger.debug("Exception on Finishing TestNG with error: {}", e.getMessage());
            PerformanceTester.end(Events.SDK_POST_TEST.toString(), Events.SDK_POST_TEST+":start", Events.SDK_POST_TEST+":end", false, e.getMessage(),null, null, null);
        }
    }
}
