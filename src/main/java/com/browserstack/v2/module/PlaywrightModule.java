/*
 * Connects Playwright runs to BrowserStack session reporting through observers that the
 * constructor registers on automation and test framework events. Before a browser launches, it
 * asks the CLI service for driver capabilities and a hub URL. After a page is created, it stores
 * the page as the instance's driver, records hub and capability state, and recovers the session id
 * when none is known yet. Dispatched messages supply the session id, and step results are
 * accumulated in the test's state and annotated on the session. Before the page closes, the
 * session name and final status are marked. The callbacks share data only through
 * AutomationFramework and TestFramework state and the tracked instance.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.playwright.PlaywrightUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.PlaywrightInstance;
import com.browserstack.v2.instance.TestFrameworkInstance;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaywrightModule extends BaseModule {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightModule.class);
    public static String MODULE_NAME = PlaywrightModule.class.getSimpleName();
    public static String KEY_REGISTER_INIT = "register_init";
    public static String KEY_REGISTER_START = "register_start";
    public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";
    public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS = "non_browserstack_automation_sessions";
    public static String KEY_CBT_SESSION_CREATED = "cbt_session_created";
    public static String KEY_BROWSERS = "test_browsers";
    public static String KEY_TEST_SESSIONS = "test_sessions";
    public static String KEY_CBT_SESSION_NAME = "cbt_session_name";
    public static String KEY_CBT_SESSION_STATUS = "cbt_session_status";

    /**
     * Each callback that acts first checks that its instance is a PlaywrightInstance, so these
     * observers do nothing for other automation frameworks.
     */
    public PlaywrightModule(){
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.PRE, this::onBeforeLaunch);
        AutomationFramework.registerObserver(AutomationFrameworkState.CREATE, HookState.POST, this::onAfterPageCreation);
        AutomationFramework.registerObserver(AutomationFrameworkState.DISPATCH, HookState.PRE, this::onMessageDispatch);
        TestFramework.registerObserver(TestFrameworkState.TEST, HookState.PRE, this::onBeforeTest);
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.PRE, this::onBeforeStep);
        TestFramework.registerObserver(TestFrameworkState.STEP, HookState.POST, this::onAfterStep);
        AutomationFramework.registerObserver(AutomationFrameworkState.QUIT, HookState.PRE, this::onBeforePageClose);
    }

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    // Initialize playwright session in bin
    public void onBeforeLaunch(Event event){
        logger.info("onBeforeLaunch: event={}", event.toString());
        AutomationFrameworkInstance testInstance = AutomationFramework.getTrackedInstance();
        if (!(testInstance instanceof PlaywrightInstance)) {
            logger.debug("onBeforeLaunch: Not a PlaywrightInstance, skipping");
            return;
        }

        // Skip driverInit if capabilities were already collected for this thread.
        Object driverCaps = SdkCLI.getInstance().getAutomationFramework().getDriverCaps();
        if (driverCaps != null) {
            logger.debug("onBeforeLaunch: driverCaps already initialized for thread, skipping duplicate driverInit");
            return;
        }

        // Left empty, so the user input params serialize to the JSON text {}.
        Map<String, Object> initParams = new HashMap<>();
        try{
            String hubUrl = Constants.PLAYWRIGHT_HUB_URL;
            Map<String, Object> initParamsCopy = initParams;
            PlaywrightModule module = this;
            // Must run before the request is built, because the request carries the module's
            // binSessionId.
            ensureBinSession();
            SdkCLI instance = SdkCLI.getInstance();
            ObjectMapper objectMapper = new ObjectMapper();
            // The platform index is sent in the request and also selects which slot setDriverCaps
            // fills with the returned capabilities.
            int platformIndex = UtilityMethods.getRunningPlatformIndex();
            try {
                // The tracked instance's ref identifies this instance to the service.
                String ref = String.valueOf(AutomationFramework.getTrackedInstance().ref());
                String userInputParamsString = objectMapper.writeValueAsString(initParamsCopy);
                if (userInputParamsString == null) userInputParamsString = "";
                // The current thread's id is sent as the client worker id.
                Sdk.DriverInitRequest params = Sdk.DriverInitRequest.newBuilder()
                        .setBinSessionId(module.binSessionId)
                        .setPlatformIndex(platformIndex)
                        .setRef(ref)
                        .setUserInputParams(ByteString.copyFrom(userInputParamsString.getBytes()))
                        .setHubUrl(hubUrl)
                        .setClientWorkerId(String.valueOf(Thread.currentThread().getId()))
                        .build();
                Sdk.DriverInitResponse driverInitResponse = module.service.driverInit(params);
                // On success the hub URL is always stored, but capabilities are stored only when
                // the response carries a non-empty payload. A failed response changes nothing and
                // leaves driverCaps null, so the next launch on this thread calls driverInit
                // again.
                if (driverInitResponse.getSuccess()) {
                    if (!driverInitResponse.getCapabilities().isEmpty()) {
                        // The capability bytes are read as UTF-8 JSON into a map through
                        // PlaywrightCapabilitiesType.
                        Map<String, Object> capabilities = objectMapper.readValue(
                                driverInitResponse.getCapabilities().toStringUtf8(), new PlaywrightCapabilitiesType(module));
                        instance.getAutomationFramework().setDriverCaps(platformIndex, capabilities);
                    }
                    instance.getAutomationFramework().setOptimalHubUrl(driverInitResponse.getHubUrl());
                }
                logger.debug("[getPlaywrightCapabilities] driver-init-response={} with caps={}", driverInitResponse, instance.getAutomationFramework().getDriverCaps());
            } catch (Exception e) {
                // Errors from the request or the parsing are only logged, so the launch continues
                // without capabilities.
                logger.error("[getPlaywrightCapabilities] driver-init-exception={}", UtilityMethods.getStackTraceAsString(e));
            }
        }
        catch (Exception e){
            // Failures outside the inner try, such as those from ensureBinSession, are rethrown
            // unchecked and reach whoever invoked this observer.
            throw new RuntimeException(e);
        }
    }


    public void onAfterPageCreation(Event event){
        logger.info("onAfterPageCreation: event={}", event.toString());
        // Store the created page as the instance's driver
        AutomationFrameworkInstance testInstance = (AutomationFrameworkInstance) event.getData().getOrDefault("instance", null);
        if (!(testInstance instanceof PlaywrightInstance)) {
            logger.debug("onAfterPageCreation: Not a PlaywrightInstance, skipping");
            return;
        }
        // The page arrives in the event data under "page"; without it nothing is stored.
        Object page = event.getData().getOrDefault("page", null);
        if(page == null){
            logger.debug("Unable to store the page object in instance");
            return;
        }
        testInstance.setDriver(page);
        ((PlaywrightInstance) testInstance).setHubUrl(Constants.PLAYWRIGHT_HUB_URL.replaceAll("(\\.com).*", ".com"));
        AutomationFramework.setState(testInstance, AutomationFrameworkConstants.KEY_HUB_URL, Constants.PLAYWRIGHT_HUB_URL.replaceAll("(\\.com).*", ".com"));
        AutomationFramework.setState(testInstance, AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, FrameworkUtils.isBrowserstackHubUrl(Constants.PLAYWRIGHT_HUB_URL));
        // These are the capabilities that onBeforeLaunch stored, or null if driverInit never
        // succeeded with a payload.
        AutomationFramework.setState(testInstance, AutomationFrameworkConstants.KEY_CAPABILITIES, SdkCLI.getInstance().getAutomationFramework().getDriverCaps());

        ObjectMapper newObj = new ObjectMapper();
        try {
            // Serializing the instance for the log can fail. That failure is rethrown and skips
            // the session id recovery below.
            logger.info("Page added successfully to automationFramework={}", newObj.writeValueAsString(testInstance));
            logger.info("Page added successfully ={}", page);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // Fallback: on the BrowserStack hub with no session id yet, recover it via getSessionDetails.
        try {
            PlaywrightInstance pwInstance = (PlaywrightInstance) testInstance;
            // Defaults of "" and false mean a missing session id counts as not set and a missing
            // flag counts as not a BrowserStack hub.
            Object existingSessionId = AutomationFramework.getState(pwInstance,
                    AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, "");
            // Reads the flag set a few lines above, so that setState must stay before this block.
            boolean isBsHub = Boolean.TRUE.equals(AutomationFramework.getState(pwInstance,
                    AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, false));
            boolean alreadySet = existingSessionId != null && !existingSessionId.toString().isEmpty();
            // A session id set earlier, for example by onMessageDispatch or by an earlier
            // recovery, skips the lookup.
            if (isBsHub && !alreadySet) {
                String recovered = PlaywrightUtils.fetchSessionIdViaGetSessionDetails(page);
                if (!UtilityMethods.isNullOrEmpty(recovered)) {
                    // The id is stored both on the instance and in its state, as onMessageDispatch
                    // also does.
                    pwInstance.setSessionId(recovered);
                    AutomationFramework.setState(pwInstance,
                            AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, recovered);
                    logger.info("onAfterPageCreation: recovered Automate session_id via getSessionDetails fallback (connectOverCDP/PW>=1.60)");
                } else {
                    logger.debug("onAfterPageCreation: getSessionDetails fallback did not yield a session_id");
                }
            }
        } catch (Throwable t) {
            // Throwable is caught so that recovery problems never interrupt page creation.
            logger.debug("onAfterPageCreation: session_id recovery fallback failed (non-fatal): " + t.toString());
        }
    }

    public void onBeforeTest(Event event){
        logger.info("onBeforeTest: event={}", event.toString());
    }

    public void onBeforeStep(Event event){
        // Only confirms that a test, a tracked Playwright instance and a page exist; nothing else
        // is changed.
        logger.info("onBeforeStep: event={}", event.toString());

        TestFrameworkInstance testInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        if (testInstance == null) {
            logger.debug("onBeforeStep: Test framework instance not found");
            return;
        }

        AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
        if (automationInstance == null) {
            logger.debug("onBeforeStep: Automation framework instance not found");
            return;
        }

        if (!(automationInstance instanceof PlaywrightInstance)) {
            logger.debug("onBeforeStep: Not a PlaywrightInstance, skipping");
            return;
        }

        Object pageObj = automationInstance.getDriver();
        if (pageObj == null){
            logger.debug("onBeforeStep: Page not found in automation framework instance");
            return;
        }
    }

    public void onAfterStep(Event event) {
        // Feeds each step result into test state so that onBeforePageClose can report a combined
        // status for Cucumber-TestNG runs. It also annotates each step on the session.
        logger.info("onAfterStep: event={}", event.toString());
        TestFrameworkInstance testInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        if (testInstance == null) {
            logger.debug("onAfterStep: Test framework instance not found");
            return;
        }

        AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
        if (automationInstance == null) {
            logger.debug("onAfterStep: Automation framework instance not found");
            return;
        }

        if (!(automationInstance instanceof PlaywrightInstance)) {
            logger.debug("onAfterStep: Not a Playwright Instance, skipping");
            return;
        }

        Object pageObj = automationInstance.getDriver();
        if (pageObj == null){
            logger.debug("onAfterStep: Page not found in automation framework instance");
            return;
        }

        // Both values default to "", so a step with no recorded result returns below without
        // touching state or annotating.
        String stepStatus = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_STEP_RESULT, "");
        String stepReason = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_STEP_FAILURE_REASON, "");

        if (stepStatus == null || stepStatus.isEmpty()){
            return;
        }

        // A failure with a null reason is neither accumulated nor recorded as a failed status,
        // though it is still annotated below as "Step Failed".
        if ("failed".equalsIgnoreCase(stepStatus) && stepReason != null) {
            logger.info("Accumulating step failure: {}", stepReason);
            // The list is written back with setState, so the default new list is kept only once
            // the first failure arrives. Example: a failed step with the reason "x\ny" adds "x y"
            // and sets the status to failed.
            List<String> messages = (List<String>) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<>());
            messages.add(stepReason.replaceAll("\n", " "));
            TestFramework.setState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, messages);
            TestFramework.setState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "failed");
        } else if ("passed".equalsIgnoreCase(stepStatus)) {
            // A pass sets the status only when none exists, so a later pass never overwrites an
            // earlier failure. Example: passed, failed, passed ends as failed.
            String currentStatus = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, null);
            if (currentStatus == null) {
                TestFramework.setState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "passed");
            }
        }

        // Annotation errors are logged and swallowed after the state above has already been
        // updated.
        try {
            if ("failed".equalsIgnoreCase(stepStatus)) {
                String description = (stepReason != null) ? stepReason : "Step Failed";
                ((PlaywrightInstance) automationInstance).annotateSession(description, "error", pageObj);
            } else if ("passed".equalsIgnoreCase(stepStatus)) {
                ((PlaywrightInstance) automationInstance).annotateSession("Step Passed", "info", pageObj);
            }

        } catch (Exception e) {
            logger.debug("Failed to annotate step: {}", e.getMessage());
        }
    }

    public void onBeforePageClose(Event event) {
        // Runs before the page closes, while the page can still receive the session name and
        // status calls.
        logger.info("onBeforePageClose: event={}", event.toString());
        TestFrameworkInstance testInstance = SdkCLI.getInstance().getTestFramework().getCurrentTestInstance();
        if (testInstance == null) {
            logger.debug("onBeforePageClose: Test framework instance not found");
            return;
        }
        AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
        if (automationInstance == null) {
            logger.debug("onBeforePageClose: Automation framework instance not found");
            return;
        }
        if (!(automationInstance instanceof PlaywrightInstance)) {
            logger.debug("onBeforePageClose: Not a PlaywrightInstance, skipping");
            return;
        }
        Object pageObj = automationInstance.getDriver();
        if (pageObj == null) {
            logger.debug("onBeforePageClose: Page not found in automation framework instance");
            return;
        }
        // The name is marked only when non-empty. A missing name is skipped, and status marking
        // still proceeds.
        String sessionName = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_SESSION_NAME, "");
        if (sessionName != null && !sessionName.isEmpty()) {
            automationInstance.markSessionName(sessionName, pageObj);
            logger.debug("marked session name for playwright session: {}", sessionName);
        }

        String status = null;
        String reason = null;

        // For Cucumber-TestNG the status comes from the step results and defaults to passed when
        // no step recorded one. The messages are joined with "; ", so ["a b", "c"] gives "a b; c",
        // and no messages gives a null reason.
        if (SdkCLI.getInstance().getTestFramework().getTestFrameworks().contains("Cucumber-TestNG")) {
            status = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_SESSION_STATUS, "passed");
            List<String> messages = (List<String>) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_ACCUMULATED_ERROR_MESSAGES, new ArrayList<>());
            reason = messages.isEmpty() ? null : String.join("; ", messages);
        } else {
            // Other frameworks use the test-level result and failure reason directly.
            status = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_TEST_RESULT, "");
            reason = (String) TestFramework.getState(testInstance, TestFrameworkConstants.KEY_TEST_FAILURE_REASON, "");
        }

        // With a null or empty status, nothing is marked.
        if (status != null && !status.isEmpty()) {
            ((PlaywrightInstance) automationInstance).markSessionStatus(reason, status, pageObj);
            logger.debug("onBeforePageClose: Marked session status for playwright: {} with error: {}", status, reason);
        }
    }

    public void onMessageDispatch(Event event) {
        // Extracts the BrowserStack session id from an outgoing message's params. It stores the id
        // on the tracked Playwright instance and in its state.
        logger.info("onMessageDispatch: event={}", event.toString());

        AutomationFrameworkInstance automationInstance = AutomationFramework.getTrackedInstance();
        if (automationInstance == null) {
            logger.debug("onMessageDispatch: Automation framework instance not found");
            return;
        }

        if (!(automationInstance instanceof PlaywrightInstance)) {
            logger.debug("onMessageDispatch: Not a PlaywrightInstance, skipping");
            return;
        }

        JSONObject params = (JSONObject) event.getData().getOrDefault("params", null);
        logger.debug("onMessageDispatch: params received={}", params);

        if (params == null || params.isEmpty()) {
            logger.debug("onMessageDispatch: params not found");
            return;
        }

        // Look for the params in the message first, then in the playwright details file.
        JSONObject browserstackParams = null;
        // bsParams takes precedence over bStackParams when a message carries both.
        if (params.keySet().contains("bsParams")) {
            browserstackParams = (JSONObject) params.get("bsParams");
        } else if (params.has("bStackParams")) {
            browserstackParams = (JSONObject) params.get("bStackParams");
        } else {
            // The details file is read only when neither key is in the message. Read or parse
            // errors are logged and leave browserstackParams null.
            String path = PlaywrightUtils.getPlaywrightDetailsPath();
            try {
                String content = new String(Files.readAllBytes(Paths.get(path)));
                JSONObject jsonObject = new JSONObject(content);
                if (jsonObject.has("bStackParams")) {
                    browserstackParams = (JSONObject) jsonObject.get("bStackParams");
                }
                logger.debug("bStackParams found from modified JS file {}", path);
            } catch (Throwable t) {
                logger.debug(String.format("Error fetching playwright details from modified JS file: %s %s", path, UtilityMethods.getStackTraceAsString(t)));
            }
        }
        if (browserstackParams == null) {
            logger.debug("onMessageDispatch: browserstackParams not found");
            return;
        }


        // A null or empty id returns without changing the instance, so any id set earlier stays in
        // place.
        String sessionId = (String) browserstackParams.get("sessionId");
        if (sessionId == null || sessionId.isEmpty()){
            logger.debug("onMessageDispatch: missing sessionId, unable to set it to automation framework instance");
            return;
        }
        ((PlaywrightInstance) automationInstance).setSessionId(sessionId);
        AutomationFramework.setState(automationInstance, AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, sessionId);
    }

}
