package com.browserstack.utils;

/**
 * A fatal setup error: the agent's start exits the JVM when it meets one.
 */
public class BrowserStackSDKException extends Exception {
    public BrowserStackSDKException(String message) {
        super(message);
    }
}
