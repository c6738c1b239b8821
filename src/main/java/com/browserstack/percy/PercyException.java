package com.browserstack.percy;

/**
 * A failure in finding, checking, starting or stopping the percy binary.
 */
public class PercyException extends Exception {
    public PercyException(String message) {
        super(message);
    }
}
