/*
 * Keeps a process-wide, thread-safe record of what each test thread is running: the current and
 * last test run ID, the current hook, queued before-hooks, scope hooks, an accessibility product
 * name and per-platform TestData. Most entries are keyed by the thread ID from UtilityMethods, so
 * callers register on the thread that runs the test and later read or remove from that same
 * thread. Ending a test through removeFromCurrentTestMap moves its ID into lastTestMap. Test ID
 * lookups fall back to the inherited owner thread when the current thread has no entry.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testNgListeners.IInvokedMethodWrapper;
import com.browserstack.testOps.TestData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CurrentTestMap {

    public static final Logger LOGGER =
            BrowserstackLoggerFactory.getLogger(CurrentTestMap.class);

    /**
     * A ThreadLocal, so unlike the maps below it is visible only to the thread that set it and has
     * no owner-thread fallback.
     */
    private static final ThreadLocal<String> serenity4CurrentTestName = new ThreadLocal<>();

    /**
     * Thread ID to the test run ID currently executing on that thread; removal moves the value
     * into lastTestMap.
     */
    private static final ConcurrentHashMap<Integer, String> currentTestMap =
            new ConcurrentHashMap<>();

    /**
     * Keyed by "threadId-platformIndex", for example "12-0" and "12-1", so one thread running on
     * two platforms keeps separate TestData.
     */
    private static final ConcurrentHashMap<String, TestData> testDataByThreadAndPlatform =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<Integer, String> lastTestMap =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<Integer, String> currentHookMap =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<String, List<String>> scopeHooksMap =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<Integer, List<IInvokedMethodWrapper>> beforeHooksMap =
            new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<Integer, String> a11yProductMap =
            new ConcurrentHashMap<>();

    /**
     * Returns the live shared map, so changes made by callers affect every lookup here.
     */
    public static ConcurrentHashMap<Integer, String> getCurrentTestMap() {
        return currentTestMap;
    }

    /**
     * Checks the calling thread first, then the owner thread it inherited from; for example,
     * worker thread 31 with owner 7 and no entry of its own gets thread 7's ID. Returns null when
     * neither has an entry.
     */
    public static String getTestForCurrentThread() {
        Integer currentThreadId = UtilityMethods.getCurrentThreadId();
        LOGGER.debug("Searching for Test Run ID for Thread: " + currentThreadId);
        String in = currentTestMap.get(currentThreadId);
        if (in != null) {
            return in;
        }
        // Fall back to the test of the owner thread this thread inherited from.
        Integer ownerThreadId = TestOwnerThread.getInheritedOwnerThreadId();
        if (ownerThreadId != null) {
            String ownerIn = currentTestMap.get(ownerThreadId);
            if (ownerIn != null) {
                LOGGER.debug("Resolved Test Run ID via owner thread " + ownerThreadId
                        + " for thread " + currentThreadId);
                return ownerIn;
            }
        }
        return null;
    }

    public static String getLastTestForCurrentThread() {
        String in = lastTestMap.get(UtilityMethods.getCurrentThreadId());
        if (in != null) {
            return in;
        }
        // Same fallback as getTestForCurrentThread, but the owner's value is returned directly,
        // null included.
        Integer ownerThreadId = TestOwnerThread.getInheritedOwnerThreadId();
        if (ownerThreadId != null) {
            return lastTestMap.get(ownerThreadId);
        }
        return null;
    }

    public static ConcurrentHashMap<Integer, String> getLastTestMap() {
        return lastTestMap;
    }

    public static ConcurrentHashMap<Integer, String> getCurrentHookMap() {
        return currentHookMap;
    }

    public static String getHookForCurrentThread() {
        return currentHookMap.getOrDefault(UtilityMethods.getCurrentThreadId(), null);
    }

    public static ConcurrentHashMap<Integer, List<IInvokedMethodWrapper>>
        getBeforeHooksMap() {
        return beforeHooksMap;
    }

    public static ConcurrentHashMap<String, List<String>>
        getScopeHooksMap() {
        return scopeHooksMap;
    }

    public static void setSerenity4CurrentTestName(String name) {
        serenity4CurrentTestName.set(name);
    }

    public static void setA11yProductMap(String name) {
        // Overwrites any earlier product name stored for this thread.
        a11yProductMap.put(UtilityMethods.getCurrentThreadId(), name);
    }

    public static String getA11yProductMap() {
        return a11yProductMap.getOrDefault(UtilityMethods.getCurrentThreadId(), null);
    }

    public static String getSerenity4CurrentTestName() {
        return serenity4CurrentTestName.get();
    }

    public static void addToCurrentTestMap(Integer threadId, String name) {
        currentTestMap.put(threadId, name);
    }

    /**
     * Add current thread details into currentTestMap
     */
    public static void addToCurrentTestMapFromThreadId(String name, TestData data) {
        // This key format must match the one built in getCurrentTestDataFromThreadAndPlatform and
        // removeCurrentTestDataFromThreadAndPlatform, or stored data cannot be found or removed.
        String uniqueThreadKey = UtilityMethods.getCurrentThreadId()
                + "-" + UtilityMethods.getRunningPlatformIndex();
        currentTestMap.put(UtilityMethods.getCurrentThreadId(), name);

        // TestData is stored only for these session kinds; in others just the name is recorded and
        // the TestData getter returns null.
        if (BrowserStackConfig.getInstance().isTHSupportedCucumberJunit5Session()
                || BrowserStackConfig.getInstance().isTHSupportedCucumberJunit4Session()
                || BrowserStackConfig.getInstance().isTHJunitSession()
                || BrowserStackConfig.getInstance().isTHSupportedCucumberSerenitySession()) {
            // A null data argument leaves any earlier TestData for this key in place.
            if (data != null) {
                testDataByThreadAndPlatform.put(uniqueThreadKey, data);
            }
        }
    }

    public static TestData getCurrentTestDataFromThreadAndPlatform() {
        String uniqueThreadKey = UtilityMethods.getCurrentThreadId()
                + "-" + UtilityMethods.getRunningPlatformIndex();
        return testDataByThreadAndPlatform.getOrDefault(uniqueThreadKey, null);
    }

    public static void addToLastTestMap(Integer threadId, String name) {
        lastTestMap.put(threadId, name);
    }

    public static void removeFromCurrentTestMap(Integer threadId) {
        // Copying before removal lets getLastTestForCurrentThread still report the test after it
        // ends; with no current entry, lastTestMap is left unchanged.
        if (currentTestMap.get(threadId) != null) {
            lastTestMap.put(threadId, currentTestMap.get(threadId));
        }
        currentTestMap.remove(threadId);
    }

    /**
     * Removes entry with current thread details from currentTestMap
     */
    public static void removeFromCurrentTestMapFromThreadId() {
        removeFromCurrentTestMap(UtilityMethods.getCurrentThreadId());
    }

    /**
     * Removes TestData entry with current thread details from testDataByThreadAndPlatform
     */
    public static void removeCurrentTestDataFromThreadAndPlatform() {
        String uniqueThreadKey = UtilityMethods.getCurrentThreadId()
                + "-" + UtilityMethods.getRunningPlatformIndex();
        // Removes only the entry for the platform index running now; entries for other indexes on
        // this thread remain.
        testDataByThreadAndPlatform.remove(uniqueThreadKey);
    }

    public static void addToCurrentHookMap(Integer threadId, String name) {
        currentHookMap.put(threadId, name);
    }

    public static void addHookToCurrentThread(String name) {
        currentHookMap.put(UtilityMethods.getCurrentThreadId(), name);
    }

    public static void removeFromCurrentHookMap(Integer key) {
        currentHookMap.remove(key);
    }

    public static void removeHookFromCurrentThread() {
        currentHookMap.remove(UtilityMethods.getCurrentThreadId());
    }

    public static void addToBeforeHooksMap(Integer key, IInvokedMethodWrapper method) {

        // computeIfAbsent creates the list atomically, so threads adding the first method for a
        // key at the same time share one synchronized list.
        beforeHooksMap.computeIfAbsent(key, k -> {
            List<IInvokedMethodWrapper> methods = Collections.synchronizedList(new ArrayList<>());
            return methods;
        });

        List<IInvokedMethodWrapper> list = beforeHooksMap.get(key);
        list.add(method);
        // Stores back the same list instance that was fetched and appended to.
        beforeHooksMap.put(key, list);
    }

    public static void addToScopeHooksMap(String key, String method) {
        // Same create-then-append pattern as addToBeforeHooksMap, keyed by a string, and duplicate
        // method names are kept.
        scopeHooksMap.computeIfAbsent(key, k -> {
            List<String> methods = Collections.synchronizedList(new ArrayList<>());
            return methods;
        });

        List<String> list = scopeHooksMap.get(key);
        list.add(method);
        scopeHooksMap.put(key, list);
    }

    public static void removeFromBeforeHooksMap(Integer key) {
        // Drops the whole list of queued before-hooks for the key.
        beforeHooksMap.remove(key);
    }
}
