package com.browserstack.monitoring;

/**
 * Which part of a measurement a {@link Measured} method covers: START only marks the beginning,
 * STOP only closes against that mark, SINGLE times the call on its own.
 */
public enum Stage {
    START,
    STOP,
    /**
     * SINGLE needs no matching START or STOP.
     */
    SINGLE
}
