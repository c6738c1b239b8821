package com.browserstack.percy;

import browserstack.shaded.jackson.annotation.JsonCreator;
import browserstack.shaded.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * When snapshots are taken automatically: on DOM-changing commands (auto), on clicks, on
 * screenshots, once per test case, or only when the test asks (manual).
 */
public enum PercyCaptureMode {
    AUTO("auto"),
    CLICK("click"),
    SCREENSHOT("screenshot"),
    TESTCASE("testcase"),
    MANUAL("manual");

    private final String value;

    PercyCaptureMode(String value) {
        this.value = value;
    }

    /**
     * Parses a mode case-insensitively; null, blank and unknown values give AUTO, the default mode.
     */
    @JsonCreator
    public static PercyCaptureMode fromString(String mode) {
        if (mode != null) {
            // Locale.ROOT keeps matching independent of the default locale; under Turkish rules
            // "CLICK" would lowercase to a dotless ı and match nothing.
            String normalized = mode.trim().toLowerCase(Locale.ROOT);
            for (PercyCaptureMode captureMode : values()) {
                if (captureMode.value.equals(normalized)) {
                    return captureMode;
                }
            }
        }
        return AUTO;
    }

    /**
     * A mode is written as its lowercase value, so CLICK writes "click", which fromString reads
     * back.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
