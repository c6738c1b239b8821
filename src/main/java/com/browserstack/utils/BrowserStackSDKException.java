package com.browserstack.utils;

/**
 * A fatal setup error: the agent's start exits the JVM when it meets one, printing it for the user.
 * Its message is meant for the user, so it carries no stack trace: printed, it is its message.
 */
public class BrowserStackSDKException extends Exception {
    public BrowserStackSDKException(String message) {
        // The stack trace is not writable, so getStackTrace returns an empty array, and
        // suppression is disabled.
        super(message, null, false, false);
    }
}
