package com.browserstack.config;

import browserstack.shaded.jackson.annotation.JsonIgnoreProperties;
import browserstack.shaded.jackson.annotation.JsonProperty;

/**
 * The testContextOptions block of browserstack.yml: switches that stop the agent from naming or
 * marking sessions, and one that patches Serenity even when the vendor's Serenity plugin is
 * present.
 *
 * <pre>
 * testContextOptions:
 *   skipSessionName: true
 *   skipSessionStatus: true
 *   serenityOverridePlugin: false
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TestContextOptions {

    /**
     * All three switches default to false, so a yml without the block or the key keeps session
     * naming, marking and the normal Serenity handling.
     */
    @JsonProperty("skipSessionName")
    private boolean skipSessionName = false;

    @JsonProperty("skipSessionStatus")
    private boolean skipSessionStatus = false;

    @JsonProperty("serenityOverridePlugin")
    private boolean serenityOverridePlugin = false;

    /**
     * Jackson builds the object through this no-argument constructor and then fills the annotated
     * fields.
     */
    public TestContextOptions() {
    }

    public boolean isSkipSessionName() {
        return skipSessionName;
    }

    public void setSkipSessionName(boolean skipSessionName) {
        this.skipSessionName = skipSessionName;
    }

    public boolean isSkipSessionStatus() {
        return skipSessionStatus;
    }

    public void setSkipSessionStatus(boolean skipSessionStatus) {
        this.skipSessionStatus = skipSessionStatus;
    }

    public boolean isSerenityOverridePlugin() {
        return serenityOverridePlugin;
    }

    public void setSerenityOverridePlugin(boolean serenityOverridePlugin) {
        this.serenityOverridePlugin = serenityOverridePlugin;
    }
}
