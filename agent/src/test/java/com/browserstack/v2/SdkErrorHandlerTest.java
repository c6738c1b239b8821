/*
 * Checks SdkErrorHandler.classify, which maps the gRPC status carried by an exception to one of
 * the handler's category constants.
 */
package com.browserstack.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browserstack.shaded.io.grpc.Status;

import org.junit.jupiter.api.Test;

class SdkErrorHandlerTest {
    @Test
    void grpcFailuresFallIntoTheirBuckets() {
        // UNAVAILABLE and CANCELLED share the unreachable category. DEADLINE_EXCEEDED is a
        // timeout, PERMISSION_DENIED an auth failure, NOT_FOUND an invalid request, and the gRPC
        // UNKNOWN code a server failure.
        assertEquals(SdkErrorHandler.BINARY_UNREACHABLE, SdkErrorHandler.classify(Status.UNAVAILABLE.asRuntimeException()));
        assertEquals(SdkErrorHandler.BINARY_UNREACHABLE, SdkErrorHandler.classify(Status.CANCELLED.asRuntimeException()));
        assertEquals(SdkErrorHandler.TIMEOUT, SdkErrorHandler.classify(Status.DEADLINE_EXCEEDED.asRuntimeException()));
        assertEquals(SdkErrorHandler.AUTH_FAILED, SdkErrorHandler.classify(Status.PERMISSION_DENIED.asRuntimeException()));
        assertEquals(SdkErrorHandler.INVALID_REQUEST, SdkErrorHandler.classify(Status.NOT_FOUND.asRuntimeException()));
        assertEquals(SdkErrorHandler.SERVER_FAILURE, SdkErrorHandler.classify(Status.UNKNOWN.asRuntimeException()));
        // An OK status and an exception with no gRPC status both end in the handler's own UNKNOWN
        // constant, which is not the same thing as the gRPC UNKNOWN code above.
        assertEquals(SdkErrorHandler.UNKNOWN, SdkErrorHandler.classify(Status.OK.asRuntimeException()));
        assertEquals(SdkErrorHandler.UNKNOWN, SdkErrorHandler.classify(new IllegalStateException("not grpc")));
    }
}
