/*
 * Checks that FileUploader.uploadFile fetches nothing from hosts outside its allowed set, using a
 * loopback server that counts requests. It then calls the private isAllowedAttachmentHost check by
 * reflection with look-alike URLs.
 */
package com.browserstack.v2.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class FileUploaderTest {
    @Test
    void attachmentsAreFetchedOnlyFromBrowserstackHosts() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request bumps the counter, so a count of zero after both uploads shows that
        // neither loopback URL was fetched.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            FileUploader.uploadFile("http://127.0.0.1:" + port + "/report.txt");
            FileUploader.uploadFile("http://localhost:" + port + "/report.txt");
        } finally {
            server.stop(0);
        }
        assertEquals(0, requests.get());

        Method allowed = FileUploader.class.getDeclaredMethod("isAllowedAttachmentHost", URL.class);
        allowed.setAccessible(true);
        // Rejected cases: a host that only ends with the name and has no dot boundary before it, a
        // host that only begins with it, and the right host over the ftp scheme.
        assertEquals(false, allowed.invoke(null, new URL("https://evilbrowserstack.com/a.txt")));
        assertEquals(false, allowed.invoke(null, new URL("https://browserstack.com.example.net/a.txt")));
        assertEquals(false, allowed.invoke(null, new URL("ftp://www.browserstack.com/a.txt")));
    }
}
