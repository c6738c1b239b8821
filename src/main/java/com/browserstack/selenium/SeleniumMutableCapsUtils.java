package com.browserstack.selenium;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.testHub.TestHubUtils;
import com.browserstack.testOps.Config;
import com.browserstack.utils.SeleniumMethodUtils;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.CommandExecutor;

/**
 * SeleniumInterface for Selenium above 3.5.0: the SDK's options go into the W3C "bstack:options"
 * map.
 */
public class SeleniumMutableCapsUtils implements SeleniumInterface {

    public SeleniumMutableCapsUtils() {
    }

    @Override
    public Capabilities copyCapabilities(Capabilities caps, ArrayList<String> delCaps) {
        MutableCapabilities newCaps = new MutableCapabilities();
        for (Map.Entry<String, ?> entry : caps.asMap().entrySet()) {
            if (!delCaps.contains(entry.getKey())) {
                newCaps.setCapability(entry.getKey(), entry.getValue());
            }
        }
        return newCaps;
    }

    @Override
    public Capabilities setBStackOptions(Capabilities caps, Map<String, Object> bstackOptions) {
        MutableCapabilities newCaps = new MutableCapabilities(caps);
        newCaps.setCapability("bstack:options", bstackOptions);
        return newCaps;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Capabilities addBStackSDK(CommandExecutor command, Capabilities caps) throws Exception {
        URL hubUrl = SeleniumMethodUtils.getURLFromCommandExecutor(command);
        // The user's own bstack:options are kept; the SDK's entries are added on top of a copy.
        HashMap<String, Object> bstackOptions = new HashMap<>();
        Object currentOptions = caps.getCapability("bstack:options");
        if (currentOptions instanceof Map) {
            bstackOptions.putAll((Map<String, Object>) currentOptions);
        }
        if (!addBStackSDK(bstackOptions, hubUrl.toURI())) {
            return caps;
        }
        return setBStackOptions(caps, bstackOptions);
    }

    /**
     * Puts the SDK marker and the TestHub build ids into bstackOptions when hubUrl is the
     * vendor's hub, and tells whether it did. Without the vendor's automation the options also
     * say so, since the user's own capabilities drive the session.
     */
    public boolean addBStackSDK(HashMap<String, Object> bstackOptions, URI hubUrl) {
        if (!SeleniumMethodUtils.isBStackHubURL(hubUrl)) {
            return false;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        bstackOptions.put("browserstackSDK", config.getBrowserstackSDK());
        if (!config.isBStackAutomationEnabled()) {
            bstackOptions.put("browserstackAutomation", false);
        }
        bstackOptions.put("testhubBuildUuid", Config.getInstance().getBuildHashedId());
        bstackOptions.put("buildProductMap", new HashMap<>(TestHubUtils.getProductMap()));
        return true;
    }
}
