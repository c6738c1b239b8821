/*
 * Adapts a Playwright Page-based session to the tracked automation-framework instance. The
 * Browser, Page, session id, hub URL and capabilities string are plain fields that callers fill in
 * through setters, while the driver-derived hooks from the parent class return empty strings, null
 * or false here. Session annotation, naming and status are each sent by evaluating a no-op
 * JavaScript function on the Page with a "browserstack_executor: " string that carries a JSON
 * action. isPlatformSupported decides from a capability map whether accessibility scanning may
 * run.
 */
package com.browserstack.v2.instance;

import browserstack.shaded.commons.lang3.StringUtils;
import browserstack.shaded.org.json.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.Page;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlaywrightInstance extends AutomationFrameworkInstance {

    /**
     * Class logger for diagnostics; stdoutLogger below is the separately named logger that the
     * version-check warning is also written to.
     */
    private final static Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightInstance.class);
    private final static Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    private Browser browser;
    private Page page;
    private String sessionId;
    private String hubUrl;
    /**
     * Set from outside through setCapabilitiesString and returned as-is by getCapabilitiesString;
     * nothing in this class derives it from the Page.
     */
    private String capabilitiesString;

    public PlaywrightInstance(TrackedContext context, String key, String moduleName, AutomationFrameworkState currentState) {
        super(context, key, moduleName, currentState);
    }

    @Override
    public boolean isValidCommand(Object context) {
        // Always false, so no Playwright context is treated as a command by callers of this check.
        return false;
    }

    @Override
    public String getCapabilitiesString() {
        return this.capabilitiesString;
    }

    public void setCapabilitiesString(String capabilitiesString) {
        this.capabilitiesString = capabilitiesString;
    }

    @Override
    public String ensureSessionId() {
        // Returns an empty string rather than a session id; the Playwright session id is held
        // separately in sessionId through setSessionId.
        return "";
    }

    @Override
    public String getSessionIdFromDriver(Object context) {
        return "";
    }

    @Override
    public Object processCapabilities(Object context, URL hubURL) {
        // No capability processing is done for Playwright; null is returned for every input.
        return null;
    }

    @Override
    public URL extractHubUrlFromCommandExecutor(Object context) {
        return null;
    }

    @Override
    public String getRemoteServerUrl(Object context) {
        return "";
    }

    public void setBrowser(Browser browser) {
        this.browser = browser;
    }

    public Browser getBrowser() {
        return this.browser;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return this.page;
    }

    @Override
    public boolean isDriverAlive() {
        // Alive only when the stored driver is a Page that is not closed; a null driver, a Browser
        // or a closed Page all give false.
        Object driver = this.getDriver();
        if (driver instanceof Page && !((Page) driver).isClosed()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean checkValidPage(Object context) {
        // Same test as isDriverAlive, but applied to the passed context instead of the stored
        // driver.
        if (context instanceof Page && !((Page) context).isClosed()) {
            return true;
        }
        return false;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getHubUrl() {
        return hubUrl;
    }

    public void setHubUrl(String hubUrl) {
        this.hubUrl = hubUrl;
    }

    /**
     * Sends an annotate action with the message and level as its arguments. The context must be a
     * Page, and any failure, including a ClassCastException from a non-Page context, is caught,
     * logged and swallowed.
     */
    public void annotateSession(String message, String level, Object context) {
        try {
            JSONObject details = new JSONObject();
            JSONObject arguments = new JSONObject();
            details.put("action", "annotate");

            // A null message or level sends nothing, and the details built so far are dropped.
            if (message == null || level == null)
                return;

            arguments.put("data", message);
            arguments.put("level", level);
            details.put("arguments", arguments);

            // The executor string is passed as the argument of a no-op arrow function, so the page
            // script itself does nothing and only the evaluate call carries the string.
            String toCall = String.format("browserstack_executor: %s", details);

            Page page = (Page) context;
            page.evaluate("_ => {}", toCall);
        } catch (Throwable e) {
            logger.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void markSessionName(String name, Object context) {
        // A null context, a null name or a whitespace-only name is only logged at debug level and
        // sends nothing.
        if (context != null && name != null && !name.trim().isEmpty()) {
            Page page = (Page) context;
            // Only mark the session name when patching is on and session naming is not skipped
            if (!BrowserStackConfig.getInstance().shouldPatch() || BrowserStackConfig.getInstance().getTestContextOptions().isSkipSessionName()) {
                return;
            }
            try {
                JSONObject details = new JSONObject();
                JSONObject arguments = new JSONObject();
                details.put("action", "setSessionName");
                arguments.put("name", name);
                details.put("arguments", arguments);

                String toCall = String.format("browserstack_executor: %s", details);
                page.evaluate("_ => {}", toCall);

            } catch (Throwable e) {
                logger.error(e.getLocalizedMessage());
                e.printStackTrace();
            }
        } else {
            logger.debug("markSessionName: Invalid parameters - page: {}, sessionName: '{}'", context != null, name);
        }
    }

    @Override
    public void markSessionStatus(String reason, String status, Object context) {
        // A null context passes this cast and is caught by the check below; a context of another
        // type throws ClassCastException here, before the try.
        Page page = (Page) context;

        // Skip if page is null or status is invalid
        if (page == null || status == null || status.trim().isEmpty()) {
            logger.debug("markSessionStatus: Invalid parameters - driver: {}, status: '{}'", page != null, status);
            return;
        }

        try {
            JSONObject details = new JSONObject();
            JSONObject arguments = new JSONObject();
            details.put("action", "setSessionStatus");

            // Only a status of "failed" (any case) is reported as failed; a null reason joins as
            // empty. Every other status, including an unknown one, is sent as "passed" with an empty
            // reason.
            if (status.equalsIgnoreCase("failed")) {
                arguments.put("status", "failed");
                // The reason gets " | " appended, so "Timeout" is sent as "Timeout | " and a null
                // reason as " | ".
                arguments.put("reason", StringUtils.join(new String[]{reason, " | "}));
            } else {
                arguments.put("status", "passed");
                arguments.put("reason", "");

            }
            details.put("arguments", arguments);

            String toCall = String.format("browserstack_executor: %s", details);

            // When the config skips session status, nothing reaches the page. The check sits
            // inside the try, so a config failure is logged the same way as an evaluate failure.
            if (BrowserStackConfig.getInstance().shouldSkipSessionStatus()) {
                return;
            }

            page.evaluate("_ => {}", toCall);
        } catch (Throwable e) {
            logger.error(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlatformSupported(Object context, Map<String, Object> configOptions, AutomationFrameworkInstance currentInstance) {
        // The page comes from the passed instance, not from this one; a non-Page driver there
        // throws ClassCastException, which is not caught.
        Page page = (Page) currentInstance.getDriver();

        // Check if driver is valid
        if (page == null || page.isClosed()) {
            logger.debug("isPlatformSupported: Page is null or closed");
            return false;
        }

        LinkedHashMap<String, Object> capabilities = null;
        
        // Only a LinkedHashMap is accepted as the capabilities; any other Map type, or null, leads
        // to the false return below.
        if (context instanceof LinkedHashMap) {
            capabilities = (LinkedHashMap<String, Object>) context;
        }

        if (capabilities == null) {
            logger.debug("isPlatformSupported: Capabilities are null");
            return false;
        }

        // A non-null deviceName or device capability marks a mobile target, which is rejected here
        // before the browser is looked at.
        if (capabilities.get("deviceName") != null || capabilities.get("device") != null) {
            logger.warn("Accessibility Automation will run only on Desktop browsers.");
            return false;
        }
        String browser = (String) capabilities.get("browser");

        // Check if the browser is supported for accessibility
        if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(browser)) {
            String supportedBrowsers = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
            logger.warn("isPlatformSupported: Accessibility supports: {}", supportedBrowsers);
            return false;
        }
        
        String browserVersion = null;
        // Get browser version - handle both old and new capability formats
        Map<String, Object> bstackOptions = (Map<String, Object>) capabilities.get("bstack:options");
        if (bstackOptions != null) {
            browserVersion = bstackOptions.get("browser_version") != null ?
                String.valueOf(bstackOptions.get("browser_version")) : (String) bstackOptions.get("browser_version");
        } else {
            // Fallback to legacy format
            Object version = capabilities.get("browser_version");
            // The legacy top-level lookup prefers browser_version over version; for example,
            // {"version": 120} gives "120".
            if (version == null) {
                version = capabilities.get("version");
            }
            browserVersion = version != null ? String.valueOf(version) : null;
        }

        // Get browser version requirements using utility method
        final AccessibilityUtilityMethods.BrowserValidationResult browserValidationResult = AccessibilityUtilityMethods.validateBrowserAndVersion(
                browser,
                browserVersion,
                Constants.InfrastructureType.BROWSERSTACK_HUB
        );

        // Check if browser meets minimum version requirement
        if (!browserValidationResult.isValid) {
            logger.warn("isPlatformSupported: Browser version {} does not meet minimum required version {} for Accessibility, returning false", browserVersion, 97);
            stdoutLogger.warn("isPlatformSupported: Browser version {} does not meet minimum required version {} for Accessibility, returning false", browserVersion, 97);
            return false;
        }

        return true;
    }
}
