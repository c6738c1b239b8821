/*
 * Connects Playwright events to the shared automation-framework tracking. trackEvent calls the
 * base trackEvent first, then resolveInstance. On a CREATE event in the PRE hook, resolveInstance
 * registers a PlaywrightInstance for the current instance name. The tracked instance is then
 * stored in args and sent with an Event to runHooks. Driver capabilities are kept per platform
 * index and thread, so setDriverCaps and getDriverCaps see each other only on the same thread.
 * Session naming, session status, driver counts and secondary-driver bookkeeping do nothing here,
 * or return fixed zero, empty or null values.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.PlaywrightInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaywrightFramework extends AutomationFramework {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PlaywrightFramework.class);
    public String browserstackHubUrl;
    public String platformIndex;
    public Object options;
    /**
     * The key is the running platform index and the current thread id joined by a hyphen: index 0
     * on thread 17 gives "0-17". Each value is the capability object stored last under that key.
     */
    private ConcurrentHashMap<String, Object> driverCapsByThread = new ConcurrentHashMap();

    public PlaywrightFramework(String playwrightVersion,
                               String automationFrameworkVersion,
                               String platformIndex,
                               String browserstackHubUrl) {
        super(playwrightVersion, automationFrameworkVersion);
        this.platformIndex = platformIndex;
        this.browserstackHubUrl = browserstackHubUrl;
    }

    /**
     * Registers an instance only for CREATE in the PRE hook. Any Throwable from that step is
     * logged and swallowed, so the lookup below still runs. The method returns
     * getTrackedInstance() in every case, and that may be null.
     */
    private AutomationFrameworkInstance resolveInstance(AutomationFrameworkState state,
                                                        HookState hookState,
                                                        HashMap<String, Object> args) {
        logger.debug("resolveInstance: resolving instance for AutomationFrameworkInstance={} HookState={}", state, hookState);
        try {
            if (state.equals(AutomationFrameworkState.CREATE)) {
                if (hookState.equals(HookState.PRE)) {
                    String target = UtilityMethods.getCurrentInstanceName();
                    trackPlaywrightTest(state, target, args);
                }
            }
        } catch (Throwable err) {
            logger.error("resolveInstance: Unable to resolve instance automationFrameworkState={} hookState={}, exception={}", state, hookState, UtilityMethods.getStackTraceAsString(err));
        }

        AutomationFrameworkInstance instance = getTrackedInstance();
        return instance;
    }

    /**
     * The base class sees every event before resolution. A null instance ends the call with a
     * warning, and no hooks run. Otherwise args is mutated: it gains the "instance" entry and
     * becomes the Event's data.
     */
    @Override
    public void trackEvent(AutomationFrameworkState state, HookState hookState, HashMap<String, Object> args) {
        logger.debug("trackEvent: automationFrameworkState={} hookState={}", state, hookState);
        super.trackEvent(state, hookState, args);

        AutomationFrameworkInstance instance = resolveInstance(state, hookState, args);
        if (instance == null) {
            logger.warn("trackEvent: unable to find instance, automationFrameworkState={} hookState={} args={}", state, hookState, args);
            return;
        }

        args.put("instance", instance);
        Event event = new Event();
        event.setData(args);
        // Assign Hooks to process an Event based on AutomationFrameworkState and HookState
        this.runHooks(instance, state, hookState, event);
    }

    /**
     * Registers an instance only when args holds "hook" equal to "PRE". A missing key falls back
     * to a non-PRE default. Note that resolveInstance also requires HookState.PRE, so both must
     * agree before anything is created.
     */
    public void trackPlaywrightTest(AutomationFrameworkState playwrightState,
                                    String target,
                                    HashMap<String, Object> args) {
        TrackedContext context = TrackedInstance.createContext(target);
        logger.debug("trackPlaywrightTest: testFrameworkState={} target={} hookArg={}",
                playwrightState,
                target,
                args.getOrDefault("hook", ""));

        if (args.getOrDefault("hook", "").equals("PRE")) {
            AutomationFrameworkInstance existing = getInstances().get(context.getId());
            // An existing PlaywrightInstance for this context id is kept, so repeated PRE calls
            // for one target yield a single instance. No entry, or an entry of another type, leads
            // to a new instance being set.
            if (existing instanceof PlaywrightInstance) {
                logger.info("trackPlaywrightTest: existing PlaywrightInstance found for contextId={} target={} ref={}, skipping create+overwrite",
                        context.getId(),
                        target,
                        existing.ref());
            } else {
                AutomationFrameworkInstance instance = new PlaywrightInstance(
                        context,
                        this.getAutomationFrameworkName(),
                        this.getAutomationFrameworkVersion(),
                        playwrightState);
                this.setTrackedInstance(context, instance);
                logger.info("trackPlaywrightTest: created new PlaywrightInstance contextId={} target={} ref={}",
                        context.getId(),
                        target,
                        instance.ref());
            }
        } else {
            logger.debug("trackPlaywrightTest: skipped instance creation, hook arg is not PRE (arg={})",
                    args.getOrDefault("hook", ""));
        }
        // Logs even when creation was skipped, listing every context id currently held.
        logger.info("trackPlaywrightTest: saved instance contextId={} target={} instances={}",
                context.getId(),
                target,
                this.getInstances().keySet());
    }

    /**
     * Session names are not sent for Playwright; the arguments are ignored.
     */
    @Override
    public void markSessionName(Object driver, String sessionName) {
        return;
    }

    /**
     * Session status is not sent for Playwright; the arguments are ignored.
     */
    @Override
    public void markSessionStatus(Object driver, String status, String reason) {
        return;
    }

    @Override
    public String getOptimalHubUrl() {
        return this.browserstackHubUrl;
    }

    @Override
    public void setOptimalHubUrl(String browserstackHubUrl) {
        this.browserstackHubUrl = browserstackHubUrl;
    }

    /**
     * The count is fixed at zero, and setDriverInitCount below discards its argument.
     */
    @Override
    public Integer getDriverInitCount() {
        return 0;
    }

    @Override
    public void setDriverInitCount(Integer driverInitCount) {
        return;
    }

    /**
     * driverInitCount is ignored. A later call on the same thread under the same platform index
     * replaces the stored capabilities.
     */
    @Override
    public void setDriverCaps(Integer driverInitCount, Object capabilities) {
        String key = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
        driverCapsByThread.put(key, capabilities);
    }

    /**
     * Returns null when this thread has stored nothing under the current platform index.
     */
    @Override
    public Object getDriverCaps() {
        String key = UtilityMethods.getRunningPlatformIndex() + "-" + Thread.currentThread().getId();
        return driverCapsByThread.get(key);
    }

    /**
     * Only a Map of capabilities is examined. Null or any other type gives false, and so does any
     * Throwable raised by the check.
     */
    @Override
    public boolean isMobileAndroidChromeSession() {
        try {
            Object caps = getDriverCaps();
            if (!(caps instanceof Map)) {
                return false;
            }
            return AccessibilityUtilityMethods.isMobileAccessibilityPlatformFromMap((Map) caps);
        } catch (Throwable t) {
            logger.debug("isMobileAndroidChromeSession failed: {}", UtilityMethods.getStackTraceAsString(t));
            return false;
        }
    }

    @Override
    public void addSecondaryDriverCaps(Object capabilities) {

    }

    /**
     * Returns a new empty list on every call, so items added to it are not kept.
     */
    @Override
    public ArrayList<Object> getSecondaryDriversCaps() {
        return new ArrayList<>();
    }

    @Override
    public void setPrimarySessions(String sessionID) {

    }

    /**
     * No primary session is tracked for Playwright.
     */
    @Override
    public String getPrimarySessions() {
        return null;
    }

    @Override
    public void addSecondarySessions(String sessionID) {

    }

    @Override
    public ArrayList<String> getSecondarySessions() {
        return new ArrayList<>();
    }

    /**
     * Matches the two action names "evaluate" and "evaluateHandle" exactly and case-sensitively. A
     * null action throws NullPointerException.
     */
    public static boolean isExecuteRequest(String action) {
        if (action.equals("evaluate") ||
                action.equals("evaluateHandle")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false whatever the argument.
     */
    public static boolean isBrowserstackScriptCommand(Object args) {
        return false;
    }

    /**
     * Returns false whatever the argument.
     */
    public static boolean isAccessibilityScriptCommand(Object args) {
        return false;
    }

    /**
     * Returns false whatever the argument, including for any URL.
     */
    @Override
    public boolean isBrowserstackHubUrl(Object args) {
        return false;
    }
}
