/*
 * Contract for Cucumber integrations: track events per framework and hook state, and build step
 * data from name, type and location.
 */
package com.browserstack.v2.framework;

import com.browserstack.v2.framework.state.HookState;
import com.browserstack.v2.framework.state.TestFrameworkState;

public interface CucumberFramework {
    void trackEvent(TestFrameworkState testFrameworkState, HookState hookState, Object... args);

    Object newStepData(String name, String type, String location);
}
