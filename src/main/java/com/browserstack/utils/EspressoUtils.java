/*
 * Bridges an Espresso (Android instrumentation) test run to the test-reporting and app
 * accessibility services through shared static state. espressoExecutionStart runs once per
 * process: it loads device-side support data into the config singleton, records framework, project
 * and class-to-file settings, and sends a BuildUpdate event. Per-test code then calls
 * setParamsForAndroid, which uses the stored class-to-file map, worktree directory and session id
 * to fill each event's paths and session test id. Accessibility scans are triggered per Espresso
 * action or Compose action and are sent to a terminal host. espressoExecutionFinished tears down
 * request batching at the end.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.accessibility.AccessibilityUtils;
import com.browserstack.accessibility.Context;
import com.browserstack.config.BrowserStackConfig;
import com.browserstack.cucumberListeners.v4.cucumberModel.FeatureDetail;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.Config;
import com.browserstack.testOps.EventData;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.TestData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;

public class EspressoUtils {
    /**
     * Stays null until espressoExecutionStart assigns it, so log calls made before that are
     * silently dropped.
     */
    private static Logger logger = null;
    private static final Config testOpsConfig = Config.getInstance();


    /**
     * Raw JSON text of the class-name-to-file-path argument, kept as received even if parsing it
     * fails.
     */
    private static String classNameFilePathString = null;
    /**
     * Starts as an empty object so lookups in setParamsForAndroid return the default "" when no
     * map was passed or parsing failed.
     */
    private static JSONObject classNameFilePathMap = new JSONObject();
    /**
     * Guards espressoExecutionStart so that repeated calls after the first return at once and
     * leave the stored state untouched.
     */
    private static boolean espressoExecutionStarted = false;
    /**
     * Filled by parseVersionControlInfo; when it stays empty, relative paths are cut against
     * projectDirectoryAbsolutePath instead.
     */
    private static String worktreeGitDir = "";

    private static String projectDirectoryAbsolutePath = "";

    public static boolean isCucumber = false;

    public static boolean isIsCucumber() {
        return isCucumber;
    }

    /**
     * The value must be a String; Boolean.valueOf yields true only for "true" in any letter case,
     * so a missing key or text such as "yes" gives false.
     */
    public static void setIsCucumber(HashMap<String, Object> args) {
        isCucumber = Boolean.valueOf((String) args.getOrDefault("isCucumber", "false"));
    }

    public static String getClassNameFilePathString() {
        return classNameFilePathString;
    }

    public static String getWorktreeGitDir() {
        return worktreeGitDir;
    }

    /**
     * Maps a level name to the matching logger method; any unrecognised level, such as "fatal", is
     * logged at info. Does nothing while the logger is still null.
     */
    public static void log(String level, String message) {
        if (logger == null) return;
        switch (level) {
            case "info":
                logger.info(message);
                break;
            case "debug":
                logger.debug(message);
                break;
            case "warn":
                logger.warn(message);
                break;
            case "error":
                logger.error(message);
                break;
            case "trace":
                logger.trace(message);
                break;
            default:
                logger.info(message);
                break;
        }
    }

    /**
     * Setup order matters here: the support data map must be loaded before the token and build id
     * are read from it, and framework name and version must be stored before getFrameworkDetails
     * reads them back for the build update.
     */
    public static void espressoExecutionStart(HashMap<String, Object> args) {
        // Makes the method idempotent: only the first call sets the flag and proceeds.
        if (espressoExecutionStarted) return;
        espressoExecutionStarted = true;
        System.setProperty("IS_ANDROID_SESSION", "true");
        // The logger is created before the first log call, so this run's messages are actually
        // emitted.
        logger = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);
        log("info", "Espresso Execution Started");

        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // Reads a JSON file of string pairs from a fixed on-device path. Any failure, including a
        // missing file, is logged, and startup carries on with whatever map the config already
        // holds.
        try {
            String filename = "/data/local/tmp/test_observability.json";
            String content = new String(Files.readAllBytes(Paths.get(filename)), StandardCharsets.UTF_8);
            HashMap<String, String> map = (HashMap<String, String>) new ObjectMapper().readValue(content, HashMap.class);
            BrowserStackConfig.getInstance().setEspressoSupportDataMap(map);
        } catch (Throwable e) {
            String trace = UtilityMethods.getStackTraceAsString(e);
            log("error", "Got exception while setting TEST REPORTING AND ANALYTICS data: " + trace);
        }

        config.setAndroidSession(true);
        setIsCucumber(args);
        config.setEspressoTestRunnerVersion((String) args.getOrDefault("frameworkVersion", ""));
        config.setFramework((String) args.getOrDefault("framework", ""));
        
        HashMap<String, String> espressoObsMap = config.getEspressoSupportDataMap();
        // Keys absent from the support data fall back to "", and test observability counts as
        // disabled unless the value parses as "true".
        testOpsConfig.setAuthToken(espressoObsMap.getOrDefault("testhub_jwt", ""));
        testOpsConfig.setBuildHashedId(espressoObsMap.getOrDefault("testhub_build_hashed_id", ""));
        String testObsEnabled = espressoObsMap.getOrDefault("test_observability", "false");
        config.setTestOpsSession(Boolean.valueOf(testObsEnabled));
        projectDirectoryAbsolutePath = (String) args.getOrDefault("projectDirectoryAbsolutePath", "");
        try {
            // The map is optional; when the key is absent the string stays null and
            // classNameFilePathMap keeps its previous contents.
            classNameFilePathString = (String) args.getOrDefault("classNameFilePathMap", null);
            if (classNameFilePathString != null) {
                classNameFilePathMap = (JSONObject) new JSONParser().parse(classNameFilePathString);
            }
        } catch (Throwable e) {
            String trace = UtilityMethods.getStackTraceAsString(e);
            log("error", "Got exception while starting espresso execution: " + trace);
        }

        // Send build update
        JSONObject misc = new JSONObject();
        misc.put("framework_details", getFrameworkDetails(args));
        // parseVersionControlInfo also sets worktreeGitDir as a side effect, which later path
        // shortening relies on.
        misc.put("version_control", parseVersionControlInfo(args));
        JSONObject buildUpdateEvent = new JSONObject();
        buildUpdateEvent.put("event_type", "BuildUpdate");
        buildUpdateEvent.put("misc", misc);
        Listener.getInstance().onUpdate(buildUpdateEvent);
    }

    /**
     * Calls tearDown on the request batcher only when an instance exists, so finishing does not
     * fail when batching never started.
     */
    public static void espressoExecutionFinished() {
        RequestBatcher requestBatcher = RequestBatcher.getInstance();
        if (requestBatcher != null) requestBatcher.tearDown();
        log("info", "Session finished");
    }

    /**
     * Builds a lowercase hex string two characters per digest byte, so the 16-byte MD5 becomes 32
     * characters. %02x turns a byte of -1 into "ff" and 5 into "05". Any exception is logged, and
     * the method then returns "".
     */
    private static String computeMd5Sum(String input) {
        log("info", "Getting MD5Sum for: " + input);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes without an argument uses the platform default charset, so non-ASCII names
            // hash according to that encoding.
            md.update(input.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable e) {
            String trace = UtilityMethods.getStackTraceAsString(e);
            log("error", "Got exception while getting MD5Sum: " + trace);
        }
        return "";
    }

    /**
     * Strips the base directory by plain text replacement of every occurrence. Example: base
     * "/home/u/proj" and "/home/u/proj/app/src/FooTest.java" gives "/app/src/FooTest.java", with
     * the leading slash kept. An empty base leaves the path unchanged.
     */
    public static String getRelativeFilePathFromAbsolutePath(String absolutePath) {
        String basePath = getWorktreeGitDir();
        if (UtilityMethods.isNullOrEmpty(getWorktreeGitDir())){
            basePath = projectDirectoryAbsolutePath;
        }
        return absolutePath.replace(basePath, "");
    }

    // The session test id is the rails session id followed by the first 8 hex chars of the name's MD5
    public static void setTestIdInMeta(String name, BrowserStackConfig browserStackConfig, EventData eventData) {
        // Only test events get a session test id; hooks and other event kinds pass through with
        // their meta untouched.
        if (!(eventData instanceof TestData)) {
            return;
        }
        String uniqueID = computeMd5Sum(name);
        String sessionTestId = browserStackConfig.getEspressoSupportDataMap().getOrDefault("rails_session_id", "");
        // With rails_session_id "abc" and a digest beginning "1a2b3c4d…", the id becomes
        // "abc1a2b3c4d". The same name always yields the same suffix within a session.
        sessionTestId += uniqueID.substring(0,8);
        // Copies any existing meta into a fresh object before adding the key, then sets that
        // object back on the event.
        JSONObject updatedMeta = (eventData.getMeta() != null) ? new JSONObject(eventData.getMeta()) : new JSONObject();
        updatedMeta.put("session_test_id", sessionTestId);
        eventData.setMeta(updatedMeta);
    }

    /**
     * Cucumber variant: the event's absolute path is the feature file path, and the hashed name is
     * "featureName#scenarioName". It checks the global config singleton rather than the passed
     * config to decide whether this is an Android session.
     */
    public static void setParamsForAndroid(String featureName, FeatureDetail featureDetail, EventData eventData, BrowserStackConfig browserStackConfig) {
        if (!BrowserStackConfig.getInstance().getAndroidSession()) return;
        eventData.setAbsolutePath(featureDetail.getFeaturePath());
        String name = String.format("%s#%s", featureDetail.getName(), featureName);
        setTestIdInMeta(name, browserStackConfig, eventData);
        return;
    }

    /**
     * JUnit-style variant: looks up the class's source file in the map received at startup.
     * Example: with no entry for "com.x.FooTest", the absolute path is "" and the file path
     * becomes "com/x/FooTest", with no extension. With an entry, the worktree or project prefix is
     * removed instead.
     */
    public static void setParamsForAndroid(String testClassName, String testMethodName, EventData eventData, BrowserStackConfig browserStackConfig) {
        if (!browserStackConfig.getAndroidSession()) return;
        String absoluteFilePath = (String) classNameFilePathMap.getOrDefault(testClassName, "");
        eventData.setAbsolutePath(absoluteFilePath);
        String filePath;
        if (UtilityMethods.isNullOrEmpty(absoluteFilePath)) {
            filePath = testClassName.replace(".", "/");
        } else {
            filePath = getRelativeFilePathFromAbsolutePath(absoluteFilePath);
        }
        eventData.setFilePath(filePath);
        // The hash input joins class and method with '#', so two methods of the same class get
        // different session test ids.
        String name = String.format("%s#%s", testClassName, testMethodName);
        setTestIdInMeta(name, browserStackConfig, eventData);
    }

    /**
     * Reports a cloud session for a test run uuid by wrapping device and session details from the
     * support data map under test_run.integrations. Nothing is sent when the config is not marked
     * as an Android session. Every missing support key becomes "".
     */
    public static void sendCBTEventData(String sessionId, BrowserStackConfig browserStackConfig) {
        log("info", "CBT Session created for uuid " + sessionId + " isAndroidSession: " + browserStackConfig.getAndroidSession());
        if (!browserStackConfig.getAndroidSession()) {
            log("info", "Not sending CBT from Espresso as AndroidSession is " + browserStackConfig.getAndroidSession());
            return;
        }
        JSONObject cbtData = new JSONObject();
        HashMap<String, String> espressoObsMap = browserStackConfig.getEspressoSupportDataMap();

        JSONObject capabilities = new JSONObject();
        capabilities.put("deviceName", espressoObsMap.getOrDefault("device_name", ""));
        cbtData.put("capabilities", capabilities);
        cbtData.put("session_id", espressoObsMap.getOrDefault("rails_session_id", ""));
        cbtData.put("platform", "android");
        cbtData.put("platform_version", espressoObsMap.getOrDefault("device_version", ""));
        cbtData.put("product", "app-automate");
        cbtData.put("s3_bucket", espressoObsMap.getOrDefault("rails_s3_bucket", ""));
        cbtData.put("s3_region", espressoObsMap.getOrDefault("rails_s3_region", ""));
        cbtData.put("rails_build_id", espressoObsMap.getOrDefault("rails_build_id", ""));

        JSONObject integrations = new JSONObject();
        integrations.put("browserstack", cbtData);
        JSONObject testRunObj = new JSONObject();
        testRunObj.put("integrations", integrations);
        testRunObj.put("uuid", sessionId);
        JSONObject cbtSessionCreatedEvent = new JSONObject();
        cbtSessionCreatedEvent.put("event_type", "CBTSessionCreated");
        cbtSessionCreatedEvent.put("test_run", testRunObj);
        Listener.getInstance().cbtSessionCreated(cbtSessionCreatedEvent);
    }

    /**
     * The framework name and version come from the config set during startup, while sdkVersion is
     * taken straight from the arguments. testFramework is always an empty object here.
     */
    private static JSONObject getFrameworkDetails(HashMap<String, Object> args) {
        log("info", "Getting framework details");
        String sdkVersion = (String) args.getOrDefault("sdkVersion", "");
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        JSONObject frameworkDetails = new JSONObject();
        frameworkDetails.put("frameworkName", config.getFramework());
        frameworkDetails.put("frameworkVersion", config.getEspressoTestRunnerVersion());
        frameworkDetails.put("sdkVersion", sdkVersion);
        frameworkDetails.put("language", "java");
        frameworkDetails.put("testFramework", new JSONObject());
        log("info", "Framework details: " + frameworkDetails.toString());
        return frameworkDetails;
    }

    /**
     * A missing argument defaults to "{}", which parses to an empty object and leaves
     * worktreeGitDir as "". If parsing or the cast fails, the error is logged at debug level and
     * the empty object created above is returned. The logger is used directly because only
     * espressoExecutionStart calls this method, after it has assigned the logger.
     */
    private static JSONObject parseVersionControlInfo(HashMap<String, Object> args) {
        log("info", "Getting version control info");
        JSONObject versionControlInfo = new JSONObject();
        try {
            String versionControlRaw = (String) args.getOrDefault("versionControlInfo", "{}");
            versionControlInfo = (JSONObject) (new JSONParser()).parse(versionControlRaw);
            worktreeGitDir = (String) versionControlInfo.getOrDefault("worktree_git_dir", "");
        } catch (Throwable e) {
            logger.debug("Error getting version control info", e);
        }
        return versionControlInfo;
    }

    public static String getVersionControlDataString(String dir)
    {
        // The working directory is published as a system property before the git lookup runs.
        System.setProperty("ANDROID_CURRENT_WORKING_DIR", dir);
        String vcsDataString = "";
        String gitInfoGot = UtilityMethods.getGitInfo().toString();
        // getGitInfo is called a second time when the first result is not empty. In either case
        // the method returns JSON text, with "{}" when no git data is found.
        JSONObject jsonObj = gitInfoGot.equals("{}") ? null :  UtilityMethods.getGitInfo();
        if (jsonObj != null) {
            vcsDataString = jsonObj.toString();
        } else {
            vcsDataString = (new JSONObject()).toString();
        }
        return vcsDataString;
    }

    /**
     * Sends one async accessibility scan request for the current thread's test to the terminal
     * host. params is the payload actually sent; body mirrors it only for logging. Every failure,
     * including a non-200 status or a null response, is logged and never thrown to the test.
     */
    public static void performEspressoAppA11yScan(String action) {
        Response response;
        try {

            log("info", "Starting Espresso accessibility scan for command: " + action);

            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            HashMap<String, String> params = new HashMap<>();
            params.put("async_mode", "true");
            params.put("test_uuid", CurrentTestMap.getTestForCurrentThread());
            params.put("build_uuid", testOpsConfig.getBuildHashedId());
            params.put("command_name",action);
            params.put("th_auth_token", browserStackConfig.getEspressoTestHubJWTToken());
            params.put("auth_token", browserStackConfig.getEspressoAppA11yToken());

            // The scan timestamp is epoch milliseconds taken at the moment the request is built,
            // sent as a string.
            String scanTimestamp = String.valueOf(Instant.now().toEpochMilli());
            params.put("scan_timestamp",scanTimestamp);
            params.put("device", browserStackConfig.getEspressoSupportDataMap().getOrDefault("device_id", ""));

            String currentHookUuid = CurrentTestMap.getHookForCurrentThread();
            // A hook uuid counts only when it is non-null, non-empty and not the literal text
            // "null", so an id stored as that text is not sent as a hook id.
            boolean hookExists = (currentHookUuid != null && !currentHookUuid.isEmpty() && !"null".equals(currentHookUuid));

            if (hookExists) {
                params.put("hook_run_uuid", currentHookUuid);
            }

            browserstack.shaded.org.json.JSONObject body = new browserstack.shaded.org.json.JSONObject();
            body.put("action","appAllyScan");
            browserstack.shaded.org.json.JSONObject arguments_to_send = new browserstack.shaded.org.json.JSONObject();
            arguments_to_send.put("thJwtToken",params.get("th_auth_token"));
            arguments_to_send.put("thTestRunUuid",params.get("test_uuid"));
            arguments_to_send.put("authHeader",params.get("auth_token"));
            arguments_to_send.put("method",action);
            arguments_to_send.put("thBuildUuid",params.get("build_uuid"));
            if(hookExists) {
                arguments_to_send.put("thHookRunUuid",currentHookUuid);
            }
            body.put("arguments",arguments_to_send);
            // Logged as a one-element array string; for the action "click" this renders as
            // "[click]".
            String[] args= new String[1];
            args[0] = action;
            body.put("args", Arrays.toString(args));

            // The body is only logged, so its tokens are masked
            if (arguments_to_send.has("thJwtToken")) {
                arguments_to_send.put("thJwtToken", "[REDACTED]");
            }
            if (arguments_to_send.has("authHeader")) {
                arguments_to_send.put("authHeader", "[REDACTED]");
            }
            log("info", "Performing a scan with arguments: " + body);
            response = AccessibilityUtilityMethods.requestToTerminalForEspressoA11yScan(params,browserStackConfig.getEspressoAppA11yTerminalHostIP());

            if (response != null) {
                String responseBody = "";
                // The body is read once into a string so it can appear in both the success and the
                // error log lines.
                if (response.body() != null) {
                    responseBody = response.body().string();
                }
                if (response.code() == 200) {
                    log("info", "Espresso accessibility scan request sent successfully: " + responseBody);
                } else {
                    log("error", "Error while performing espresso accessibility scan request. Status Code: " + response.code() + ", Response: " + responseBody);
                }
            } else {
                log("error", "Null response received from espresso accessibility scan request.");
            }
        } catch (Throwable e) {
            log("error", "Error in performing scan - espresso app accessibility - " + e);
        }
    }

    /**
     * Scans only when enterComposeAction reports that it opened a scope on this call; if it
     * returns false or throws, the method returns without scanning. Callers pair this with
     * onComposeActionEnd, which exits the scope.
     */
    public static void onComposeActionStart(String actionName) {
        boolean opened = false;
        try {
            opened = Context.getContext().enterComposeAction();
        } catch (Throwable e) {
            log("debug", "Could not open Compose action scope for " + actionName + " - " + e);
            return;
        }
        if (!opened) {
            return;
        }

        try {
            // Null safety
            if (actionName == null || actionName.isEmpty()) {
                return;
            }

            log("debug", "Compose action '" + actionName + "' - evaluating App A11y scan");
            AccessibilityUtils.performEspressoAppAccessibilityScan(actionName);
        } catch (Throwable e) {
            log("error", "Error in Compose App A11y scan for " + actionName + " - " + e);
        }
    }

    /**
     * Errors while exiting the scope are logged and swallowed, so the test action that triggered
     * it is not failed.
     */
    public static void onComposeActionEnd() {
        try {
            Context.getContext().exitComposeAction();
        } catch (Throwable e) {
            log("error", "Error closing Compose action scope - " + e);
        }
    }

    /**
     * Decides whether an Espresso ViewAction class should trigger a scan by matching its fully
     * qualified name, ignoring case, against the ActionClass field of a built-in command table.
     * The first match triggers a scan under the table's short name and stops the search. A class
     * not in the table, or a null action, causes no scan.
     */
    public static void performConditionalEspressoAppA11yScan(String action) {
        log("info", "Checking if scan needs to be performed for action class: " + action);
        // The table is parsed again on every call. Entries pair a short command name with the
        // action class that performs it.
        browserstack.shaded.org.json.JSONObject a11yFramesJson = new browserstack.shaded.org.json.JSONObject("{ \"commands\": [  { \"name\": \"click\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.GeneralClickAction\", \"method\": \"perform\" },  { \"name\": \"click\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.ClickAction\", \"method\": \"perform\" },  { \"name\": \"longClick\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.LongClickAction\", \"method\": \"perform\" },  { \"name\": \"typeText\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.TypeTextAction\", \"method\": \"perform\" },  { \"name\": \"replaceText\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.ReplaceTextAction\", \"method\": \"perform\" },  { \"name\": \"clearText\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.ClearTextAction\", \"method\": \"perform\" },  { \"name\": \"pressKey\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.EspressoKeyAction\", \"method\": \"perform\" },  { \"name\": \"swipeLeft\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.GeneralSwipeAction\", \"method\": \"perform\" },  { \"name\": \"scrollTo\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.ScrollToAction\", \"method\": \"perform\" },  { \"name\": \"closeSoftKeyboard\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.CloseKeyboardAction\", \"method\": \"perform\" },  { \"name\": \"pressBack\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.PressBackAction\", \"method\": \"perform\" },  { \"name\": \"pressMenuKey\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.PressMenuKeyAction\", \"method\": \"perform\" },  { \"name\": \"pressImeActionButton\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.PressImeActionButtonAction\", \"method\": \"perform\" },  { \"name\": \"accessibilityFocus\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.AccessibilityFocusAction\", \"method\": \"perform\" },  { \"name\": \"accessibilityClick\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.AccessibilityClickAction\", \"method\": \"perform\" },  { \"name\": \"doubleClick\", \"library\": \"espresso-core\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.action.DoubleClickAction\", \"method\": \"perform\" },  { \"name\": \"pressAndHold\", \"library\": \"espresso-contrib\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.contrib.AccessibilityPressAndHoldAction\", \"method\": \"perform\" },  { \"name\": \"actionOnItem\", \"library\": \"espresso-contrib\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.contrib.AdapterViewProtocol$ActionOnItem\", \"method\": \"perform\" },  { \"name\": \"actionOnItemAtPosition\", \"library\": \"espresso-contrib\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.contrib.RecyclerViewActions$ActionOnItemAtPositionViewAction\", \"method\": \"perform\" },  { \"name\": \"clickChildViewWithId\", \"library\": \"custom\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"your.package.ClickChildViewWithIdAction\", \"method\": \"perform\" },  { \"name\": \"pinchIn\", \"library\": \"espresso-contrib\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.contrib.PinchInAction\", \"method\": \"perform\" },  { \"name\": \"pinchOut\", \"library\": \"espresso-contrib\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.contrib.PinchOutAction\", \"method\": \"perform\" },  { \"name\": \"dragAndDrop\", \"library\": \"espresso-contrib\", \"module\": \"androidx.test.espresso.ViewInteraction\", \"ActionClass\": \"androidx.test.espresso.contrib.GeneralDragAction\", \"method\": \"perform\" }] }");
        JSONArray commands = a11yFramesJson.getJSONArray("commands");

        for (Object commandObj : commands) {
            log("info", "Checking command: " + commandObj.toString());

            browserstack.shaded.org.json.JSONObject command = (browserstack.shaded.org.json.JSONObject) commandObj;
            String commandActionClass  = (String) command.get("ActionClass");
            // Example: "androidx.test.espresso.action.ClickAction" matches the second entry and
            // scans as "click"; GeneralClickAction also maps to "click", so both classes produce
            // the same scan name.
            if (commandActionClass.equalsIgnoreCase(action)) {
                log("info", "Match found. Performing scan for command: " + command.get("name"));
                AccessibilityUtils.performEspressoAppAccessibilityScan((String) command.get("name"));
                return;
            }
        }
    }

}
