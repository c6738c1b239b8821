/*
 * Builds the "integrations" JSON that describes a Selenium session: its session id, flattened
 * capabilities, platform, device, browser and linked product. It then either caches that JSON for
 * a Serenity test or sends it as a CBTSessionCreated event. sendPlatformDetails and
 * getIntegrationsData run the same detail-building steps, and both rely on PopulateCaps,
 * getPlatformVersion, getRemoteServerURL and getObservabilityLinkedProductName. Two static maps
 * hold shared state across threads, and every access synchronizes on the map itself.
 * addToSerenity4DriverMap must store an entry before getIntegrationsData is called with the same
 * key, or no cached value is found. Two volatile flags keep the LTS session-id fallback warnings
 * to a single log per method.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Listener;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * All members are static, so the maps and flags below are shared by every thread in the JVM.
 */
public class ObservabilitySeleniumUtilityMethods {
	/**
	 * Maps a key of the form "<serenity test name>-<platform index>" to its integrations JSON. For
	 * example, test "checkout" on platform 2 gives "checkout-2". This is a plain HashMap, so each
	 * read and write locks on it.
	 */
	private static final HashMap<String, JSONObject> integrationsByTestKey = new HashMap<>();
	/**
	 * Maps the current thread id, as a string, to a Serenity 4 driver id. A later put from the
	 * same thread replaces the earlier id, and nothing here removes entries.
	 */
	private static final HashMap<String, String> serenityDriverIdByThread = new HashMap<>();
	/**
	 * Logger.
	 */
	public static final Logger LOGGER =
			BrowserstackLoggerFactory.getLogger(ObservabilitySeleniumUtilityMethods.class);
	/**
	 * Set on the first fallback warning in sendPlatformDetails; the flag is only ever set to true.
	 */
	private static volatile boolean ltsSessionIdWarnedInDetails;
	/**
	 * Kept separate from the flag above, so getIntegrationsData logs its own first warning whether
	 * or not sendPlatformDetails has warned.
	 */
	private static volatile boolean ltsSessionIdWarnedInIntegrations;
	
	/**
	 * Returns the Serenity 4 driver ID stored for the current thread.
	 * @return A Serenity 4 Driver ID for current Selenium Session
	 */
	public static String getSerenity4DriverId() {
		// The lock is needed because another thread may be putting into the HashMap at the same
		// time. This returns null when the thread never stored an id.
		synchronized (serenityDriverIdByThread) {
			return serenityDriverIdByThread.get(String.valueOf(UtilityMethods.getCurrentThreadId()));
		}
	}

	/**
	 * Store A Serenity 4 Driver ID for the current thread.
	 * @param driverId A Serenity 4 Driver ID
	 */
	public static void addToSerenityDriver4DriverId(final String driverId) {
		synchronized (serenityDriverIdByThread) {
			serenityDriverIdByThread.put(String.valueOf(UtilityMethods.getCurrentThreadId()), driverId);
		}
	}

	/**
	 * Stores a Serenity 4 driver in Integration Map.
	 * @param driver RemoteWebDriver instance.
	 */
	public static void addToSerenity4DriverMap(RemoteWebDriver driver) {
		final String currentTestName = CurrentTestMap.getSerenity4CurrentTestName();
		final Integer runningPlatformIndex = UtilityMethods.getRunningPlatformIndex();
		// If the platform index is null, string concatenation gives a key such as "checkout-null".
		final String key = currentTestName + "-" + runningPlatformIndex;
		// The JSON is built outside the lock so that driver calls don't block other threads.
		// Passing a null testName skips the cache and forces a fresh build.
		JSONObject integrations = getIntegrationsData(driver, null);
		synchronized (integrationsByTestKey) {
			integrationsByTestKey.put(key, integrations);
		}
	}

	/**
	 * Returns platform version.
	 * @param caps instance of capabilities
	 * @return platform version.
	 */
	public static Object getPlatformVersion(Capabilities caps) {
		try {
			// An explicit platformVersion capability wins, and the configured platforms are read
			// only when it is absent.
			Object result = caps.getCapability("platformVersion");
			if (result != null) {
				return result;
			}
			BrowserStackConfig config = BrowserStackConfig.getInstance();
			Object platformIndexObj = UtilityMethods.getRunningPlatformIndex();
			// A null config also throws here; the throw is caught below, and the method then
			// returns null.
			if ((platformIndexObj == null) || (config.getPlatforms() == null)) {
				return null;
			}

			// This guards the list lookup. With 2 configured platforms, index 2 is out of range
			// and yields null.
			if (config.getPlatforms().size() <= (Integer) platformIndexObj) {
				return null;
			}

			// Configured platform caps are used only when the SDK is patching; otherwise the
			// result is null.
			if (config.shouldPatch()) {
				HashMap<String, Object> platformCaps =
					config.getPlatforms().get((Integer) platformIndexObj).getPlatformCaps();

				Object platformVersion = platformCaps.get("platformVersion");

				if (platformVersion == null) {
					// When the config has no platformVersion, its osVersion is returned instead,
					// which may itself be null.
					return platformCaps.get("osVersion");
				}

				return platformVersion;
			} else {
				return null;
			}
		} catch (Throwable th) {
			LOGGER.debug("Unable to find platform index, error:"
					+ UtilityMethods.getStackTraceAsString(th));
			return null;
		}
	}

	/**
	 * Sends platform details.
	 * @param driver driver pass by user.
	 * @param caps Instance of Capabilities
	 */
	public static void sendPlatformDetails(RemoteWebDriver driver, Capabilities caps) {
		// An event is only sent when a test UUID is bound to this thread.
		String uuid = CurrentTestMap.getTestForCurrentThread();
		if (SeleniumMethodUtils.isDriverAlive(driver) && uuid != null) {
			JSONObject integrations = new JSONObject();
			try {
				BrowserStackConfig observabilityConfig = BrowserStackConfig.getInstance();
				boolean ltsMode = LoadTestUtils.isLoadTestingSession();
				JSONObject details = new JSONObject();
				if (ltsMode) {
					String ltsSessionId = LoadTestUtils.getLtsSessionId();
					// In load-testing mode, the LTS session id takes precedence over the WebDriver
					// session id.
					if (!UtilityMethods.isNullOrEmpty(ltsSessionId)) {
						details.put("session_id", ltsSessionId);
					} else {
						details.put("session_id", driver.getSessionId().toString());
						if (!ltsSessionIdWarnedInDetails) {
							ltsSessionIdWarnedInDetails = true;
							LOGGER.warn("sendPlatformDetails: LTS active but "
									+ "BROWSERSTACK_LTS_SESSION_ID not set; using driver session id (logged once per JVM)");
						}
					}
				} else {
					details.put("session_id", driver.getSessionId().toString());
				}

				// The driver's own capabilities replace the caps argument, so that argument is
				// used only when the driver returns none.
				if (driver.getCapabilities() != null) {
					caps = driver.getCapabilities();
				}
				if (caps == null) {
					LOGGER.debug("Capabilities are null, cannot send platform details");
					return;
				}

				// The "desired" entry read next is a nested JSONObject only when PopulateCaps
				// could convert it into a map.
				JSONObject capsAsJsonObject = PopulateCaps(caps.asMap());
				JSONObject CapsDesired = (JSONObject) capsAsJsonObject.get("desired");
				details.put("capabilities", capsAsJsonObject);

				details.put("product", ltsMode ? "loadTesting"
						: getObservabilityLinkedProductName(capsAsJsonObject, driver,
								observabilityConfig));

				try {
					// This normalizes "MAC" to "OS X". A missing platformName stores null, which
					// skips the checks that follow.
					details.put("platform", (capsAsJsonObject.get("platformName") != null) ?
							(capsAsJsonObject.get("platformName")
									.toString().equals("MAC") ? "OS X" : capsAsJsonObject
									.get("platformName").toString()) :
							null);

					// A reported LINUX is replaced by the desired platformName when that value
					// exists and isn't the text "null".
					if (details.get("platform") != null && details.get("platform").equals("LINUX")) {
						if ((CapsDesired != null)
								&& (CapsDesired.get("platformName") != null)
								&& !CapsDesired.get("platformName").toString().equals("null")) {
							details.put("platform", CapsDesired.get("platformName").toString());
						}
					}
					// For OS X with a deviceName, a name containing "iPhone" becomes "iOS"; any
					// other device name becomes the platform itself.
					if (details.get("platform") != null && details.get("platform").equals("OS X")
							&& capsAsJsonObject.get("deviceName") != null
							&& !capsAsJsonObject.get("deviceName").toString().equals("null")) {
						details.put("platform", capsAsJsonObject.get("deviceName").toString()
								.contains("iPhone") ? "iOS" : capsAsJsonObject
								.get("deviceName").toString());
					}
					if (capsAsJsonObject.get("deviceName") != null
							&& !capsAsJsonObject.get("deviceName").equals("null")) {
						details.put("device_name", capsAsJsonObject.get("deviceName"));
					}
					// This check ignores case, so a device such as "iphone 14" is reported by its
					// udid capability instead, which is null when absent.
					if (details.get("device_name") != null
							&& details.get("device_name").toString().toLowerCase().contains("iphone")) {
						details.put("device_name", capsAsJsonObject.get("udid"));
					}
				} catch (Throwable th) {
					// This inner catch lets a failure in platform or device naming still leave
					// platform_version and browser filled in.
					LOGGER.debug(String.format("[ %s ][ OBSERVABILITY ] Exception in populating"
									+ " platform name or device name  - %s",
							Instant.now(),
							UtilityMethods.getStackTraceAsString(th)));
				}

				// This passes the possibly replaced caps, so the driver's capabilities are
				// preferred here as well.
				details.put("platform_version", getPlatformVersion(caps));
				details.put("browser", caps.getBrowserName() != null
						? caps.getBrowserName().toString() : null);
				details.put("browser_version", caps.getCapability("browserVersion"));
				String remoteServerUrl = getRemoteServerURL(driver);
				// The bucket is "browserstack" in LTS mode, when patching is on, or when the hub
				// URL contains "browserstack"; any other session is filed as "local_grid".
				if (ltsMode) {
					integrations.put("browserstack", details);
				} else if (observabilityConfig != null && observabilityConfig.shouldPatch()) {
					integrations.put("browserstack", details);
				} else if (remoteServerUrl != null && remoteServerUrl.contains("browserstack")) {
					integrations.put("browserstack", details);
				} else {
					integrations.put("local_grid", details);
				}
			} catch (Throwable e) {
				// If the exception fires before a bucket is put, integrations stays empty and the
				// check below stops the send.
				LogReportingAPI.observabilityDebug("\n" + "["
						+ java.time.Instant.now().toString()
						+ "]" + "[ OBSERVABILITY ] Exception in populating platform details : "
						+ ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, true);
			}

			// An empty integrations object means no details were filed, so nothing is sent.
			if (integrations.isEmpty()) {
				return;
			}


			JSONObject testObject = new JSONObject();
			testObject.put("integrations", integrations);
			testObject.put("uuid", uuid);

			JSONObject request = new JSONObject();
			request.put("event_type", "CBTSessionCreated");
			request.put("test_run", testObject);

			try {
				final BrowserStackConfig config = BrowserStackConfig.getInstance();
				// Without a config instance, the built event is dropped silently.
				if (config == null) {
					return;
				} else {
					LOGGER.debug("Final CBTSessionCreated Data: " + request.toJSONString());
					Listener.getInstance().cbtSessionCreated(request);
					LOGGER.debug("CBT session details sent to TestHub for {}", driver.getSessionId());
				}
			} catch (Throwable e) {
				LOGGER.debug("Error in observability utility with error", e);
			}
		} else {
			// This is reached when the driver isn't alive or no test UUID is bound to the current
			// thread.
			LogReportingAPI.observabilityDebug("sendPlatformDetails: Can't send CBT info, as "
					+ "driver or test is not found", false, false);
		}
	}

	/**
	 * Populates capabilities.
	 * @param capMap Capabilities
	 * @return JSONObject after Populating capabilities
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject PopulateCaps(Map<String, ?> capMap) {
		// Filled incrementally, so after an exception it returns the entries converted up to that
		// point.
		JSONObject finalCaps = new JSONObject();
		try {
			capMap.forEach((k, v) -> {
				// Any non-null value that is neither Boolean nor String goes to Jackson to become
				// a map, and the method recurses so nested objects become nested JSONObjects.
				if (
						(v != null)
								&& (!v.getClass().getSimpleName().equals("Boolean"))
								&& (!v.getClass().getSimpleName().equals("String"))) {
					ObjectMapper oMapper = new ObjectMapper();
					try {
						finalCaps.put(k, PopulateCaps((Map<String, ?>) oMapper.convertValue(v,
								Map.class)));
					} catch (Exception ee) {
						// A value Jackson can't turn into a map is stored as its toString text
						// instead.
						finalCaps.put(k, v.toString() != null ? v.toString() : new JSONObject());
					}
				} else {
					// Null, Boolean and String values are copied unchanged.
					finalCaps.put(k, v);
				}
			});
		} catch (Throwable e) {
			LogReportingAPI.observabilityDebug(
					"\n" + "["
							+ java.time.Instant.now().toString()
							+ "]"
							+ "[ OBSERVABILITY ] Exception in fetching capabilities with error : "
							+ ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
					false, true);
		}
		return finalCaps;
	}

	/**
	 * Return Integration Data.
	 * @param driverFromCaller Remote Webdriver object
	 * @param testName key of previously stored integration data
	 * @return Integration-specifc information
	 */
	public static JSONObject getIntegrationsData(final RemoteWebDriver driverFromCaller,
			final String testName) {
		// With a testName, a cached entry is returned as is, even if it was built from a different
		// driver than driverFromCaller.
		if (testName != null) {
			synchronized (integrationsByTestKey) {
				JSONObject cached = integrationsByTestKey.get(testName);
				if (cached != null) {
					return cached;
				}
			}
		}
		// This is returned empty when the driver isn't alive or an exception fires before a bucket
		// is put.
		JSONObject integrations = new JSONObject();
		RemoteWebDriver driver = driverFromCaller;
		if (driver == null) {
			// When the caller passes no driver, the active remote driver recorded for this thread
			// is used.
			driver = BrowserStackDriverMap.getCurrentThreadActiveRemoteWebdriver();
		}
		if (SeleniumMethodUtils.isDriverAlive(driver)) {
			try {
				BrowserStackConfig observabilityConfig = BrowserStackConfig.getInstance();
				boolean ltsMode = LoadTestUtils.isLoadTestingSession();
				JSONObject details = new JSONObject();
				if (ltsMode) {
					String ltsSessionId = LoadTestUtils.getLtsSessionId();
					if (!UtilityMethods.isNullOrEmpty(ltsSessionId)) {
						details.put("session_id", ltsSessionId);
					} else {
						// Unlike sendPlatformDetails, a null session id is stored as null here
						// rather than dereferenced.
						details.put("session_id",
								driver.getSessionId() != null ? driver.getSessionId().toString()
										: null);
						if (!ltsSessionIdWarnedInIntegrations) {
							ltsSessionIdWarnedInIntegrations = true;
							LOGGER.warn("getIntegrationsData: LTS active but "
									+ "BROWSERSTACK_LTS_SESSION_ID not set; using driver session id (logged once per JVM)");
						}
					}
				} else {
					details.put("session_id",
							driver.getSessionId() != null ? driver.getSessionId().toString()
									: null);
				}
				// Setting product early keeps "loadTesting" even when the driver reports no
				// capabilities.
				if (ltsMode) {
					details.put("product", "loadTesting");
				}
				if (driver.getCapabilities() != null) {
					JSONObject capsAsJsonObject = PopulateCaps(driver.getCapabilities().asMap());
					JSONObject CapsDesired = (JSONObject) capsAsJsonObject.get("desired");
					details.put("capabilities", capsAsJsonObject);
					// A missing session id falls back to the "webdriver.remote.sessionid"
					// capability.
					if ((details.get("session_id") == null)
							&& (capsAsJsonObject != null)
							&& (capsAsJsonObject.get("webdriver.remote.sessionid")!=null)) {
						details.put("session_id", capsAsJsonObject.get("webdriver.remote.sessionid"));
					}
					// Outside LTS mode the product may be null, for example when no config exists.
					if (!ltsMode) {
						details.put("product", getObservabilityLinkedProductName(capsAsJsonObject,
								driver, observabilityConfig));
					}
					try {
						details.put("platform", (capsAsJsonObject.get("platformName") != null)
								? (capsAsJsonObject.get("platformName")
								.toString().equals("MAC") ? "OS X"
								: capsAsJsonObject.get("platformName").toString()) : null);

						if (details.get("platform") != null
								&& details.get("platform").equals("LINUX")) {
							if ((CapsDesired != null)
									&& (CapsDesired.get("platformName") != null)
									&& !CapsDesired.get("platformName").toString().equals("null")) {
								details.put("platform", CapsDesired.get("platformName").toString());
							}
						}
						if (details.get("platform") != null
								&& details.get("platform").equals("OS X")
								&& capsAsJsonObject.get("deviceName") != null
								&& !capsAsJsonObject.get("deviceName").toString().equals("null")) {
							details.put("platform", capsAsJsonObject.get("deviceName").toString()
									.contains("iPhone") ? "iOS" : capsAsJsonObject
									.get("deviceName").toString());
						}
						if (capsAsJsonObject.get("deviceName") != null
								&& !capsAsJsonObject.get("deviceName").equals("null")) {
							details.put("device_name", capsAsJsonObject.get("deviceName"));
						}
						if (details.get("device_name") != null
								&& details.get("device_name")
								.toString().toLowerCase().contains("iphone")) {
							details.put("device_name", capsAsJsonObject.get("udid"));
						}
					} catch (Throwable th) {
						LOGGER.debug(String.format("[ %s ][ OBSERVABILITY ]"
										+ " Exception in populating platform name or device name "
										+ " - %s",
								Instant.now(),
								UtilityMethods.getStackTraceAsString(th)));
					}

					// These read the driver's capabilities directly, because this method has no
					// caps argument.
					details.put("platform_version", getPlatformVersion(driver.getCapabilities()));
					details.put("browser", driver.getCapabilities().getBrowserName() != null
							? driver.getCapabilities().getBrowserName().toString() : null);
					details.put("browser_version",
							driver.getCapabilities().getCapability("browserVersion")
					);
				}
				// Details are filed even when the driver had no capabilities, in which case they
				// hold only session_id and product.
				String remoteServerUrl = getRemoteServerURL(driver);
				if (ltsMode) {
					integrations.put("browserstack", details);
				} else if (observabilityConfig != null && observabilityConfig.shouldPatch()) {
					integrations.put("browserstack", details);
				} else if (remoteServerUrl != null && remoteServerUrl.contains("browserstack")) {
					integrations.put("browserstack", details);
				} else {
					integrations.put("local_grid", details);
				}
			} catch (Throwable e) {
				LogReportingAPI.observabilityDebug(
						"\n" + "["
								+ java.time.Instant.now().toString()
								+ "]"
								+ "[ OBSERVABILITY ] Exception in populating"
								+ " platform details for Serenity : "
								+ ObservabilityUtilityMethods.getStackTraceAsString(e)
								+ "\n",
						false, true);
			}
		} else {
			LogReportingAPI.observabilityDebug("Can't add CBT info as driver"
					+ " is not alive", false, false);
		}
		return integrations;
	}

	/**
	 * Populates CBT information.
	 * @param webdriver Instance of TestNgCurrentRemoteWebdriver
	 * @return JSONObject of Integration-specifc information
	 */
	public static JSONObject getIntegrationsData(TestNgCurrentRemoteWebdriver webdriver) {
		// This always builds fresh data, because a null testName bypasses the per-test cache.
		return getIntegrationsData(webdriver.getRemoteWebDriver(), null);
	}

	/**
	 * Return remote server url.
	 * @param driver Instance of RemoteWebDriver
	 * @return String of Remote Server URL
	 */
	public static String getRemoteServerURL(final RemoteWebDriver driver) {
		// The hub URL read from the driver comes first, then the URL recorded for the current
		// thread; either may be null.
		String remote = SeleniumMethodUtils.getRemoteHubURLFromDriver(driver);
		if (remote == null) {
			remote = BrowserStackDriverMap.getRemoteServerURL(UtilityMethods.getCurrentThreadId());
		}
		return remote;
	}

	/**getObservabilityLinkedProductName.
	 * @param capsAsJsonObject Capabilities
	 * @param observableSessionDriver Instance of RemoteWebDriver
	 * @param config Instance of BrowserStackConfig
	 * @return String of Observability Linked Product Name
	 */
	public static String getObservabilityLinkedProductName(JSONObject capsAsJsonObject,
	RemoteWebDriver observableSessionDriver, BrowserStackConfig config) {

		// Stays null unless patching is on or the fallback flag below is true.
		String productName = null;
		try {
			// Hub hosts matching this pattern map to "turboscale". Since find() is used, the host
			// may appear anywhere in the URL.
			Pattern TurboScalePatternMatch =
			Pattern.compile("[a-zA-Z0-9_-]+-hub\\.browserstack-ats\\.com");
			Matcher matcher;
			// A null remote URL makes matcher throw; the catch below then returns null.
			matcher = TurboScalePatternMatch.matcher(getRemoteServerURL(observableSessionDriver));
			boolean matchFound = matcher.find();
			// True for a TestOps session that isn't patched and doesn't have app accessibility
			// enabled, which still lets a product be named.
			boolean fallbackProductFlag = ((config != null) && !config.shouldPatch()
			&& config.isTestOpsSession() && !(config.isAppAccessibilityEnabled()));

			if (fallbackProductFlag || (config != null && config.shouldPatch())) {
				// An "appium:app" or "app" capability, or either App Automate flag on the config,
				// selects "app-automate"; otherwise the hub URL decides between "turboscale" and
				// "automate".
				if ((capsAsJsonObject.get("appium:app") == null)
				&& (capsAsJsonObject.get("app") == null)
				&& !config.isAppAutomateSession() && !config.isAppAutomateDetectedAtRuntime()) {
					if (matchFound) {
						productName = "turboscale";
					} else {
						productName = "automate";
					}
				} else {
					productName = "app-automate";
				}
			}
		} catch (Throwable th) {
			// A failure is only logged, and the caller receives null as the product.
			LogReportingAPI.observabilityDebug("Failed to determine product linked to "
			+ "Observability test instance : "
			+ ObservabilityUtilityMethods.getStackTraceAsString(th),
			false, true);
		}
		return productName;
	}



}
