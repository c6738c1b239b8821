/*
 * Adapts a Selenium WebDriver session to the tracked automation-framework instance. It keeps a
 * general WebDriver field and a RemoteWebDriver field in step and reads session ids and
 * capabilities from the RemoteWebDriver returned by getDriver. It also turns requested
 * capabilities into JSON, or merges them with a server response, carrying ChromeOptions values
 * separately. Session name and status go through SeleniumMethodUtils, with status sent only once
 * ensureSessionId yields a non-null id. isPlatformSupported decides whether accessibility scanning
 * may run, branching on app accessibility, mobile devices, browser name, version and headless
 * arguments.
 */
package com.browserstack.v2.instance;

import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.module.WebdriverModule;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;

public class SeleniumInstance extends AutomationFrameworkInstance {
    /**
     * General driver reference; for a remote driver it points at the same object as
     * remoteWebDriver.
     */
    private WebDriver webDriver;
    private RemoteWebDriver remoteWebDriver;
    private SessionId sessionId;
    private URI hubUrl;

    private final static Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumInstance.class);
    private final static Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    public SeleniumInstance(TrackedContext context, String key, String moduleName, AutomationFrameworkState currentState, Object... args) {
        super(context, key, moduleName, currentState, args);
    }



    /**
     * A non-remote driver replaces webDriver but leaves remoteWebDriver at whatever it held
     * before.
     */
    public void setWebDriver(WebDriver webDriver) {
        this.webDriver = webDriver;
        // If it's a RemoteWebDriver, also set it in the typed field
        if (webDriver instanceof RemoteWebDriver) {
            this.remoteWebDriver = (RemoteWebDriver) webDriver;
        }
    }

    public WebDriver getWebDriver() {
        return webDriver;
    }

    /**
     * Overwrites both fields every time, so afterwards getWebDriver and getRemoteWebDriver return
     * the same object, null included.
     */
    public void setRemoteWebDriver(RemoteWebDriver remoteWebDriver) {
        this.remoteWebDriver = remoteWebDriver;
        this.webDriver = remoteWebDriver; // Also set in the general WebDriver field
    }

    public RemoteWebDriver getRemoteWebDriver() {
        return remoteWebDriver;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    public void setSessionId(SessionId sessionId) {
        this.sessionId = sessionId;
    }

    public URI getHubUrl() {
        return hubUrl;
    }
    public void setHubUrl(URI hubUrl) {
        this.hubUrl = hubUrl;
    }

    @Override
    public String getCommandName(Object driver) {
        // Returns the command's name when the object is a Selenium Command, and null for anything
        // else, including a driver.
        Object command = driver;
        if (command instanceof Command) {
            return ((Command) command).getName();
        }
        return null;
    }

    @Override
    public boolean isValidCommand(Object driver) {
        Object context = driver;

        // Any Command instance counts as valid; its name is not checked.
        if (context instanceof Command) {
            return true;
        }
        return false;
    }

    @Override
    public String getCapabilitiesString() {
        Object driver = this.getDriver();
        // A null driver skips serialization and returns null; otherwise the driver's capability
        // map is written as a JSON string.
        RemoteWebDriver remoteWebDriver = (RemoteWebDriver) driver;
        if (remoteWebDriver != null) {
            try {
                Capabilities capsProvider = remoteWebDriver.getCapabilities();
                if (capsProvider == null) {
                    logger.debug("getCapabilitiesString: driver capabilities are null");
                    return null;
                }

                ObjectMapper mapper = new ObjectMapper();
                return mapper.writeValueAsString(capsProvider.asMap());
            } catch (Exception e) {
                logger.debug("getCapabilitiesString: exception while serializing capabilities: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }

    @Override
    public String getSessionIdFromDriver(Object driver) {
        RemoteWebDriver driverInstance = (RemoteWebDriver) driver;
        SessionId sessionIdGot;
        // Starts empty, so a null driver and a driver without a session both give "" rather than
        // null.
        String sessionIdStr = "";

        if (driverInstance != null) {
            sessionIdGot = driverInstance.getSessionId();

            if (sessionIdGot != null) {
                sessionIdStr = sessionIdGot.toString();
            }
        }
        return sessionIdStr;
    }

    @Override
    public String getDriverSessionId() {
        // Same lookup as getSessionIdFromDriver, but on the stored driver instead of a passed one.
        RemoteWebDriver driverInstance = (RemoteWebDriver) this.getDriver();

        SessionId sessionIdGot;
        String sessionId = "";

        if (driverInstance != null) {
            sessionIdGot = driverInstance.getSessionId();

            if (sessionIdGot != null) {
                sessionId = sessionIdGot.toString();
            }
        }
        return sessionId;
    }

    @Override
    public String ensureSessionId() {
        String sessionId = "";
        try {
            Object driver = this.getDriver();
            // Unlike the two methods above, a driver that is not a RemoteWebDriver, or any
            // exception, gives null here rather than an empty string; markSessionStatus relies on
            // that null to skip reporting.
            if (driver instanceof RemoteWebDriver) {
                sessionId = String.valueOf(((RemoteWebDriver) driver).getSessionId());
                return sessionId;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean isDriverAlive() {
        Object driver = this.getDriver();
        if (driver instanceof RemoteWebDriver) {
            // Liveness is delegated to SeleniumMethodUtils; a null or non-remote driver is
            // reported as not alive.
            return SeleniumMethodUtils.isDriverAlive((RemoteWebDriver) driver);
        }
        return false;
    }

    @Override
    public boolean checkValidDriver(Object obj) {
        return obj instanceof RemoteWebDriver;
    }

    @Override
    public void markSessionName(String name, Object obj) {
        WebDriver driver = (WebDriver) obj;
        // A null name sends nothing; the cast to WebDriver happens before this check.
        if (name != null) {
            SeleniumMethodUtils.markSessionName(name, driver);
        }
    }

    @Override
    public void markSessionStatus(String reason, String status, Object driver) {
        // The session id comes from the stored driver, while the passed driver is only handed on
        // to the REST call.
        String sessionIdString = ensureSessionId();
        if (sessionIdString != null) {
            SeleniumMethodUtils.markSessionStatusRestApi(sessionIdString, reason, status, driver);
        }
    }

    @Override
    public Object processCapabilities(Object context, URL hubURL) {
        // Only Selenium Capabilities are processed; anything else yields null.
        if (!(context instanceof Capabilities)) return null;
        
        Capabilities capabilities = (Capabilities) context;
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> desiredCapabilities = new HashMap<>();
            Map<String,Object> caps = capabilities.asMap();
            if(caps  == null)
                return null;
            for(Map.Entry<String, Object> entry : caps.entrySet()){
                // ChromeOptions values are left out of the JSON, and mergeCapabilitiesWithResponse
                // puts them back later. For example,
                // {"browserName":"chrome","goog:chromeOptions":<ChromeOptions>} serializes as
                // {"browserName":"chrome"}.
                if(entry.getValue() instanceof ChromeOptions){
                    continue;
                }
                desiredCapabilities.put(entry.getKey(),entry.getValue());
            }

            // Any failure while copying or serializing is turned into a null return.
            return mapper.writeValueAsString(desiredCapabilities);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public URL extractHubUrlFromCommandExecutor(Object obj) {
        if(obj instanceof CommandExecutor) {
            try{
                // An error while reading the URL from the executor gives null, as does any object
                // that is not a CommandExecutor.
                return SeleniumMethodUtils.getURLFromCommandExecutor((CommandExecutor) obj);
            } catch(Exception e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getRemoteServerUrl(Object obj) {
        RemoteWebDriver rwd = (RemoteWebDriver) obj;
        return ObservabilitySeleniumUtilityMethods.getRemoteServerURL(rwd);
    }

    /**
     * Builds capabilities from the server's response map, then copies over only the requested
     * entries whose value is ChromeOptions, overwriting any response entry with the same key. It
     * returns null for non-Capabilities input or on any exception, and the response-only
     * capabilities when the requested map is null.
     */
    public Object mergeCapabilitiesWithResponse(Object requestedCapabilities, Map<String, ?> responseCapabilities) {
        if (!(requestedCapabilities instanceof Capabilities)) return null;
        
        Capabilities capabilities = (Capabilities) requestedCapabilities;
        
        try {
            Capabilities mergedCapabilities = new DesiredCapabilities(responseCapabilities);

            Map<String,Object> caps = capabilities.asMap();
            if (caps == null) return mergedCapabilities;
            for(Map.Entry<String, Object> entry : caps.entrySet()){
                if(entry.getValue() instanceof ChromeOptions){
                    ((DesiredCapabilities) mergedCapabilities).setCapability(entry.getKey(), entry.getValue());
                }
            }
            return mergedCapabilities;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Object getDriverFromInstance() {
        RemoteWebDriver driver;
        // Looks up the session under the BrowserStack sessions key first and falls back to the
        // non-BrowserStack key, so a driver registered under either one is found; the result is
        // null when neither holds one.
        driver = (RemoteWebDriver) AutomationFramework.getState(
                this, WebdriverModule.KEY_AUTOMATION_SESSIONS, null);
        if (driver == null) {
            driver = (RemoteWebDriver) AutomationFramework.getState(
                    this, WebdriverModule.KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS, null);
        }
        return driver;
    }

    @Override
    public boolean isPlatformSupported(Object context, Map<String, Object> configOptions, AutomationFrameworkInstance automationFrameworkInstance) {
        // The driver comes from the passed instance. Its live capabilities are preferred, and the
        // requested capabilities from the context fill in only when the driver returns none.
        RemoteWebDriver driver = (RemoteWebDriver) automationFrameworkInstance.getDriver();
        if (driver == null) {
            logger
                    .debug("isPlatformSupported: Driver is null");
            return false;
        }

        Capabilities driverCaps = driver.getCapabilities();
        Capabilities desiredCapabilities = (context instanceof Capabilities) ? (Capabilities) context : null;

        driverCaps = (driverCaps != null) ? driverCaps : desiredCapabilities;


        // Requested capabilities are required even when the driver has its own, because
        // bstack:options and the chrome options are read from them below.
        if (desiredCapabilities == null) {
            logger.debug("isPlatformSupported: Capabilities are null");
            return false;
        }

        // With app accessibility, only the Android platform version is checked; every other
        // platform, and Android without a version, is accepted. For example, "10.0" gives 10,
        // which is below 11, so the result is false.
        if(isAppAccessibility){
            if(driverCaps.getCapability("platformName") != null && String.valueOf(driverCaps.getCapability("platformName")).equalsIgnoreCase("android") ){
                Object platformVersion =  null;
                // appium:platformVersion takes precedence over plain platformVersion.
                platformVersion = (driverCaps.getCapability("appium:platformVersion") != null) ? driverCaps.getCapability("appium:platformVersion") : driverCaps.getCapability("platformVersion");

                // Only the major part before the first dot is compared, so "11.0" counts as 11.
                if(platformVersion != null && Integer.valueOf(platformVersion.toString().trim().split("\\.")[0]) < 11){
                    logger.debug("Accessibility Automation will run only on android 11 and above. Current platform version {}", platformVersion);
                    return false;
                }
            }
            return true;
        }

        Map<String, Object> bstackOptions = (Map<String, Object>) desiredCapabilities.getCapability("bstack:options");
        // Chrome options come from bstack:options.chromeOptions first, then from
        // goog:chromeOptions; they are used only for the headless check at the end.
        Map<String, Object> chromeOptions = null;
        if (bstackOptions != null) {
            chromeOptions = (Map<String, Object>) bstackOptions.getOrDefault("chromeOptions", null);
        }

        if (chromeOptions == null && desiredCapabilities.getCapability("goog:chromeOptions") != null) {
            chromeOptions = (Map<String, Object>) desiredCapabilities.getCapability("goog:chromeOptions");
        }

        // Any one of these five capabilities on the driver marks the session as non-desktop.
        boolean isDesktop = (driverCaps.getCapability("deviceName") == null
                            && driverCaps.getCapability("device") == null
                            && driverCaps.getCapability("appium:device") == null
                            && driverCaps.getCapability("appium:deviceName") == null
                            && driverCaps.getCapability("appium:app") == null);
        
        // Only non-desktop sessions with a deviceName reach the mobile checks; a session
        // identified only by device or an appium key falls through to the browser checks below.
        if (!isDesktop && driverCaps.getCapability("deviceName") != null) {
            // Check if this is an Android Chrome mobile accessibility session
            if (AccessibilitySeleniumUtilityMethods.isMobileAccessibilityPlatform(driverCaps)) {
                // Check if mobile scanning is enabled for the group before allowing mobile sessions
                if (!AccessibilityUtilityMethods.isMobileScanningEnabledForGroup()) {
                    logger.warn("Mobile Accessibility Automation is not enabled for your account. Accessibility scans will be skipped on mobile sessions. Contact BrowserStack to enable mobile accessibility scanning.");
                    stdoutLogger.warn("Mobile Accessibility Automation is not enabled for your account. Accessibility scans will be skipped on mobile sessions. Contact BrowserStack to enable mobile accessibility scanning.");
                    return false;
                }
                logger.debug("isPlatformSupported: Mobile accessibility session detected (Android+Chrome)");
                return true;
            }
            // Not mobile accessibility, mobile (physical) isn't supported
            logger.warn("Accessibility Automation will run only on Desktop browsers or Android Chrome.");
            stdoutLogger.warn("Accessibility Automation will run only on Desktop browsers or Android Chrome.");
            return false;
        }

        // The browser name comes from the driver's capabilities, which may be the requested ones
        // if the driver had none.
        String browser = driverCaps.getBrowserName();

        // Check if the browser is supported for accessibility
        if (!AccessibilityUtilityMethods.isBrowserSupportedForAccessibility(browser)) {
            String supportedBrowsers = String.join(", ", Constants.A11Y_BROWSER_CONFIGS.keySet());
            logger.warn("isPlatformSupported: Accessibility supports: {}", supportedBrowsers);
            stdoutLogger.warn("isPlatformSupported: Accessibility supports: {}", supportedBrowsers);
            return false;
        }

        String browserVersion = null;
        // Get browser version - handle both old and new capability formats
        if (bstackOptions != null) {
            // New format: browser version is in bstack:options as "browserVersion" or "browser_version"
            // Try browserVersion first, then fall back to browser_version
            Object version = bstackOptions.getOrDefault("browserVersion", null);
            // bstackOptions here comes from the requested capabilities, while the legacy branch
            // reads the driver's capabilities. A missing browserVersion falls back to
            // browser_version cast to String; for example, {"browser_version":"latest"} gives
            // "latest".
            browserVersion = (version != null) ?
                    String.valueOf(bstackOptions.get("browserVersion")) :
                    (String) bstackOptions.getOrDefault("browser_version", null);
        } else {
            // Fallback to legacy format
            Object version = driverCaps.getCapability("browserVersion");
            // The legacy lookup on the driver prefers browserVersion over version.
            if (version == null) {
                version = driverCaps.getCapability("version");
            }
            browserVersion = version != null ? String.valueOf(version) : null;
        }

        // Get browser version requirements using utility method
        final AccessibilityUtilityMethods.BrowserValidationResult browserValidationResult = AccessibilityUtilityMethods.validateBrowserAndVersion(
                browser,
                browserVersion,
                AccessibilityUtilityMethods.determineInfrastructureType((Boolean) automationFrameworkInstance.getData().getOrDefault(AutomationFrameworkConstants.KEY_IS_BROWSERSTACK_HUB, false), (Boolean) configOptions.getOrDefault("browserstackAutomation", true),(Boolean) configOptions.getOrDefault("turboscale", false))
        );

        // Check if browser meets minimum version requirement
        if (!browserValidationResult.isValid) {
            logger.warn("isPlatformSupported: Browser version {} does not meet minimum required version {} for Accessibility, returning false", browserVersion, 97);
            stdoutLogger.warn("isPlatformSupported: Browser version {} does not meet minimum required version {} for Accessibility, returning false", browserVersion, 97);
            return false;
        }

        Constants.BrowserA11yConfig browserConfig = AccessibilityUtilityMethods.getBrowserA11yConfig(browser);
        // Only browsers whose accessibility config asks for a ChromeOptions check look at the
        // args, and the check passes when no chrome options were found.
        if (browserConfig != null && browserConfig.requiresChromeOptionsCheck()) {
            if (chromeOptions != null) {
                final List<String> args = (List<String>) chromeOptions.getOrDefault("args", new ArrayList<String>());
                // Legacy headless mode is not supported
                if (args.contains("--headless")) {
                    logger.warn("isPlatformSupported: Accessibility will not run on legacy headless mode.");
                    stdoutLogger.warn("isPlatformSupported: Accessibility will not run on legacy headless mode.");
                    return false;
                }
            }
        }

        return true;
    }
}
