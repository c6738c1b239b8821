package com.browserstack.selenium;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.utils.SeleniumMethodUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.remote.CommandExecutor;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * SeleniumInterface for Selenium up to 3.5.0, which has no MutableCapabilities: the SDK's options
 * are set as flat JSON-wire capabilities ("browserstack.<name>").
 */
public class SeleniumDesiredCapsUtils implements SeleniumInterface {

    public SeleniumDesiredCapsUtils() {
    }

    @Override
    public Capabilities copyCapabilities(Capabilities caps, ArrayList<String> delCaps) {
        DesiredCapabilities newCaps = new DesiredCapabilities();
        for (Map.Entry<String, ?> entry : caps.asMap().entrySet()) {
            if (!delCaps.contains(entry.getKey())) {
                newCaps.setCapability(entry.getKey(), entry.getValue());
            }
        }
        return newCaps;
    }

    @Override
    public Capabilities setBStackOptions(Capabilities caps, Map<String, Object> bstackOptions) {
        HashMap<String, String> jsonWireHashMap = BrowserStackConfig.getJsonWireHashMap();
        DesiredCapabilities newCaps = new DesiredCapabilities(caps);
        for (Map.Entry<String, Object> option : bstackOptions.entrySet()) {
            String key = jsonWireHashMap.getOrDefault(option.getKey(), "browserstack." + option.getKey());
            newCaps.setCapability(key, option.getValue());
        }
        return newCaps;
    }

    @Override
    public Capabilities addBStackSDK(CommandExecutor command, Capabilities caps) throws Exception {
        URL hubUrl = SeleniumMethodUtils.getURLFromCommandExecutor(command);
        HashMap<String, Object> sdkOptions = new HashMap<>();
        if (!new SeleniumMutableCapsUtils().addBStackSDK(sdkOptions, hubUrl.toURI())) {
            return caps;
        }
        return setBStackOptions(caps, sdkOptions);
    }
}
