package com.browserstack.accessibility;

import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.MeasureAspect;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Helper class for centralized accessibility operations with retry logic and
 * consistent logging/cleanup.
 * 
 */
public class AccessibilityRetryHelper {

	private static final Logger logger = BrowserstackLoggerFactory
			.getLogger(AccessibilityRetryHelper.class);

	// Default script timeout in seconds
	private static int defaultScriptTimeout = 30;
	// Script timeout in seconds for the current operation
	private static int currentScriptTimeout = 0;
	// Store original script timeouts per driver session
	private static final Map<String, Long> originalScriptTimeouts = new ConcurrentHashMap<>();

	private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

	/**
	 * Retry configuration for accessibility operations.
	 */
	public static class RetryConfig {
		private int maxRetries = 1; // One retry

		public RetryConfig setMaxRetries(int maxRetries) {
			// Clamped to at least 1. executeWithRetries makes maxRetries + 1 calls, so the default
			// of 1 gives two calls.
			this.maxRetries = Math.max(maxRetries, 1);
			return this;
		}

		public int getMaxRetries() {
			return maxRetries;
		}
	}

	/**
	 * Execute perform scan with retry logic.
	 */
	public static Map<String, Object> retryPerformScan(WebDriver driver, String scriptName, JSONObject scriptArgs,
			boolean isWebAutomate) {
		return retryPerformScan(driver, scriptName, scriptArgs, isWebAutomate, new RetryConfig());
	}

	/**
	 * Execute perform scan with retry logic and custom config.
	 */
	public static Map<String, Object> retryPerformScan(WebDriver driver, String scriptName, JSONObject scriptArgs,
			boolean isWebAutomate, RetryConfig config) {

		String eventName = MeasureAspect.getRandomizedLabel(Events.SDK_A11Y_PERFORM_SCAN.toString());
		PerformanceTester.mark(eventName + ":start");
		// A one-element holder, because the lambda can only write to an effectively final
		// variable. It keeps the last exception from performScan for the performance report.
		Exception[] capturedException = new Exception[1];

		try {
			return executeWithRetries((RemoteWebDriver) driver,
					() -> {
						try {
							return performScan(driver, scriptName, scriptArgs, isWebAutomate);
						} catch (Exception e) {
							capturedException[0] = e;
							// Wrapped so the Supplier can throw. executeWithRetries catches it and
							// moves on to the next attempt.
							throw new RuntimeException(e);
						}
					}, config, scriptName, isWebAutomate);
		} finally {
			Map<String, String> additionalDetails = new HashMap<>();
			// Runs in finally, so the session id and test run uuid are recorded for successful and
			// failed scans alike.
			additionalDetails.put("automation_session_id", ((RemoteWebDriver) driver).getSessionId().toString());
			additionalDetails.put("testhub_btcer_uuid", (String) scriptArgs.get("thTestRunUuid"));

			PerformanceTester.end(
					Events.SDK_A11Y_PERFORM_SCAN.toString(),
					eventName + ":start",
					eventName + ":end",
					capturedException[0] == null,
					capturedException[0] != null
							? (capturedException[0].getMessage().contains("script timeout")
									? "ScriptTimeoutException"
									: capturedException[0].getMessage())
							: null,
					null,
					additionalDetails,
					scriptName);
			// Undoes the timeout that executeWithRetries set on the async path. It runs once,
			// after all attempts.
			if (!isAccessibilityAllowed(isWebAutomate)) {
				restoreOriginalScriptTimeout((RemoteWebDriver) driver);
			}
		}

	}

	/**
	 * When this is false, the async-script path is taken. That path needs an explicit script
	 * timeout, which is captured and set before the call and restored afterwards.
	 */
	private static boolean isAccessibilityAllowed(boolean isWebAutomate) {
		return isWebAutomate || browserStackConfig.isAppAccessibilityEnabled();
	}

	/**
	 * Execute operation with retries.
	 */
	private static <T> T executeWithRetries(RemoteWebDriver driver, Supplier<T> operation, RetryConfig config,
			String operationName, boolean isWebAutomate) {
		Exception lastException = null;

		// Async scripts need an explicit script timeout
		if (!isAccessibilityAllowed(isWebAutomate)) {
			captureOriginalScriptTimeout(driver);
			setScriptTimeout(driver, currentScriptTimeout);
		}

		logger.info("Starting {} with up to {} retries", operationName, config.getMaxRetries());

		// The attempt index starts at 0. The loop makes maxRetries + 1 calls and stops at the
		// first one that returns.
		for (int attempt = 0; attempt <= config.getMaxRetries(); attempt++) {
			try {
				T result = operation.get();
				logger.info("Successfully completed {} after {} attempts result={}", operationName, attempt, result);
				return result;

			} catch (Exception e) {
				lastException = e;
				logger.debug("Attempt {} failed for {}: {}", attempt + 1, operationName, e.getMessage());
			}
		}

		logger.error("Failed to complete {} after {} attempts. Last error: {}", operationName,
				config.getMaxRetries() + 1, lastException != null ? lastException.getMessage() : "Unknown error");
		// When every attempt fails, the result is null rather than an exception.
		return null;
	}

	/**
	 * Perform accessibility scan operation.
	 */
	private static Map<String, Object> performScan(WebDriver driver, String scriptName, JSONObject scriptArgs,
			boolean isWebAutomate) {

		// A null return here ends the retries at once, because executeWithRetries counts any
		// return as success.
		if (driver == null
				|| !AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility((RemoteWebDriver) driver,
						false)) {
			logger.debug("Driver not compatible for accessibility scan");
			return null;
		}

		// Check if already scanning
		Context context = Context.getContext();
		// This guards against re-entry on the same context. The flag is cleared in finally, so a
		// failed attempt does not block the next retry.
		if (context.isA11yScanStarted()) {
			logger.debug("Accessibility scan already in progress");
			return null;
		}

		RemoteWebDriver rwd = (RemoteWebDriver) driver;
		try {
			context.setA11yScanStarted(true);

			Map<String, Object> response = null;
			if (isAccessibilityAllowed(isWebAutomate)) {
				// Synchronous scripts
				if (scriptName.equals("saveResults")) {
					response = (Map<String, Object>) rwd.executeScript(Scripts.getInstance().getSaveTestResults(),
							scriptArgs);
				} else {
					// The sync perform-scan script is built by formatting scriptArgs into the
					// script text, not by passing them as arguments. A non-map result is wrapped
					// under the key "response".
					Object o = rwd.executeScript(
							String.format(Scripts.getInstance().getPerformScan(), scriptArgs));
					if (o == null) {
						response = null;
					} else if (o instanceof Map) {
						response = (Map<String, Object>) o;
					} else {
						response = new HashMap<>();
						response.put("response", o);
					}
				}
			} else {
				// Asynchronous scripts
				if (scriptName.equals("saveResults")) {
					response = (Map<String, Object>) rwd.executeAsyncScript(
							Scripts.getInstance().getSaveTestResults(),
							scriptArgs);
				} else {
					response = (Map<String, Object>) rwd.executeAsyncScript(
							Scripts.getInstance().getPerformScan(),
							scriptArgs);
				}
			}

			logger.debug("Accessibility scan completed successfully for {}", scriptName);
			return response;

		} catch (Exception e) {
			logger.warn("Accessibility perform scan failed: {}", UtilityMethods.getStackTraceAsString(e));
			throw e;
		} finally {
			context.setA11yScanStarted(false);
		}
	}

	/**
	 * Set script timeout for accessibility operations to prevent hanging.
	 * 
	 * @param driver The WebDriver instance to set timeout on
	 * @param timeoutSeconds Timeout in seconds
	 */
	public static void setScriptTimeout(RemoteWebDriver driver, Integer timeoutSeconds) {
		try {
			// A positive value becomes the new shared currentScriptTimeout. With null or a
			// non-positive value, the last positive one is reapplied, or nothing happens if there
			// was none.
			if (timeoutSeconds != null && timeoutSeconds > 0) {
				currentScriptTimeout = timeoutSeconds;
				applyScriptTimeout(driver, currentScriptTimeout);
				logger.debug("Set script timeout to {} seconds for accessibility operation", currentScriptTimeout);
			} else if (currentScriptTimeout > 0) {
				// Reset to default timeout after operation
				applyScriptTimeout(driver, currentScriptTimeout);
				logger.debug("Reset script timeout to default {} seconds after accessibility operation", currentScriptTimeout);
			}
		} catch (Exception e) {
			logger.debug("Could not set script timeout: {}", UtilityMethods.getStackTraceAsString(e));
		} catch (Throwable e) {
			logger.debug("Could not set script timeout due to throwable: {}", UtilityMethods.getStackTraceAsString(e));
		}
	}

	private static void applyScriptTimeout(RemoteWebDriver driver, int timeoutSeconds) {
		try {
			// For Selenium 4.x
			Method scriptTimeoutMethod = driver.manage().timeouts().getClass()
				.getMethod("scriptTimeout", Duration.class);
			scriptTimeoutMethod.invoke(driver.manage().timeouts(), Duration.ofSeconds(timeoutSeconds));
			logger.debug("Used Selenium 4.x scriptTimeout method");
		} catch (NoSuchMethodException e) {
			try {
				Method oldScriptTimeoutMethod = driver.manage().timeouts().getClass()
					.getMethod("setScriptTimeout", long.class, TimeUnit.class);
				oldScriptTimeoutMethod.invoke(driver.manage().timeouts(), (long) timeoutSeconds, TimeUnit.SECONDS);
				logger.debug("Used Selenium 3.x setScriptTimeout method");

			} catch (Exception e1) {
				logger.debug("Failed to set script timeout using reflection: {}", e1.getMessage());
			}
		} catch (Exception e) {
			logger.debug("Failed to set script timeout: {}", e.getMessage());
			throw new RuntimeException("Unable to set script timeout", e);
		} catch (Throwable e) {
			logger.debug("Failed to set script timeout due to throwable: {}", e.getMessage());
		}
	}

	/**
	 * Capture the original script timeout value before setting a custom one.
	 * This should be called before any accessibility operation that might set a custom timeout.
	 * 
	 * @param driver WebDriver instance
	 */
	public static void captureOriginalScriptTimeout(RemoteWebDriver driver) {
		try {
			// Get current timeout from WebDriver capabilities
			String sessionId = driver.getSessionId().toString();
			long originalTimeout = 0L;
			
			try {
				Capabilities caps = driver.getCapabilities();
				if (caps != null) {
					// The "script" entry of the "timeouts" capability is read as milliseconds. For
					// example, 30000 is restored later as 30 seconds.
					Map<String, Object> timeouts = (Map<String, Object>) caps.getCapability("timeouts");
					if (timeouts != null && timeouts.containsKey("script")) {
						originalTimeout = ((Number) timeouts.get("script")).longValue();
						// Each call overwrites the stored value for the session.
						originalScriptTimeouts.put(sessionId, originalTimeout);
						logger.debug("Captured original script timeout: {} ms for session {}", originalTimeout, sessionId);
						return;
					}
				}
			} catch (Exception e) {
				logger.debug("Could not get timeout from capabilities: {}", e.getMessage());
			}
			
			// Use default if we couldn't get the original
			originalTimeout = 30000L; // 30 seconds in milliseconds
			originalScriptTimeouts.put(sessionId, originalTimeout);
			logger.debug("Using default script timeout: {} ms for session {}", originalTimeout, sessionId);
		} catch (Exception e) {
			logger.debug("Could not capture original script timeout: {}", e.getMessage());
		}
	}

	/**
	 * Restore the original script timeout after an accessibility operation.
	 * 
	 * @param driver WebDriver instance
	 */
	private static void restoreOriginalScriptTimeout(RemoteWebDriver driver) {
		try {
			String sessionId = driver.getSessionId().toString();
			Long originalTimeout = originalScriptTimeouts.get(sessionId);
			
			if (originalTimeout != null) {
				// Convert from milliseconds to seconds
				int timeoutInSeconds = (int) (originalTimeout / 1000);
				applyScriptTimeout(driver, timeoutInSeconds);
				logger.debug("Restored original script timeout to {} seconds for session {}", timeoutInSeconds, sessionId);
				// Clean up the map
				originalScriptTimeouts.remove(sessionId);
			} else {
				// If we don't have the original, reset to default
				applyScriptTimeout(driver, defaultScriptTimeout);
				logger.debug("No original timeout found, using default {} seconds", defaultScriptTimeout);
			}
		} catch (Exception e) {
			logger.debug("Could not restore original script timeout: {}", e.getMessage());
			// Fallback to default timeout
			try {
				applyScriptTimeout(driver, defaultScriptTimeout);
			} catch (Exception ex) {
				logger.debug("Could not set default timeout: {}", ex.getMessage());
			}
		}
	}

	/**
	 * Execute accessibility result retrieval with retry logic and proper timeout handling.
	 * 
	 * @param resultType "getResults" or "getResultsSummary"
	 * @param driver WebDriver instance
	 * @param scriptTimeout Script timeout in seconds (can be null for default)
	 * @param isWebAutomate Whether this is web automation
	 * @param args Arguments for the script
	 * @return Result object depending on resultType
	 */
	public static Object runWebAccessibilityResultScript(String resultType, Object driver,
			Integer scriptTimeout, boolean isWebAutomate, JSONObject args) {
		return runWebAccessibilityResultScript(resultType, (RemoteWebDriver) driver, new RetryConfig(), 
			scriptTimeout, isWebAutomate, args);
	}

	/**
	 * Execute accessibility result retrieval with retry logic and proper timeout handling.
	 * 
	 * @param resultType "getResults" or "getResultsSummary"
	 * @param driver WebDriver instance
	 * @param config Retry configuration
	 * @param scriptTimeout Script timeout in seconds (can be null for default)
	 * @param args Arguments for the script
	 * @return Result object depending on resultType
	 */
	public static Object runWebAccessibilityResultScript(String resultType, RemoteWebDriver driver, 
			RetryConfig config, Integer scriptTimeout, boolean isWebAutomate, JSONObject args) {
		
		if (driver == null) {
			logger.debug("Driver is null, cannot execute accessibility result script");
			return defaultResultFor(resultType);
		}
		
		if (!AccessibilitySeleniumUtilityMethods.isDriverCompatibleForAccessibility(driver, false)) {
			logger.debug("Driver not compatible for accessibility operations");
			return defaultResultFor(resultType);
		}
		
		// Unsupported types return defaultResultFor, which is null for anything other than the two
		// known names.
		boolean isSupported = "getResults".equals(resultType) || "getResultsSummary".equals(resultType);
		if (!isSupported) {
			logger.warn("Invalid result type: {}", resultType);
			return defaultResultFor(resultType);
		}
		
		String operationName = "accessibility " + resultType;
		Events event;
		switch (resultType) {
			// Only the two checked names can reach this switch, so the default branch maps to
			// getResults.
			case "getResultsSummary":
				event = Events.SDK_A11Y_GET_RESULTS_SUMMARY;
				break;
			case "getResults":
			default:
				event = Events.SDK_A11Y_GET_RESULTS;
				break;
		}

		if (!isAccessibilityAllowed(isWebAutomate)) {
			captureOriginalScriptTimeout(driver);
			// A null scriptTimeout keeps the shared currentScriptTimeout as it is.
			setScriptTimeout(driver, scriptTimeout);
		}
		
		return executeWithRetries(driver, () -> runResultScript(resultType, driver, event, args), config, operationName, isWebAutomate);
	}

	/**
	 * Run the accessibility result script with proper timeout handling.
	 * This method should only be called from within retry logic.
	 */
	private static Object runResultScript(String resultType, RemoteWebDriver driver, Events event, JSONObject args) {
		String script;
		Scripts instance = Scripts.getInstance();
		
		switch (resultType) {
			case "getResultsSummary":
				script = instance.getGetResultsSummary();
				break;
			case "getResults":
				script = instance.getGetResults();
				break;
			default:
				logger.warn("Unknown result type: {}", resultType);
				script = null;
				break;
		}
		
		if (script == null) {
			logger.debug("Script missing for result type: {}", resultType);
			return defaultResultFor(resultType);
		}

		String eventName = MeasureAspect.getRandomizedLabel(event.toString());
		PerformanceTester.mark(eventName + ":start");

		Map<String, String> additionalDetails = new HashMap<>();
		additionalDetails.put("automation_session_id", driver.getSessionId().toString());

		Object result = null;

		try {
			// This depends only on the app accessibility setting, because isWebAutomate is passed
			// as false.
			if (!isAccessibilityAllowed(false)) {
				// Reapplied on every attempt, because the previous attempt's finally restored the
				// original.
				setScriptTimeout(driver, currentScriptTimeout);
			}

			logger.debug("Executing accessibility {} script", resultType);
			if (args != null && !args.isEmpty()) {
				result = driver.executeAsyncScript(script, args);
			} else {
				result = driver.executeAsyncScript(script);
			}

			if (result == null) {
				logger.debug("No results returned from accessibility {} script", resultType);
				// A null result is replaced with an empty list or map, so the performance entry
				// records success.
				result = defaultResultFor(resultType);
			}
			logger.debug("Successfully executed accessibility {} script", resultType);

			return result;
		} catch (Exception e) {
			logger.debug("Error executing accessibility {} script: {}", resultType, e.getMessage());
			throw new RuntimeException("Failed to execute accessibility script", e);
		} finally {
			PerformanceTester.end(
					event.toString(),
					eventName + ":start",
					eventName + ":end",
					result != null,
					result != null ? null : "No results returned",
					null,
					additionalDetails,
					null);
			// Restores after every attempt. The first restore removes the session entry, so a
			// later attempt's restore falls back to defaultScriptTimeout.
			if (!isAccessibilityAllowed(false)) {
				restoreOriginalScriptTimeout(driver);
			}
		}
	}

	/**
	 * Get default result value for a given result type.
	 */
	private static Object defaultResultFor(String resultType) {
		// A new instance is returned on each call, so callers may modify it.
		switch (resultType) {
			case "getResults":
				return new ArrayList<>();
			case "getResultsSummary":
				return new HashMap<>();
			default:
				return null;
		}
	}
}
