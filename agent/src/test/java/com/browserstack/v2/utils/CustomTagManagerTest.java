/*
 * Tests CustomTagManager's static tag stores. These persist across tests, so the BeforeEach hook
 * empties both the test-level and the build-level maps before each case.
 */
package com.browserstack.v2.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CustomTagManagerTest {
    @BeforeEach
    void clear() {
        CustomTagManager.clearTestLevelCustomMetadata();
        CustomTagManager.getBuildLevelCustomMetadata().clear();
    }

    @Test
    void quotedValuesKeepTheirCommasAndRepeatsMerge() {
        // Trace: the first value splits outside the quotes into red, blue / green / green, with
        // spaces trimmed and the repeat dropped. The second call adds amber and skips green,
        // giving three values in first-seen order.
        CustomTagManager.setCustomTag("team", "\"red, blue\", green ,green", false);
        CustomTagManager.setCustomTag("team", "green,amber", false);

        assertEquals(List.of("red, blue", "green", "amber"),
                CustomTagManager.getTestLevelCustomMetadata().get("team").get("values"));
        // The tag's field type, multi_dropdown, is stored next to its values under the same key.
        assertEquals("multi_dropdown", CustomTagManager.getTestLevelCustomMetadata().get("team").get("field_type"));
    }

    @Test
    void buildLevelTagsOutliveClearingTheTestLevel() {
        CustomTagManager.setCustomTag("release", "r1", true);
        CustomTagManager.setCustomTag("owner", "qa", false);
        // Clearing the test level drops owner but must leave release, which was set with the
        // build-level flag true.
        CustomTagManager.clearTestLevelCustomMetadata();

        assertFalse(CustomTagManager.getTestLevelCustomMetadata().containsKey("owner"));
        assertEquals(List.of("r1"), CustomTagManager.getBuildLevelCustomMetadata().get("release").get("values"));
    }
}
