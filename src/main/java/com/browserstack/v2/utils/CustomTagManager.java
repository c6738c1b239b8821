package com.browserstack.v2.utils;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to manage custom tags for BrowserStack test runs.
 *
 * <p>
 * This class provides methods to add custom tags at the build level where
 * {@code buildLevel = true}, or at
 * the test level where {@code buildLevel = false}.
 *
 * <p>
 * Test-level metadata is partitioned per platform (keyed by running
 * platform index).
 */
public class CustomTagManager {
    /**
     * Stores test-level definitions for each platform.
     * Mapping: platformIndex -> { fieldName : fieldDefinition }
     * fieldDefinition example:
     * { "field_type": "multi_dropdown", "values": [ "A", "B" ] }
     */
    private static final Map<Integer, Map<String, Map<String, Object>>> testLevelMetadataByPlatform = new HashMap<>();
    /**
     * Stores build-level definitions.
     * Mapping: { fieldName : fieldDefinition }
     */
    private static final Map<String, Map<String, Object>> buildLevelMetadata = new HashMap<>();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(CustomTagManager.class);
    private static final Object lock = new Object();

    /**
     * Resolves the test-level map for the running platform, creating an empty one on first use.
     * Callers must hold lock, since the outer HashMap is not thread-safe.
     */
    private static Map<String, Map<String, Object>> currentPlatformMetadata() {
        Integer platformIndex;
        // A failure or a null index both fall back to platform 0, so tags are still recorded
        // rather than lost.
        try {
            platformIndex = UtilityMethods.getRunningPlatformIndex();
        } catch (Throwable ignored) {
            platformIndex = 0;
        }
        if (platformIndex == null) {
            platformIndex = 0;
        }
        Map<String, Map<String, Object>> metadata = testLevelMetadataByPlatform.get(platformIndex);
        if (metadata == null) {
            metadata = new HashMap<>();
            testLevelMetadataByPlatform.put(platformIndex, metadata);
        }
        return metadata;
    }

    /**
     * Adds or merges values for a custom tag definition.
     *
     * @param keyName    The name of the custom tag.
     * @param keyValue   A comma separated String of values. For values containing
     *                   commas, the value should be
     *                   enclosed within quotes (").
     * @param buildLevel If true, the tag is set for the entire build; otherwise, it
     *                   is set for the current test.
     */
    public static void setCustomTag(String keyName, String keyValue, Boolean buildLevel) {
        // Blank names or values are dropped with a warning instead of throwing, so a bad call
        // never fails the test.
        if (keyName == null || keyValue == null || keyName.trim().isEmpty() || keyValue.trim().isEmpty()) {
            logger.warn("setCustomTag called with null/empty keyName or keyValue; ignoring. keyName={}", keyName);
            return;
        }

        // Input like "a, , b" parses to [a, b]; only input made of nothing but commas or empty
        // quotes becomes empty here.
        List<String> values = splitArray(keyValue);
        if (values.isEmpty()) {
            logger.warn("setCustomTag called with no usable values after parsing; ignoring. keyName={}", keyName);
            return;
        }
        synchronized (lock) {
            // A null buildLevel throws NullPointerException on unboxing, inside the lock.
            Map<String, Map<String, Object>> targetMetadata = buildLevel ? buildLevelMetadata : currentPlatformMetadata();
            if (targetMetadata.containsKey(keyName)) {
                Map<String, Object> existingField = targetMetadata.get(keyName);
                Object existingValues = existingField != null ? existingField.get("values") : null;
                // Merging keeps the existing order and appends only unseen values: existing [A, B]
                // plus "B,C" gives [A, B, C].
                if (existingField != null && existingValues instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<String> valuesList = (List<String>) existingValues;
                    for (String value : values) {
                        if (!valuesList.contains(value)) {
                            valuesList.add(value);
                        }
                    }
                } else {
                    // An entry that is null or has no values list is replaced outright, not
                    // merged.
                    targetMetadata.put(keyName, buildMultiDropdownField(values));
                }
            } else {
                targetMetadata.put(keyName, buildMultiDropdownField(values));
            }
        }
    }

    private static Map<String, Object> buildMultiDropdownField(List<String> values) {
        Map<String, Object> field = new HashMap<>();
        field.put("field_type", "multi_dropdown");
        // Duplicates inside one call are removed too, so "A,A,B" stores [A, B] in first-seen
        // order.
        List<String> uniqueValues = new ArrayList<>();
        for (String value : values) {
            if (!uniqueValues.contains(value)) {
                uniqueValues.add(value);
            }
        }
        field.put("values", uniqueValues);
        return field;
    }

    /**
     * Returns test-level metadata for the currently running platform/thread.
     */
    public static Map<String, Map<String, Object>> getTestLevelCustomMetadata() {
        synchronized (lock) {
            // The live map is returned, not a copy; callers that keep it past the lock should pass
            // it through deepCopyMetadata.
            return currentPlatformMetadata();
        }
    }

    /**
     * Returns a deep copy of the given metadata map.
     *
     * <p>The outer map, each field definition and its "values" list are copied,
     * so later mutations of the source do not affect the copy.
     */
    public static Map<String, Map<String, Object>> deepCopyMetadata(Map<String, Map<String, Object>> source) {
        if (source == null) {
            return null;
        }
        synchronized (lock) {
            Map<String, Map<String, Object>> copy = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> entry : source.entrySet()) {
                Map<String, Object> value = entry.getValue();
                if (value == null) {
                    copy.put(entry.getKey(), null);
                    continue;
                }
                // Keys other than "values" are copied shallowly; only the values list gets a new
                // container.
                Map<String, Object> inner = new HashMap<>(value);
                Object values = value.get("values");
                if (values instanceof List<?>) {
                    @SuppressWarnings("unchecked")
                    List<String> valuesList = (List<String>) values;
                    inner.put("values", new ArrayList<>(valuesList));
                }
                copy.put(entry.getKey(), inner);
            }
            return copy;
        }
    }

    /**
     * Clears test-level metadata for the currently running platform/thread.
     */
    public static void clearTestLevelCustomMetadata() {
        synchronized (lock) {
            // Only the current platform's map is emptied; other platforms and build-level tags are
            // kept.
            Map<String, Map<String, Object>> metadata = currentPlatformMetadata();
            int size = metadata.size();
            metadata.clear();
            logger.debug("[SDK-6445] Cleared test-level custom metadata ({} entries)", size);
        }
    }

    public static Map<String, Map<String, Object>> getBuildLevelCustomMetadata() {
        // Returned without the lock and without copying, so readers share the map that
        // setCustomTag mutates.
        return buildLevelMetadata;
    }

    /**
     * Splits a comma separated String of values into a List of trimmed, unquoted
     * values.
     * Values enclosed within quotes (") are parsed as a single value even if they
     * contain commas.
     *
     * @param input The comma separated String to split.
     * @return A List of values extracted from the input String.
     */
    public static List<String> splitArray(String input) {
        List<String> result = new ArrayList<>();
        if (input == null)
            return result;
        // A quoted token may carry spaces around it, and its inner text is kept untrimmed;
        // otherwise a run of non-comma characters is taken and trimmed. For example, ` "x, y" , z
        // ` yields [x, y] and z.
        String pattern = "\\s*\"([^\"]*)\"\\s*|[^,]+";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(input);
        while (matcher.find()) {
            String match = matcher.group(1) != null ? matcher.group(1) : matcher.group().trim();
            // Empty quotes "" and whitespace-only pieces are skipped.
            if (!match.isEmpty()) {
                result.add(match);
            }
        }
        return result;
    }

    private CustomTagManager() {
        throw new IllegalStateException("Utility class should not be instantiated");
    }
}
