/*
 * Static callbacks that send Playwright events either to the running SDK CLI or to local
 * accessibility, platform-detail and screenshot handling. The page-creation and message callbacks
 * first try any pending deferred build launch, logging and swallowing failures so the callback
 * still runs. When SdkCLI reports running, the page-creation, method-execution and screenshot
 * callbacks return early, and messages are tracked as a DISPATCH/PRE event instead. The
 * core-process callbacks only record the package directory and the spawn.
 */
package com.browserstack.playwright;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityPlaywrightUtils;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.ScreenshotUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;

import java.util.HashMap;

public class PlaywrightPatchHandler {

	private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightPatchHandler.class);

	public static void onPlaywrightPageCreation() {
		try {
			Listener.getInstance().triggerDeferredLaunchBuildIfPending();
		} catch (Throwable t) {
			logger.debug(
					"onPlaywrightPageCreation: triggerDeferredLaunchBuildIfPending failed: {}",
					t.toString());
		}
		// The accessibility scan starts here only when the CLI is not running.
		if (SdkCLI.getInstance().isRunning()) {
			return;
		}
		AccessibilityPlaywrightUtils.sendDetailsAndStartAllyScan();
	}

	public static void onPlaywrightMessage(Object message) {
		logger.debug("onPlaywrightMessage Invoked");
		try {
			Listener.getInstance().triggerDeferredLaunchBuildIfPending();
		} catch (Throwable t) {
			logger.debug("onPlaywrightMessage: triggerDeferredLaunchBuildIfPending failed: {}", t.toString());
		}
		if (SdkCLI.getInstance().isRunning()) {
			// The message text must parse as a JSON object; a parse failure is not caught here and
			// reaches the caller.
			JSONObject params = new JSONObject(message.toString());
			HashMap<String, Object> context = new HashMap<>();
			// The context repeats the hook and state as strings alongside the enum values passed
			// to trackEvent.
			context.put("hook", "PRE");
			context.put("frameworkState", "DISPATCH");
			context.put("params", params);
			SdkCLI.getInstance().getAutomationFramework().trackEvent(AutomationFrameworkState.DISPATCH, HookState.PRE,
					context);
		} else {
			PlaywrightUtils.sendPlatformDetails(message.toString());
		}
	}

	public static void onPlaywrightMethodExecution(String method) {
		logger.trace("onPlaywrightMethodExecution Invoked with method: " + method);
		if (SdkCLI.getInstance().isRunning())
			return;
		AccessibilityPlaywrightUtils.handleSendMessageAsync(method);
	}

	public static void onScreenshot(String base64) {
		logger.debug("onScreenshot Invoked");
		if (SdkCLI.getInstance().isRunning())
			return;
		ScreenshotUtils.processScreenshot(base64);
	}

	public static void onPlaywrightCoreProcCreate(String path) {
		logger.debug("onPlaywrightCoreProcCreate Invoked");
		// The path is stored only when the core JS file is to be modified and is ignored
		// otherwise.
		if (PlaywrightUtils.shouldModifyPlaywrightCoreJSFile()) {
			PlaywrightUtils.setPlaywrightPackageDir(path);
		}
	}

	public static void onPlaywrightCoreProcSpawn() {
		PlaywrightUtils.playwrightProcCreateMethodInvoked();
	}

	public static void logAutomationCommandFromPlaywright(String code, Object[] args, Object frame) {
		try {
			// Null args log as an empty string; otherwise the array is written as JSON, e.g.
			// [1,"a"].
			String data = args != null ? new ObjectMapper().writeValueAsString(args) : "";
			UtilityMethods.logAutomationCommand(code, data, frame);
		} catch (Exception exception) {
			UtilityMethods.printLogFromPatch(String.format("Error while logging automation logs for page.evaluate: %s",
					UtilityMethods.getStackTraceAsString(exception)));
		}
	}
}
