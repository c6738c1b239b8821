/*
 * Tracks one test-framework instance per test context or thread in a static map that every
 * subclass shares, and routes lifecycle events to observers. Instances are stored under either
 * context ids or thread ids. Lookups try the current thread's key first, then scan for an instance
 * whose context matches both thread and process. Writes through setState or setInstanceEntries
 * also check the instance's context against the running thread and process. runHooks attaches the
 * framework and hook states to an event and publishes it under a key built from that pair, the
 * same key registerObserver uses, so an observer receives only events for the pair it registered
 * with.
 */
package com.browserstack.v2.framework;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.courgetteListeners.CourgetteContext;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCliUtils;
import com.browserstack.v2.eventBus.Event;
import com.browserstack.v2.eventBus.EventDispatcher;
import com.browserstack.v2.framework.constants.TestFrameworkConstants;
import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;
import com.browserstack.v2.instance.TestFrameworkInstance;
import com.browserstack.v2.instance.TrackedContext;
import com.browserstack.v2.instance.TrackedInstance;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public abstract class TestFramework {
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestFramework.class);

  /**
   * Static, so every subclass and every static helper reads the same map; keys are either a
   * context id or a thread id, and the two kinds share one key space.
   */
  private static Map<Integer, TestFrameworkInstance> instances;

  /**
   * Inheritable, so a thread started after runHooks sets a value begins with its parent's
   * instance; only runHooks sets it.
   */
  private static final ThreadLocal<TestFrameworkInstance> inheritedInstance = new InheritableThreadLocal<>();

  private List<String> testFrameworks;

  private Map<String, String> testFrameworksVersions;

  public String binSessionId;

  public TestFramework(List<String> testFrameworks, Map<String, String> testFrameworksVersions, String binSessionId) {
    // Assigns the static map through this, so each construction replaces it with an empty map and
    // drops every instance registered before; static helpers need at least one construction first,
    // since the map is null until then.
    this.instances = new ConcurrentHashMap<>();
    this.testFrameworks = testFrameworks;
    this.testFrameworksVersions = testFrameworksVersions;
    this.binSessionId = binSessionId;
  }

  public Map<Integer, TestFrameworkInstance> getInstances() {
    return this.instances;
  }

  /**
   * Keyed by context id; setInstanceWithThreadId writes into the same map keyed by thread id
   * instead.
   */
  public void setInstance(TrackedContext context, TestFrameworkInstance testFrameworkInstance) {
    this.instances.put(context.getId(), testFrameworkInstance);
  }

  public static void setInstanceWithThreadId(TrackedContext context, TestFrameworkInstance testFrameworkInstance) {
    instances.put(context.getThreadId(), testFrameworkInstance);
  }

  public List<String> getTestFrameworks() {
    return this.testFrameworks;
  }

  public Map<String, String> getTestFrameworksVersions() {
    return this.testFrameworksVersions;
  }

  /**
   * Logs the given framework and hook state at debug level.
   */
  public void trackEvent(TestFrameworkState testFrameworkState, HookState testHookState, Object... args) {
    logger.debug("trackEvent: testFrameworkState={}; hookState={}", testFrameworkState, testHookState);
  }

  /**
   * Tries a direct lookup by thread id, then a scan for a context matching both current thread and
   * process, then, only in a Courgette child process, any non-null instance; returns null
   * otherwise.
   */
  public TestFrameworkInstance getCurrentTestInstance() {
    Integer threadId = UtilityMethods.getCurrentThreadId();
    TestFrameworkInstance instance = instances.get(threadId);
    if (instance != null) {
      return instance;
    }
    for (TestFrameworkInstance i : getInstances().values()) {
      if (i.getContext().getThreadId() == UtilityMethods.getCurrentThreadId() &&
          i.getContext().getProcessId() == UtilityMethods.getCurrentProcessId()) {
        return i;
      }
    }

    // This fallback ignores thread and process and returns whichever non-null value iteration
    // reaches first, and ConcurrentHashMap does not iterate in insertion order.
    if (CourgetteContext.isCourgetteChildProcess() && !instances.isEmpty()) {
      // In a Courgette child process, fall back to the first non-null instance
      for (TestFrameworkInstance i : instances.values()) {
        if (i != null) {
          logger.debug("getCurrentTestInstance - Returning Courgette child fallback instance");
          return i;
        }
      }
    }

    return null;
  }

  /**
   * Same two-step lookup as getCurrentTestInstance without the Courgette fallback, and null
   * entries are skipped during the scan.
   */
  public static TestFrameworkInstance getInstanceForCurrentThread() {
    Integer threadId = UtilityMethods.getCurrentThreadId();
    Integer processId = UtilityMethods.getCurrentProcessId();
    TestFrameworkInstance instance = instances.get(threadId);
    if (instance != null) {
      return instance;
    }
    for (TestFrameworkInstance i : instances.values()) {
      if (i == null) {
        continue;
      }
      if (i.getContext().getThreadId() == threadId &&
          i.getContext().getProcessId() == processId) {
        return i;
      }
    }
    return null;
  }

  /**
   * Returns the instance last passed to runHooks on this thread, or one inherited from the
   * creating thread; null if neither happened.
   */
  public static TestFrameworkInstance getInheritedCurrentTestInstance() {
    return inheritedInstance.get();
  }

  public void runHooks(TestFrameworkInstance instance, TestFrameworkState sdkState, HookState userHookState, Event event) {
    logger.debug(String.format("runHooks: testFrameworkState=%s; testHookState=%s", sdkState, userHookState));

    // A null instance leaves the earlier thread-local value in place rather than clearing it.
    if (instance != null) {
      inheritedInstance.set(instance);
    }
    event.addData("instance", instance);
    event.addData("testFrameworkState", sdkState);
    event.addData("hookState", userHookState);

    EventDispatcher.getInstance().notifyModuleObservers(SdkCliUtils.getHookRegistryKey(sdkState, userHookState), event);
  }

  public static void registerObserver(TestFrameworkState testFrameworkState, HookState userHookState, Consumer<Event> observer) {
    EventDispatcher.getInstance().registerModuleObserver(SdkCliUtils.getHookRegistryKey(testFrameworkState, userHookState), observer);
  }

  /**
   * The cast is unchecked, so a T that does not match the stored value's type fails with
   * ClassCastException where the caller uses the result, not inside this method.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getState(TestFrameworkInstance instance, String key, Object _default) {
    return (T) instance.getData(key, _default);
  }

  public static void setState(TestFrameworkInstance instance, String key, Object value) {
    logger.debug("TestFramework setState: instance={} key={} value={}", instance.ref(), key, value);
    instance.updateData(key, value);
    // After each write, refreshThreadInfo compares the instance's context with the thread and
    // process running this call.
    refreshThreadInfo(instance);
  }

  public static boolean hasState(TestFrameworkInstance instance, String key) {
    return instance.checkData(key);
  }

  public static void setInstanceEntries(TestFrameworkInstance instance, Map<String, Object> entries) {
    logger.debug("TestFramework setInstanceEntries: instance={} entries={}", instance.ref(), entries.toString());
    instance.updateData(entries);
    refreshThreadInfo(instance);
  }

  private static void refreshThreadInfo(TestFrameworkInstance instance) {
    int currentInstanceThread = instance.getContext().getThreadId();
    int actualRunningThread = UtilityMethods.getCurrentThreadId();
    long currentInstanceProcess = instance.getContext().getProcessId();
    long actualRunningProcess = UtilityMethods.getCurrentProcessId();

    // A mismatch in either one triggers both updates, so a call from the same thread in another
    // process refreshes the thread id too.
    if (currentInstanceThread != actualRunningThread || currentInstanceProcess != actualRunningProcess) {
      logger.debug("Change in the Current Running thread Id from={} to={} & process Id from={} to={}", currentInstanceThread, actualRunningThread, currentInstanceProcess, actualRunningProcess);
      instance.getContext().updateThreadId();
      instance.getContext().updateProcessId();
    }
  }

  /**
   * Keeps instances matching both the context's process and thread, sorted by createdAt descending
   * so index 0 is the newest; empty when nothing matches.
   */
  public static List<TestFrameworkInstance> getContextInstances(TrackedContext context) {
    return instances.values().stream().filter(item -> {
      if (context.getProcessId() != item.getContext().getProcessId()) return false;
      if (context.getThreadId() != item.getContext().getThreadId()) return false;
      return true;
    }).sorted((a, b) -> {
      return b.getCreatedAt().compareTo(a.getCreatedAt());
    }).collect(Collectors.toList());
  }

  /**
   * Resolves a tracked object's instance: first by its context's thread id, then by context id
   * when that instance belongs to the current Java thread, else by copying the context-id instance
   * for this thread.
   */
  public static TestFrameworkInstance getTrackedInstance(Object object) {
    if (object == null) {
      return null;
    }
    TrackedContext instanceContext = TrackedInstance.createContext(object);
    TestFrameworkInstance instanceById = instances.getOrDefault(instanceContext.getId(), null);
    TestFrameworkInstance instanceByThread = instances.get(instanceContext.getThreadId());
    if (instanceByThread != null) {
      return instanceByThread;
    } else if (instanceById != null && Thread.currentThread().getId() == instanceById.getContext().getThreadId()) {
      return instanceById;
    } else {
      // Reached when no instance exists for the context id, or one exists but belongs to another
      // thread; only the second case yields a copy.
      if (instances.get(instanceContext.getId()) != null) {
        logger.debug("getTrackedInstance: falling back and creating new instance");
        TestFrameworkInstance newInstance = new TestFrameworkInstance(instances.get(instanceContext.getId()));
        // The copy gets a new random test UUID and has the session-emitted key removed, then is
        // stored under the thread id, so the next call on this thread returns it at the first
        // check.
        newInstance.updateData(TestFrameworkConstants.KEY_TEST_UUID, UUID.randomUUID().toString());
        newInstance.getData().remove(TestFrameworkConstants.KEY_SESSION_EMITTED);
        TestFramework.setInstanceWithThreadId(instanceContext, newInstance);
        return newInstance;
      }
      return null;
    }
  }

  /**
   * Order matters: current states move to the last-state fields before being overwritten, so calls
   * with (A, x) then (B, y) leave last (A, x) and current (B, y).
   */
  public void updateInstanceState(TestFrameworkInstance instance, TestFrameworkState testFrameworkState, HookState userHookState) {
    instance.setLastTestState(instance.getCurrentTestState());
    instance.setLastHookState(instance.getCurrentHookState());
    instance.setCurrentTestState(testFrameworkState);
    instance.setCurrentHookState(userHookState);
  }
}
