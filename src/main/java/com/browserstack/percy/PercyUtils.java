/*
 * Routes Percy screenshot capture for the current test through one of two paths: a CLI path when
 * SdkCLI reports it is running, and a local path built on the active driver from
 * BrowserStackDriverMap. Deferring queues a capture type on a PercyCaptureSession and bumps its
 * per-session count. performPercyCapture later drains that queue under the session's capture lock.
 * Each drained entry goes to the Appium helper for app automate sessions and to the Selenium
 * helper otherwise. Auto-capture names one screenshot from session, type and count and then
 * increments the count; under cucumber frameworks only the first capture per session and type is
 * taken.
 */
package com.browserstack.percy;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.module.PercyModule;

import java.util.Objects;

public class PercyUtils {

	private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyUtils.class);

	public static void tryPercyScreenshot(String methodName) {
		
		// Only method names in DOM_CHANGING_METHODS_SET start a drain of deferred captures; any
		// other name returns without effect.
		if (Constants.DOM_CHANGING_METHODS_SET.contains(methodName)) {
			logger.debug("Attempting to capture percy screenshot for {}", methodName);

			performPercyCapture();
		}
	}

	@Measured(event = Events.SDK_PERCY_AUTO_CAPTURE, stage = Stage.SINGLE)
	public static void autoCapturePercy(String percyCaptureType) {
		autoCaptureScreenshot(percyCaptureType);
	}
	
	@Measured(event = Events.SDK_PERCY_AUTO_CAPTURE, stage = Stage.SINGLE)
	public static void autoCapturePercyForCli(String percyCaptureType, String bstackSessionName, PercyCaptureSession session, Object driver) {
		autoCaptureScreenshotForCli(percyCaptureType, bstackSessionName, session, driver);
	}

	public static void deferPercyCapture(String percyCaptureType) {
		logger.debug("Deferring screenshot capture for capture type {}", percyCaptureType);

		// A per-instance flag makes every second getScreenshotAs call skip deferring
		if (Objects.equals(percyCaptureType, "getScreenshotAs")
				&& Objects.equals(
						System.getProperty(UtilityMethods.getCurrentInstanceName()
								+ "getScreenshotAs"),
						"true")) {
			// Resetting to "false" lets the next getScreenshotAs call defer again, so calls for
			// one instance name alternate between defer and skip; the flag is a JVM-wide system
			// property keyed by instance name.
			System.setProperty(UtilityMethods.getCurrentInstanceName()
					+ "getScreenshotAs", "false");
			return;
		}

		// The flag is set before the CLI and driver checks, so it still toggles when a later early
		// return means nothing is deferred.
		if (Objects.equals(percyCaptureType, "getScreenshotAs")) {
			System.setProperty(
					UtilityMethods.getCurrentInstanceName() + "getScreenshotAs",
					"true");
		}

		if(SdkCLI.getInstance().isRunning()) {
			
			PercyModule percyModule = (PercyModule) SdkCLI.getInstance().getModule(PercyModule.MODULE_NAME);
			if(percyModule==null)
				return;
			
			TestFramework testFramework = SdkCLI.getInstance().getTestFramework();
			if(testFramework==null) {
		        logger.debug("deferPercyCapture: TestFramework not available, skipping");
		        return;
			}
			
			TestFrameworkInstance testInstance = testFramework.getCurrentTestInstance();
			// On the CLI path the session key comes from the current test instance's
			// KEY_SESSION_NAME state, defaulting to null when absent.
			String sessionId = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_NAME, null);
	        PercyCaptureSession session = percyModule.getPercySession();
			// deferCapture queues the type that percyCaptureForCli later consumes, and
			// incrementCapture advances the count for this session and type.
			session.deferCapture(sessionId, percyCaptureType);
			session.incrementCapture(sessionId, percyCaptureType);
			
			return;
		}
		
		// Without an active driver nothing is deferred, as in performPercyCapture.
		TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getCurrentActiveDriver();
		if (webdriver == null) {
			logger.debug("Unable to find driver object, returning");
			return;
		}
		PercyCaptureSession session = webdriver.getPercySession();
		
		// On the local path the key is the running session name rather than test framework state.
		String sessionId = SeleniumMethodUtils.getCurrentRunningSessionName();
		
		session.deferCapture(sessionId, percyCaptureType);
		session.incrementCapture(sessionId, percyCaptureType);
		
	}
	
	/**
	 * Drains deferred captures using the driver of the tracked automation instance, with the
	 * session owned by the Percy module.
	 */
	public static void percyCaptureForCli()  {
		PercyModule percyModule = (PercyModule) SdkCLI.getInstance().getModule(PercyModule.MODULE_NAME);
		AutomationFrameworkInstance automationFrameworkInstance = AutomationFramework.getTrackedInstance();
		
		if(percyModule == null || automationFrameworkInstance == null) {
			logger.debug("cannot initialize Percy Module={} instance={}", percyModule, automationFrameworkInstance);
			return;
		}
		
		logger.debug("Performing percy capture {}", PercyModule.MODULE_NAME);
		
		Object driver = automationFrameworkInstance.getDriver();
		PercyCaptureSession session = percyModule.getPercySession();
		
		// A held lock means a drain is already under way, so this call leaves the queue to it.
		if (session.isCaptureLock()) {
			logger.debug("Screenshot is in progress for cli, returning");			
			return;
		}
		
	    BrowserStackConfig config;
		try {
			// Each pass locks, consumes one queued type, screenshots it and unlocks, until the
			// queue is empty.
			while (!session.isCaptureEmpty()) {
				session.lockCapture();
				String captureType = session.consumeCapture();
				config = BrowserStackConfig.getInstance();
				if(config.isAppAutomateSession())
				{
					PercyAppiumUtils.screenshotForCli(driver, captureType);
				}
				else
				{
					PercySeleniumUtils.screenshotForCli(driver, captureType);
				}
				// An exception skips this unlock, and the catch below does not release the lock,
				// so later calls on this session return at the isCaptureLock check.
				session.unlockCapture();
			}
		}catch(
		Throwable err) {
			logger.debug("Unable to capture screenshot for cli, error {}", UtilityMethods.getStackTraceAsString(err));
		}
	}

	public static void performPercyCapture() {
		
		// While the CLI runs, the local driver map is never consulted; capture always goes through
		// the Percy module.
		if(SdkCLI.getInstance().isRunning()) {
			percyCaptureForCli();
			return;
		}
		
		TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getCurrentActiveDriver();
		
		if (webdriver == null) {
			logger.debug("Unable to find driver object, returning");
			return;
		}

		PercyCaptureSession session = webdriver.getPercySession();

		if (session.isCaptureLock()) {
			logger.debug("Screenshot is in progress, returning");			
			return;
		}
		
		BrowserStackConfig config;
		try {
			while (!session.isCaptureEmpty()) {
				session.lockCapture();
				String captureType = session.consumeCapture();
				config = BrowserStackConfig.getInstance();
				if(config.isAppAutomateSession())
				{
					PercyAppiumUtils.screenshot(webdriver, captureType);
				}
				else
				{
					PercySeleniumUtils.screenshot(webdriver, captureType);
				}
				// As on the CLI path, a thrown screenshot leaves the lock set, because only this
				// line clears it.
				session.unlockCapture();
			}
		}catch(
		Throwable err) {
			logger.debug("Unable to capture screenshot, error {}", UtilityMethods.getStackTraceAsString(err));
		}
	}

	/**
	 * Passes "set" or "unset" to the active driver's session; without a driver it does nothing.
	 */
	private static void applySeleniumActionRetry(String operation) {
		TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getCurrentActiveDriver();
		
		if (webdriver == null) {
			logger.debug("Unable to find driver object, returning");
			return;
		}

		PercyCaptureSession session = webdriver.getPercySession();
		session.handleSeleniumActionRetry(operation);
	}

	public static void setSeleniumActionRetry() {
		applySeleniumActionRetry("set");
	}

	public static void unsetSeleniumActionRetry() {
		applySeleniumActionRetry("unset");
	}
	
	private static final void autoCaptureScreenshot(String percyCaptureType) {
		// The CLI path uses autoCapturePercyForCli instead, so this local variant does nothing
		// while the CLI runs.
		if(SdkCLI.getInstance().isRunning())
			return;
		
		try {
			BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
			// A null driver here makes getPercySession throw; the catch below logs it and no
			// screenshot is taken.
			TestNgCurrentRemoteWebdriver webdriver = BrowserStackDriverMap.getCurrentActiveDriverIncludingStatic();
			String sessionName = SeleniumMethodUtils.getCurrentRunningSessionName();
			PercyCaptureSession session = webdriver.getPercySession();

			int stepCount = session.getPercyCaptureCount(sessionName, percyCaptureType);
			// The count is read before incrementing, so session "Login" and type "click" give
			// "Login-click-0" first, then "Login-click-1".
			String screenshotName = sessionName + "-" + percyCaptureType + "-" + stepCount;
			if (browserStackConfig.getFramework() != null
					&& browserStackConfig.getFramework().contains("cucumber")) {
				// Under cucumber the capture is skipped when there is no session name or the count
				// is already above zero, giving one shot per session and type.
				if (sessionName == null || stepCount > 0) {
					return;
				}
			}
	
			if(browserStackConfig.isAppAutomateSession())
			{
				PercyAppiumUtils.screenshot(webdriver, screenshotName);
			}
			else
			{
				PercySeleniumUtils.screenshot(webdriver, screenshotName);
			}
			// The count rises only after a successful screenshot, so a thrown screenshot keeps the
			// same name for the next attempt.
			session.incrementCapture(sessionName, percyCaptureType);
		} catch (Throwable e) {
			logger.debug("Error in autoCapturePercy: {}", UtilityMethods.getStackTraceAsString(e));
		}
	}

	/**
	 * Same naming and cucumber rules as autoCaptureScreenshot, but the session key, session and
	 * driver come from the caller instead of the driver map.
	 */
	private static final void autoCaptureScreenshotForCli(String percyCaptureType, String sessionId, PercyCaptureSession session, Object driver) {
		try {
			BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
			int stepCount = session.getPercyCaptureCount(sessionId, percyCaptureType);
			String screenshotName = sessionId + "-" + percyCaptureType + "-" + stepCount;
			if (browserStackConfig.getFramework() != null
					&& browserStackConfig.getFramework().contains("cucumber")) {
				if (sessionId == null || stepCount > 0) {
					return;
				}
			}
	
			if(browserStackConfig.isAppAutomateSession())
			{
				PercyAppiumUtils.screenshotForCli(driver, screenshotName);
			}
			else
			{
				PercySeleniumUtils.screenshotForCli(driver, screenshotName);
			}
			session.incrementCapture(sessionId, percyCaptureType);
		} catch (Throwable e) {
			logger.debug("Error in autoCapturePercy for cli: {}", UtilityMethods.getStackTraceAsString(e));
		}
	}
}
