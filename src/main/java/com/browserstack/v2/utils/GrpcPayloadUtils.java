package com.browserstack.v2.utils;

import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.jackson.core.JsonProcessingException;
import browserstack.shaded.jackson.databind.ObjectMapper;

/**
 * Shared helpers for populating protobuf {@code bytes} fields from heterogeneous façade inputs (raw bytes, JSON-serializable
 * POJOs, strings, etc.).
 */
public final class GrpcPayloadUtils {

    private GrpcPayloadUtils() {}

    /**
     * Converts the log message payload for UTF surface or {@link ByteString} retention.
     *
     * <p>String-like values use {@link ByteString#copyFromUtf8}. Non-string, non-binary values (POJOs, maps, lists,
     * numbers, Jackson-bindable types) are serialized as JSON with the given mapper.
     */
    public static ByteString toLogMessageBytes(Object logMessage, ObjectMapper mapper) throws JsonProcessingException {
        // Null maps to empty bytes rather than to an error.
        if (logMessage == null) {
            return ByteString.EMPTY;
        }
        if (logMessage instanceof ByteString) {
            // A ByteString is returned as is; it is immutable, so sharing it is fine.
            return (ByteString) logMessage;
        }
        if (logMessage instanceof byte[]) {
            return ByteString.copyFrom((byte[]) logMessage);
        }
        // Strings are encoded as raw UTF-8, not JSON-quoted, so "hi" becomes two bytes, not four.
        if (logMessage instanceof CharSequence || logMessage instanceof Character) {
            return ByteString.copyFromUtf8(logMessage.toString());
        }
        // Any other type, numbers included, is written as JSON; for example 42 becomes the bytes
        // "42".
        return ByteString.copyFrom(mapper.writeValueAsBytes(logMessage));
    }
}
