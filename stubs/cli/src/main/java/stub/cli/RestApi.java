package stub.cli;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the CLI binary's stand-in (see Main): the REST API the agent calls at the base URLs of the
 * APIs config: session name/status and details,
 * build sessions, app upload, instrumentation events and log upload, all on one loopback port. The
 * proxy hands it the same paths when the agent calls them at the vendor's hosts (logged with the host).
 */
final class RestApi {

    private static final Pattern SESSION = Pattern.compile("/(automate|app-automate)/sessions/([^/]+)\\.json");
    private static final Pattern BUILD = Pattern.compile("/(automate|app-automate)/builds/([^/]+)\\.json");
    private static final Pattern BUILD_SESSIONS = Pattern.compile("/(automate|app-automate)/builds/([^/]+)/sessions\\.json");

    /** An answer: HTTP status and JSON body (also the proxy's, RemoteHosts). */
    static final class Reply {
        final int status;
        final JsonNode body;

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] content;
    }

    private final Sessions sessions;
    private final RequestLog log;
    private HttpServer server;
    private ExecutorService executor;

    RestApi(Sessions sessions, RequestLog log) {
        this.sessions = sessions;
        this.log = log;
    }

    /** Listens on 127.0.0.1 at {@code port} (0 = any free port); returns the port. */
    int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-cli-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        // "base/" + "/path" from some callers gives doubled slashes.
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String user = basicAuthUser(exchange.getRequestHeaders().getFirst("Authorization"));

        ObjectNode line = log.entry(exchange instanceof HttpsExchange ? "https" : "http");
        if (exchange instanceof HttpsExchange) {
            // Came through the proxy: the host the agent named.
            line.put("host", String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", ""));
        }
        line.put("method", method);
        line.put("path", path);
        if (exchange.getRequestURI().getRawQuery() != null) {
            line.put("query", exchange.getRequestURI().getRawQuery());
        }
        ObjectNode headers = line.putObject("headers");
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        if (exchange.getRequestHeaders().getFirst("Authorization") != null) {
            headers.put("Authorization", user != null ? "Basic " + user + ":[REDACTED]" : "[REDACTED]");
        }

        Reply reply;
        List<Part> parts = null;
        try {
            if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                parts = multipart(contentType, body);
                line.set("request", describe(parts));
            } else if (body.length > 0) {
                line.set("request", RequestLog.bytes(body));
            }
            reply = route(method, path, body, parts, user);
        } catch (RuntimeException e) {
            reply = error(400, e.toString());
        }
        line.put("status", reply.status);
        line.set("response", reply.body.deepCopy());
        log.append(line);

        byte[] answer = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Reply route(String method, String path, byte[] body, List<Part> parts, String user) {
        Matcher matcher;
        if ((matcher = SESSION.matcher(path)).matches()) {
            // Any Basic header with a non-empty user name passes here, and the password part is
            // never checked; the public BrowserStack REST API answers 401 when the access key is
            // wrong.
            if (user == null) {
                return error(401, "Unauthorized");
            }
            if ("PUT".equals(method)) {
                return updateSession(matcher.group(2), body);
            }
            if ("GET".equals(method)) {
                ObjectNode session = sessions.findAutomationSession(matcher.group(2));
                if (session == null) {
                    return error(404, "Session not found: " + matcher.group(2));
                }
                return new Reply(200, wrap("automation_session", copy(session)));
            }
        }
        if ("GET".equals(method) && (matcher = BUILD_SESSIONS.matcher(path)).matches()) {
            if (user == null) {
                return error(401, "Unauthorized");
            }
            ArrayNode list = RequestLog.MAPPER.createArrayNode();
            for (ObjectNode session : sessions.automationSessionsOfBuild(matcher.group(2))) {
                list.add(wrap("automation_session", session));
            }
            return new Reply(200, list);
        }
        if ("GET".equals(method) && (matcher = BUILD.matcher(path)).matches()) {
            if (user == null) {
                return error(401, "Unauthorized");
            }
            List<ObjectNode> of = sessions.automationSessionsOfBuild(matcher.group(2));
            ObjectNode build = RequestLog.MAPPER.createObjectNode();
            build.put("hashed_id", matcher.group(2));
            build.put("name", of.isEmpty() ? "" : of.get(0).path("build_name").asText());
            build.put("sessions_count", of.size());
            return new Reply(200, wrap("automation_build", build));
        }
        if ("POST".equals(method) && path.equals("/app-automate/upload")) {
            return uploadApp(parts, user);
        }
        if ("POST".equals(method) && (path.equals("/send_sdk_events") || path.equals("/sdk/v1/event"))) {
            JsonNode event = RequestLog.parseJson(body);
            if (event == null || !event.isObject()) {
                return error(422, "Expected a JSON object");
            }
            ObjectNode answer = RequestLog.MAPPER.createObjectNode();
            answer.put("success", true);
            answer.set("event_type", event.path("event_type"));
            return new Reply(200, answer);
        }
        if ("POST".equals(method) && path.equals("/client-logs/upload")) {
            if (user == null) {
                return error(401, "Unauthorized");
            }
            Part data = find(parts, "data");
            Part buildUuid = find(parts, "clientBuildUuid");
            if (data == null || data.fileName == null) {
                return error(422, "Missing file part 'data'");
            }
            ObjectNode answer = RequestLog.MAPPER.createObjectNode();
            answer.put("success", true);
            answer.put("clientBuildUuid", buildUuid == null ? "" : text(buildUuid));
            answer.put("size", data.content.length);
            answer.put("sha256", Sessions.sha256Hex(data.content));
            return new Reply(200, answer);
        }
        return error(404, "No such endpoint: " + method + " " + path);
    }

    private Reply updateSession(String sessionId, byte[] body) {
        JsonNode update = RequestLog.parseJson(body);
        if (update == null || !update.isObject()) {
            return error(422, "Expected a JSON object");
        }
        JsonNode status = update.get("status");
        if (status != null) {
            String value = status.asText().toLowerCase(Locale.ROOT);
            if (!value.equals("passed") && !value.equals("failed")) {
                return error(422, "Invalid status '" + status.asText() + "': expected passed or failed");
            }
        }
        ObjectNode session = sessions.automationSession(sessionId, null);
        synchronized (sessions) {
            if (update.hasNonNull("name")) {
                session.put("name", update.get("name").asText());
            }
            if (status != null) {
                session.put("status", status.asText().toLowerCase(Locale.ROOT));
                session.put("reason", update.path("reason").asText(""));
            }
            return new Reply(200, wrap("automation_session", session.deepCopy()));
        }
    }

    private Reply uploadApp(List<Part> parts, String user) {
        if (user == null) {
            return error(401, "Unauthorized");
        }
        Part file = find(parts, "file");
        // Only a multipart file part named file is accepted, so an upload that sends a url field
        // instead gets 422 in this stub, unlike the public App Automate upload, which also takes a
        // url in place of a file.
        if (file == null || file.fileName == null || file.content.length == 0) {
            return error(422, "Missing or empty file part 'file'");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("app_url", "bs://" + Sessions.sha256Hex(file.content).substring(0, 40));
        Part customId = find(parts, "custom_id");
        if (customId != null) {
            answer.put("custom_id", text(customId));
            answer.put("shareable_id", user + "/" + text(customId));
        }
        return new Reply(200, answer);
    }

    private static List<Part> multipart(String contentType, byte[] body) {
        Matcher boundaryMatch = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!boundaryMatch.find()) {
            throw new IllegalArgumentException("multipart body without boundary");
        }
        byte[] delimiter = ("--" + boundaryMatch.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new java.util.ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break; // closing delimiter
            }
            partStart += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                throw new IllegalArgumentException("multipart body without closing delimiter");
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            Part part = new Part();
            for (String header : new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = parameter(header, "name");
                    part.fileName = parameter(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            // The part's content ends with the CRLF before the next delimiter.
            part.content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    private static String parameter(String header, String name) {
        Matcher matcher = Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Parts as logged: text fields with their value, files with name, size and SHA-256. */
    private static JsonNode describe(List<Part> parts) {
        ObjectNode described = RequestLog.MAPPER.createObjectNode();
        for (Part part : parts) {
            if (part.fileName == null) {
                described.put(part.name, text(part));
            } else {
                ObjectNode file = described.putObject(part.name);
                file.put("filename", part.fileName);
                file.put("content_type", part.contentType);
                file.put("size", part.content.length);
                file.put("sha256", Sessions.sha256Hex(part.content));
            }
        }
        return described;
    }

    private static Part find(List<Part> parts, String name) {
        if (parts != null) {
            for (Part part : parts) {
                if (name.equals(part.name)) {
                    return part;
                }
            }
        }
        return null;
    }

    private static String text(Part part) {
        return new String(part.content, StandardCharsets.UTF_8);
    }

    /** The user name of a Basic Authorization header with a non-empty user, else null. */
    static String basicAuthUser(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            String user = colon < 0 ? decoded : decoded.substring(0, colon);
            return user.isEmpty() ? null : user;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ObjectNode copy(ObjectNode session) {
        synchronized (sessions) {
            return session.deepCopy();
        }
    }

    private static ObjectNode wrap(String key, JsonNode value) {
        ObjectNode wrapped = RequestLog.MAPPER.createObjectNode();
        wrapped.set(key, value);
        return wrapped;
    }

    private static Reply error(int status, String message) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("error", message);
        return new Reply(status, RequestLog.MAPPER.valueToTree(body));
    }
}
