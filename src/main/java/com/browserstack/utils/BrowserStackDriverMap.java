/*
 * Keeps static, JVM-wide registries of remote WebDriver sessions and related per-thread values,
 * using ConcurrentHashMap. SDK-enabled drivers are stored one per thread id, while SDK-disabled
 * drivers are appended to a list for the calling thread and their hash codes are marked. For
 * cucumber frameworks, the newest driver is also kept per running platform index. Lookups try the
 * thread's SDK-enabled driver first and require it to be alive, then fall back to the calling
 * thread's most recent SDK-disabled driver. The remaining maps hold the server URL, session name,
 * static-driver flag, SDK status and test name for each thread id.
 */
package com.browserstack.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.TestNgCurrentRemoteWebdriver;
import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Driver map
 *
 */
public class BrowserStackDriverMap {

    /**
     * Read once when the class loads; its getFramework value decides whether the cucumber platform
     * map is written and read.
     */
    private static BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    /**
     * Keyed by whatever thread id the caller passes, unlike the SDK status map, which always uses
     * the calling thread.
     */
    private static Map <Integer, String> remoteServerUrlMap = new ConcurrentHashMap <>();

    /**
     * Holds only SDK-enabled drivers, one per key, so adding a second driver for the same thread
     * id replaces the first.
     */
    private static Map <Integer, TestNgCurrentRemoteWebdriver> threadDriverMap = new ConcurrentHashMap < >();
    /**
     * Keyed by running platform index rather than by thread, so the last driver added for a
     * platform wins and is shared by every thread on that platform.
     */
    private static Map <Integer, TestNgCurrentRemoteWebdriver> cucumberStaticDriverMap = new ConcurrentHashMap < >();
    /**
     * Per calling thread, the drivers in the order they were added; the last element counts as the
     * thread's current SDK-disabled driver.
     */
    private static final ConcurrentHashMap<Integer, ArrayList<TestNgCurrentRemoteWebdriver>> sdkDisabledDriverMap = new ConcurrentHashMap<>();
    /**
     * Used as a set of driver hash codes, and every value stored is true; no method in this class
     * removes entries.
     */
    private static final ConcurrentHashMap<Integer, Boolean> sdkDisabledHashCodeMap = new ConcurrentHashMap<>();
    /**
     * A missing entry reads as true in isSDKWebDriver.
     */
    private static final ConcurrentHashMap<Integer, Boolean> sdkStatusThreadMap = new ConcurrentHashMap<>();
    private static Map <Integer, String> sessionNameMap = new ConcurrentHashMap < >();
    /**
     * Holds the strings "true" or "false"; a missing entry reads as "true".
     */
    private static Map <Integer, String> staticWebDriverMap = new ConcurrentHashMap < >();
    private static Map <Integer, String> testNameMap = new ConcurrentHashMap < >();

    private static final Logger log = BrowserstackLoggerFactory.getLogger(BrowserStackDriverMap.class);


    /**
     * Gets test ng current remote webdriver hash map.
     *
     * @return hash map
     */
    public static Map <Integer, TestNgCurrentRemoteWebdriver> getTestNgCurrentRemoteWebdriverHashMap() {
        // Returns the field itself, so changes made by the caller affect every later lookup.
        return threadDriverMap;
    }

    /**
     * Gets test ng current thread driver.
     *
     * @return the current thread driver, or null
     */
    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver() {
        try {
            // Only SDK-enabled drivers are found here, because only those are put into
            // threadDriverMap.
            TestNgCurrentRemoteWebdriver driver = threadDriverMap.get(UtilityMethods.getCurrentThreadId());
            log.debug("[SESSION_TRACKING] getTestNGCurrentThreadDriver: threadId={} processId={} found={} sessionId={}",
                UtilityMethods.getCurrentThreadId(), UtilityMethods.getCurrentProcessId(),
                driver != null, driver != null ? driver.getSessionId() : "null");
            return driver;
        } catch (Exception e) {
            log.error("Error while getting TestNG current thread driver: {}", UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    /**
     * Gets test ng current thread driver.
     *
     * @param featureId the test name to match
     * @return the test ng current thread driver
     */
    public static TestNgCurrentRemoteWebdriver getTestNGCurrentThreadDriver(String featureId) {
        // Returns the first driver whose test name equals featureId. ConcurrentHashMap iteration
        // order is unspecified, so if several drivers share that name, which one is returned is
        // arbitrary.
        for (TestNgCurrentRemoteWebdriver testNGCurrentRemoteWebdriver: threadDriverMap.values()) {
            if (testNGCurrentRemoteWebdriver.getTestName().equals(featureId)) {
                return testNGCurrentRemoteWebdriver;
            }
        }
        return null;
    }

    /**
     * Get webdriver instance for current session
     *
     * @return WebDriver instance
     */
    public static RemoteWebDriver getCurrentThreadSDKEnabledActiveRemoteWebdriver() {
        // Unlike getCurrentActiveDriver, there is no fallback to SDK-disabled drivers, so a
        // missing or dead thread driver gives null.
        TestNgCurrentRemoteWebdriver testNgCurrentRemoteWebdriver = getTestNGCurrentThreadDriver();
        if (testNgCurrentRemoteWebdriver != null && testNgCurrentRemoteWebdriver.isDriverAlive()) {
            return testNgCurrentRemoteWebdriver.getRemoteWebDriver();
        } else {
            return null;
        }
    }

    /**
     * Gets current active remote webdriver.
     *
     * @return the current active remote webdriver
     */
     public static RemoteWebDriver getCurrentThreadActiveRemoteWebdriver() {
         // May return the WebDriver of an SDK-disabled entry, through the fallback in
         // getCurrentActiveDriver.
         TestNgCurrentRemoteWebdriver currentDriver = getCurrentActiveDriver();
         if (currentDriver == null) {
             return null;
         }
         return currentDriver.getRemoteWebDriver();
     }

     /**
      * Order: the alive SDK-enabled thread driver, otherwise the calling thread's last
      * SDK-disabled driver, whose liveness is not checked.
      */
     public static TestNgCurrentRemoteWebdriver getCurrentActiveDriver() {
         TestNgCurrentRemoteWebdriver testNGCurrentThreadDriver = getTestNGCurrentThreadDriver();
         if (testNGCurrentThreadDriver != null && testNGCurrentThreadDriver.isDriverAlive()) {
             return testNGCurrentThreadDriver;
         } else {
             return getCurrentSDKDisabledDriver();
         }
     }

    public static TestNgCurrentRemoteWebdriver getCurrentActiveDriverIncludingStatic() {
        TestNgCurrentRemoteWebdriver testNGCurrentThreadDriver = getTestNGCurrentThreadDriver();
        // The cucumber platform driver is used only when the thread has no entry at all; a dead
        // thread driver is not swapped for it. The chosen driver must still be alive, or the
        // SDK-disabled fallback applies.
        if (testNGCurrentThreadDriver == null &&
                browserStackConfig.getFramework().contains("cucumber")) {
            testNGCurrentThreadDriver = cucumberStaticDriverMap.get(UtilityMethods.getRunningPlatformIndex());
        }

        if (testNGCurrentThreadDriver != null && testNGCurrentThreadDriver.isDriverAlive()) {
            return testNGCurrentThreadDriver;
        } else {
            return getCurrentSDKDisabledDriver();
        }
    }
    /**
     * Add to test ng current remote webdriver hash map.
     *
     * @param threadId                the thread id
     * @param remoteWebDriverInstance the remote web driver instance
     */
    public static void addToTestNgCurrentRemoteWebdriverHashMap(Integer threadId, TestNgCurrentRemoteWebdriver remoteWebDriverInstance) {
        // Both the wrapper and its WebDriver must be non-null, since this logging dereferences
        // them before anything is stored.
        log.trace("Adding to driver map for id: {}, hashcode: {}, session id: {}, sdk enabled: {}", threadId, remoteWebDriverInstance.getRemoteWebDriver().hashCode(), remoteWebDriverInstance.getSessionId(), remoteWebDriverInstance.isSDKEnabled());
        log.debug("[SESSION_TRACKING] addToTestNgCurrentRemoteWebdriverHashMap: threadId={} processId={} sessionId={} driverHashCode={} mapSizeBefore={}",
            threadId, UtilityMethods.getCurrentProcessId(), remoteWebDriverInstance.getSessionId(),
            remoteWebDriverInstance.getRemoteWebDriver().hashCode(), threadDriverMap.size());
        // SDK-enabled drivers are stored under the threadId argument. SDK-disabled drivers are
        // filed under the calling thread's id instead.
        if (remoteWebDriverInstance.isSDKEnabled()) {
            threadDriverMap.put(threadId, remoteWebDriverInstance);
        } else {
            TestNgCurrentRemoteWebdriver remoteWebdriver = remoteWebDriverInstance;
            Integer currentThreadId = UtilityMethods.getCurrentThreadId();
            // Calling putIfAbsent and then get means two first adds on the same key end up sharing
            // one list.
            sdkDisabledDriverMap.putIfAbsent(currentThreadId, new ArrayList<>());
            ArrayList<TestNgCurrentRemoteWebdriver> currentThreadMap = sdkDisabledDriverMap.get(currentThreadId);
            currentThreadMap.add(remoteWebdriver);
            // Marks the hash code for isWebDriverHashCodeSDKDisabled; putIfAbsent leaves a single
            // entry when the same hash code is added again.
            sdkDisabledHashCodeMap.putIfAbsent(remoteWebdriver.getRemoteWebDriver().hashCode(), true);
        }
        // Both SDK-enabled and SDK-disabled drivers are registered here.
        ObservabilitySeleniumUtilityMethods.addToSerenity4DriverMap(remoteWebDriverInstance.getRemoteWebDriver());
        // Under cucumber, a driver of either kind becomes the platform's static driver and
        // overwrites the previous one.
        if (browserStackConfig.getFramework().contains("cucumber")) {
            cucumberStaticDriverMap.put(UtilityMethods.getRunningPlatformIndex(), remoteWebDriverInstance);
        }
        log.debug("[SESSION_TRACKING] addToTestNgCurrentRemoteWebdriverHashMap: completed, mapSizeAfter={}", threadDriverMap.size());
    }

    public static boolean isWebDriverHashCodeSDKDisabled(int webDriverHashCode) {
        // Hash codes are recorded on add and never cleared here, so the answer for a hash code
        // stays fixed for the rest of the run.
        boolean sdkDisabled = UtilityMethods.castNullToBoolean(sdkDisabledHashCodeMap.get(webDriverHashCode));
        log.trace("isWebDriverHashCodeSDKDisabled: Hashcode: {}, disabled: {},", webDriverHashCode, sdkDisabled);
        return sdkDisabled;
    }

    /**
     * Returns the most recently added SDK-disabled driver of the calling thread, or null if the
     * thread has none.
     */
    private static TestNgCurrentRemoteWebdriver getCurrentSDKDisabledDriver() {
        Integer currentThreadId = UtilityMethods.getCurrentThreadId();
        ArrayList<TestNgCurrentRemoteWebdriver> driverList = sdkDisabledDriverMap.get(currentThreadId);
        if (driverList != null && !driverList.isEmpty()) {
            return driverList.get(driverList.size() - 1);
        } else {
            return null;
        }
    }

    public static TestNgCurrentRemoteWebdriver getCurrentSDKDisabledDriver(int webDriverHashCode) {
        Integer currentThreadId = UtilityMethods.getCurrentThreadId();
        ArrayList<TestNgCurrentRemoteWebdriver> driverList = sdkDisabledDriverMap.get(currentThreadId);
        if (driverList != null && !driverList.isEmpty()) {
            // Matches on the WebDriver hash code. If nothing matches, the last driver in the list
            // is returned rather than null: for a list of drivers with hash codes 11 and 22, a
            // request for 33 returns the one with 22.
            for (TestNgCurrentRemoteWebdriver driverInstance : driverList) {
                if (driverInstance.getRemoteWebDriver() != null && driverInstance.getRemoteWebDriver().hashCode() == webDriverHashCode) {
                    return driverInstance;
                }
            }
            return driverList.get(driverList.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Remove from test ng current remote webdriver hash map.
     *
     * @param threadId the thread id
     */
    public static void removeFromTestNgCurrentRemoteWebdriverHashMap(Integer threadId) {
        // Only threadDriverMap is touched; the SDK-disabled lists, the cucumber platform map and
        // the other maps keep their entries.
        threadDriverMap.remove(threadId);
    }

    /**
     * Gets the driver for the thread id, falling back to the cucumber static driver of the running platform.
     *
     * @param threadId the thread id
     * @return the driver, or null
     */
    public static TestNgCurrentRemoteWebdriver getTestNGCucumberStaticDriver(Integer threadId) {
        // Unlike getCurrentActiveDriverIncludingStatic, this checks neither liveness nor the
        // configured framework before using the platform fallback.
        TestNgCurrentRemoteWebdriver driver = threadDriverMap.get(threadId);
        if (driver == null) {
            driver = cucumberStaticDriverMap.get(UtilityMethods.getRunningPlatformIndex());
        }
        return driver;
    }

    public static TestNgCurrentRemoteWebdriver getTestNGCucumberCurrentThreadStaticDriver() {
        return getTestNGCucumberStaticDriver(UtilityMethods.getCurrentThreadId());
    }

    /**
     * Add to remote server url map.
     *
     * @param threadId  the thread id
     * @param serverURL the server url
     */
    public static void addToRemoteServerURLMap(Integer threadId, String serverURL) {
        remoteServerUrlMap.put(threadId, serverURL);
    }

    /**
     * Remove from remote server url map.
     *
     * @param threadId the thread id
     */
    public static void removeFromRemoteServerURLMap(Integer threadId) {
        remoteServerUrlMap.remove(threadId);
    }

    /**
     * Gets remote server url.
     *
     * @param threadId the thread id
     * @return the remote server url
     */
    public static String getRemoteServerURL(Integer threadId) {
        return remoteServerUrlMap.get(threadId);
    }

    /**
     * Add to session name map.
     *
     * @param threadId    the thread id
     * @param sessionName the session name
     */
    public static void addToSessionNameMap(Integer threadId, String sessionName) {
        sessionNameMap.put(threadId, sessionName);
    }

    /**
     * Remove from session name map.
     *
     * @param threadId the thread id
     */
    public static void removeFromSessionNameMap(Integer threadId) {
        sessionNameMap.remove(threadId);
    }

    /**
     * Gets session name.
     *
     * @param threadId the thread id
     * @return the session name
     */
    public static String getSessionName(Integer threadId) {
        return sessionNameMap.get(threadId);
    }


    /**
     * Gets static web driver info.
     *
     * @param threadId the thread id
     * @return the static web driver info
     */
    public static String getStaticWebDriver(Integer threadId) {
        // An absent key yields "true", so a thread that never called enable or disable counts as
        // enabled; only disableStaticWebDriver produces "false".
        String result = staticWebDriverMap.get(threadId) != null ? staticWebDriverMap.get(threadId) : "true";
        log.trace("getStaticWebDriver: id: {}, driverPresent: {}", threadId, result);
        return result;
    }

    /**
     * Enable static web driver.
     *
     * @param threadId the thread id
     */
    public static void enableStaticWebDriver(Integer threadId) {
        log.trace("enableStaticWebDriver: id: {}", threadId);
        staticWebDriverMap.put(threadId, "true");
    }

    /**
     * Disable static web driver.
     *
     * @param threadId the thread id
     */
    public static void disableStaticWebDriver(Integer threadId) {
        log.trace("disableStaticWebDriver: id: {}", threadId);
        staticWebDriverMap.put(threadId, "false");
    }

    /**
     * Keyed by the calling thread. ConcurrentHashMap throws NullPointerException for a null val.
     */
    public static void addToSdkStatusThreadMap(Boolean val) {
        Integer threadId = UtilityMethods.getCurrentThreadId();
        sdkStatusThreadMap.put(threadId, val);
    }

    public static boolean isSDKWebDriver() {
        Integer threadId = UtilityMethods.getCurrentThreadId();
        // Defaults to true when the calling thread has recorded no status.
        return sdkStatusThreadMap.getOrDefault(threadId, true);
    }

    public static void removeSDKStatus() {
        Integer threadId = UtilityMethods.getCurrentThreadId();
        // After removal, isSDKWebDriver on this thread returns true again.
        sdkStatusThreadMap.remove(threadId);
    }

    /**
     * Prints all drivers.
     */
    public static void printAllDrivers() {
        // Exceptions are logged at debug and swallowed, so a broken entry cannot fail the caller.
        try {
            log.trace("Current Remote WebDriver Instances:");
            log.trace("--------------------------------");
            for (Map.Entry<Integer, TestNgCurrentRemoteWebdriver> entry : threadDriverMap.entrySet()) {
                log.trace("Thread Id: {}, Hash Code: {}, Session ID: {}, SDK Enabled: {}", entry.getKey(), entry.getValue().getRemoteWebDriver().hashCode(), entry.getValue().getSessionId(), entry.getValue().isSDKEnabled());
            }
            log.trace("--------------------------------");
            log.trace("Current SDK-disabled WebDriver Instances:");
            log.trace("--------------------------------");
            for (Map.Entry<Integer, ArrayList<TestNgCurrentRemoteWebdriver>> entry : sdkDisabledDriverMap.entrySet()) {
                // Each thread's drivers are logged as an int array of their WebDriver hash codes.
                log.trace("Thread ID: {}, Hash Codes: {}", entry.getKey(), entry.getValue().stream().mapToInt(value -> value.getRemoteWebDriver().hashCode()).toArray());
            }
        } catch (Exception e) {
            log.debug("Exception while printing drivers: {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    public static void addToTestNameMap(Integer threadId, String testName) {
        // Overwrites any earlier name for the same thread id; this class has no way to remove it.
        testNameMap.put(threadId, testName);
    }

    public static String getTestName(Integer threadId){
        return testNameMap.get(threadId);
    }
}
