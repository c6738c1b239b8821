package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCliUtils;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.eventBus.EventDispatcher;
import com.browserstack.v2.framework.state.AutomationFrameworkState;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.instance.AutomationFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * AutomationFramework is the abstract class which needs to be extended by all the automation
 * framework modules.
 * Other common methods also present here which are used across all the automation frameworks.
 */
public abstract class AutomationFramework {
    private static final Logger LOG = BrowserstackLoggerFactory.getLogger(AutomationFramework.class);
    /**
     * Process-wide map keyed by tracked context id; lookups by context id always go here, not to
     * the thread-local view.
     */
    private static Map<Integer, AutomationFrameworkInstance>
            trackedInstances = new ConcurrentHashMap<>();

    /**
     * Per-thread view of tracked instances.
     */
    private static ThreadLocal<Map<Integer, AutomationFrameworkInstance>>
            threadTrackedInstances = new InheritableThreadLocal<Map<Integer, AutomationFrameworkInstance>>() {
                @Override
                protected Map<Integer, AutomationFrameworkInstance> initialValue() {
                    return new HashMap<>();
                }

                @Override
                protected Map<Integer, AutomationFrameworkInstance> childValue(
                        Map<Integer, AutomationFrameworkInstance> parentValue) {
                    return new HashMap<>(parentValue);
                }
            };

    private String frameworkName;
    private String frameworkVersion;

    public static String KEY_AUTOMATION_SESSIONS = "automation_sessions";
    public static String KEY_NON_BROWSERSTACK_AUTOMATION_SESSIONS = "non_browserstack_automation_sessions";
    /**
     * Maps a driver hashCode to its instance type name: empty for the primary driver, "secondary"
     * plus key otherwise.
     */
    private static Map<Integer, String> driverTypesByHash = new ConcurrentHashMap<>();

    public AutomationFramework(String frameworkName, String frameworkVersion) {
        this.frameworkName = frameworkName;
        this.frameworkVersion = frameworkVersion;
    }

    public String getAutomationFrameworkName() {
        return this.frameworkName;
    }

    public String getAutomationFrameworkVersion() {
        return this.frameworkVersion;
    }

    /**
     * This method is used to get the instance of the current tracked instance.
     *
     * @return
     * Return the current AutomationFrameworkInstance instance
     */
    public static AutomationFrameworkInstance getTrackedInstance() {
        // The context id depends on the current instance name, so the same thread can hold
        // distinct primary and named instances.
        TrackedContext context = TrackedInstance.createContext(UtilityMethods.getCurrentInstanceName());
        AutomationFrameworkInstance instance = trackedInstances.get(context.getId());

        // Logs "null" as the reference when no instance is registered for this context; the method
        // then returns null.
        LOG.debug("[SESSION_TRACKING] getTrackedInstance: contextId={} threadId={} processId={} " +
                "instanceFound={} instanceRef={}",
                context.getId(), context.getThreadId(), context.getProcessId(),
                instance != null, instance != null ? instance.ref() : "null");

        return instance;
    }

    public static AutomationFrameworkInstance getTrackedInstance(String instanceName) {
        TrackedContext context = TrackedInstance.createContext(UtilityMethods.getCurrentInstanceName(instanceName));
        AutomationFrameworkInstance instance = trackedInstances.get(context.getId());

        LOG.debug("[SESSION_TRACKING] getTrackedInstance({}): contextId={} threadId={} processId={} " +
                "instanceFound={} instanceRef={}",
                instanceName, context.getId(), context.getThreadId(), context.getProcessId(),
                instance != null, instance != null ? instance.ref() : "null");

        return instance;
    }

    /**
     * Writes to the global map, the linking-scope set and the calling thread's map; of other
     * threads' local maps, only those of threads this thread starts afterwards see a copy.
     */
    public static void setTrackedInstance(TrackedContext context, AutomationFrameworkInstance instance) {
        LOG.debug("[SESSION_TRACKING] setTrackedInstance: contextId={} threadId={} processId={} " +
                "instanceRef={} totalInstances={}",
                context.getId(), context.getThreadId(), context.getProcessId(),
                instance.ref(), trackedInstances.size());

        trackedInstances.put(context.getId(), instance);

        // Track instance for TestNG linking scope
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // Instances are collected only while the TestNG linking scope is active;
        // clearCreatedInstances empties the set.
        if (config != null && config.isTestNgLinkingScope()) {
            createdInstances.add(instance);
        }

        // set to thread local
        Map<Integer, AutomationFrameworkInstance> localTrackedInstances = threadTrackedInstances.get();
        localTrackedInstances.put(context.getId(), instance);
        // The map is mutated in place, so this set only re-binds the same map for this thread.
        threadTrackedInstances.set(localTrackedInstances);
        LOG.debug("[SESSION_TRACKING] setTrackedInstance: stored successfully, totalInstances={}",
                trackedInstances.size());
    }

    /**
     * Instances tracked while the TestNG linking scope is active.
     */
    private static final Set<AutomationFrameworkInstance> createdInstances =
        ConcurrentHashMap.newKeySet();

    /**
     * Returns the live concurrent set, not a copy; callers' changes affect tracking.
     */
    public static Set<AutomationFrameworkInstance> getCreatedInstances() {
        return createdInstances;
    }

    public static void clearCreatedInstances() {
        createdInstances.clear();
    }

    /**
     * Returns only instances set on this thread, or inherited from its parent at creation.
     */
    public static Map<Integer, AutomationFrameworkInstance> getInstances() {
        return threadTrackedInstances.get();
    }

    /**
     * Finds the AutomationFrameworkInstance whose driver matches the given driver object.
     *
     * @param driver the driver object to search for
     * @return the matching AutomationFrameworkInstance, or null if not found
     */
    public static AutomationFrameworkInstance getInstanceByDriver(Object driver) {
        if (driver == null) {
            return null;
        }

        for (AutomationFrameworkInstance instance : trackedInstances.values()) {
            Object instanceDriver = instance.getDriver();
            // Identity comparison: an equal but distinct driver object does not match.
            if (instanceDriver != null && instanceDriver == driver) {
                return instance;
            }
        }

        return null;
    }

    /**
     * Base implementation only logs; subclasses handle the actual tracking.
     */
    public void trackEvent(AutomationFrameworkState automationFrameworkState,
                           HookState hookState, HashMap<String, Object> eventData) {
        LOG.debug("trackEvent: automationFrameworkState={}; hookState={}",
                automationFrameworkState, hookState);
    }

    public void runHooks(AutomationFrameworkInstance currentInstance,
                         AutomationFrameworkState automationFrameworkState, HookState hookState,
                         Event event) {
        LOG.debug("runHooks: automationFrameworkState={}; hookState={}",
                automationFrameworkState, hookState);
        // The registry key from state and hook state must match the key used in registerObserver
        // for observers to be notified.
        String registryKey = SdkCliUtils.getHookRegistryKey(automationFrameworkState, hookState);
        EventDispatcher.getInstance().notifyModuleObservers(registryKey, event);
    }

    abstract public void markSessionName(Object driver, String sessionName);
    abstract public void markSessionStatus(Object driver, String status, String reason);
    abstract public String getOptimalHubUrl();
    abstract public void setOptimalHubUrl(String hubUrl);
    abstract public Integer getDriverInitCount();
    abstract public void setDriverInitCount(Integer driverInitCount);
    abstract public void setDriverCaps(Integer idx, Object driverInstance);
    abstract public boolean isBrowserstackHubUrl(Object driverInstance);
    abstract public Object getDriverCaps();

    abstract public boolean isMobileAndroidChromeSession();

    /**
     * Multi-session tracking: capabilities of secondary drivers, and the session payloads
     * of the primary and secondary sessions.
     */
    abstract public void addSecondaryDriverCaps(Object driverInstance);
    abstract public ArrayList<Object> getSecondaryDriversCaps();
    abstract public void setPrimarySessions(String payload);
    abstract public String getPrimarySessions();
    abstract public void addSecondarySessions(String payload);
    abstract public ArrayList<String> getSecondarySessions();

    public static void registerObserver(AutomationFrameworkState automationFrameworkState,
                                        HookState hookState,
                                        Consumer<Event> eventConsumer) {
        String registryKey = SdkCliUtils.getHookRegistryKey(automationFrameworkState, hookState);
        EventDispatcher.getInstance().registerModuleObserver(registryKey, eventConsumer);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getState(AutomationFrameworkInstance instance, String key,
                                  Object defaultValue) {
        // Returns null rather than defaultValue when the instance is null.
        if (instance == null) {
            LOG.info("Cannot get state instance is null");
            return null;
        }
        LOG.debug("AutomationFramework getState: instance={} key={}", instance.ref(), key);
        return (T) instance.getData(key, defaultValue);
    }

    public static void setState(AutomationFrameworkInstance instance, String key, Object value) {
        if (instance == null) {
            LOG.info("Cannot set state instance is null");
            return;
        }
        LOG.debug("AutomationFramework setState: instance={} key={} value={}", instance.ref(), key, value);
        instance.updateData(key, value);
    }

    /**
     * Unlike getState and setState, this has no null guard and throws on a null instance.
     */
    public static boolean hasState(AutomationFrameworkInstance instance, String key) {
        LOG.debug("AutomationFramework hasState: instance={} key={}", instance.ref(), key);
        return instance.checkData(key);
    }

    /**
     * Also has no null guard on instance or data.
     */
    public static void setInstanceEntries(AutomationFrameworkInstance instance,
                                          Map<String, Object> data) {
        LOG.debug("AutomationFramework setInstanceEntries: instance={} entries={}",
                instance.ref(), data.toString());
        instance.updateData(data);
    }

    /**
     * Registers a driver hashcode as a static/shared driver with a key identifier.
     * Key 0 maps to the primary driver (getTrackedInstance()),
     * any other key maps to the secondary driver "secondary" + key.
     *
     * @param driverInstance The driver's hashcode
     * @param keyId          The key ID associated with the event
     */
    public static void registerStaticDriverType(int driverInstance, int keyId) {
        // an empty type name stands for the primary driver
        String instanceName = (keyId == 0) ? "" : "secondary" + keyId;
        driverTypesByHash.put(driverInstance, instanceName);
        LOG.trace("[StaticDriver] Registered driver hashcode={} as type='{}'", driverInstance, instanceName);
    }

    /**
     * Returns null for hashes never registered, which resolveDriverForStaticField treats as a
     * driver the SDK does not manage.
     */
    public static String getStaticDriverType(int driverHash) {
        String type = driverTypesByHash.get(driverHash);
        LOG.trace("[StaticDriver] getStaticDriverType for hashcode={} returned type='{}'",
                driverHash, type);
        return type;
    }

    /**
     * Resolves the tracked driver instance for a static field based on the driver's hashcode.
     *
     * @param driverHash The hashcode of the driver found in the static field
     * @return The resolved driver instance, or null if it's not a managed driver
     */
    public static Object resolveDriverForStaticField(int driverHash) {
        LOG.trace("[StaticDriver] resolveDriverForStaticField called with hashcode: {}", driverHash);
        String type = getStaticDriverType(driverHash);
        if (type != null) {
            AutomationFrameworkInstance instance = null;
            // An empty type selects the primary instance for the current name; otherwise the named
            // secondary instance is looked up.
            if (type.isEmpty()) {
                instance = getTrackedInstance();
            } else {
                instance = getTrackedInstance(type);
            }

            if (instance != null && instance.getDriver() != null) {
                LOG.trace("[StaticDriver] Found driver for type='{}', returning driver hashcode={}",
                        type, instance.getDriver().hashCode());
                return instance.getDriver();
            } else {
                // Also reached when no instance is tracked at all for that type, not only when the
                // driver is null.
                LOG.warn("[StaticDriver] Instance found for type='{}' but driver is null", type);
            }
        } else {
            LOG.trace("[StaticDriver] Driver hashcode={} not in map, not SDK-managed", driverHash);
        }
        return null;
    }
}
