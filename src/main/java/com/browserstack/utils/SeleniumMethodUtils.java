/*
 * Helpers for remote Selenium sessions on the BrowserStack hub. They check whether a driver is
 * alive and find the hub URL behind a command executor. They push session name, status and
 * annotations, either through executeScript with a "browserstack_executor:" JSON payload or
 * through authenticated JSON PUT requests to the REST API. Per-thread state lives in
 * BrowserStackDriverMap, keyed by thread id cast to int, and in the Cucumber data map.
 * setScenarioStatus records status and error text on the tracked driver, and the single-argument
 * markSessionStatusRestApi later sends that status and text. Most methods log their failures and
 * return false, null or nothing; getURLFromCommandExecutor rethrows, so
 * isBStackHubURL(CommandExecutor) does too.
 */
package com.browserstack.utils;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class SeleniumMethodUtils {
    /**
     * Read once when the class loads; setSessionStatus uses this cached instance, while most other
     * methods call getInstance again at each call.
     */
    private static final BrowserStackConfig config = BrowserStackConfig.getInstance();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumMethodUtils.class);

    /**
     * Checks if the WebDriver session is still alive and usable.
     *
     * @param driver WebDriver instance
     * @return true if session is alive, false otherwise
     */
    public static boolean isDriverAlive(WebDriver driver) {
        if (driver == null) return false;
        // A driver that is not a RemoteWebDriver fails this cast with ClassCastException, which is
        // caught below and reported as not alive. A null session id also counts as not alive.
        try {
            SessionId id = ((RemoteWebDriver) driver).getSessionId();
            return id != null;
        } catch (Throwable e) {
            logger.error("Error while checking if driver is alive", e);
            return false;
        }
    }

    /**
     * Checks if the TestNGCurrentRemoteWebdriver session is still alive and usable.
     *
     * @param webdriver TestNGCurrentRemoteWebdriver instance
     * @return true if session is alive, false otherwise
     */
    public static boolean isDriverAlive(TestNgCurrentRemoteWebdriver webdriver) {
        // Null wrapper yields false; otherwise the check is delegated to the wrapped
        // RemoteWebDriver, which may itself be null and then also yields false.
        if (webdriver == null) return false;
        return isDriverAlive(webdriver.getRemoteWebDriver());
    }

    /**
     * Mark Session Name in Browserstack Hub via JS API.
     */
    @Measured(event = Events.SDK_AUTOMATE_SESSION_NAME, stage = Stage.SINGLE)
    public static void markSessionName(final String sessionName, final WebDriver driver) {
        // Thin public entry that only delegates, so the skip flag and liveness check in
        // setSessionName apply to every caller.
        setSessionName(sessionName, driver);
    }

    /**
     * Check if given CommandExecutor belongs to BrowserStack Hub via URL.
     */
    public static boolean isBStackHubURL(final CommandExecutor cmdExecutor) {
        // Any failure in getURLFromCommandExecutor, including an unrecognised executor type,
        // propagates out of this method instead of returning false.
        URL tempUrl = SeleniumMethodUtils.getURLFromCommandExecutor(cmdExecutor);

        // The pattern must match the whole URL string, not just a part of it.
        return Constants.BROWSERSTACK_HUB_PATTERN.matcher(tempUrl.toString()).matches();
    }

    public static boolean isBStackHubURL(URI hubUri) {
        if (hubUri == null) {
            return false;
        } else {
            // Host-based variant: a substring match on the host, so any host containing that
            // domain text counts.
            return hubUri.getHost().contains("browserstack.com");
        }
    }

    /**
     * Get Remote hub URL from CommandExecutor
     */
    public static URL getURLFromCommandExecutor(final CommandExecutor cmdExecutor) {
        // Both branches end with the HttpCommandExecutor's remote server address; the second
        // branch first unwraps a tracing wrapper.
        try {
            URL tempUrl = null;
            if (cmdExecutor instanceof HttpCommandExecutor) {
                logger.debug("getURLFromCommandExecutor: Getting Hub url from HttpCommandExecutor");
                HttpCommandExecutor tempExec = (HttpCommandExecutor) cmdExecutor;
                tempUrl = tempExec.getAddressOfRemoteServer();
            } else if (cmdExecutor.getClass().toString().equals("class org.openqa.selenium.remote.TracedCommandExecutor")) {
                logger.debug("getURLFromCommandExecutor: Getting Hub url from TracedCommandExecutor");
                Class<? extends CommandExecutor> aClass = cmdExecutor.getClass();
                // Reads the private "delegate" field by reflection and assumes it holds an
                // HttpCommandExecutor; a missing field or another delegate type throws and is
                // rethrown below.
                Field delegate = aClass.getDeclaredField("delegate");
                delegate.setAccessible(true);
                HttpCommandExecutor tempExec = (HttpCommandExecutor) delegate.get(cmdExecutor);
                tempUrl = tempExec.getAddressOfRemoteServer();
            } else {
                throw new Exception("Unknown command executor: " + cmdExecutor);
            }
            logger.debug("getURLFromCommandExecutor: Found url: " + tempUrl);
            return tempUrl;
        } catch (Throwable t) {
            // sneakyRethrow lets checked exceptions such as NoSuchFieldException leave this method
            // unchanged without a throws clause; the throw keyword here only satisfies the
            // compiler.
            throw sneakyRethrow(t);
        }
    }

    /**
     * Mark session status and reason in Browserstack Hub via JS API.
     */
    @Measured(event = Events.SDK_AUTOMATE_SESSION_STATUS, stage = Stage.SINGLE)
    public static void markSessionStatus(final String status, final String reason, final WebDriver driver) {
        // Delegates to setSessionStatus, which drops null or "null" statuses and honours the
        // skip-status setting.
        setSessionStatus(status, reason, driver);
    }

    /**
     * Mark scenario status and reason in Browserstack Hub via JS API for Java SDK
     *
     * @param status : Passed / Failed.
     * @param reason : Reason for scenario completion (useful only if failed)
     */
    public static void setScenarioStatus(String status, String reason, String screenshotBase64) {
        // Works only on the driver tracked for the current thread; with no tracked driver nothing
        // happens.
        TestNgCurrentRemoteWebdriver testNgCurrentThreadDriver = BrowserStackDriverMap
                .getTestNGCurrentThreadDriver();
        if (testNgCurrentThreadDriver != null) {
            try {
                RemoteWebDriver currentDriver = testNgCurrentThreadDriver.getRemoteWebDriver();
                // The reason is flattened to a single line before it is used both as the stored
                // error message and as the annotation text; a null reason becomes the text "null".
                if (status.equalsIgnoreCase("failed") && currentDriver != null) {
                    reason = String.valueOf(reason).replace("\n", " ");
                    String error = "Failed - " + reason;

                    // The null check runs after String.valueOf, so a null reason shows up here as
                    // the text "null" and is kept out of the stored error list.
                    if (!reason.equalsIgnoreCase("null")) {
                        testNgCurrentThreadDriver.addSessionErrorMessage(reason);
                    }
                    // Status is recorded on the tracked driver whether or not patching is enabled,
                    // so the REST status call can still send it later.
                    testNgCurrentThreadDriver.setSessionStatus("failed");
                    if (BrowserStackConfig.getInstance().shouldPatch()) {
                        try {
                            if (currentDriver.getSessionId() == null) {
                                // Returning here leaves the whole method, skipping the annotation
                                // for a driver whose session has ended.
                                return;
                            }
                            annotateTest(
                                error,
                                "error",
                                currentDriver);
                        } catch (Exception e) {
                            logger.debug("Failed to get session ID for error annotation: " + 
                                e.getMessage());
                        }
                    }
                } else if (status.equalsIgnoreCase("passed") && currentDriver != null) {
                    // Only sets passed when no status exists yet, so an earlier failure recorded
                    // in the same session is not overwritten by a later pass.
                    if (testNgCurrentThreadDriver.getSessionStatus() == null) {
                        testNgCurrentThreadDriver.setSessionStatus("passed");
                    }
                    // An empty screenshot string yields just "Passed"; otherwise the string is
                    // prefixed, for example "abc" gives "abc - Passed".
                    String message = screenshotBase64.isEmpty() ? "Passed" : String.format("%s - Passed", screenshotBase64);
                    if (BrowserStackConfig.getInstance().shouldPatch()) {
                        try {
                            if (currentDriver.getSessionId() == null) {
                                return;
                            }
                            annotateTest(
                                    message,
                                    "info",
                                    currentDriver
                            );
                        } catch (Exception e) {
                            logger.debug("Failed to get session ID for info annotation: " + 
                                e.getMessage());
                        }
                    }
                }
            } catch (Throwable e) {
                // Any error, including from the tracked driver's accessors, is logged at debug
                // level and never reaches the caller.
                logger.debug(String.format("Set Scenario Status failed - %s",
                        UtilityMethods.getStackTraceAsString(e)));
            }
        }
    }

    /**
     * Update the status of every tracked driver whose session matches the given driver's session
     */
    public static void markSessionStatusThreadInactive(RemoteWebDriver driver) {
        try {
            if (driver == null) {
                logger.debug("WebDriver is null in markSessionStatusThreadInactive");
                return;
            }
            
            String currentSessionId = null;
            try {
                // String.valueOf turns a null session id into the text "null" rather than
                // throwing, so the comparison below still runs.
                currentSessionId = String.valueOf(driver.getSessionId());
            } catch (Exception e) {
                logger.debug("Failed to get webDriver session ID: " + e.getMessage());
                return;
            }
            
            // The lambda below can only capture effectively final locals, and currentSessionId is
            // reassigned inside the try, hence the copy.
            final String finalCurrentSessionId = currentSessionId; // Make effectively final for lambda
            
            BrowserStackDriverMap.getTestNgCurrentRemoteWebdriverHashMap()
                    .forEach((tid, d) -> {
                        try {
                            String webdriverSessionId = d.getSessionId();
                            // Session ids are compared without regard to case; a tracked driver
                            // without a session id is skipped.
                            if (webdriverSessionId != null && webdriverSessionId.equalsIgnoreCase(finalCurrentSessionId)) {
                                d.updateStatus();
                            }
                        } catch (Exception e) {
                            // A failure for one thread is logged and the scan continues with the
                            // others.
                            logger.debug("Failed to compare session IDs for thread " + tid + ": " + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            logger.debug(String.format("Mark Session Status Thread Inactive failed - %s",
                    UtilityMethods.getStackTraceAsString(e)));
        }
    }

    public static String getRemoteHubURLFromDriver(RemoteWebDriver driver) {
        if (driver == null) {
            return null;
        }

        try {
            // Unknown executor types make getURLFromCommandExecutor throw; the catch below turns
            // that into a null result. Because it catches Exception, an Error is not caught and
            // still propagates.
            URL hubUrl = SeleniumMethodUtils.getURLFromCommandExecutor(driver.getCommandExecutor());
            if (hubUrl == null) {
                return null;
            }
            return hubUrl.toString();
        } catch (Exception e) {
            logger.debug("getRemoteHubURLFromDriver: Failed to get URL from command executor");
        }

        return null;
    }

    /**
     * Add annotation to BrowserStack Hub via JS API on RemoteWebDriver
     */
    @Measured(event = Events.SDK_AUTOMATE_SESSION_ANNOTATION, stage = Stage.SINGLE)
    public static void annotateTest(final String data, final String level, final Object driver) {
        // Public entry that delegates to annotate, which casts the object to JavascriptExecutor; a
        // driver that cannot run scripts only causes a debug log.
        annotate(data, level, driver);
    }

    public static void setOptimalHub(Capabilities capabilities) {
        try {
            String hubUrl = null;
            Object hubUrlCapability = capabilities.getCapability("optimalHubUrl");
            if (hubUrlCapability != null) {
                // A capability value that is not a String fails this cast; the catch below logs it
                // and leaves the hub setting unchanged.
                hubUrl = (String) hubUrlCapability;
                logger.debug(String.format("OPTIMAL HUB IS: %s", hubUrl));
                UtilityMethods.setHubUrl("https://" + hubUrl + "/wd/hub");
                UtilityMethods.setOptimalHubFlag("true");
            } else {
                logger.debug("OPTIMAL HUB NOT FOUND");
            }
        } catch (Throwable t) {
            logger.debug(String.format("ERROR IN SETTING OPTIMAL HUB FROM RESPONSE - %s", t));
        }
    }

    /**
     * Mark Session Name In Browserstack Hub With REST API
     */
    public static void markSessionNameRestApi(String sessionId, String sessionName, Object... args) {
        try {
            logger.info("Session Name ID status marking: {}", sessionId);
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            // Returns without any request when the config is missing or session naming is switched
            // off.
            if (config == null || config.getTestContextOptions().isSkipSessionName()) {
                return;
            }

            // An optional first extra argument, if non-null and Boolean, forces app or non-app
            // routing; otherwise the session counts as an app session only when the app options
            // contain an "app" key.
            boolean isApp = (args.length > 0 && args[0] != null) ? ((boolean) args[0]) : (config.getAppOptions() != null && config.getAppOptions().containsKey("app"));
            String authCredential = Credentials.basic(config.getUserName(), config.getAccessKey());

            // The relative path carries the session id, for example id X gives
            // automate/sessions/X.json; the helper chosen turns it into the full endpoint.
            String url = isApp ?
                    APIUtilityMethods.getAppAutomateSessionNameAPIUrl(String.format("app-automate/sessions/%s.json", sessionId)) :
                    APIUtilityMethods.getAutomateSessionNameAPIUrl(String.format("automate/sessions/%s.json", sessionId));

            MediaType mediaType = MediaType.parse("application/json");
            // The client comes with the configured proxy settings, so requests follow the same
            // proxy as the rest of the SDK.
            OkHttpClient okHttpClient = FunnelInstrumentation.getHttpClient(config.getProxySettings());

            JSONObject payload = new JSONObject();
            payload.put("name", sessionName);

            RequestBody body = RequestBody.create(mediaType, payload.toJSONString());

            Request request = new Request.Builder()
                    .addHeader("Authorization", authCredential)
                    .addHeader("Content-type", "application/json")
                    .put(body)
                    .url(url)
                    .build();

            // try-with-resources closes the response; the body is read only once, for logging, and
            // a failed call is logged without reaching the outer catch.
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.body() != null) {
                    logger.debug("API Call response - {}", response.body().string());
                }
                logger.debug("Done for sessionid " + sessionId);
            } catch (Throwable t) {
                logger.debug(String.format("Execute Rest API call failed - %s", t));
            }
        } catch (Throwable t) {
            logger.error(String.format("Mark Session Name using Rest API failed - %s", t));

        }
    }

    /**
     * Mark Session Status In Browserstack Hub With REST API
     *
     * @param reason
     * @param status
     */
    public static void markSessionStatusRestApi(String sessionId, String reason, String status, Object... args) {
        try {
            logger.info("Session ID status marking: {}", sessionId);
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            if (config == null || config.shouldSkipSessionStatus()) {
                return;
            }
            // Same routing rule as markSessionNameRestApi: an explicit Boolean first extra
            // argument wins; otherwise the "app" key in the app options decides.
            boolean isApp = (args.length > 0 && args[0] != null) ? ((boolean) args[0]) : (config.getAppOptions() != null && config.getAppOptions().containsKey("app"));
            String authCredential = Credentials.basic(config.getUserName(), config.getAccessKey());

            String url = isApp ?
                    APIUtilityMethods.getAppAutomateSessionStatusAPIUrl(String.format("app-automate/sessions/%s.json", sessionId)) :
                    APIUtilityMethods.getAutomateSessionStatusAPIUrl(String.format("automate/sessions/%s.json", sessionId));

            MediaType mediaType = MediaType.parse("application/json");
            OkHttpClient okHttpClient = FunnelInstrumentation.getHttpClient(config.getProxySettings());

            JSONObject payload = new JSONObject();
            // Status and reason travel together in one JSON body; a null reason is passed to the
            // JSON object as is.
            payload.put("status", status);
            payload.put("reason", reason);

            RequestBody body = RequestBody.create(mediaType, payload.toJSONString());

            Request request = new Request.Builder()
                    .addHeader("Authorization", authCredential)
                    .addHeader("Content-type", "application/json")
                    .put(body)
                    .url(url)
                    .build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.body() != null) {
                    logger.debug(String.format("API Call response - %s", response.body().string()));
                }
            } catch (Throwable t) {
                logger.debug(String.format("Execute Rest API call failed - %s", t));
            }
        } catch (Throwable t) {
            logger.error(String.format("Mark Session Status using Rest API failed - %s", t));
        }
    }

    /**
     * Mark Session Status In Browserstack Hub With REST API
     */
    public static void markSessionStatusRestApi(TestNgCurrentRemoteWebdriver currRemoteWebDriver) {
        if (currRemoteWebDriver != null) {
            // Reads the status and error list that setScenarioStatus stored on this tracked
            // driver.
            String sessionId = currRemoteWebDriver.getSessionId();
            
            // Only proceed if status is not null
            String status = currRemoteWebDriver.getSessionStatus();
            // Treats null, empty and the literal text "null" alike, so no request is made for a
            // session whose result was never recorded.
            if (status == null || status.isEmpty() || status.equalsIgnoreCase("null")) {
                logger.debug("Skipping markSessionStatusRestApi - status is null for session: {}", sessionId);
                return;
            }
            
            logger.info("Session ID status marking: {}", sessionId);
            markSessionStatusRestApi(
                    sessionId,
                    currRemoteWebDriver.getSessionErrorMessage() != null ?
                            StringUtils.join(currRemoteWebDriver.getSessionErrorMessage(),"|") : "",
                    status);
        }
    }

    public static String getCurrentRunningSessionName() {
        // The thread id is cast to int to match the keys used when names are stored and removed,
        // as setSessionName does below.
        int threadId = (int) Thread.currentThread().getId();
        // Lookup order: the name stored for this thread, then the static Cucumber driver's name,
        // then the current scenario name.
        String httpSessionName = BrowserStackDriverMap.getSessionName(threadId);
        if(UtilityMethods.isNullOrEmpty(httpSessionName)){
            TestNgCurrentRemoteWebdriver currentDriver = BrowserStackDriverMap.getTestNGCucumberStaticDriver((int) Thread.currentThread().getId());
            // A static driver may not be registered for this thread; the name then stays empty.
            if (currentDriver != null) {
                httpSessionName = currentDriver.getSessionName();
            }
        }
        CucumberContainer testData = CurrentCucumberDataMap.currentCucumberTestData.get();

        // The scenario name is used only when no name was found, the configured framework contains
        // "cucumber", and this thread has Cucumber test data.
        if(UtilityMethods.isNullOrEmpty(httpSessionName) &&
          config.getFramework() != null &&
          config.getFramework().contains("cucumber") &&
          testData != null){
               return testData.getScenarioName();
        }
        return httpSessionName;
    }

    public static RemoteWebDriver castToRemoteDriver(Object driver) {
        // Null or any non-remote driver yields null instead of throwing.
        return driver instanceof RemoteWebDriver ? (RemoteWebDriver) driver : null;
    }

    public static boolean isSDKEnabled(Capabilities capabilities) {
        // Null capabilities count as enabled; otherwise the "sdkDriverHandling" capability is
        // handed to isTrue with true as its second argument.
        if (capabilities != null) {
            Object sdkDriverEnabled = capabilities.getCapability("sdkDriverHandling");
            return UtilityMethods.isTrue(sdkDriverEnabled, true);
        }
        return true;
    }

    public static Boolean isW3CEnabled(String seleniumVersion, Capabilities caps) {
        boolean isW3Cenabled = true;

        // Versions the helper ranks below 3.4.0 never use W3C, and those ranked above 4.9.0 always
        // do; only the range between looks at capabilities, which must then be non-null.
        if (UtilityMethods.isComparableVersionSmall(seleniumVersion, "3.4.0")) {
            isW3Cenabled = false;
        } else if (UtilityMethods.isComparableVersionLarge(seleniumVersion, "4.9.0")) {
            isW3Cenabled = true;
        } else {
            // A "bstack:options" block in the capabilities marks the session as W3C by itself.
            Map<?, ?> bstackOptions = (Map<?, ?>) caps.getCapability("bstack:options");
            if (bstackOptions != null) {
                isW3Cenabled = true;
            } else {
                Object snakeCaseValue = caps.getCapability("browserstack.use_w3c");
                Object camelCaseValue = caps.getCapability("browserstack.useW3C");
                // At least one legacy key must be present, and both values must pass isTrue with
                // default true. For example, a version between the limits with neither key set,
                // and no options block, gives false.
                if (!(snakeCaseValue == null && camelCaseValue == null) && UtilityMethods.isTrue(camelCaseValue, true) && UtilityMethods.isTrue(snakeCaseValue, true)) {
                    isW3Cenabled = true;
                } else {
                    isW3Cenabled = false;
                }
            }
        }
        return isW3Cenabled;
    }

    /**
     * Quit WebDriver gracefully
     */
    public static void quitWebDriver(Object webDriver) {
        String instanceName = UtilityMethods.getCurrentInstanceName();
        logger.debug("quitWebDriver: [Instance: {}] Starting quit process for webDriver: {}", 
                instanceName, webDriver != null ? webDriver.getClass().getSimpleName() : "null");
        
        try {
            if (webDriver == null) {
                logger.debug("quitWebDriver: [Instance: {}] WebDriver is null, skipping quit operation", instanceName);
                return;
            }
            
            // A driver that is not a RemoteWebDriver throws ClassCastException here; the outer
            // catch logs it as an error.
            RemoteWebDriver remoteWebDriver = (RemoteWebDriver) webDriver;
            logger.debug("quitWebDriver: [Instance: {}] Cast to RemoteWebDriver successful, checking Playwright status...", instanceName);
            
            // Under Playwright the driver is never quit here, whatever its state.
            if (!UtilityMethods.isPlaywright() && remoteWebDriver != null) {
                logger.debug("quitWebDriver: [Instance: {}] Not Playwright, proceeding with quit operation", instanceName);
                
                try { 
                    logger.debug("quitWebDriver: [Instance: {}] Checking session ID validity...", instanceName);
                    // A null session id means the driver was already closed, so quit is not called
                    // a second time; an exception while reading it is logged and quit is skipped.
                    SessionId sessionId = remoteWebDriver.getSessionId();
                    
                    if (sessionId != null) {
                        logger.debug("quitWebDriver: [Instance: {}] Session ID is valid ({}), calling quit()", instanceName, sessionId);
                        remoteWebDriver.quit();
                        logger.debug("quitWebDriver: [Instance: {}] Successfully quit WebDriver", instanceName);
                    } else {
                        logger.debug("quitWebDriver: [Instance: {}] Session ID is null, WebDriver already closed or invalid - skipping quit", instanceName);
                    }
                } catch (Exception e) {
                    logger.debug("quitWebDriver: [Instance: {}] Cannot get session ID (WebDriver in invalid state), skipping quit: {}", instanceName, e.getMessage());
                }
            } else {
                logger.debug("quitWebDriver: [Instance: {}] Skipping quit - either Playwright ({}) or remoteWebDriver is null ({})", 
                        instanceName, UtilityMethods.isPlaywright(), remoteWebDriver == null);
            }
        } catch (Throwable t) {
            logger.error("quitWebDriver: [Instance: {}] Error while quitting webdriver", instanceName, t);
        }
        // Runs on every path except the early null return, which leaves from inside the try first.
        logger.debug("quitWebDriver: [Instance: {}] Quit process completed", instanceName);
    }

    private static final void setSessionName(final String sessionName, WebDriver driver) {
        // The skip-session-name setting wins before any liveness check or script call.
        if (BrowserStackConfig.getInstance().getTestContextOptions().isSkipSessionName()) {
            return;
        }
        if (isDriverAlive(driver)) {
            try {
                JavascriptExecutor jsExec = (JavascriptExecutor) driver;
                JSONObject execObject = new JSONObject();
                JSONObject args = new JSONObject();
                args.put("name", sessionName);
                execObject.put("action", "setSessionName");
                execObject.put("arguments", args);
                // The hub reads the text after the "browserstack_executor: " prefix as a JSON
                // command whose action and arguments it handles.
                jsExec.executeScript(String.format("browserstack_executor: %s", execObject));
                int currentThreadId = (int) Thread.currentThread().getId();
                // On success the name stored for this thread is removed, so
                // getCurrentRunningSessionName no longer finds it for this thread.
                BrowserStackDriverMap.removeFromSessionNameMap(currentThreadId);
            } catch (Throwable t) {
                logger.debug(String.format("Mark Session Name failed - %s", t));
            }
        }
    }

    private static final void setSessionStatus(String status, final String reason, WebDriver driver) {
        // Uses the cached config field read at class load rather than a fresh getInstance call.
        if (config.shouldSkipSessionStatus()) {
            return;
        }

        // Skip if status is null to avoid sending null status to BrowserStack
        if (status == null || status.equalsIgnoreCase("null")) {
            logger.debug("Skipping markSessionStatus call - status is null for session: {}", 
                driver instanceof RemoteWebDriver ? ((RemoteWebDriver) driver).getSessionId() : "unknown");
            return;
        }

        // A dead or non-remote driver is silently skipped, so the status is not sent by this path.
        if (isDriverAlive(driver)) {
            try {
                JavascriptExecutor jsExec = (JavascriptExecutor) driver;
                JSONObject execObject = new JSONObject();
                JSONObject args = new JSONObject();
                args.put("status", status);
                args.put("reason", reason);
                execObject.put("action", "setSessionStatus");
                execObject.put("arguments", args);
                jsExec.executeScript(String.format("browserstack_executor: %s", execObject));

            } catch (Throwable t) {
                logger.debug(String.format("Mark Session Status failed - %s", UtilityMethods.getStackTraceAsString(t)));
            }
        }
    }

    private static final void annotate(final String data, final String level, final Object driver) {
        try {
            // The start mark is placed before the script call; the matching end is recorded only
            // when executeScript returns normally, so a failed annotation leaves no end mark.
            PerformanceTester.mark(Events.SDK_CLI_O11Y_SYNC.toString() + ":start");
            // Unlike setSessionName and setSessionStatus, no liveness check runs here; a dead
            // session or an object that cannot run scripts throws and is only logged at debug
            // level.
            JavascriptExecutor jsExec = (JavascriptExecutor) driver;
            JSONObject execObject = new JSONObject();
            JSONObject args = new JSONObject();
            args.put("data", data);
            args.put("level", level);
            execObject.put("action", "annotate");
            execObject.put("arguments", args);
            jsExec.executeScript(String.format("browserstack_executor: %s", execObject));
            PerformanceTester.end(Events.SDK_CLI_O11Y_SYNC.toString(), Events.SDK_CLI_O11Y_SYNC + ":start", Events.SDK_CLI_O11Y_SYNC + ":end", true, null, null, null, null);

        } catch (Throwable t) {
            logger.debug(String.format("Annotate test failed - %s", UtilityMethods.getStackTraceAsString(t)));
        }
    }

    /**
     * Because generics are erased, the cast to T is unchecked and the original throwable leaves
     * unchanged even when it is checked; the declared return type lets callers write throw
     * sneakyRethrow(t) and the compiler accepts it.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }
}
