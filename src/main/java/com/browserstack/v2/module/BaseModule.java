package com.browserstack.v2.module;

import browserstack.sdk.v1.SDKGrpc;

import com.browserstack.v2.SdkCLI;

/**
 * Common base of the CLI modules. A module registers its observers in its constructor, so each one
 * is built once per JVM (by SdkCLI).
 */
public abstract class BaseModule {
    public String binSessionId;
    public SDKGrpc.SDKBlockingStub service;

    public BaseModule() {
        SdkCLI cli = SdkCLI.getInstance();
        // These are captured at construction and may be null before the CLI starts.
        // ensureBinSession refreshes them.
        this.binSessionId = cli.getBinSessionId();
        this.service = cli.service;
    }

    public abstract String getModuleName();

    /**
     * Refreshes the bin session id and the stub from SdkCLI before a request is built; throws
     * IllegalStateException when the CLI has no session (never started, or already stopped).
     */
    public void ensureBinSession() {
        SdkCLI cli = SdkCLI.getInstance();
        String currentSessionId = cli.getBinSessionId();
        SDKGrpc.SDKBlockingStub currentService = cli.service;
        // An empty session id counts as no session.
        if (currentSessionId == null || currentSessionId.isEmpty() || currentService == null) {
            throw new IllegalStateException("No CLI bin session is open for " + getModuleName());
        }
        this.binSessionId = currentSessionId;
        this.service = currentService;
    }
}
