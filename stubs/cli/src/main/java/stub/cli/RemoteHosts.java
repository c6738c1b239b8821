package stub.cli;

import stub.cli.RestApi.Reply;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the hosts that the agent names outright answer, as the proxy delivers their requests: the
 * test-reporting collector (build start and stop, event batches, screenshots, analytics, test
 * orchestration), the REST API's build lists, TurboScale grids and the visual-testing project token,
 * and app accessibility results (computed from the scans the device stand-in recorded, which it
 * serves at {@code GET /a11y/scans?session_id=}; its URL: BROWSERSTACK_CLI_STUB_DEVICE_URL, default
 * http://127.0.0.1:4723/wd/hub). The REST API paths that the APIs config also reaches (sessions,
 * uploads, events, logs) are answered by {@link RestApi}. Every request is logged as one JSON line.
 */
final class RemoteHosts {

    static final String COLLECTOR = "collector-observability.browserstack.com";
    static final String API = "api.browserstack.com";
    static final String API_CLOUD = "api-cloud.browserstack.com";
    static final String ACCESSIBILITY = "app-accessibility.browserstack.com";
    static final String EDS = "eds.browserstack.com";
    static final String LOG_UPLOAD = "upload-observability.browserstack.com";
    /** The app grid's hub: plain-HTTP requests for it are passed on to the device stand-in. */
    static final String APP_HUB = "hub.browserstack.com";
    /** The host an on-device scan request goes to; it passes the request on to the terminal named in BStack-Host. */
    static final String SCAN_ROUTER = "sensormockerdata.browserstack.com";
    static final URI DEVICE = URI.create(System.getenv().getOrDefault("BROWSERSTACK_CLI_STUB_DEVICE_URL", "http://127.0.0.1:4723/wd/hub"));

    /** Scan command of app accessibility builds, run by the agent as executeScript(String.format(command, arguments)). */
    private static final String APP_SCAN_COMMAND = "browserstack_executor: {\"action\": \"accessibilityScan\", \"arguments\": %s}";
    private static final String[] APP_COMMANDS_TO_WRAP = {"clickElement", "sendKeysToElement", "actions", "goBack"};

    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(COLLECTOR, API, API_CLOUD, ACCESSIBILITY, EDS, LOG_UPLOAD));

    private static final Pattern BUILD_STOP = Pattern.compile("/api/v1/builds/([^/]+)/stop");
    private static final Pattern COLLECT_BUILD_DATA = Pattern.compile("/testorchestration/api/v1/builds/([^/]+)/collect-build-data");
    private static final Pattern BUILDS_LIST = Pattern.compile("/(automate|app-automate)/builds\\.json");
    private static final Pattern GRID = Pattern.compile("/automate-turboscale/v1/grids/([^/]+)");
    private static final Pattern ACCESSIBILITY_RESULTS = Pattern.compile("/automate/api/v1/(results|results_summary)");

    /** One request as read from the exchange. */
    private static final class Call {
        String host;
        String method;
        String path;
        Map<String, String> query = new LinkedHashMap<>();
        byte[] body;
        JsonNode json;
        String basicUser;
        String bearer;
    }

    private final Sessions sessions;
    private final RequestLog log;
    private final RestApi restApi;
    private final String hubUrl;
    /** App accessibility token -> hashed id of the build whose start handed it out. */
    private final Map<String, String> accessibilityTokens = new ConcurrentHashMap<>();

    RemoteHosts(Sessions sessions, RequestLog log, RestApi restApi, String hubUrl) {
        this.sessions = sessions;
        this.log = log;
        this.restApi = restApi;
        this.hubUrl = hubUrl;
    }

    boolean knows(String host) {
        return HOSTS.contains(host);
    }

    void handle(HttpExchange exchange) throws IOException {
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
        if ((API.equals(host) || API_CLOUD.equals(host) || EDS.equals(host) || LOG_UPLOAD.equals(host))
                && !ownPath(method, path)) {
            restApi.handle(exchange);
            return;
        }

        Call call = new Call();
        call.host = host;
        call.method = method;
        call.path = path;
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                call.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        try (InputStream in = exchange.getRequestBody()) {
            call.body = in.readAllBytes();
        }
        call.json = RequestLog.parseJson(call.body);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        call.basicUser = RestApi.basicAuthUser(authorization);
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            call.bearer = authorization.substring(7).trim();
        }

        ObjectNode line = log.entry("https");
        line.put("host", host);
        line.put("method", method);
        line.put("path", path);
        if (rawQuery != null) {
            line.put("query", rawQuery);
        }
        if (authorization != null) {
            line.put("auth", call.basicUser != null ? "Basic " + call.basicUser + ":[REDACTED]"
                    : call.bearer != null ? "Bearer [REDACTED]" : "[REDACTED]");
        }
        if (call.body.length > 0) {
            line.set("request", RequestLog.bytes(call.body));
        }

        Reply reply;
        try {
            reply = route(call);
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

    /** Paths of the REST API hosts answered here rather than by RestApi. */
    private static boolean ownPath(String method, String path) {
        return "GET".equals(method) && (BUILDS_LIST.matcher(path).matches() || GRID.matcher(path).matches()
                || path.equals("/automate-turboscale/v1/builds.json") || path.equals("/api/app_percy/get_project_token"));
    }

    private Reply route(Call call) {
        Matcher matcher;
        switch (call.host) {
            case COLLECTOR:
                if ("POST".equals(call.method) && call.path.equals("/api/v2/builds")) {
                    return startBuild(call);
                }
                if ("POST".equals(call.method) && call.path.equals("/api/v1/batch")) {
                    return batch(call);
                }
                if ("POST".equals(call.method) && call.path.equals("/api/v1/screenshots")) {
                    return screenshots(call);
                }
                if ("PUT".equals(call.method) && (matcher = BUILD_STOP.matcher(call.path)).matches()) {
                    return stopBuild(call, matcher.group(1));
                }
                if ("POST".equals(call.method) && call.path.equals("/api/v1/analytics")) {
                    return analytics(call);
                }
                if ("POST".equals(call.method) && call.path.equals("/testorchestration/api/v1/split-tests")) {
                    return splitTests(call);
                }
                if ("POST".equals(call.method) && (matcher = COLLECT_BUILD_DATA.matcher(call.path)).matches()) {
                    return collectBuildData(call, matcher.group(1));
                }
                break;
            case API:
            case API_CLOUD:
                if ((matcher = BUILDS_LIST.matcher(call.path)).matches()) {
                    return buildsList(call, matcher.group(1));
                }
                if ((matcher = GRID.matcher(call.path)).matches()) {
                    return grid(call, matcher.group(1));
                }
                if (call.path.equals("/automate-turboscale/v1/builds.json")) {
                    return turboScaleBuilds(call);
                }
                if (call.path.equals("/api/app_percy/get_project_token")) {
                    return percyToken(call);
                }
                break;
            case ACCESSIBILITY:
                if ("GET".equals(call.method) && (matcher = ACCESSIBILITY_RESULTS.matcher(call.path)).matches()) {
                    return accessibilityResults(call, matcher.group(1));
                }
                break;
            default:
                return error(421, "The stand-in answers no host " + call.host);
        }
        return error(404, "No such endpoint: " + call.method + " " + call.host + call.path);
    }

    // ---- collector: reporting builds and their events ----

    private Reply startBuild(Call call) {
        if (call.basicUser == null) {
            return error(401, "Unauthorized");
        }
        if (call.json == null || !call.json.isObject()) {
            return error(422, "Expected a JSON object");
        }
        JsonNode payload = call.json;
        ObjectNode details = RequestLog.MAPPER.createObjectNode();
        for (String key : new String[] {"name", "project_name", "build_identifier", "build_run_identifier", "started_at"}) {
            if (payload.hasNonNull(key)) {
                details.put(key, payload.get(key).asText());
            }
        }
        details.set("product_map", payload.path("product_map").deepCopy());
        details.set("framework_details", payload.path("framework_details").deepCopy());
        Sessions.ReportBuild build = sessions.startReportBuild(call.basicUser, details);

        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("jwt", build.jwt);
        answer.put("build_hashed_id", build.hashedId);
        if (payload.path("product_map").path("observability").asBoolean(false)) {
            ObjectNode observability = answer.putObject("observability");
            observability.put("success", true);
            observability.putObject("options").put("allow_screenshots", true);
        }
        if (payload.hasNonNull("accessibility") && payload.path("product_map").path("app_automate").asBoolean(false)) {
            // App builds scan on the device: the scan command, and a token for the scans and results.
            String token = "a11y_" + Sessions.sha256Hex(("accessibility:" + build.jwt).getBytes(StandardCharsets.UTF_8)).substring(0, 40);
            accessibilityTokens.put(token, build.hashedId);
            ObjectNode options = answer.putObject("accessibility").put("success", true).putObject("options");
            options.put("accessibilityToken", token);
            options.put("scannerVersion", "stand-in-1");
            options.put("pollingTimeout", 60);
            options.putArray("scripts").addObject().put("name", "scan").put("command", APP_SCAN_COMMAND);
            ArrayNode commands = options.putObject("commandsToWrap").putArray("commands");
            for (String command : APP_COMMANDS_TO_WRAP) {
                commands.addObject().put("name", command);
            }
        } else if (payload.hasNonNull("accessibility")) {
            // No scan scripts for web builds here: accessibility is refused for the build.
            ObjectNode accessibility = answer.putObject("accessibility");
            accessibility.put("success", false);
            accessibility.putArray("errors").addObject()
                    .put("key", "accessibility_unavailable")
                    .put("message", "the stand-in has no accessibility scanner");
        }
        return new Reply(200, answer);
    }

    private Reply batch(Call call) {
        Sessions.ReportBuild build = sessions.reportBuildOfToken(String.valueOf(call.bearer));
        if (build == null) {
            return error(401, "Unknown or missing build token");
        }
        if (call.json == null || !call.json.isArray()) {
            return error(422, "Expected a JSON array of events");
        }
        synchronized (sessions) {
            for (JsonNode event : call.json) {
                record(build, event);
            }
        }
        return accepted(build, call.json.size());
    }

    private Reply screenshots(Call call) {
        Sessions.ReportBuild build = sessions.reportBuildOfToken(String.valueOf(call.bearer));
        if (build == null) {
            return error(401, "Unknown or missing build token");
        }
        if (call.json == null || !call.json.isArray()) {
            return error(422, "Expected a JSON array of screenshots");
        }
        synchronized (sessions) {
            for (JsonNode event : call.json) {
                record(build, event);
            }
        }
        return accepted(build, call.json.size());
    }

    /** Counts the event and keeps what it says about its test and its automation session. */
    private void record(Sessions.ReportBuild build, JsonNode event) {
        String type = event.path("event_type").asText("unknown");
        ObjectNode events = (ObjectNode) build.details.get("events");
        events.put(type, events.path(type).asInt(0) + 1);
        JsonNode testRun = event.path("test_run");
        if (testRun.hasNonNull("uuid") && type.startsWith("TestRun")) {
            ObjectNode tests = (ObjectNode) build.details.get("tests");
            ObjectNode test = tests.has(testRun.get("uuid").asText())
                    ? (ObjectNode) tests.get(testRun.get("uuid").asText())
                    : tests.putObject(testRun.get("uuid").asText());
            for (String key : new String[] {"name", "scope", "result", "started_at", "finished_at"}) {
                if (testRun.hasNonNull(key) && testRun.get(key).isValueNode()) {
                    test.put(key, testRun.get(key).asText());
                }
            }
        }
        JsonNode integrations = testRun.path("integrations");
        if (integrations.isObject()) {
            for (JsonNode provider : integrations) {
                if (provider.hasNonNull("session_id")) {
                    ObjectNode session = sessions.linkAutomationSession(provider.get("session_id").asText(), build);
                    ArrayNode tests = session.has("test_uuids") ? (ArrayNode) session.get("test_uuids") : session.putArray("test_uuids");
                    String uuid = testRun.path("uuid").asText("");
                    if (!uuid.isEmpty() && !contains(tests, uuid)) {
                        tests.add(uuid);
                    }
                }
            }
        }
    }

    private Reply accepted(Sessions.ReportBuild build, int received) {
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("success", true);
        answer.put("build_hashed_id", build.hashedId);
        answer.put("received", received);
        return new Reply(200, answer);
    }

    private Reply stopBuild(Call call, String hashedId) {
        Sessions.ReportBuild build = sessions.reportBuild(hashedId);
        if (build == null) {
            return error(404, "No build " + hashedId);
        }
        if (!build.jwt.equals(call.bearer)) {
            return error(401, "The token is not the build's");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        synchronized (sessions) {
            build.details.put("status", "stopped");
            build.details.put("finished_at", call.json != null ? call.json.path("finished_at").asText(Instant.now().toString())
                    : Instant.now().toString());
            answer.put("success", true);
            answer.put("build_hashed_id", build.hashedId);
            answer.set("events", build.details.get("events").deepCopy());
            answer.put("tests", build.details.get("tests").size());
        }
        return new Reply(200, answer);
    }

    private Reply analytics(Call call) {
        if (call.basicUser == null && call.bearer == null) {
            return error(401, "Unauthorized");
        }
        if (call.json == null || !call.json.isObject()) {
            return error(422, "Expected a JSON object");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("success", true);
        answer.set("event_type", call.json.path("event_type"));
        return new Reply(200, answer);
    }

    // ---- collector: test orchestration ----

    /** This node's share of the files, in the order they were given (file i goes to node i mod nodes). */
    private Reply splitTests(Call call) {
        if (sessions.reportBuildOfToken(String.valueOf(call.bearer)) == null) {
            return error(401, "Unknown or missing build token");
        }
        if (call.json == null || !call.json.path("tests").isArray()) {
            return error(422, "Expected {\"tests\": [...]}");
        }
        // Files are dealt round robin by position. orchestrationStrategy is only echoed back and
        // never changes the split. Example: 5 files, totalNodes 2, nodeIndex 1 gives files 1 and
        // 3. A nodeIndex outside 0..nodes-1 gets an empty list.
        int nodes = Math.max(1, call.json.path("totalNodes").asInt(1));
        int node = call.json.path("nodeIndex").asInt(0);
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        ArrayNode tests = answer.putArray("tests");
        int i = 0;
        for (JsonNode test : call.json.get("tests")) {
            if (i++ % nodes == node) {
                tests.addObject().put("filePath", test.isObject() ? test.path("filePath").asText() : test.asText());
            }
        }
        answer.put("orchestrationStrategy", call.json.path("orchestrationStrategy").asText(""));
        return new Reply(200, answer);
    }

    private Reply collectBuildData(Call call, String buildUuid) {
        Sessions.ReportBuild build = sessions.reportBuildOfToken(String.valueOf(call.bearer));
        if (build == null) {
            return error(401, "Unknown or missing build token");
        }
        if (!build.hashedId.equals(buildUuid)) {
            return error(404, "No build " + buildUuid + " for this token");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("success", true);
        answer.put("buildUuid", buildUuid);
        synchronized (sessions) {
            answer.put("testsReported", build.details.get("tests").size());
        }
        return new Reply(200, answer);
    }

    // ---- REST API hosts ----

    /** The automate builds of the user's reporting builds with that name (and identifier), newest first. */
    private Reply buildsList(Call call, String product) {
        if (call.basicUser == null) {
            return error(401, "Unauthorized");
        }
        String name = call.query.get("name");
        String identifier = call.query.get("build_identifier");
        ArrayNode list = RequestLog.MAPPER.createArrayNode();
        synchronized (sessions) {
            for (Sessions.ReportBuild build : sessions.reportBuilds()) {
                boolean app = build.details.path("product_map").path("app_automate").asBoolean(false);
                if (!call.basicUser.equals(build.details.path("user").asText())
                        || app != "app-automate".equals(product)
                        || (name != null && !name.equals(build.details.path("name").asText()))
                        || (identifier != null && !identifier.equals(build.details.path("build_identifier").asText()))) {
                    continue;
                }
                list.addObject().set("automation_build", automationBuild(call.host, product, build));
            }
        }
        return new Reply(200, list);
    }

    private ObjectNode automationBuild(String host, String product, Sessions.ReportBuild build) {
        ObjectNode automationBuild = RequestLog.MAPPER.createObjectNode();
        String identifier = build.details.path("build_identifier").asText("");
        automationBuild.put("name", build.details.path("name").asText("") + (identifier.isEmpty() ? "" : " " + identifier));
        automationBuild.put("hashed_id", build.automateHashedId);
        automationBuild.put("status", "running".equals(build.details.path("status").asText()) ? "running" : "done");
        automationBuild.put("sessions_count", sessions.automationSessionsOfBuild(build.automateHashedId).size());
        automationBuild.put("public_url", "https://" + host + "/" + product + "/public-build/" + build.automateHashedId);
        return automationBuild;
    }

    /** A dedicated grid: its hub is the stand-in's hub; its Playwright hub, BROWSERSTACK_CLI_STUB_PLAYWRIGHT_URL when set. */
    private Reply grid(Call call, String gridName) {
        if (call.basicUser == null) {
            return error(401, "Unauthorized");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("name", gridName);
        answer.put("url", hubUrl);
        String playwrightUrl = System.getenv("BROWSERSTACK_CLI_STUB_PLAYWRIGHT_URL");
        if (playwrightUrl != null && !playwrightUrl.isEmpty()) {
            answer.put("playwrightUrl", playwrightUrl);
        }
        return new Reply(200, answer);
    }

    private Reply turboScaleBuilds(Call call) {
        if (call.basicUser == null) {
            return error(401, "Unauthorized");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        ArrayNode builds = answer.putArray("builds");
        synchronized (sessions) {
            for (Sessions.ReportBuild build : sessions.reportBuilds()) {
                if (build.details.path("product_map").path("turboscale").asBoolean(false)
                        && call.basicUser.equals(build.details.path("user").asText())) {
                    builds.add(automationBuild(call.host, "automate", build));
                }
            }
        }
        return new Reply(200, answer);
    }

    /** A project token for the project and type asked for; the capture mode asked for is confirmed. */
    private Reply percyToken(Call call) {
        if (call.basicUser == null) {
            return error(401, "Unauthorized");
        }
        String project = call.query.get("name");
        String type = call.query.get("type");
        if (project == null || project.isEmpty() || !("app".equals(type) || "automate".equals(type))) {
            return error(422, "name and type=app|automate are required");
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        answer.put("success", true);
        // The token is derived from a hash of user, type and project, not stored. Asking again for
        // the same project always returns the same token, and no project is created.
        answer.put("token", ("app".equals(type) ? "app_" : "auto_")
                + Sessions.sha256Hex((call.basicUser + ":" + type + ":" + project).getBytes(StandardCharsets.UTF_8)).substring(0, 32));
        String captureMode = call.query.get("percy_capture_mode");
        if (captureMode != null && !captureMode.isEmpty() && !"undefined".equals(captureMode)) {
            answer.put("percy_capture_mode", captureMode);
        }
        return new Reply(200, answer);
    }

    // ---- app accessibility ----

    /**
     * The issues of the scans the device recorded for the session (those of the test run when one
     * is named, and of the token's build), each rule and element once; the summary counts them.
     * 404 while the device has recorded no such scan (the agent polls again).
     */
    private Reply accessibilityResults(Call call, String kind) {
        if (call.bearer == null || call.bearer.isEmpty()) {
            return error(401, "Missing authentication token");
        }
        String buildHashedId = accessibilityTokens.get(call.bearer);
        if (buildHashedId == null) {
            return error(401, "Unknown accessibility token");
        }
        String sessionId = call.query.getOrDefault("session_id", "");
        String testRunUuid = call.query.getOrDefault("test_run_uuid", "");
        JsonNode scans;
        try {
            scans = deviceScans(sessionId);
        } catch (IOException e) {
            return error(502, "The device stand-in did not answer: " + e);
        }
        ArrayNode issues = RequestLog.MAPPER.createArrayNode();
        Set<String> seen = new HashSet<>();
        int scanCount = 0;
        for (JsonNode scan : scans) {
            if (!buildHashedId.equals(scan.path("build_uuid").asText())
                    || (!testRunUuid.isEmpty() && !"null".equals(testRunUuid) && !testRunUuid.equals(scan.path("test_run_uuid").asText()))) {
                continue;
            }
            scanCount++;
            for (JsonNode issue : scan.path("issues")) {
                if (seen.add(issue.path("ruleId").asText() + "@" + issue.path("element").path("id").asText())) {
                    issues.add(issue.deepCopy());
                }
            }
        }
        if (scanCount == 0) {
            ObjectNode pending = RequestLog.MAPPER.createObjectNode();
            pending.put("error", "No scan of session " + sessionId + " yet");
            pending.put("next_poll_time", Instant.now().toEpochMilli() + 1000);
            return new Reply(404, pending);
        }
        ObjectNode answer = RequestLog.MAPPER.createObjectNode();
        ObjectNode data = answer.putObject("data");
        data.put("test_run_uuid", testRunUuid);
        data.put("session_id", sessionId);
        if ("results".equals(kind)) {
            data.set("issues", issues);
        } else {
            ObjectNode summary = data.putObject("summary");
            summary.put("issueCount", issues.size());
            summary.put("scanCount", scanCount);
            ObjectNode byImpact = summary.putObject("byImpact");
            ObjectNode byRule = summary.putObject("byRule");
            for (JsonNode issue : issues) {
                byImpact.put(issue.path("impact").asText(), byImpact.path(issue.path("impact").asText()).asInt(0) + 1);
                byRule.put(issue.path("ruleId").asText(), byRule.path(issue.path("ruleId").asText()).asInt(0) + 1);
            }
        }
        return new Reply(200, answer);
    }

    /** The scans the device stand-in recorded for the session. */
    private static JsonNode deviceScans(String sessionId) throws IOException {
        URI uri = DEVICE.resolve("/a11y/scans?session_id=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection(java.net.Proxy.NO_PROXY);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            JsonNode scans = RequestLog.parseJson(in.readAllBytes());
            return scans == null ? RequestLog.MAPPER.createArrayNode() : scans.path("value");
        } finally {
            connection.disconnect();
        }
    }

    private static boolean contains(ArrayNode array, String text) {
        for (JsonNode item : array) {
            if (text.equals(item.asText())) {
                return true;
            }
        }
        return false;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static Reply error(int status, String message) {
        ObjectNode body = RequestLog.MAPPER.createObjectNode();
        body.put("error", message);
        return new Reply(status, body);
    }
}
