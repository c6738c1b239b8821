package com.browserstack.utils;

import com.browserstack.testNgListeners.ITestResultWrapper;

/**
 * Per-thread Cucumber state: the scenario running on the thread and the TestNG results waiting to
 * be reported or scanned with it.
 */
public class CurrentCucumberDataMap {
    /**
     * Inheritable, so threads started inside a scenario see the scenario that started them.
     */
    public static final ThreadLocal<CucumberContainer> currentCucumberTestData = new InheritableThreadLocal<>();

    /**
     * A TestNG result whose test start is reported when the next scenario starts on the thread.
     */
    public static final ThreadLocal<ITestResultWrapper> cucumberBeforeTests = new ThreadLocal<>();

    /**
     * The TestNG result kept for the accessibility scan of the scenario running on the thread.
     */
    public static final ThreadLocal<ITestResultWrapper> a11yCucumberBeforeTests = new ThreadLocal<>();
}
