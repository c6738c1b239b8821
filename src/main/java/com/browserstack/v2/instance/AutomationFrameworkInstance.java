package com.browserstack.v2.instance;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;

import java.net.URL;
import java.util.Map;

/**
 * One tracked driver (Selenium) or page (Playwright). Framework-specific behaviour lives in the
 * subclasses; the defaults here fit a framework that has no such concept.
 */
public abstract class AutomationFrameworkInstance extends TrackedInstance {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(AutomationFrameworkInstance.class);

    public String frameworkName;
    public String frameworkVersion;
    protected boolean isAppAccessibility = false;

    /**
     * This field is volatile, so a state set on one thread is seen by other threads calling
     * getCurrentState without a lock.
     */
    private volatile AutomationFrameworkState currentState;
    /** Extra values the framework passed at creation, e.g. the instance name it was tracked under. */
    protected final Object[] args;

    public AutomationFrameworkInstance(TrackedContext context, String frameworkName, String frameworkVersion,
                                       AutomationFrameworkState currentState, Object... args) {
        super(context);
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
        this.currentState = currentState;
        // An explicit null varargs array becomes empty, so args.length can be read without a null
        // check, as setAutomationProduct does.
        this.args = (args != null) ? args : new Object[0];
    }

    public AutomationFrameworkState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(AutomationFrameworkState currentState) {
        this.currentState = currentState;
    }

    public Object[] getArgs() {
        return args;
    }

    public boolean isAppAccessibility() {
        return isAppAccessibility;
    }

    public abstract boolean isValidCommand(Object context);

    public abstract String getCapabilitiesString();

    public abstract String ensureSessionId();

    public abstract String getSessionIdFromDriver(Object driver);

    public abstract Object processCapabilities(Object context, URL hubUrl);

    public abstract URL extractHubUrlFromCommandExecutor(Object context);

    public abstract String getRemoteServerUrl(Object context);

    public abstract boolean isDriverAlive();

    public abstract void markSessionName(String name, Object context);

    public abstract void markSessionStatus(String reason, String status, Object context);

    public abstract boolean isPlatformSupported(Object context, Map<String, Object> configOptions,
                                                AutomationFrameworkInstance currentInstance);

    /** Name of an intercepted command; frameworks without command objects have none. */
    public String getCommandName(Object command) {
        return null;
    }

    /**
     * Session id of the tracked driver; when the driver does not expose one, the framework session
     * id stored on the instance, else "".
     */
    public String getDriverSessionId() {
        String sessionId = getSessionIdFromDriver(getDriver());
        // A null or "" driver session id falls back to the stored framework session id.
        if (UtilityMethods.isNullOrEmpty(sessionId)) {
            Object stored = getData(AutomationFrameworkConstants.KEY_FRAMEWORK_SESSION_ID, null);
            // The result is never null: a missing stored id gives "".
            sessionId = (stored != null) ? stored.toString() : "";
        }
        return sessionId;
    }

    public boolean checkValidDriver(Object driver) {
        // By default no driver is recognised, and no page in checkValidPage below; subclasses
        // answer for their own types.
        return false;
    }

    public boolean checkValidPage(Object page) {
        return false;
    }

    public Object getDriverFromInstance() {
        return getDriver();
    }

    /**
     * Decides whether this instance runs on the app product: from the config (an app given or
     * detected at run time) or from the caps the CLI returned for this driver. App accessibility
     * follows from that and the accessibility setting.
     */
    public void setAutomationProduct() {
        boolean appAutomate = false;
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            // A null config counts as not app automate, and it also turns app accessibility off
            // below.
            appAutomate = config != null && (config.isAppAutomateSession() || config.isAppAutomateDetectedAtRuntime());
            AutomationFramework framework = SdkCLI.getInstance().getAutomationFramework();
            if (!appAutomate && framework instanceof SeleniumFramework) {
                // The instance name the driver was tracked under tells primary from secondary.
                String instanceName = (args.length > 0 && args[0] instanceof String) ? (String) args[0] : "";
                // Boolean.TRUE.equals treats a null answer the same as false.
                appAutomate = Boolean.TRUE.equals(((SeleniumFramework) framework).isAppPresentInCaps(instanceName));
            }
            this.isAppAccessibility = appAutomate && config != null && config.isAccessibilitySession();
        } catch (Throwable t) {
            // On failure isAppAccessibility keeps its earlier value. isAppAutomate still gets
            // whatever was decided before the throw, which is false when the config read itself
            // failed.
            logger.debug("setAutomationProduct: unable to read the caps: {}", t.toString());
        }
        this.isAppAutomate = appAutomate;
        logger.debug("setAutomationProduct: ref={} isAppAutomate={} isAppAccessibility={}", ref(), isAppAutomate, isAppAccessibility);
    }
}
