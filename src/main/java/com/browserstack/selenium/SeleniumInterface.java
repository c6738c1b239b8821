package com.browserstack.selenium;

import java.util.ArrayList;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;

/**
 * Capability handling that depends on the Selenium version: MutableCapabilities above 3.5.0,
 * DesiredCapabilities up to it. Each method returns new capabilities and leaves its argument as
 * it was.
 */
public interface SeleniumInterface {
    Capabilities copyCapabilities(Capabilities caps, ArrayList<String> delCaps);

    Capabilities setBStackOptions(Capabilities caps, Map<String, Object> bstackOptions);

    /**
     * Adds the SDK's own options when the executor points at the vendor's hub; for any other
     * remote end the capabilities come back unchanged.
     */
    Capabilities addBStackSDK(CommandExecutor command, Capabilities caps) throws Exception;
}
