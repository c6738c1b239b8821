package com.browserstack.testNgListeners;

import org.testng.IInvokedMethod;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Snapshot of a TestNG invocation (a before-hook kept in CurrentTestMap until its test is
 * reported). The values are copied when the wrapper is made, so they stay as they were at that
 * invocation.
 */
public class IInvokedMethodWrapper implements IInvokedMethod {

    private final ITestNGMethod testMethod;
    private final ITestResult testResult;
    private final boolean testMethodInvocation;
    private final boolean configurationMethodInvocation;
    private final long date;

    public IInvokedMethodWrapper(IInvokedMethod invokedMethod) {
        this.testMethod = invokedMethod.getTestMethod();
        this.testResult = invokedMethod.getTestResult();
        this.testMethodInvocation = invokedMethod.isTestMethod();
        this.configurationMethodInvocation = invokedMethod.isConfigurationMethod();
        this.date = invokedMethod.getDate();
    }

    @Override
    public boolean isTestMethod() {
        return testMethodInvocation;
    }

    @Override
    public boolean isConfigurationMethod() {
        return configurationMethodInvocation;
    }

    @Override
    public ITestNGMethod getTestMethod() {
        return testMethod;
    }

    @Override
    public ITestResult getTestResult() {
        return testResult;
    }

    @Override
    public long getDate() {
        return date;
    }
}
