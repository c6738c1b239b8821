package com.browserstack.config;

import browserstack.shaded.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One entry of the platforms (or additionalPlatforms) list of browserstack.yml.
 */
public class Platform {

    /**
     * Null, like the other fields, until the yml or a setter fills it; setPlatformString leaves
     * unset fields out.
     */
    private String os;
    private String osVersion;
    private String browser;
    private String browserVersion;
    private String device;

    @JsonProperty("customVariables")
    private HashMap<String, String> customVariables;

    /**
     * Every key of the entry that is not a platform field, as the yml gives it.
     */
    private HashMap<String, Object> capabilities = new HashMap<>();

    /**
     * The platform fields under their canonical capability names (os, osVersion, browserName,
     * browserVersion, deviceName, platformName, platformVersion, customVariables).
     */
    private HashMap<String, Object> platformCaps = new HashMap<>();

    /**
     * Null until setPlatformString is called; the setters for the fields do not refresh it.
     */
    private String platformString;

    public Platform() {
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public String getBrowserVersion() {
        return browserVersion;
    }

    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setCustomVariables(HashMap<String, String> customVariables) {
        this.customVariables = customVariables;
    }

    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    public HashMap<String, Object> getPlatformCaps() {
        return platformCaps;
    }

    public void setPlatformCaps(HashMap<String, Object> platformCaps) {
        this.platformCaps = platformCaps;
    }

    public String getPlatformString() {
        return platformString;
    }

    /**
     * Builds the display name from the fields that are set, joined with ", ", e.g.
     * "Windows, 11, chrome, latest" or "Samsung Galaxy S22, 12.0". Set the fields and
     * capabilities first.
     */
    public void setPlatformString() {
        List<String> parts = new ArrayList<>();
        // A device entry names only the device, its version and the browser; os and browserVersion
        // are not shown.
        if (device != null) {
            addPart(parts, device);
            // For a device the version comes from the platformVersion capability, or from
            // platform_version, before falling back to osVersion.
            Object platformVersion = capabilities != null ? capabilities.get("platformVersion") : null;
            if (platformVersion == null && capabilities != null) {
                platformVersion = capabilities.get("platform_version");
            }
            addPart(parts, platformVersion != null ? String.valueOf(platformVersion) : osVersion);
            addPart(parts, browser);
        } else {
            addPart(parts, os);
            addPart(parts, osVersion);
            addPart(parts, browser);
            addPart(parts, browserVersion);
        }
        // An empty string when no field is set.
        this.platformString = String.join(", ", parts);
    }

    private static void addPart(List<String> parts, String value) {
        // Blank values and the literal text "null" are dropped, so a missing field never leaves an
        // empty slot such as "Windows, , chrome".
        if (value != null && !value.trim().isEmpty() && !value.equals("null")) {
            parts.add(value.trim());
        }
    }
}
