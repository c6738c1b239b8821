/*
 * Builds analytics event payloads that describe an SDK run and posts them as JSON over HTTP with
 * basic auth. sendSDKEvent chooses either an observability crash-report payload or a general event
 * payload, and fireRequest sends it through one lazily built OkHttpClient that every call shares.
 * createParamsForEvent gathers config, environment and framework-detection data, and for the
 * "SDKTestSuccessful" event only it adds extensive usage data. Error details come either from JSON
 * report files in a directory named by a setting, or from the config's per-platform exception
 * details. A static set of global exception messages builds up across calls and is joined into
 * each event.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.node.ObjectNode;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.okhttp3.ResponseBody;
import browserstack.shaded.org.json.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.accessibility.Context;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.hubAllocator.HubAllocatorUtils;
import com.browserstack.instrumentation.Instrumentation;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.testOps.UsageStats;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.v2.PreinstalledBinaries;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

/**
 * Sends event data to funnel and monitoring server
 */
public class FunnelInstrumentation {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(FunnelInstrumentation.class);
    /**
     * Every builder method here reads this reference. It is set when the class loads and can be
     * replaced through setBrowserStackConfig.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    /**
     * Collects distinct global exception messages from all calls in the process. Nothing here
     * clears it, so each later event repeats earlier messages joined with " || ".
     */
    private static HashSet<String> globalExceptions = new HashSet<>();

    //lazy shared & thread safe
    private static volatile OkHttpClient httpClient;


    /**
     * Replaces the config that every method here reads. Passing null makes sendSDKEvent return
     * without sending anything.
     */
    public static void setBrowserStackConfig(BrowserStackConfig instance) {
        browserStackConfig = instance;
    }


    /**
     * Sends event data with error also
     *
     * @param eventType event type
     */
    public static void sendSDKEvent(String eventType, boolean isObservabilityCrashEvent, String locationTrigger, boolean isCLIEnabled) {
        // Any Throwable from payload building or from the request is caught and logged at debug
        // level, so a failed event never reaches the caller.
        try {
            // Android sessions send no funnel events, and neither does a missing config.
            if(browserStackConfig != null && browserStackConfig.getAndroidSession()) {
                return;
            }
            if(browserStackConfig == null) {
                return;
            }
            String url;
            JSONObject params;
            String finalEventType;

            // Crash events go to a separate collector with a different payload shape. They are
            // reported under a fixed event type name and ignore locationTrigger and isCLIEnabled.
            if (isObservabilityCrashEvent) {
                url = "https://collector-observability.browserstack.com/api/v1/analytics";
                params = createParamsForObservabilityEvent(eventType);
                finalEventType = "Observability_Crash_Report_Upload";

            } else {
                url = APIUtilityMethods.getBStackAPIUrl("sdk/v1/event");
                // The config's global exception message is only the starting error value.
                // createParamsForEvent may replace it with report data or per-platform error data.
                params = createParamsForEvent(eventType, browserStackConfig.getGlobalExceptionMessage(), locationTrigger, isCLIEnabled);
                finalEventType = eventType;
                // The payload carries the account username and access key, so the logged form goes
                // through credential redaction first. The crash path logs no payload.
                logger.debug("Sending funnel data for " + finalEventType + " with data: " + TestHubUtils.redactCredsFromData(params).toString());
            }

            // fireRequest returns an empty string on failure or when there is no body, so the
            // logged response can be empty.
            String response = fireRequest(browserStackConfig, url, params);
            logger.debug("API Event {}, response: {}", finalEventType, response);
        } catch (Throwable e) {
            logger.debug("sendAmplitudeEvent failed:", e);
        }
    }

    /**
     * Builds the crash-report payload: the build hashed id, the framework fixed as TestNG with its
     * configured version, the log as the stacktrace, a config snapshot, and three build-related
     * environment variables, each null when unset.
     */
    public static JSONObject createParamsForObservabilityEvent(String log) {
        JSONObject params = new JSONObject();
        params.put("hashed_id", Config.getInstance().getBuildHashedId());

        JSONObject observabilityParams = new JSONObject();
        observabilityParams.put("frameworkName", "TestNG");
        observabilityParams.put("frameworkVersion", browserStackConfig.getTestNGVersion());
        observabilityParams.put("sdkVersion", Constants.JAVAAGENT_VERSION);
        observabilityParams.put("source", browserStackConfig.getArchetypeSource());

        params.put("observability_version", observabilityParams);

        JSONObject exceptionParams = new JSONObject();
        // error is put explicitly as null, so the key still appears in the serialized JSON.
        exceptionParams.put("error", null);
        exceptionParams.put("stacktrace", log);

        params.put("exception", exceptionParams);

        JSONObject configParams = new JSONObject();
        configParams.put("framework", browserStackConfig.getFramework());
        configParams.put("capabilities", browserStackConfig.getCapabilities());
        ArrayList<Platform> platforms = browserStackConfig.getPlatforms();
        configParams.put("platforms", new JSONArray(platforms));
        configParams.put("localOptions", browserStackConfig.getBrowserStackLocalOptions());
        configParams.put("browserstackAutomation", browserStackConfig.shouldPatch());
        configParams.put("appOptions", browserStackConfig.getAppOptions());
        configParams.put("isW3C", browserStackConfig.getUseW3C());
        configParams.put("proxySettings", browserStackConfig.getProxySettings());

        // projectName is read from capabilities and stringified. A missing capabilities map or a
        // missing key yields null.
        String projectName = browserStackConfig.getCapabilities() != null && browserStackConfig.getCapabilities().get("projectName") != null ? browserStackConfig.getCapabilities().get("projectName").toString() : null;
        configParams.put("projectName", projectName);
        configParams.put("buildNameYml", browserStackConfig.getBuildNameYml());

        JSONObject envParams = new JSONObject();
        envParams.put("BROWSERSTACK_BUILD", System.getenv("BROWSERSTACK_BUILD"));
        envParams.put("BROWSERSTACK_BUILD_NAME", System.getenv("BROWSERSTACK_BUILD_NAME"));
        envParams.put("BUILD_TAG", System.getenv("BUILD_TAG"));
        configParams.put("env", envParams);

        params.put("config", configParams);

        return params;
    }

    /**
     * Wraps the UsageStats formatted data for the given process-data JSON under the
     * testObservability key.
     */
    public static JSONObject getProductUsage(String processData) {
        JSONObject productUsageData = new JSONObject();
        productUsageData.put("testObservability", UsageStats.getInstance().getFormattedData(processData));
        return productUsageData;
    }

    /**
     * Builds two layers: top-level account fields and event type, and an event_properties object
     * that grows much larger for SDKTestSuccessful. The globalException argument is only a
     * starting value; error reports or per-platform details may overwrite it before it is put as
     * "error".
     */
    public static JSONObject createParamsForEvent(String eventType, String globalException, String locationTrigger, boolean isCLIEnabled) {
        JSONObject params = new JSONObject();
        JSONObject eventProperty = new JSONObject();

        String hostname = UtilityMethods.getHostName();
        String[] products = getProducts(browserStackConfig);
        String testhubUuid = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        JSONObject testFramework = UtilityMethods.getTestFrameworkDetails(browserStackConfig);

        params.put("userName", browserStackConfig.getUserName());
        params.put("accessKey", browserStackConfig.getAccessKey());
        params.put("event_type", eventType);


        // detectedFramework appears both at the top level and again inside event_properties.
        if(browserStackConfig.getDetectedFramework() != null) {
            params.put("detectedFramework", browserStackConfig.getDetectedFramework());
        }

        JSONObject productMap = TestHubUtils.getProductMap();
        eventProperty.put("language", "java");
        eventProperty.put("languageVersion", System.getProperty("java.version"));
        eventProperty.put("product", Arrays.toString(products));
        eventProperty.put("productMap", productMap);
        eventProperty.put("testhub_uuid", testhubUuid);
        eventProperty.put("sdkRunId", browserStackConfig.getSDKRunId());

        if (browserStackConfig.getCapabilities() != null) {
            if (browserStackConfig.getCapabilities().get("browserstackSDK") != null) {
                eventProperty.put("referrer", browserStackConfig.getCapabilities().get("browserstackSDK"));
            }
            if (browserStackConfig.getCapabilities().get("buildName") != null) {
                eventProperty.put("buildName", browserStackConfig.getCapabilities().get("buildName"));
            }
        }

        // Adds the current message to the shared set. The HashSet keeps each distinct message
        // once, so the same failure seen by two events is joined only once.
        if (browserStackConfig.getGlobalExceptionMessage() != null && !browserStackConfig.getGlobalExceptionMessage().isEmpty()) {
            globalExceptions.add(browserStackConfig.getGlobalExceptionMessage());
        }

        if (browserStackConfig.getFramework() != null) {
            // For example, framework "testng" gives "java_testng".
            eventProperty.put("language_framework", String.join("_", "java", browserStackConfig.getFramework()));
        }

        if (browserStackConfig.getBuildIdentifier() != null) {
            eventProperty.put("buildIdentifier", browserStackConfig.getBuildIdentifier());
        }

        if(browserStackConfig.getDetectedFramework() != null) {
            eventProperty.put("detectedFramework", browserStackConfig.getDetectedFramework());
        }

        eventProperty.put("seleniumVersion", String.valueOf(browserStackConfig.getSeleniumVersion()));
        eventProperty.put("appiumVersion", String.valueOf(browserStackConfig.getAppiumVersion()));
        eventProperty.put("detectedSeleniumVersion", String.valueOf(FrameworkDetectionUtils.getAutoDetectedDependency("selenium")));
        eventProperty.put("detectedAppiumVersion", String.valueOf(FrameworkDetectionUtils.getAutoDetectedDependency("appium")));
        eventProperty.put("frameworkDetectionInstrumentation", FrameworkDetectionUtils.getSessionTimes());

        if(browserStackConfig.getFramework() != null) {
            eventProperty.put("userFramework", browserStackConfig.getFramework());
            eventProperty.put("framework", browserStackConfig.getFramework());
            // TestNG's version comes from its own getter. Other frameworks look up the framework
            // version map and fall back to an empty string.
            if(browserStackConfig.getFramework().equalsIgnoreCase("testng")) {
                eventProperty.put("frameworkVersion", browserStackConfig.getTestNGVersion());
            } else {
                eventProperty.put("frameworkVersion", browserStackConfig.getFrameworkVersionMap().getOrDefault(browserStackConfig.getFramework(), ""));
            }
        }
        eventProperty.put("automationFramework", testFramework.getOrDefault("name", ""));
        eventProperty.put("automationFrameworkVersion", testFramework.getOrDefault("version", ""));
        if(FrameworkDetectionUtils.getAllFWDependencies() != null) {
            eventProperty.put("detectedDependencies", String.join(", ", FrameworkDetectionUtils.getAllFWDependencies()));
        }

        if (System.getProperty("os.name") != null) {
            eventProperty.put("os", System.getProperty("os.name"));
        }



        // An empty hostname is left out. If its key is among the required funnel params, the loop
        // below then sets it to "unknown".
        if (!hostname.isEmpty()) {
            eventProperty.put("hostname", hostname);
        }

        // Any required funnel key that no step above filled is set to "unknown", so those keys are
        // always present. A key already put with a null value counts as present and is left alone.
        for (String key : Constants.FUNNEL_EVENT_PARAMS) {
            if (!eventProperty.containsKey(key)) {
                eventProperty.put(key, "unknown");
            }
        }

        // Stays empty unless a report directory is configured. It then holds the JSON array text
        // of every report file, or null when no file could be read, and feeds product usage and
        // testOrchestration data below.
        String processJson = "";

        try {
            String errorReportsDir = UtilityMethods.getPropertyFromEnvOrSystem("browserstackErrorReportsDirectory");
            // With a report directory, errors come from its files and replace the argument only
            // when at least one report has failed tests. Without one, errors are built from the
            // per-platform exception details, which can set globalException to null.
            if (errorReportsDir != null && !errorReportsDir.isEmpty()) {
                processJson = readErrorReports(errorReportsDir);
                String errorList = getErrorListString(processJson);
                if (!errorList.isEmpty()) {
                    globalException = errorList;
                }
            } else {
                globalException = getErrorMessageData();
            }
        } catch (Throwable e) {
            // A failure here leaves globalException as it was, and the event is still built.
            logger.debug("Error while creating error list: ", e);
        }

        // This is an empty array unless the event is SDKTestSuccessful and report data was read.
        browserstack.shaded.org.json.simple.JSONArray productUsageData = getFormattedDataFromProcesses(processJson, eventType);

        // For example, messages "A" and "B" in the set give "A || B". The order follows HashSet
        // iteration, not insertion.
        String globalExceptionsStr = String.join(" || ", globalExceptions);
        if (!globalExceptionsStr.isEmpty()) {
            eventProperty.put("globalException", globalExceptionsStr);
        }

        // error is added only when non-empty. With per-platform details it is a JSON array string
        // of platform objects together with their failed tests.
        if(!UtilityMethods.isNullOrEmpty(globalException)) {
            eventProperty.put("error", globalException);
        }

        // Only the successful-run event carries the full configuration and usage data; every other
        // event type skips this block.
        if(eventType.equals("SDKTestSuccessful")) {

            if (!UtilityMethods.isNullOrEmpty(locationTrigger)) {
                eventProperty.put("locationTrigger", locationTrigger);
            }

            eventProperty.put("productUsage", getProductUsage(processJson));

            // The config is turned into a Jackson tree and passed through redactJsonNode before it
            // is attached.
            final JsonNode configNode = browserStackConfig.toJson();
            UtilityMethods.redactJsonNode(configNode, true);
            JsonNode configNodeForPut = configNode;
            JsonNode configNodeForMirror = configNode;

            // Both names point to the same tree, so changes here affect the node put below. A
            // platform with a non-null "browser" and no "browserName" gets browserName copied from
            // browser, so {browser: chrome} becomes {browser: chrome, browserName: chrome}. Any
            // failure is only logged.
            try {
                if (configNodeForMirror != null && configNodeForMirror.has("platforms")) {
                    final JsonNode platformsNode = configNodeForMirror.get("platforms");
                    if (platformsNode != null && platformsNode.isArray()) {
                        for (final JsonNode p : platformsNode) {
                            final JsonNode pn = p;
                            if (pn instanceof ObjectNode) {
                                if (pn.hasNonNull("browser") && !pn.has("browserName")) {
                                    ((ObjectNode) pn).set("browserName", pn.get("browser"));
                                }
                            }
                        }
                    }
                }
            } catch (final Throwable t) {
                logger.debug("Unable to mirror browserName onto funnel platforms:", t);
            }
            eventProperty.put("browserStackConfig", configNodeForPut);
            eventProperty.put("accessibilityConfiguration", Context.getAccessibilityConfiguration().toJson());
            eventProperty.put("isPercyAutoEnabled", browserStackConfig.getPercyAutoEnabled());
            eventProperty.put("percyBuildId", browserStackConfig.getPercyBuildId());
            eventProperty.put("autoUpdateDisabled", PreinstalledBinaries.isAutoUpdateDisabled());

            final JSONObject preinstalledBinaries = new JSONObject();
            // Copies the used-binaries entries into a json-simple object so they serialize as a
            // JSON object.
            preinstalledBinaries.putAll(PreinstalledBinaries.getUsed());
            eventProperty.put("preinstalledBinaries", preinstalledBinaries);

            // A recorded exit signal marks the run as ended by the user and includes the signal
            // name.
            if (ExitSignalHandler.getSignalName() != null) {
                JSONObject finishedMetadata = new JSONObject();
                finishedMetadata.put("reason", "user_killed");
                finishedMetadata.put("signal", ExitSignalHandler.getSignalName());
                eventProperty.put("finishedMetadata", finishedMetadata);
            }
            // Measures are attached only when some were recorded. Errors, below, are attached the
            // same way and in their mapped form.
            if(PerformanceTester.getMeasures().size() > 0){
                eventProperty.put("measures",PerformanceTester.getMeasures());
            }
            if (PerformanceTester.getErrors().size() > 0) {
                eventProperty.put("exceptions", PerformanceTester.getMappedErrors());
            }

            HashMap<String, Object> sdkDisabledDriverData =  Instrumentation.getInstance().getsSDKDisabledDriversData();
            if(sdkDisabledDriverData != null) {
                eventProperty.put("sdkDisabledDrivers", sdkDisabledDriverData);
            }

            // Receives the process data parsed above, which is an empty array when no report files
            // were read.
            eventProperty.put("testOrchestration", TestOrchestrationUtils.getInstance().getInstrumentationData(productUsageData));
            eventProperty.put("isCLIEnabled", isCLIEnabled);

            JSONObject hubAllocatorData = HubAllocatorUtils.getHubAllocationData();
            if (hubAllocatorData != null) {
                eventProperty.put("hubAllocation", hubAllocatorData);
            }
        }

        params.put("event_properties", eventProperty);
        return params;

    }

    /**
     * A test-ops-only session uses the non-BrowserStack-infra list. A test-ops automate session
     * with a supported framework uses the app-automate or automate product list. After that, only
     * a patched, non-test-ops app-automate session gets "app-automate"; everything else, including
     * any exception, gets "automate".
     */
    public static String[] getProducts(BrowserStackConfig config) {
        String[] defaultProducts  = {"automate"};
        String[] appProducts = { "app-automate" };
        try {
            if (config.isTestOpsSession() && !config.isAutomateSession()) {
                return Constants.PRODUCT_IF_NOT_BROWSERSTACK_INFRA;
            }

            // The framework must match one of the supported observability frameworks, ignoring
            // case.
            if (config.isTestOpsAutomateSession() && Arrays.stream(Constants.SUPPORTED_OBS_FRAMEWORKS).anyMatch(x -> config.getFramework().equalsIgnoreCase(x))) {
                if (config.isAppAutomateSession()) {
                    return Constants.APP_AUTOMATE_PRODUCTS;
                }
                return Constants.AUTOMATE_PRODUCTS;
            }

            // Unpatched sessions and test-ops sessions that reach this point report plain
            // automate.
            if (!config.shouldPatch() || config.isTestOpsSession()) {
                return  defaultProducts;
            }
            if (!config.isAppAutomateSession()) {
                return defaultProducts;
            }
            return appProducts;
        } catch (Throwable t) {
            logger.debug("Error in getting Product:", t);
        }

        return defaultProducts;
    }

    /**
     * Makes Request to fire event
     *
     * @param config Test Suite Config
     * @param url Url the event is posted to
     * @param params Parameters to be sent
     * @return the responseBody as string
     */
    public static String fireRequest(BrowserStackConfig config, String url, JSONObject params) {
        // The response body text is returned, or an empty string when the request fails or has no
        // body. Errors are logged, never thrown.
        String response = "";

        String auth = Credentials.basic(config.getUserName(), config.getAccessKey());
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), params.toJSONString());

        HashMap<String,Object> proxySettings = config.getProxySettings();
        // Proxy settings matter only on the first call. Later calls reuse the cached client
        // whatever settings they pass.
        OkHttpClient requestClient = getHttpClient(proxySettings);


        Request request = new Request.Builder()
                .addHeader("Authorization", auth).addHeader("Content-type", "application/json").post(body).url(url).build();
        // try-with-resources closes the response and releases its connection, even when logging or
        // body reading fails.
        try (Response clientResponse = requestClient.newCall(request).execute()) {

            // Reporting to the automation log is best effort. A failure is logged at trace level
            // and does not stop the response from being read.
            try {
                final JSONObject automationTrackingData = RequestUtils.buildAutomationLogParams(request, clientResponse, params, "POST");
                final JSONObject result = (JSONObject) automationTrackingData.get("request");
                if (result != null && result.get("headers") instanceof JSONObject) {
                    final JSONObject headers = (JSONObject) result.get("headers");
                    // Before the tracking data goes to the log reporting API, the Authorization
                    // header in it is replaced with [REDACTED], but only when the headers are a
                    // JSONObject.
                    if (headers.containsKey("Authorization")) {
                        headers.put("Authorization", "[REDACTED]");
                    }
                }
                LogReportingAPI.logForAutomation(automationTrackingData.toJSONString());
            } catch (Throwable t) {
                logger.trace("Error while logging automation logs for funnel events: {}", UtilityMethods.getStackTraceAsString(t));
            }

            ResponseBody responseBody = clientResponse.body();

            if (responseBody != null) {
                // string() reads the whole body, so it must run before the response is closed at
                // the end of the try.
                response = responseBody.string();
            }
        } catch (Throwable t) {
            logger.debug("API Request failed:", t);
        }

        return response;

    }

    public static OkHttpClient getHttpClient(HashMap<String,Object> proxySettings) {
        //lazy + shared + thread safe
        OkHttpClient result = httpClient;
        // Double-checked locking: the volatile field lets callers see a fully built client without
        // taking the lock. The synchronized re-check builds only one client even when threads race
        // on the first call. The first caller's proxy settings and any configured SSL setup stay
        // in that client for the rest of the process.
        if (result == null) {
            synchronized (FunnelInstrumentation.class) {
                if ((result = httpClient) == null) {
                    OkHttpClient.Builder b = new OkHttpClient.Builder();
                    // The same timeout constant is used for all three timeouts passed here.
                    b = RequestUtils.withRequestTimeouts(
                            b,
                            Constants.REQUEST_TIMEOUT.intValue(),
                            Constants.REQUEST_TIMEOUT.intValue(),
                            Constants.REQUEST_TIMEOUT.intValue()
                    );

                    if (proxySettings != null) {
                        b = RequestUtils.withProxySettings(b, proxySettings);
                    }

                    SSLContext sslContext = SslContextFactory.buildIfConfigured();
                    X509TrustManager trustManager = SslContextFactory.getTrustManager();
                    // The custom socket factory is set only when both the SSL context and its
                    // trust manager exist; otherwise OkHttp's defaults apply.
                    if (sslContext != null && trustManager != null) {
                        b.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                    }

                    result = b.build();
                    // The field is assigned only after build() finishes, so readers never see a
                    // partly configured client.
                    httpClient = result;
                }
            }
        }
        return result;
    }

    /**
     * Returns the error messages with associated platform if there is any i.e Unsuccessful Test Suite.
     *
     * @return JSON array string containing error messages, or null if there are none.
     */
    private static String getErrorMessageData() {
        // Each exception-details key is used as an index into the platforms list, so it must fall
        // within that list's bounds. Each platform's descriptive fields are collected along with
        // its test errors, and error entries with a null key are skipped.
        browserstack.shaded.org.json.simple.JSONArray errorArray = new browserstack.shaded.org.json.simple.JSONArray();

        browserStackConfig.getExceptionDetails().forEach((item, errors) -> {

            Platform p = browserStackConfig.getPlatforms().get(item);

            JSONObject platformData = new JSONObject();

            // os, device, os version, platform version, browser, browser version
            if (p.getOs() != null) {
                platformData.put("os", p.getOs());
            }

            if(p.getDevice() != null) {
                platformData.put("deviceName",p.getDevice());
            }

            if(p.getOsVersion() != null) {
                platformData.put("osVersion", p.getOsVersion());
            }

            // platformVersion comes from the platform's capabilities and is stringified.
            if(p.getCapabilities() != null && p.getCapabilities().get("platformVersion")!= null) {
                platformData.put("platformVersion",String.valueOf(p.getCapabilities().get("platformVersion")));
            }

            if(p.getBrowser() != null) {
                platformData.put("browser", p.getBrowser());
            }

            if(p.getBrowserVersion() != null) {
                platformData.put("browserVersion", p.getBrowserVersion());
            }

            JSONObject exceptionArray = new JSONObject();
            errors.forEach((key, value) -> {
                if (key == null) return;
                exceptionArray.put(key, value);
            });

            platformData.put("tests",exceptionArray);
            // Runs once per platform, but the set keeps the message only once.
            if(browserStackConfig.getGlobalExceptionMessage() != null && !browserStackConfig.getGlobalExceptionMessage().isEmpty()){
                globalExceptions.add(browserStackConfig.getGlobalExceptionMessage());
            }

            errorArray.add(platformData);
        });

        // With no exception details the result is null, which createParamsForEvent treats as no
        // error.
        if (errorArray.isEmpty()) {
            return null;
        }

        return errorArray.toJSONString();
    }

    /**
     * Every regular file in the directory is parsed as a JSON object and added to one array;
     * subdirectories are ignored. A file that fails to open, parse or cast is skipped with a debug
     * log.
     */
    private static String readErrorReports(String dirPath) {
        JSONParser parser = new JSONParser();
        browserstack.shaded.org.json.simple.JSONArray errorArray = new browserstack.shaded.org.json.simple.JSONArray();

        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                try {
                    JSONObject errorReport = (JSONObject) parser.parse(new FileReader(file));
                    errorArray.add(errorReport);
                } catch (Throwable e) {
                    logger.debug("Browserstack Error Report file {} not found", file.getAbsolutePath());
                }
            }
        }

        // If no file yielded a report, the result is null instead of an empty array text.
        if (errorArray.isEmpty()) {
            return null;
        }

        return errorArray.toJSONString();
    }

    /**
     * The argument is parsed as JSON text; createParamsForEvent passes the combined report array
     * here. It is parsed only for SDKTestSuccessful events. A parse failure, or a result that is
     * not an array, leaves the array empty.
     */
    public static browserstack.shaded.org.json.simple.JSONArray getFormattedDataFromProcesses(String filePath, String eventType) {
        browserstack.shaded.org.json.simple.JSONArray jsonArray = new browserstack.shaded.org.json.simple.JSONArray();
        if (!"SDKTestSuccessful".equals(eventType) || UtilityMethods.isNullOrEmpty(filePath)){
            return jsonArray;
        }
      try {
          JSONParser parser = new JSONParser();
          jsonArray = (browserstack.shaded.org.json.simple.JSONArray) parser.parse(filePath);
      } catch (Exception e ) {
        logger.debug("Unable to parse data from processes. Exception: ", e);
      }

       return jsonArray;
    }

    /**
     * Records each report's globalException in the shared set and returns a JSON array of only the
     * reports that have a non-empty tests object. An input that fails to parse or cast, or that
     * has no qualifying report, gives an empty string.
     */
    public static String getErrorListString(String errorReports) {
        try {
            JSONParser parser = new JSONParser();
            browserstack.shaded.org.json.simple.JSONArray errorReportsJSON = (browserstack.shaded.org.json.simple.JSONArray) parser.parse(errorReports);
            browserstack.shaded.org.json.simple.JSONArray formattedOutput = new browserstack.shaded.org.json.simple.JSONArray();
            if (errorReportsJSON.isEmpty()) {
                return "";
            }

            for (Object report: errorReportsJSON) {
                JSONObject reportJSON = (JSONObject) report;
                String globalExceptionMessage = String.valueOf(reportJSON.get("globalException"));
                // Add the previous gathered global exception if present
                if(!globalExceptionMessage.isEmpty()) {
                    globalExceptions.add(globalExceptionMessage);
                }
                // Keep only reports with failed tests, without their global exception
                if(reportJSON.containsKey("tests") && !((JSONObject)reportJSON.get("tests")).isEmpty()) {
                    // After the removal, the global message travels only in the joined
                    // globalException property. For example,
                    // [{tests:{t1:"err"},globalException:"X"},{tests:{}}] adds "X" to the set and
                    // returns [{tests:{t1:"err"}}].
                    reportJSON.remove("globalException");
                    formattedOutput.add(reportJSON);
                }
            }
            if(formattedOutput.size() > 0){
                return formattedOutput.toString();
            }
        } catch (Exception e ) {
           logger.debug("Unable to parse string errors from reports, Exception: ", e);
        }
        return "";
    }

}
