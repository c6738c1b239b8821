/*
 * Sorts a failed call to the helper into a fixed set of buckets and logs it. handle gets the
 * bucket from classify and builds a user-facing line from messageFor with the rpc name added. It
 * logs that line at warn, then logs the raw status or the exception type at debug, and returns the
 * bucket. Each logging step runs inside a catch-all block, so a failing logger cannot stop the
 * bucket from being returned.
 */
package com.browserstack.v2;

import browserstack.shaded.io.grpc.Status;
import browserstack.shaded.io.grpc.StatusRuntimeException;
import browserstack.shaded.org.slf4j.Logger;

/**
 * Classifies SDK-to-helper gRPC failures into one of a small fixed taxonomy and emits a single
 * diagnostic log line per failure at WARN. Does not throw.
 *
 * <p>Classification is a pure function of the gRPC status code.
 */
public final class SdkErrorHandler {

    /**
     * The bucket names are compile-time constants, which lets messageFor use them directly as case
     * labels in its string switch.
     */
    public static final String BINARY_UNREACHABLE = "binary_unreachable";
    public static final String AUTH_FAILED = "auth_failed";
    public static final String TIMEOUT = "timeout";
    public static final String INVALID_REQUEST = "invalid_request";
    public static final String SERVER_FAILURE = "server_failure";
    public static final String UNKNOWN = "unknown";

    private SdkErrorHandler() {
    }

    /**
     * A null argument also returns UNKNOWN, because instanceof is false for null.
     */
    public static String classify(Throwable throwable) {
        if (!(throwable instanceof StatusRuntimeException)) {
            return UNKNOWN;
        }
        Status.Code code = ((StatusRuntimeException) throwable).getStatus().getCode();
        // For example, DEADLINE_EXCEEDED returns timeout, while OK has no case and falls to
        // default, giving unknown.
        switch (code) {
            case UNAVAILABLE:
            case CANCELLED:
                return BINARY_UNREACHABLE;
            case DEADLINE_EXCEEDED:
                return TIMEOUT;
            case UNAUTHENTICATED:
            case PERMISSION_DENIED:
                return AUTH_FAILED;
            case INVALID_ARGUMENT:
            case NOT_FOUND:
            case ALREADY_EXISTS:
            case FAILED_PRECONDITION:
            case OUT_OF_RANGE:
                return INVALID_REQUEST;
            case INTERNAL:
            case DATA_LOSS:
            case ABORTED:
            case RESOURCE_EXHAUSTED:
            case UNIMPLEMENTED:
            // The gRPC UNKNOWN code counts as a server failure, not as the unknown bucket, which
            // is reserved for non-gRPC throwables and unlisted codes.
            case UNKNOWN:
                return SERVER_FAILURE;
            default:
                return UNKNOWN;
        }
    }

    /**
     * A string switch throws NullPointerException on null, but classify never returns null;
     * strings outside the set get the generic text.
     */
    public static String messageFor(String errorBucket) {
        switch (errorBucket) {
            case BINARY_UNREACHABLE:
                return "Could not reach the BrowserStack helper process. It may have crashed or a firewall is blocking localhost gRPC. "
                        + "Tests will continue; BrowserStack features may be degraded.";
            case AUTH_FAILED:
                return "BrowserStack authentication failed. Verify BROWSERSTACK_USERNAME / BROWSERSTACK_ACCESS_KEY (env or browserstack.yml).";
            case TIMEOUT:
                return "The BrowserStack helper did not respond in time. Usually a transient network slowdown - retry the test.";
            case INVALID_REQUEST:
                return "BrowserStack SDK sent an unexpected request to its helper. Please report this with the test logs.";
            case SERVER_FAILURE:
                return "The BrowserStack helper hit an internal error. Tests will continue; BrowserStack features may be degraded - please retry.";
            case UNKNOWN:
            default:
                return "Unexpected error talking to the BrowserStack helper. Please report this with the test logs.";
        }
    }

    public static String handle(String rpcMethod, Throwable throwable, Logger log) {
        String bucket = classify(throwable);
        // For example, a DEADLINE_EXCEEDED failure on rpc X gives "[BrowserStack] The BrowserStack
        // helper did not respond in time. ... (rpc=X)".
        String userMessage = "[BrowserStack] " + messageFor(bucket) + " (rpc=" + rpcMethod + ")";
        try {
            log.warn(userMessage);
        } catch (Throwable t) {
            // never let a logging failure mask the original gRPC error
        }
        // The debug line keeps the raw code, description and message that the warn line leaves
        // out. A null throwable makes getClass fail here, and the catch absorbs that.
        try {
            if (throwable instanceof StatusRuntimeException) {
                StatusRuntimeException sre = (StatusRuntimeException) throwable;
                Status status = sre.getStatus();
                log.debug("[BrowserStack] gRPC raw: rpc={} bucket={} code={} description={} message={}",
                        rpcMethod, bucket, status.getCode(), status.getDescription(), sre.getMessage());
            } else {
                log.debug("[BrowserStack] gRPC raw: rpc={} bucket={} type={} message={}",
                        rpcMethod, bucket, throwable.getClass().getSimpleName(), throwable.getMessage());
            }
        } catch (Throwable t) {
            // logging must never mask the original gRPC error
        }
        // The bucket is returned even when both log calls failed, so callers can always branch on
        // it.
        return bucket;
    }
}
