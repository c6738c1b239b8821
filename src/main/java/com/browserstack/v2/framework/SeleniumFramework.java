/*
 * Connects Selenium and Appium driver events to the shared automation-framework tracking.
 * trackEvent first drops commands that run executor or accessibility scripts, and it also drops
 * nested EXECUTE events on the same thread. It then calls the base trackEvent and resolveInstance,
 * stores the instance in args, and runs hooks with an Event built from args. On NONE or CREATE,
 * resolveInstance registers a SeleniumInstance named after the current instance. When this
 * thread's driver-init count N is nonzero, the name is derived from "secondaryN" instead. When
 * additional platforms are configured, it picks the primary or secondary instance by comparing the
 * driver's session id with the thread's primary session. Per-thread state lives in thread-locals
 * (driver count, sessions, execute depth) and in concurrent maps keyed by platform index and
 * thread id (capabilities).
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilitySeleniumUtilityMethods;
import com.browserstack.utils.ObservabilitySeleniumUtilityMethods;
import com.browserstack.utils.SeleniumMethodUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.constants.AutomationFrameworkConstants;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.SeleniumInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.RemoteWebDriver;

public class SeleniumFramework extends AutomationFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SeleniumFramework.class);

    public String browserstackHubUrl;
    public String platformIndex;
    /**
     * Inheritable, so a thread created after a count was set starts with its parent's value.
     */
    public ThreadLocal<Integer> driverInitCount;
    public Object options;
    /**
     * The key is the running platform index, a hyphen and the thread id, as in every caps method
     * below. Index 0 on thread 17 gives "0-17".
     */
    private final ConcurrentHashMap<String, Object> driverCapsByThread = new ConcurrentHashMap<>();
    /**
     * Holds, per platform index and thread, the secondary capability objects in the order they
     * were added. isAppPresentInCaps reads entry 0.
     */
    private final ConcurrentHashMap<String, ArrayList<Object>> secondaryDriverCapsByThread = new ConcurrentHashMap<>();
    /**
     * Inheritable, so a thread created after a primary session was set starts with that session
     * id.
     */
    private final ThreadLocal<String> primarySessionByThread = new InheritableThreadLocal<>();
    /**
     * Each thread gets its own empty list the first time it reads this.
     */
    private final ThreadLocal<ArrayList<String>> secondarySessionsByThread = InheritableThreadLocal.withInitial(ArrayList::new);
    /**
     * Counts EXECUTE PRE events on this thread that are still open, so only the outermost PRE/POST
     * pair reaches the hooks. It starts at 0.
     */
    private final ThreadLocal<Integer> executeDepth = ThreadLocal.withInitial(() -> 0);

    public SeleniumFramework(String seleniumVersion,
                             String automationFrameworkVersion,
                             String platformIndex,
                             String browserstackHubUrl) {
        super(seleniumVersion, automationFrameworkVersion);
        this.driverInitCount = new InheritableThreadLocal<>();
        this.platformIndex = platformIndex;
        this.browserstackHubUrl = browserstackHubUrl;
        // Sets the count only for the constructing thread and threads it later creates: 1 when
        // reverse driver is configured, else 0. A count of 1 makes resolveInstance on that thread
        // register and look up "secondary1".
        setDriverInitCount(BrowserStackConfig.getInstance().getReverseDriver() ? 1 : 0);
    }

    /**
     * On NONE or CREATE, this registers an instance first. Failures there are logged and do not
     * stop the lookup. How the instance is then chosen depends on whether additional platforms are
     * configured.
     */
    private AutomationFrameworkInstance resolveInstance(AutomationFrameworkState state, HookState hookState, HashMap<String, Object> args) {
        logger.debug("resolveInstance: resolving instance for AutomationFrameworkInstance={} HookState={}", state, hookState);
        try {
            if (state.equals(AutomationFrameworkState.NONE) || state.equals(AutomationFrameworkState.CREATE)) {
                // Count 0 uses the plain current instance name. Count 2, for example, uses the
                // name built from "secondary2". getTrackedInstance below uses the same name when
                // looking up.
                if (getDriverInitCount() == 0) {
                    String target = UtilityMethods.getCurrentInstanceName();
                    trackSeleniumTest(state, target, args);
                } else {
                    String additionalInstanceName = "secondary" + getDriverInitCount();
                    trackSeleniumTest(state, UtilityMethods.getCurrentInstanceName(additionalInstanceName), args);
                }
            }
        } catch (Throwable err) {
            logger.error("resolveInstance: Unable to resolve instance automationFrameworkState={} hookState={}, exception={}", state, hookState, UtilityMethods.getStackTraceAsString(err));
        }   
        // Multi-platform path. The driver's session id decides between the primary instance and
        // the secondary one.
        if (BrowserStackConfig.getInstance().getAdditionalPlatforms() != null && !BrowserStackConfig.getInstance().getAdditionalPlatforms().isEmpty()) {
          Object driver = args.get("driver");
          String sessionId = "";
          // Drivers are checked in the order RemoteWebDriver, AndroidDriver, IOSDriver. An
          // unrecognised type is only logged, and its session id stays empty.
          if (driver != null) {
          if (driver instanceof RemoteWebDriver) {
            sessionId = ((RemoteWebDriver) driver).getSessionId() != null ? ((RemoteWebDriver) driver).getSessionId().toString() : "";
          } else if (driver instanceof AndroidDriver) {
            sessionId = ((AndroidDriver) driver).getSessionId() != null ? ((AndroidDriver) driver).getSessionId().toString() : "";
          } else if (driver instanceof IOSDriver) {
            sessionId = ((IOSDriver) driver).getSessionId() != null ? ((IOSDriver) driver).getSessionId().toString() : "";
          } else {
            logger.warn("resolveInstance: Missed driver type: {}", driver.getClass().getName());
          }
          }
          logger.debug("resolveInstance: driver sessionID: {}", sessionId);
          AutomationFrameworkInstance instance;
  
          // Lookup by driver-init count happens on NONE or CREATE events, and also when there is
          // no driver or no session id was read.
          if (state.equals(AutomationFrameworkState.NONE) || state.equals(AutomationFrameworkState.CREATE) || driver == null || sessionId == "") {
            instance = getDriverInitCount() == 0 ? getTrackedInstance() : getTrackedInstance("secondary" + getDriverInitCount());
          } else {
            logger.debug("Session of driver: {} - primary sessions: {}", sessionId, this.getPrimarySessions());
            // A case-insensitive match with this thread's primary session selects the primary
            // instance. Any other id selects "secondary1", whatever the count.
            if (sessionId.equalsIgnoreCase(this.getPrimarySessions())) {
              instance = getTrackedInstance();
            } else {
              AutomationFrameworkInstance secondaryInstance = this.getTrackedInstance("secondary1");  // No support for more than 2 platforms
              instance = secondaryInstance;
            }
          } 
          return instance;
        } else {
          // Single-platform path. The thread's tracked instance comes first, then an instance
          // found by the driver. If neither exists it returns null, and trackEvent then skips the
          // hooks.
          AutomationFrameworkInstance instance = getTrackedInstance();
          if (instance != null) {
            return instance;
          }
          Object driver = args.get("driver");
          if (driver != null) {
            AutomationFrameworkInstance byDriver = getInstanceByDriver(driver);
            if (byDriver != null) {
              logger.debug("resolveInstance: found instance by driver for thread={}", UtilityMethods.getCurrentThreadId());
              return byDriver;
            }
          }
          return null;
        }
    }

    @Override
    public void trackEvent(AutomationFrameworkState state, HookState hookState, HashMap<String, Object> args) {
        // A command is dropped before any tracking or depth counting in two cases. One is a string
        // script that starts with "browserstack_executor" or contains
        // "browserstack_accessibility_automation_script". The other is a map script with either
        // name as a key.
        Object commandObj = args.getOrDefault("command", null);
        boolean isOnboardingScriptExecution = false;
        if (commandObj instanceof Command) {
            Command command = (Command) commandObj;
            Object scriptObj = command.getParameters().getOrDefault("script", null);
            if (scriptObj instanceof String) {
                String script = ((String) scriptObj).trim();
                isOnboardingScriptExecution = script.startsWith("browserstack_executor")
                        || script.contains("browserstack_accessibility_automation_script");
            } else if (scriptObj instanceof Map) {
                Map scriptMap = (Map) scriptObj;
                isOnboardingScriptExecution = scriptMap.containsKey("browserstack_executor")
                        || scriptMap.containsKey("browserstack_accessibility_automation_script");
            }
        }
        if (isOnboardingScriptExecution) {
            return;
        }
        // Nesting guard for EXECUTE events that carry a command. For PRE, PRE, POST, POST the
        // depths go 1 then 2, and the second PRE returns. The first POST reads 2, stores 1 and
        // returns. The second POST reads 1, stores 0 and continues, so hooks run once per side.
        if (state == AutomationFrameworkState.EXECUTE && args.containsKey("command")) {
            if (hookState == HookState.PRE) {
                int depth = executeDepth.get() + 1;
                executeDepth.set(depth);
                if (depth > 1) {
                    return;
                }
            } else if (hookState == HookState.POST) {
                int depth = executeDepth.get();
                // A POST with no open PRE logs a warning but still continues to the hooks.
                if (depth == 0) {
                    logger.warn("trackEvent: unbalanced EXECUTE POST (depth=0); ignoring");
                } else {
                    executeDepth.set(depth - 1);
                }
                if (depth > 1) {
                    return;
                }
            }
        }
        logger.debug("trackEvent: automationFrameworkState={} hookState={}", state, hookState);
        super.trackEvent(state, hookState, args);

        // A null instance ends the call with a warning, and no hooks run.
        AutomationFrameworkInstance instance = resolveInstance(state, hookState, args);
        if (instance == null) {
            logger.warn("trackEvent: unable to find instance, automationFrameworkState={} hookState={} args={}", state, hookState, args);
            return;
        }

        // Mutates the caller's map: args gains "instance" and is used directly as the event data.
        args.put("instance", instance);
        Event event = new Event();
        event.setData(args);
        // Assign Hooks to process an Event based on AutomationFrameworkState and HookState
        this.runHooks(instance, state, hookState, event);
    }

     /**
      * A "hook" arg of "PRE" always creates and sets a fresh SeleniumInstance for the context,
      * with no check for an existing one. Without it nothing is registered, but the log below
      * still runs.
      */
     public void trackSeleniumTest(AutomationFrameworkState testFrameworkState, String target, HashMap<String, Object> args) {
        TrackedContext context = TrackedInstance.createContext(target);
        logger.debug("trackSeleniumTest: testFrameworkState={} target={}", testFrameworkState, target);
        if (args.getOrDefault("hook", "").equals("PRE")) {
            AutomationFrameworkInstance instance = new SeleniumInstance(
                    context,
                    this.getAutomationFrameworkName(),
                    this.getAutomationFrameworkVersion(),
                    testFrameworkState,
                    target);
            this.setTrackedInstance(context, instance);
        }
        logger.info("trackSeleniumTest: saved instance contextId={} target={} instances={}",
                context.getId(),
                target,
                this.getInstances().keySet());
    }

    /**
     * Casts to WebDriver, so any non-WebDriver object throws ClassCastException.
     */
    @Override
    public void markSessionName(Object driverObj, String message) {
        SeleniumMethodUtils.markSessionName(message, (WebDriver) driverObj);
    }

    /**
     * The same WebDriver cast applies as in markSessionName.
     */
    @Override
    public void markSessionStatus(Object driverObj, String status, String message) {
        SeleniumMethodUtils.markSessionStatus(status, message, (WebDriver) driverObj);
    }

    @Override
    public String getOptimalHubUrl() {
        return this.browserstackHubUrl;
    }

    @Override
    public void setOptimalHubUrl(String optimalHubUrl) {
        this.browserstackHubUrl = optimalHubUrl;
    }

    @Override
    public Integer getDriverInitCount() {
        // A thread that neither set nor inherited a count has the count 0.
        Integer count = driverInitCount.get();
        return count == null ? 0 : count;
    }

    @Override
    public void setDriverInitCount(Integer driverInitCount) {
        this.driverInitCount.set(driverInitCount);
    }

    /**
     * driverCount is ignored. Only the same thread under the same platform index reads the value
     * back, and a later call replaces it.
     */
    @Override
    public void setDriverCaps(Integer driverCount, Object capabilities) {
        String key = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
        driverCapsByThread.put(key, capabilities);
    }

    /**
     * Returns null when nothing was stored for this thread and index.
     */
    @Override
    public Object getDriverCaps() {
      String key = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
      return driverCapsByThread.get(key);
    }

    /**
     * Only Capabilities objects are examined. Null, any other type or any Throwable gives false.
     */
    @Override
    public boolean isMobileAndroidChromeSession() {
        try {
            Object caps = getDriverCaps();
            if (!(caps instanceof Capabilities)) {
                return false;
            }
            return AccessibilitySeleniumUtilityMethods.isMobileAccessibilityPlatform((Capabilities) caps);
        } catch (Throwable t) {
            logger.debug("isMobileAndroidChromeSession failed: {}", UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }

    /**
     * Creates this key's list on first use, then appends to it. Order is kept, so entry 0 is the
     * first secondary driver's caps.
     */
    @Override
    public void addSecondaryDriverCaps(Object capabilities) {
        String key = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
        if (!secondaryDriverCapsByThread.containsKey(key)) {
          secondaryDriverCapsByThread.put(key, new ArrayList<>());
        }
        secondaryDriverCapsByThread.get(key).add(capabilities);
    }

    @Override
    public ArrayList<Object> getSecondaryDriversCaps() {
        String key = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
        // When nothing was added, this returns a fresh list that is not stored, so adding to it is
        // lost.
        return secondaryDriverCapsByThread.getOrDefault(key, new ArrayList<>());
    }

    @Override
    public void setPrimarySessions(String sessionID) {
        // Replaces any earlier value, so a thread keeps one primary session.
        this.primarySessionByThread.set(sessionID);
    }

    @Override
    public String getPrimarySessions() {
        return this.primarySessionByThread.get();
    }

    @Override
    public void addSecondarySessions(String sessionID) {
        // Appends to this thread's own list. The set stores back the same list object.
        ArrayList<String> sessions = this.secondarySessionsByThread.get();
        sessions.add(sessionID);
        this.secondarySessionsByThread.set(sessions);
    }

    @Override
    public ArrayList<String> getSecondarySessions() {
        // Returns the live list, so changes to it show in later calls on this thread.
        return this.secondarySessionsByThread.get();
    }

    /**
     * Matches only the exact, case-sensitive name "execute". A null action throws
     * NullPointerException.
     */
    public static boolean isExecuteRequest(String action) {
        if (action.equals("execute")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null command passes the cast and is caught by the null check, giving false.
     */
    public static boolean isBrowserstackScriptCommand(Object command) {
        Command commandObj = (Command) command;
        if (command == null) {
            logger.debug("Browserstack Command is null");
            return false;
        }
        String action = commandObj.getName();
        // Both tests must hold: the name is exactly "execute", and its lower-case form equals the
        // W3C execute-script constant. The script map then needs a "browserstack_executor" key.
        if (isExecuteRequest(action) && AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT.equals(action.toLowerCase())) {
           if (commandObj.getParameters().containsKey("script")) {
            Map script = (Map) commandObj.getParameters().get("script");
            return script.containsKey("browserstack_executor");
           }
           return false;
        } else {
            return false;
        }
    }

    /**
     * Applies the same checks as isBrowserstackScriptCommand, but looks for the
     * "browserstack_accessibility_automation_script" key.
     */
    public static boolean isAccessibilityScriptCommand(Object command) {
        Command commandObj = (Command) command;
        if (command == null) {
            logger.debug("Browserstack Command is null");
            return false;
        }
        String action = commandObj.getName();
        if (isExecuteRequest(action) && AutomationFrameworkConstants.COMMAND_W3C_EXECUTE_SCRIPT.equals(action.toLowerCase())) {
           if (commandObj.getParameters().containsKey("script")) {
            Map script = (Map) commandObj.getParameters().get("script");
            return script.containsKey("browserstack_accessibility_automation_script");
           }
           return false;
        } else {
            return false;
        }
    }

    /**
     * The argument is cast to RemoteWebDriver. The remote server URL read from that driver is what
     * FrameworkUtils tests.
     */
    @Override
    public boolean isBrowserstackHubUrl(Object url) {
        RemoteWebDriver driver = (RemoteWebDriver) url;
        String hubURL = ObservabilitySeleniumUtilityMethods.getRemoteServerURL(driver);
        if (FrameworkUtils.isBrowserstackHubUrl(hubURL)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any name containing "secondary" switches to the first stored secondary capabilities. The
     * result is true when either "appium:app" or "app" maps to a non-null value.
     */
    public Boolean isAppPresentInCaps(String additionalInstanceName) {
        Capabilities cap = (Capabilities) this.getDriverCaps();
        if (additionalInstanceName.contains("secondary")) {
            cap = (Capabilities) this.getSecondaryDriversCaps().get(0);
        }

        if (cap.asMap().get("appium:app") == null && cap.asMap().get("app") == null) {
            return false;
        } else {
        return true;
        }
    }
}
