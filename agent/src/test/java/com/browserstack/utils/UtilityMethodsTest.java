package com.browserstack.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;

import com.browserstack.config.YmlFixture;
import com.browserstack.v2.SdkCLI;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityMethodsTest {
    @TempDir
    Path dir;

    @Test
    void sessionsListIsReadPageByPage() throws Exception {
        YmlFixture.load(dir, "userName: someone\naccessKey: secret\n");
        List<String> queries = new ArrayList<>();
        List<String> authorizations = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/automate/builds/b1/sessions.json", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            queries.add(query);
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // Pages are told apart by their offset: offset=0 answers a full page of 100 sessions
            // (s0 to s99), and any other offset answers a single session (s100). A full page must
            // therefore lead to a second request, and the short page must end the loop.
            int offset = query.contains("offset=0") ? 0 : 100;
            JSONArray page = new JSONArray();
            for (int i = offset; i < (offset == 0 ? 100 : 101); i++) {
                JSONObject session = new JSONObject();
                session.put("hashed_id", "s" + i);
                JSONObject entry = new JSONObject();
                entry.put("automation_session", session);
                page.add(entry);
            }
            byte[] body = page.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Field apisConfig = SdkCLI.class.getDeclaredField("apisConfig");
        apisConfig.setAccessible(true);
        // Binding with port 0 gives the server a free port, and this maps the automate API base
        // URL to it so that getSessionsList sends its requests to the handler above.
        apisConfig.set(SdkCLI.getInstance(), Map.of("automate", Map.of("api", "http://127.0.0.1:" + server.getAddress().getPort())));
        JSONArray sessions;
        try {
            sessions = UtilityMethods.getSessionsList("b1");
        } finally {
            apisConfig.set(SdkCLI.getInstance(), null);
            server.stop(0);
        }

        // Expected trace: the first page holds 100 entries, equal to the limit, so a second
        // request asks for offset 100. That page returns 1 entry, fewer than the limit, so no
        // third query is made, and the result holds 100 + 1 = 101 sessions.
        assertEquals(List.of("limit=100&offset=0", "limit=100&offset=100"), queries);
        assertEquals("Basic " + Base64.getEncoder().encodeToString("someone:secret".getBytes()), authorizations.get(0));
        assertEquals(101, sessions.size());
        // Index 100 is the only entry of the second page, and hashed_id is read directly from it,
        // so each returned element must be the inner automation_session object rather than its
        // wrapper.
        assertEquals("s100", ((Map<?, ?>) sessions.get(100)).get("hashed_id"));
    }

    // Git commands for a repository run in that repository's folder, not the JVM's.
    @Test
    void shellCommandRunsInTheGivenFolder() throws Exception {
        // The temporary folder is compared through toRealPath, so a folder reached through a
        // symbolic link still matches the path the command prints.
        assertEquals(dir.toRealPath().toString(), UtilityMethods.runShellCommand(dir.toString(), "pwd").trim());
    }
}
