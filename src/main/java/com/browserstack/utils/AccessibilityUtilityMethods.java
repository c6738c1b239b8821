/*
 * Decides whether accessibility scanning applies to the current session, platform and test, and
 * sends the HTTP calls that accessibility scanning uses. Browser support is checked by normalizing
 * the browser name, looking it up in Constants.A11Y_BROWSER_CONFIGS, and comparing the version
 * against a minimum chosen by infrastructure type. Shared state lives in the BrowserStackConfig
 * singleton, in system properties such as ACCESSIBILITY_JWT_TOKEN and
 * BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM, and in the Context object. The scan start and end
 * entry points send Playwright sessions to AccessibilityPlaywrightScanHandler and all other
 * sessions to AccessibilitySeleniumUtilityMethods. onLegacyHookStart opens a hook window in
 * Context and onLegacyHookEnd closes it, and getParamsForScan reads that window to attach hook
 * metadata.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.HttpUrl;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONAware;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.AccessibilityPlaywrightScanHandler;
import com.browserstack.accessibility.AssertionPollingCallable;
import com.browserstack.accessibility.Context;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.patch.BrowserStackMethod;
import com.browserstack.patch.BrowserStackPatch;
import com.browserstack.patch.BrowserStackType;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.testNgListeners.ITestResultWrapper;
import com.browserstack.testOps.TestData;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.module.AccessibilityModule;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.openqa.selenium.remote.RemoteWebDriver;

public class AccessibilityUtilityMethods {
    /**
     * One client, built when the class loads from the configured proxy settings, is reused by
     * every request method below, so a proxy change made later is not picked up.
     */
    private static OkHttpClient httpClient = FunnelInstrumentation.getHttpClient(BrowserStackConfig.getInstance().getProxySettings());
    /**
     * Messages meant for the user go to this "stdoutPrinter" logger, and most are also sent to the
     * class logger so that both outputs carry them.
     */
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AccessibilityUtilityMethods.class);

    // Environment variable key for mobile scanning enablement
    public static final String MOBILE_SCANNING_ENABLED_FOR_GROUP_KEY = "BROWSERSTACK_A11Y_MOBILE_SCANNING_ENABLED_FOR_GROUP";

    // Warning message when mobile scanning is not enabled
    public static final String MOBILE_SCANNING_DISABLED_WARNING =
            "Mobile Accessibility Automation is not enabled for your account. " +
            "Accessibility scans will be skipped on mobile sessions. " +
            "Contact BrowserStack to enable mobile accessibility scanning.";

    /**
     * Checks if mobile scanning is enabled for this group,
     * read from the BROWSERSTACK_A11Y_MOBILE_SCANNING_ENABLED_FOR_GROUP env var or system property.
     * @return true if mobile scanning is enabled, false otherwise
     */
    public static boolean isMobileScanningEnabledForGroup() {
        // Calling equalsIgnoreCase on the literal keeps a missing property (null) from throwing,
        // so unset, empty or any value other than "true" gives false.
        String value = UtilityMethods.getPropertyFromEnvOrSystem(MOBILE_SCANNING_ENABLED_FOR_GROUP_KEY);
        return "true".equalsIgnoreCase(value);
    }

    /**
     * TurboScale takes priority over every other flag, and a null isBrowserStackInfra counts as
     * BrowserStack. For example, (true, null, false) gives BROWSERSTACK_HUB, (true, false, null)
     * gives NON_BROWSERSTACK, and (null, true, true) gives TURBOSCALE. Boolean.TRUE.equals treats
     * a null flag as false.
     */
    public static Constants.InfrastructureType determineInfrastructureType(
            Boolean isAccessibilitySession,
            Boolean isBrowserStackInfra,
            Boolean isTurboScaleSession) {
        if (Boolean.TRUE.equals(isTurboScaleSession)) {
            return Constants.InfrastructureType.TURBOSCALE;
        } else if (Boolean.TRUE.equals(isAccessibilitySession) && (isBrowserStackInfra == null || isBrowserStackInfra)) {
            return Constants.InfrastructureType.BROWSERSTACK_HUB;
        } else {
            return Constants.InfrastructureType.NON_BROWSERSTACK;
        }
    }

    /**
     * The config's TurboScale flag is read only when IS_NON_BSTACK_INFRA_A11Y_SESSION is "true" in
     * any case. An unset or other value always gives BROWSERSTACK_HUB, so an env-only TurboScale
     * setting without that flag still counts as hub.
     */
    public static Constants.InfrastructureType determineInfrastructureTypeFromEnv() {
        String isNonBStackInfra = UtilityMethods.getPropertyFromEnvOrSystem("IS_NON_BSTACK_INFRA_A11Y_SESSION");
        if (isNonBStackInfra != null && isNonBStackInfra.equalsIgnoreCase("true")) {
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            boolean isTurboScale = browserStackConfig.isTurboScaleSession();
            if(isTurboScale) {
                return Constants.InfrastructureType.TURBOSCALE;
            }
            return Constants.InfrastructureType.NON_BROWSERSTACK;
        }

        return Constants.InfrastructureType.BROWSERSTACK_HUB;
    }

    /**
     * Returns null for a null or unknown name, and every caller treats that null as "not
     * supported". The name is lowercased before lookup, so "Chrome" and "CHROME" both find the
     * "chrome" entry.
     */
    public static Constants.BrowserA11yConfig getBrowserA11yConfig(String browserName) {
        if (browserName == null) {
            return null;
        }
        String normalizedName = browserName.toLowerCase();
        // Normalize Chromium to playwright-chromium
        if (normalizedName.equals("chromium")) {
            // Bare "chromium" has no entry of its own and shares the Playwright Chromium config.
            normalizedName = "playwright-chromium";
        }
        return Constants.A11Y_BROWSER_CONFIGS.get(normalizedName);
    }

    /**
     * Support means only that a config entry exists, and it includes the
     * chromium-to-playwright-chromium mapping.
     */
    public static boolean isBrowserSupportedForAccessibility(String browserName) {
        return getBrowserA11yConfig(browserName) != null;
    }

    /**
     * Returns null for an unsupported browser. Otherwise the config picks the minimum for the
     * given infrastructure type.
     */
    public static String getMinVersionForBrowser(String browserName, Constants.InfrastructureType infraType) {
        Constants.BrowserA11yConfig config = getBrowserA11yConfig(browserName);
        if (config == null) {
            return null;
        }
        return config.getMinVersion(infraType);
    }

    /**
     * The checks run in order: unsupported browser, then a missing or floating version, then the
     * numeric comparison. A valid result still carries the minimum version so callers can report
     * it.
     */
    public static BrowserValidationResult validateBrowserAndVersion(
            String browserName,
            String browserVersion,
            Constants.InfrastructureType infraType) {

        Constants.BrowserA11yConfig a11yBrowserConfig = getBrowserA11yConfig(browserName);

        if (a11yBrowserConfig == null) {
            // The supported list is built from the map's keys, so its order follows that map's
            // iteration order.
            String supportedBrowsers = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
            return new BrowserValidationResult(false,
                    String.format("Browser '%s' not supported for accessibility. Supported: %s",
                            browserName, supportedBrowsers),
                    infraType, null);
        }

        // A null, blank or "latest"-prefixed version such as "latest-1" skips the comparison and
        // counts as valid, because it cannot be compared with a minimum.
        if (browserVersion == null || browserVersion.trim().isEmpty() ||
                browserVersion.toLowerCase().startsWith("latest")) {
            return new BrowserValidationResult(true, null,
                    infraType, a11yBrowserConfig.getMinVersion(infraType));
        }

        String minRequired = a11yBrowserConfig.getMinVersion(infraType);

        // A false result from isComparableVersionLarge marks the version too old. The message then
        // names the infrastructure, because the minimum differs between hub, non-BrowserStack and
        // TurboScale sessions.
        if (!UtilityMethods.isComparableVersionLarge(browserVersion, minRequired)) {
            // This label is used only to build the error text.
            String infraName = switch (infraType) {
                case BROWSERSTACK_HUB -> "BrowserStack";
                case NON_BROWSERSTACK -> "non-BrowserStack";
                case TURBOSCALE -> "TurboScale";
                default -> "unknown";
            };

            return new BrowserValidationResult(false,
                    String.format("Accessibility requires %s version >= %s on %s. Current: %s",
                            a11yBrowserConfig.getDisplayName(), minRequired, infraName, browserVersion),
                    infraType, minRequired);
        }

        return new BrowserValidationResult(true, null, infraType, minRequired);
    }

    // Class to hold validation result
    public static class BrowserValidationResult {
        public final boolean isValid;
        public final String errorMessage;
        public final Constants.InfrastructureType infraType;
        public final String minVersionRequired;

        public BrowserValidationResult(boolean isValid, String errorMessage,
                                       Constants.InfrastructureType infraType,
                                       String minVersionRequired) {
            this.isValid = isValid;
            this.errorMessage = errorMessage;
            this.infraType = infraType;
            this.minVersionRequired = minVersionRequired;
        }
    }

    /**
     * Registers a code patch that runs before Selenium's HttpCommandExecutor.execute and passes
     * the command name to AccessibilityUtils.performScan. The supplier
     * hasAccessibilitySessionStarted decides whether the patch applies, so scans wait until a
     * token exists.
     */
    public static void addCommandToWraps() {
        StringBuilder beforeMethod = new StringBuilder();
        // String.format with no arguments returns the text unchanged. The injected text refers to
        // the patched method's command argument by the name "command".
        beforeMethod.append(String
                .format("com.browserstack.accessibility.AccessibilityUtils.performScan(command.getName());"));

        BrowserStackPatch bsPatch = new BrowserStackPatch(beforeMethod.toString(), null,
                () -> hasAccessibilitySessionStarted());

        BrowserStackType bsType = new BrowserStackType("org.openqa.selenium", "remote", "HttpCommandExecutor",
                "execute");
        BrowserStackMethod httpCommandExecutorExecuteMethod = BrowserStackMethod.getMethodFor(bsType);
        httpCommandExecutorExecuteMethod.addPatch(bsPatch);
        // This flag lets other code see that the execute patch has been registered.
        System.setProperty("A11Y_IS_PATCH_APPLIED", "true");
    }

    /**
     * The list is positional: index 0 is the scanner version, 1 the JWT token and 2 the polling
     * timeout. A list shorter than three throws IndexOutOfBoundsException, and a null element
     * makes System.setProperty throw NullPointerException.
     */
    public static void setAccessibilityAuthData(ArrayList<String> args) {
        System.setProperty("ACCESSIBILITY_SCANNER_VERSION", args.get(0));
        System.setProperty("ACCESSIBILITY_JWT_TOKEN", args.get(1));
        System.setProperty("ACCESSIBILITY_POLLING_TIMEOUT", args.get(2));
    }

    /**
     * Returns the three values in the same order setAccessibilityAuthData uses. Entries may be
     * null when neither an env var nor a system property is set, and callers read the token at
     * index 1.
     */
    public static ArrayList<String> getAccessibilityAuthData() {
        ArrayList<String> authData = new ArrayList<String>();
        authData.add(UtilityMethods.getPropertyFromEnvOrSystem("ACCESSIBILITY_SCANNER_VERSION"));
        authData.add(UtilityMethods.getPropertyFromEnvOrSystem("ACCESSIBILITY_JWT_TOKEN"));
        authData.add(UtilityMethods.getPropertyFromEnvOrSystem("ACCESSIBILITY_POLLING_TIMEOUT"));
        return authData;
    }

    /**
     * The session counts as started exactly when a non-empty JWT token is present, whether it came
     * from the environment or from setAccessibilityAuthData.
     */
    public static boolean hasAccessibilitySessionStarted() {
        String accessibilityAuthToken = UtilityMethods.getPropertyFromEnvOrSystem("ACCESSIBILITY_JWT_TOKEN");
        if (UtilityMethods.isNullOrEmpty(accessibilityAuthToken)) {
            return false;
        }
        return true;
    }

    /**
     * The running platform index is read before any check. It is used only when platforms exist,
     * and it must then be within range of the list.
     */
    public static boolean isAccessibilityEnabled() {
        int i = UtilityMethods.getRunningPlatformIndex();
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (!browserStackConfig.isAccessibilitySession())
            return false;
        else if (browserStackConfig.getPlatforms() == null || browserStackConfig.getPlatforms().isEmpty())
            return true;
        else
            return (boolean) browserStackConfig.getPlatforms().get(i).getCapabilities().getOrDefault("accessibility",
                    browserStackConfig.accessibility);
    }

    /**
     * True only when the session is App Automate and isAccessibilityEnabled also holds for the
     * running platform.
     */
    public static boolean isAppAccessibilityEnabled() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        if (config.isAppAutomateSession() && isAccessibilityEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The gates apply in a fixed order: supported browser, Chrome-family version of 97 or higher,
     * a running CLI with AccessibilityModule loaded, the config's accessibility flag, and a
     * non-empty token. Any Throwable is logged and gives false, so this never throws.
     */
    public static boolean isAccessibilityAutomationSession(BrowserStackConfig config) {
        try {
            // Check if browser is supported for Accessibility Automation in Playwright Language Bindings
            String browserName = getBrowserNameFromConfig(config);
            // A missing browser comes back as "" from getBrowserNameFromConfig, and that skips
            // both browser gates entirely.
            if (browserName != null && !browserName.isEmpty()) {
                String normalizedBrowserName = browserName.toLowerCase();
                // This check uses A11Y_SUPPORTED_BROWSERS, not the A11Y_BROWSER_CONFIGS map that
                // validateBrowserAndVersion uses.
                if (!Constants.A11Y_SUPPORTED_BROWSERS.contains(normalizedBrowserName)) {
                    logger.debug("[AUTO-DISABLE-A11Y-SESSION] Browser {} does not support accessibility in Playwright, returning false", browserName);
                    return false;
                }

                // Check browser version for Chrome browsers only
                String browserVersion = getBrowserVersionFromConfig(config);
                // Only the exact value "latest" is skipped. "latest-1" reaches the parse, fails
                // with NumberFormatException, is logged, and lets the session continue.
                if (browserVersion != null && !browserVersion.isEmpty() && !browserVersion.equalsIgnoreCase("latest")) {
                    boolean isChrome = normalizedBrowserName.equals("chrome") || 
                                     normalizedBrowserName.equals("chromium") || 
                                     normalizedBrowserName.equals("playwright-chromium");
                    
                    if (isChrome) {
                        try {
                            // Extract major version number
                            String majorVersionStr = browserVersion.split("\\.")[0];
                            int majorVersion = Integer.parseInt(majorVersionStr);
                            
                            if (majorVersion < 97) {
                                logger.debug("[AUTO-DISABLE-A11Y-SESSION] Browser version {} does not meet minimum required version {} for Accessibility, returning false", 
                                    browserVersion, 97);
                                return false;
                            }
                        } catch (NumberFormatException e) {
                            logger.debug("[AUTO-DISABLE-A11Y-SESSION] Could not parse browser version: {}", browserVersion);
                        }
                    }
                }
            }

            // A running CLI with the accessibility module loaded returns true before the config
            // flag and token are consulted.
            SdkCLI sdkCLI = SdkCLI.getInstance();
            if (sdkCLI.isRunning() && sdkCLI.isModuleLoaded(AccessibilityModule.class)) {
                return true;
            }
            if (!config.isAccessibilitySession()) {
                return false;
            }
            ArrayList<String> accessibilityAuthData = getAccessibilityAuthData();
            // Index 1 of the auth data is the JWT token.
            String accessibilityAuth = accessibilityAuthData.get(1);

            if (config.isEspressoAppA11ySession()) {
                // Espresso App A11y sessions use their own token from the config instead of the
                // stored JWT.
                accessibilityAuth = config.getEspressoAppA11yToken();
            }
            boolean isAccessibilitySession = !UtilityMethods.isNullOrEmpty(accessibilityAuth);
            return isAccessibilitySession;
        } catch (Throwable throwable) {
            logger.debug(String.format("Exception finding out if the session is an Accessibility session. Error: %s",
                    UtilityMethods.getStackTraceAsString(throwable)));
            return false;
        }
    }

    private static String getBrowserNameFromConfig(BrowserStackConfig config) {
        // Return the browser name configured for the current platform index, or an empty string.
        try {
            // An out-of-range platform index is logged and yields "". Any exception also yields
            // "", never null, which callers treat as "no browser configured".
            if (config != null && config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
                int platformIndex = UtilityMethods.getRunningPlatformIndex();
                if (platformIndex < 0 || platformIndex >= config.getPlatforms().size()) {
                    logger.debug("getBrowserNameFromConfig: platformIndex {} out of bounds. Available platforms: {}", 
                                platformIndex, config.getPlatforms().size());
                    return "";
                }
                Platform platform = config.getPlatforms().get(platformIndex);
                if (platform == null) return "";
                String browser = platform.getBrowser();
                return browser != null ? browser : "";
            }
        } catch (Exception e) {
            logger.debug("getBrowserNameFromConfig: Error while extracting browser name from config: {}", 
                        UtilityMethods.getStackTraceAsString(e));
        }
        return "";
    }

    private static String getBrowserVersionFromConfig(BrowserStackConfig config) {
        // Return the browser version configured for the current platform index, or an empty string.
        try {
            // Unlike the name lookup, an out-of-range index here yields "" without logging.
            if (config != null && config.getPlatforms() != null && !config.getPlatforms().isEmpty()) {
                int platformIndex = UtilityMethods.getRunningPlatformIndex();
                if (platformIndex >= 0 && platformIndex < config.getPlatforms().size()) {
                    Platform platform = config.getPlatforms().get(platformIndex);
                    if (platform == null) return "";
                    String version = platform.getBrowserVersion();
                    return version != null ? version : "";
                }
            }
        } catch (Exception e) {
            logger.debug("getBrowserVersionFromConfig: Error while extracting browser version from config: {}", 
                        UtilityMethods.getStackTraceAsString(e));
        }
        return "";
    }

    /**
     * Sets BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM to "true" if any platform has an
     * "accessibility" capability, matched case-insensitively, whose value is true. It never writes
     * "false".
     */
    public static void checkAccessibilityPlatform(BrowserStackConfig config) {
        try {
            if (config.getPlatforms() == null || config.getPlatforms().isEmpty())
                return;
            config.getPlatforms().forEach(platform -> {
                platform.getCapabilities().forEach((key, value) -> {
                    if (key.equalsIgnoreCase("accessibility")) {
                        if ((boolean) value == true) {
                            System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", "true");
                            // This return only ends the current map-entry callback, so iteration
                            // continues over the remaining capabilities and platforms, which can
                            // only set the same value again.
                            return;
                        }
                    }
                });
            });
        }
        catch(Throwable e) {
            // A non-Boolean capability value fails the cast. The failure lands here, and the
            // platforms not yet visited are skipped.
            logger.debug(String.format("Exception in checking if accessibility capability is specified for the platform. Error: %s", e));
        }
    }

    /**
     * Sends the token as the raw Authorization header value, without the "Bearer " prefix that
     * getRequestToAccessibility adds. Only POST and PUT attach the body. Any other requestType
     * leaves OkHttp's default GET, yet eventJson is still serialized, so it must be non-null. The
     * caller owns the returned Response and must close it.
     */
    public static Response requestToAccessibility(String requestType, String accessibilityAuth, String url,
            JSONAware eventJson) throws Exception {
        if (UtilityMethods.isNullOrEmpty(accessibilityAuth)) {
            throw new Exception("Missing authentication token");
        }
        OkHttpClient client = httpClient;
        // This MediaType.parse and RequestBody.create(MediaType, String) pairing is the OkHttp 3
        // form of the API.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, eventJson.toJSONString());
        Request.Builder request = new Request.Builder().url(url).addHeader("Content-Type", "application/json")
                .addHeader("Authorization", accessibilityAuth).addHeader("Accept", "application/json");
        if (requestType.equals("POST")) {
            request = request.post(body);
        } else if (requestType.equals("PUT")) {
            request = request.put(body);
        }
        Response response = client.newCall(request.build()).execute();
        return response;
    }

    /**
     * The requestType argument is ignored, so the request is always a GET with a "Bearer
     * "-prefixed token. The caller must close the returned Response.
     */
    public static Response getRequestToAccessibility(String requestType, String accessibilityAuth, HttpUrl url)
            throws Exception {
        if (UtilityMethods.isNullOrEmpty(accessibilityAuth)) {
            throw new Exception("Missing authentication token");
        }
        Request.Builder builder = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + accessibilityAuth);
        Request request = builder.get().build();
        Response response = httpClient.newCall(request).execute();
        return response;
    }

    /**
     * Builds a plain-http GET to the fixed host and path and adds each scan parameter as a query
     * parameter, which HttpUrl encodes. The terminal address travels in the BStack-Host header.
     * Any failure is logged and returns null, so callers must check for null.
     */
    public static Response requestToTerminalForEspressoA11yScan(HashMap<String, String> scanParams, String u2Url) {
        try {
            logger.info("[EspressoAppA11y] Initiating request to terminal for espresso app accessibility scan with params: " + scanParams + " and terminal IP: " + u2Url);

            String path = "accessibility_info";
            String host = "sensormockerdata.browserstack.com";
            OkHttpClient client = httpClient;
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("http").host(host).addPathSegment(path);
            for (Map.Entry<String, String> entry : scanParams.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            HttpUrl url = urlBuilder.build();
            Request request = new Request.Builder().url(url).addHeader("accept", "application/json").addHeader("BStack-Host", u2Url).addHeader("X-Source-Env-Type", "production").get().build();
            logger.info("[accessibility] Making request to host: " + host + ", terminal IP: " + u2Url + ", headers: " + request.headers() + ", Full URL: " + url);
            Response response = client.newCall(request).execute();
            return response;
        } catch (Exception e) {
            logger.error("Error during espresso accessibility scan request: " + e.getMessage());
            return null;
        }
    }

    /**
     * An empty or missing include list admits every test. Otherwise the test needs at least one
     * tag in common with it, and any overlap with the exclude list rejects it. With include [a11y]
     * and exclude [skip], tags [a11y, skip] give false, [smoke] gives false, and [a11y] gives
     * true.
     */
    public static boolean checkEligibleTaggedTest(BrowserStackConfig browserStackConfig, ArrayList<String> testTags) {
        try {
            ArrayList<String> includeTagsInTestingScope = Optional.ofNullable(
                (ArrayList<String>) browserStackConfig.getAccessibilityTags().get("includeTagsInTestingScope")
            ).orElse(new ArrayList<>());
            // The casts require ArrayList values. A missing tags map, a wrong value type, or null
            // testTags reaching Collections.disjoint throws, and the catch below turns that into
            // false.
            ArrayList<String> excludeTagsInTestingScope = (ArrayList<String>) browserStackConfig.getAccessibilityTags().get("excludeTagsInTestingScope");

            if (!includeTagsInTestingScope.isEmpty() && Collections.disjoint(testTags, includeTagsInTestingScope))
                return false;

            if (excludeTagsInTestingScope != null && !Collections.disjoint(testTags, excludeTagsInTestingScope))
                return false;

            return true;
        } catch (Exception e) {
            stdoutLogger.debug(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s",
                    e.toString()));
            logger.debug(String.format("Exception while creating test run for BrowserStack Accessibility Automation: %s",
                    UtilityMethods.getStackTraceAsString(e)));
        }
        return false;
    }

    /**
     * Strips a leading "Category=" so JUnit 4 category tags match the configured tag names. For
     * example, "Category=Smoke" becomes "Smoke" while "Smoke" is kept as is. A null list or a null
     * element throws.
     */
    public static List<String> modifyJunit4TagsForAccessibilityChecks(List<String> testTags) {
        List<String> modifiedTags = new ArrayList<>();
        for (String tag : testTags) {
            if (tag.startsWith("Category=")) {
                int startIndex = "Category=".length();
                modifiedTags.add(tag.substring(startIndex));
            } else {
                modifiedTags.add(tag);
            }
        }
        return modifiedTags;
    }

    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config,
                                           HashMap<String, Object> suiteStatus,
                                           List<String> testTags) {
        // Espresso App A11y and JUnit 4 runs report tags with the "Category=" prefix, and this
        // converts them to a new list before matching.
        if (config.isEspressoAppA11ySession() ||
                (config.getFramework() != null && config.getFramework().equalsIgnoreCase("junit4")))
            testTags = modifyJunit4TagsForAccessibilityChecks(testTags);
        // The cast requires an ArrayList. When the caller's list is not replaced above, it is used
        // directly, so the scenario and spec tags added below are appended to the caller's own
        // list.
        ArrayList<String> currentTestTags = (testTags != null) ? (ArrayList<String>) testTags : new ArrayList<String>();
        // A suite-style call is rejected when the config is not an accessibility session, and a
        // tagged call is rejected when the running platform has accessibility off. With both
        // arguments null, neither check runs and the test is matched against an empty tag list.
        if ((suiteStatus != null && !config.isAccessibilitySession()) || (testTags != null && !isAccessibilityEnabled()))
            return false;

        Boolean shouldScanAccessibilityForTest = false;
        try {
            // Cucumber scenario and feature-level tags from suiteStatus are merged into the test's
            // tags, so either level can satisfy the include and exclude rules.
            if (suiteStatus != null) {
                if (suiteStatus.get("scenarioTagsList") != null) {
                    ((List<String>) suiteStatus.get("scenarioTagsList"))
                            .stream()
                            .forEach(cucumberTag -> currentTestTags.add(cucumberTag));
                }
                if (suiteStatus.get("specTagsList") != null) {
                    ((List<String>) suiteStatus.get("specTagsList")).stream()
                            .forEach(cucumberTag -> currentTestTags.add(cucumberTag));
                }
            }
            shouldScanAccessibilityForTest = checkEligibleTaggedTest(config, currentTestTags);
        } catch (Throwable e) {
            stdoutLogger.error(String.format(
                    "Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
            logger.error(String.format(
                    "Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
        }
        return shouldScanAccessibilityForTest;
    }

    public static Boolean shouldScanTestForAccessibility(BrowserStackConfig config, ITestResultWrapper result) {
        if (!isAccessibilityEnabled())
            return false;
        Boolean shouldScanAccessibilityForTest = false;
        try {
            if (result != null) {
                ArrayList<String> tagList = new ArrayList<String>(Arrays.asList(result.getMethod().getGroups()));
                CucumberContainer cucumberData = CurrentCucumberDataMap.currentCucumberTestData.get();
                if (cucumberData != null) {
                    tagList = cucumberData.getTags();
                    for (int i = 0; i < tagList.size(); i++) {
                        tagList.set(i, tagList.get(i).replaceFirst("^@", ""));
                    }
                }
                shouldScanAccessibilityForTest = checkEligibleTaggedTest(config, tagList);
            }
        } catch (Throwable e) {
            stdoutLogger.debug(String
                    .format("Error while validating test case for accessibility before scanning. Error: %s", e.toString()));
        }
        return shouldScanAccessibilityForTest;
    }

    public static boolean isValidURL(String url) {
        try {
            new URL(url).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the running platform's "accessibility" capability into the system property as text.
     * When that capability is absent, the property keeps its earlier value, and
     * checkLaunchCapsForAccessibility relies on that by setting "true" first. The platform index
     * must be within range of the list.
     */
    public static void checkAndSetAccessibilityForCurrentPlatform()
    {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        int platformIndex = UtilityMethods.getRunningPlatformIndex();
        if(config.getPlatforms() == null || config.getPlatforms().isEmpty())
            return;

        Platform platform = config.getPlatforms().get(platformIndex);
        platform.getCapabilities().forEach((key, value) -> {
            if(key.equalsIgnoreCase("accessibility"))
            {
                System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", value.toString());
            }
        });
    }

    /**
     * Packages the test run uuid with the build uuid and JWT from the environment in the shape the
     * extension reads. Missing env values become null entries.
     */
    public static JSONObject getAccessibilityDataForExtension(String testRunUuid) {
        JSONObject data = new JSONObject();
        data.put("thTestRunUuid", testRunUuid);
        data.put("thBuildUuid", UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID"));
        data.put("thJwtToken", UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT"));
        return data;
    }

    public static boolean isSessionOpenInHeadlessMode(boolean printLog) {
        // List.contains matches a whole element, so only an argument exactly equal to "headless"
        // counts. "--headless=new" does not match and is not treated as legacy headless.
        if (BrowserStackConfig.getInstance().getChromeOptionsArgs().contains("headless")) {
            if (printLog) {
                stdoutLogger.warn("Accessibility Automation will not run on legacy headless mode. Switch to new headless mode or avoid using headless mode");
                logger.warn("Accessibility Automation will not run on legacy headless mode. Switch to new headless mode or avoid using headless mode");
            }
            return true;
        }
        return false;
    }

    /**
     * Matches "--disable-extensions" exactly, or any argument containing "incognito" such as
     * "--incognito". Null arguments and a null list give false.
     */
    public static boolean isExtensionDisabled() {
        List<String> chromeOptionsArgs = BrowserStackConfig.getInstance().getChromeOptionsArgs();
        if (chromeOptionsArgs == null) return false;
        return chromeOptionsArgs.stream().anyMatch(chromeOption -> {
            if (chromeOption != null && (chromeOption.equals("--disable-extensions") || chromeOption.contains("incognito"))) {
                return true;
            }
            return false;
        });
    }

    /**
     * The snake_case keys are checked before the camelCase ones. The checks run in order: null
     * resource, missing name, unsupported browser, missing version, then version validation for
     * the infrastructure read from the environment. Any failure returns false, and only the
     * unsupported and too-old cases log warnings when printLog is set.
     */
    public static boolean isBrowserCompatibleForAlly(JSONObject localA11yResource, boolean printLog) {
        if (localA11yResource == null) {
            logger.debug("Platform details is null");
            return false;
        }
        Object browserNameObj = Optional.ofNullable(localA11yResource.get("browser_name"))
                .orElse(localA11yResource.get("browserName"));

        if (browserNameObj == null) {
            logger.debug("Unable to find browser name");
            return false;
        }

        String browserName = String.valueOf(browserNameObj);

        if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(browserName)) {
            if (printLog) {
                String supportedBrowsers = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
                logger.info("Accessibility supports: {}", supportedBrowsers);
                // The thrown exception is caught at once, so the visible effect is the two
                // warnings that list the supported browsers.
                try {
                    throw new Exception("Accessibility supports: " + supportedBrowsers);
                } catch (Throwable e) {
                    UtilityMethods.getStackTraceAsString(e);
                    stdoutLogger.warn("Accessibility supports: {}", supportedBrowsers);
                    logger.warn("Accessibility supports: {}", supportedBrowsers);
                }
            }
            return false;
        }

        Object browserVersionObj = Optional.ofNullable(localA11yResource.get("browser_version"))
                .orElse(localA11yResource.get("browserVersion"));

        if (browserVersionObj == null) {
            logger.debug("Unable to find browser version");
            return false;
        }

        String browserVersion = String.valueOf(browserVersionObj);
        Constants.InfrastructureType infraType = determineInfrastructureTypeFromEnv();

        BrowserValidationResult validation = validateBrowserAndVersion(
                browserName, browserVersion, infraType);

        if (!validation.isValid) {
            if (printLog) {
                stdoutLogger.warn(validation.errorMessage);
                logger.warn(validation.errorMessage);
            }
            return false;
        }

        return true;
    }

    /**
     * Playwright sessions always go to the Playwright handler and report true, before the config
     * is checked. Other sessions need a non-null config that passes
     * isAccessibilityAutomationSession, and then either Espresso App A11y or Selenium on the
     * classpath, or the method returns false.
     */
    public static Boolean onAccessibilityScanStart(RemoteWebDriver driver, BrowserStackConfig browserStackConfig, TestData testData, HashMap<String, Object> suiteStatus) {
        if(PlaywrightUtils.isPlaywrightSession()) {
            AccessibilityPlaywrightScanHandler.onAccessibilityScanStart(testData);
            return true;
        }
        if(browserStackConfig == null || !isAccessibilityAutomationSession(browserStackConfig)) {
            return false;
        }
        if (browserStackConfig.isEspressoAppA11ySession() || UtilityMethods.isSeleniumInstalled()) {
            return AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(driver, browserStackConfig, testData, suiteStatus);
        }
        return false;
    }

    /**
     * This TestNG overload delegates directly and does not apply the Playwright or session gates
     * of the overload above.
     */
    public static Boolean onAccessibilityScanStart(ITestResultWrapper testResultWrapper, RemoteWebDriver driver, BrowserStackConfig config) {
        return AccessibilitySeleniumUtilityMethods.onAccessibilityScanStart(testResultWrapper, driver, config);
    }

    /**
     * Playwright sessions end through the Playwright handler. All other sessions go to the
     * Selenium helper with no session gate here.
     */
    public static void onAccessibilityScanEnd(RemoteWebDriver driver, BrowserStackConfig browserStackConfig, TestData testData, HashMap<String, Object> extensionCapabilities) {
        if(PlaywrightUtils.isPlaywrightSession()) {
            AccessibilityPlaywrightScanHandler.onAccessibilityScanEnd(testData);
            return;
        }
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(driver, browserStackConfig, testData, extensionCapabilities);
    }

    public static void onAccessibilityScanEnd(BrowserStackConfig browserStackConfig, ITestResultWrapper result, TestNgCurrentRemoteWebdriver driver) {
        AccessibilitySeleniumUtilityMethods.onAccessibilityScanEnd(browserStackConfig, result, driver);
    }

    /**
     * Passing nulls means only Playwright sessions can start a scan through this overload, because
     * the null config makes every other session return false.
     */
    public static Boolean onAccessibilityScanStart(TestData testData) {
        return onAccessibilityScanStart(null, null, testData, null);
    }

    /**
     * Applies only when App Accessibility is enabled and a hook run uuid is given. It records the
     * hook window in Context and then opens the scan gate inside a before-hook window, unless the
     * gate is already open or the driver was rejected. Every Throwable is swallowed so hook
     * processing never fails a test.
     */
    public static void onLegacyHookStart(String hookType, String hookName, String hookRunUuid) {
        try {
            BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
            if (bsConfig == null || !bsConfig.isAppAccessibilityEnabled()) {
                return;
            }
            if (UtilityMethods.isNullOrEmpty(hookRunUuid)) {
                logger.debug("onLegacyHookStart: no hook run uuid for hookType={}, not opening a hook window", hookType);
                return;
            }

            Context context = Context.getContext();
            // open a hook window (no scan here)
            context.openHookWindow(hookRunUuid, hookType, hookName);
            // open the App A11y scan gate if we are inside a before-hook window and it is not open yet
            if (context.isInBeforeHookWindow() && !context.shouldScan()) {
                if (context.isDriverRejectedForA11y()) {
                    // Driver was already rejected for accessibility; keep the gate closed.
                    logger.debug("onLegacyHookStart: driver already rejected for accessibility, leaving gate shut for hookType={}", hookType);
                    return;
                }
                context.setShouldScan(true);
                logger.debug("onLegacyHookStart: opened App A11y scan gate for hookType={} hookName={}", hookType, hookName);
            }
        } catch (Throwable t) {
            logger.debug("onLegacyHookStart: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Pairs with onLegacyHookStart. After closing, getParamsForScan no longer has hook metadata to
     * attach, and errors are logged at debug level only.
     */
    public static void onLegacyHookEnd() {
        try {
            Context.getContext().closeHookWindow();
        } catch (Throwable t) {
            logger.debug("onLegacyHookEnd: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Mutates the given caps in place and mirrors the final decision into
     * BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM. Any failure, including a non-String "browser"
     * value, is logged and leaves both the caps and the property as they were when the failure
     * happened.
     */
    @SuppressWarnings("unchecked")
    public static void checkLaunchCapsForAccessibility(browserstack.shaded.org.json.JSONObject localA11yBuildResourceCaps) {

        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (!config.isAccessibilitySession()) {
                return;
            }
            // The property is set to "true" first so that a platform without an "accessibility"
            // capability counts as enabled. A platform value of false then overrides it, and the
            // caps receive the string "false" before the method returns.
            System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", "true");
            checkAndSetAccessibilityForCurrentPlatform();
            if (System.getProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM").equalsIgnoreCase("false")) {
                localA11yBuildResourceCaps.put("browserstack.accessibility", "false");
                return;
            }

            // The starting value reflects whether the "browserstack.accessibility" key is present,
            // not what it holds. An entry set to false still starts isAccessibility as true.
            boolean isAccessibility = localA11yBuildResourceCaps.keySet().contains("browserstack.accessibility");
            String browserName = (String) localA11yBuildResourceCaps.get("browser");

            if (!isBrowserSupportedForAccessibility(browserName)) {
                String supportedBrowsers = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
                isAccessibility = false;
                logger.warn("Accessibility supports: {}", supportedBrowsers);
                stdoutLogger.warn("Accessibility supports: {}", supportedBrowsers);
            }

            String browserVersion = (String) localA11yBuildResourceCaps.get("browser_version");

            Constants.BrowserA11yConfig a11yConfig = getBrowserA11yConfig(browserName);
            if (a11yConfig != null) {
                // The BrowserStack-hub minimum is always used here, since these caps describe a
                // BrowserStack launch.
                String minVersion = a11yConfig.getMinVersionBrowserStack();
                // A null or "latest"-prefixed version skips the comparison, matching the rule in
                // validateBrowserAndVersion.
                if (browserVersion != null && !browserVersion.toLowerCase().startsWith("latest")) {
                    if (!UtilityMethods.isComparableVersionLarge(browserVersion, minVersion)) {
                        isAccessibility = false;
                        logger.warn("Accessibility requires {} version >= {}", a11yConfig.getDisplayName(), minVersion);
                        stdoutLogger.warn("Accessibility requires {} version >= {}", a11yConfig.getDisplayName(), minVersion);
                    }
                }
            }

            // Any "deviceName" capability marks the session as a mobile device, and that turns
            // accessibility off.
            if (localA11yBuildResourceCaps.keySet().contains("deviceName")) {
                isAccessibility = false;
                logger.warn("Accessibility Automation will run only on Desktop browsers.");
            }
            System.setProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM", isAccessibility ? "true" : "false");
            // The caps receive a Boolean here but the string "false" in the early return above, so
            // readers of this key should accept both types.
            localA11yBuildResourceCaps.put("browserstack.accessibility", isAccessibility);
        } catch (Throwable e) {
            logger.error(new StringBuilder().append("Unable to check accessibility from caps: ").append(UtilityMethods.getStackTraceAsString(e)).toString());
        }
    }

    /**
     * Runs AssertionPollingCallable on a new cached thread pool and blocks until it finishes or
     * the timeout in seconds passes. The timeout comes from the Espresso config or the
     * accessibility configuration, with the default used when reading it fails. A timeout or any
     * other exception returns an empty map, so callers cannot tell "no results" from "failed".
     */
    public static HashMap<String, Object> initializeAssertionPolling(String requestBodyJson, String accessibilityAuthToken) {
        BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
        String testName = CurrentTestMap.getTestForCurrentThread();
        Integer accessibilityPollingTimeout = Constants.DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT;
        try {
            if(bsConfig.isEspressoAppA11ySession()) {
                accessibilityPollingTimeout = bsConfig.getEspressoAppA11yPollingTimeout();
            } else {
                accessibilityPollingTimeout = Context.getAccessibilityConfiguration().getPollingTimeout();
            }
            AssertionPollingCallable pollingCallable = new AssertionPollingCallable(testName, requestBodyJson, accessibilityAuthToken);
            ExecutorService executorService = Executors.newCachedThreadPool();
            Future<HashMap<String, Object>> future = executorService.submit(pollingCallable);
            logger.debug("Setting Max Polling TimeOut {}", Context.getAccessibilityConfiguration().getPollingTimeout());
            return future.get(accessibilityPollingTimeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.error("Timeout after {}s while fetching Accessibility Results: {} ", accessibilityPollingTimeout, e.toString());
        } catch (Exception exception) {
            logger.debug("Something went wrong while retrieving Accessibility Automation {}. Error - {}", requestBodyJson, UtilityMethods.getStackTraceAsString(exception));
        }

        return new HashMap<>();
    }

    /**
     * App-accessibility mode changes the query: thTestRunUuid, taken from the second argument, is
     * left out when that argument is empty, and authHeader, a millisecond scanTimestamp, trigger
     * "manual" and any hook fields are added. For example, with app mode, an empty second argument
     * and hook uuid "h1" of some type, the keys are thBuildUuid, thJwtToken, method, authHeader,
     * scanTimestamp, trigger, thHookRunUuid and thHookType.
     */
    public static JSONObject getParamsForScan(String requestType, String accessibilityScanInfoEndpoint) {
        JSONObject localA11yQueryParams = new JSONObject();
        boolean appA11yEnabled = false;
        try {
            BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
            // A failure while reading the config leaves app mode off, so only the base parameters
            // are sent.
            appA11yEnabled = (bsConfig != null && bsConfig.isAppAccessibilityEnabled());
        } catch (Throwable ignored) {
            logger.debug("getParamsForScan: could not resolve app-accessibility flag: {}", ignored.toString());
        }
        Context context = Context.getContext();
        // The App A11y hook window opened by onLegacyHookStart is the source of truth
        // for the hook-window metadata
        String hookRunUuid = appA11yEnabled ? context.getHookRunUuid() : null;

        // In app-a11y mode, thTestRunUuid is omitted when no test run uuid is available
        if (appA11yEnabled && UtilityMethods.isNullOrEmpty(accessibilityScanInfoEndpoint)) {
            logger.debug("getParamsForScan: no test run uuid available (hookRunUuid={}), omitting thTestRunUuid", hookRunUuid);
        } else {
            localA11yQueryParams.put("thTestRunUuid", accessibilityScanInfoEndpoint);
        }
        localA11yQueryParams.put("thBuildUuid", UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID"));
        localA11yQueryParams.put("thJwtToken", UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_JWT"));
        localA11yQueryParams.put("method", requestType);

        // Scan-classification fields: only emitted in app-a11y mode, additively
        // alongside the inherited params
        if (appA11yEnabled) {
            localA11yQueryParams.put("authHeader", UtilityMethods.getPropertyFromEnvOrSystem("ACCESSIBILITY_JWT_TOKEN"));
            localA11yQueryParams.put("scanTimestamp", String.valueOf(Instant.now().toEpochMilli()));
            localA11yQueryParams.put("trigger", "manual");
            // Only attach hook metadata when a non-empty hook run uuid (i.e. we are inside a hook window) is available
            if (!UtilityMethods.isNullOrEmpty(hookRunUuid)) {
                localA11yQueryParams.put("thHookRunUuid", hookRunUuid);
                if (!UtilityMethods.isNullOrEmpty(context.getHookType())) {
                    localA11yQueryParams.put("thHookType", context.getHookType());
                }
                if (!UtilityMethods.isNullOrEmpty(context.getHookName())) {
                    localA11yQueryParams.put("thHookName", context.getHookName());
                }
            }
        }

        return localA11yQueryParams;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject getNonBSA11yCapabilities() {
        return BrowserStackConfig.getInstance().getNonBStackA11yChromeOptions();
    }

    /**
     * Checks whether the given capabilities map describes an Android Chrome session.
     * Walks down the standard capability locations: top-level platformName/platform/os,
     * then bstack:options.platformName/platform/os, then desired.platformName.
     */
    @SuppressWarnings("unchecked")
    public static boolean isMobileAccessibilityPlatformFromMap(Map<?, ?> caps) {
        if (caps == null) return false;
        // Walk down the W3C capability locations for the platform key
        Object platform = caps.get("platformName");
        if (platform == null) platform = caps.get("platform");
        if (platform == null) platform = caps.get("os");
        if (platform == null) {
            Object bstackOptions = caps.get("bstack:options");
            if (bstackOptions instanceof Map) {
                Map<Object, Object> opts = (Map<Object, Object>) bstackOptions;
                Object p = opts.get("platformName");
                if (p == null) p = opts.get("platform");
                if (p == null) p = opts.get("os");
                if (p != null) platform = p;
            }
        }
        // The nested "desired" map is checked whenever the platform is not android, and its value
        // replaces the platform even when it is null. For example,
        // {"platformName":"iOS","desired":{"platformName":"android"},"browser":"chrome"} reaches
        // the browser check and returns true.
        if (!"android".equalsIgnoreCase(String.valueOf(platform))) {
            Object desired = caps.get("desired");
            if (desired instanceof Map) {
                platform = ((Map<?, ?>) desired).get("platformName");
            }
        }
        if (!"android".equalsIgnoreCase(String.valueOf(platform))) return false;
        // Chrome-only gate: browserName at top level or in bstack:options, then caps.browser
        Object browserName = caps.get("browserName");
        if (browserName == null) {
            Object bstackOptions = caps.get("bstack:options");
            if (bstackOptions instanceof Map) {
                // Inside bstack:options the browser is read from the "browser" key, not
                // "browserName".
                browserName = ((Map<?, ?>) bstackOptions).get("browser");
            }
        }
        if (browserName == null) {
            browserName = caps.get("browser");
        }
        // The substring test is case-insensitive, so "Chrome" matches, but "chromium" does not
        // contain "chrome" and gives false.
        if (browserName != null && String.valueOf(browserName).toLowerCase().contains("chrome")) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public static JSONObject getMobileA11yCapabilities() {
        // Simple capabilities for mobile sessions - just a flag indicating a mobile session
        JSONObject mobileCaps = new JSONObject();
        mobileCaps.put("is_mobile_session", Boolean.TRUE);
        return mobileCaps;
    }

}
