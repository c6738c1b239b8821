package com.browserstack.utils;

import java.io.IOException;
import java.net.ServerSocket;

public class GetAvailablePort {
    /**
     * Returns a TCP port that is free right now: the system picks it for a socket that is closed
     * again at once, so the caller can hand it on (another process may still take it first).
     */
    public static int findAvailablePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Lets the port be bound again right after this socket closes.
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            // Unchecked, so callers need no throws clause.
            throw new IllegalStateException("No free port found", e);
        }
    }
}
