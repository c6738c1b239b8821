package com.browserstack.testNgListeners;

import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Holds a TestNG result so it can be handed on (for example to the Cucumber listeners of a
 * TestNG-run scenario) and read later; attributes go to the wrapped result, so TestNG and the
 * holder see the same values.
 */
public class ITestResultWrapper {

    private final ITestResult testResult;

    /**
     * The result must not be null: the constructor accepts null, but every accessor except
     * getTestResult dereferences it.
     */
    public ITestResultWrapper(ITestResult testResult) {
        this.testResult = testResult;
    }

    public ITestResult getTestResult() {
        return testResult;
    }

    public ITestNGMethod getMethod() {
        return testResult.getMethod();
    }

    public Object getAttribute(String name) {
        return testResult.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        testResult.setAttribute(name, value);
    }
}
