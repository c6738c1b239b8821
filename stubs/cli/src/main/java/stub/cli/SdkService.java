package stub.cli;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.com.google.protobuf.MessageOrBuilder;
import browserstack.shaded.io.grpc.Status;
import browserstack.shaded.io.grpc.stub.StreamObserver;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The SDK service of sdk.proto, answered from what each request carries. */
final class SdkService extends SDKGrpc.SDKImplBase {

    private final Main main;
    private final Sessions sessions;
    private final RequestLog log;
    private final SelfHeal selfHeal = new SelfHeal();

    SdkService(Main main, Sessions sessions, RequestLog log) {
        this.main = main;
        this.sessions = sessions;
        this.log = log;
    }

    @Override
    public void startBinSession(Sdk.StartBinSessionRequest request,
                                StreamObserver<Sdk.StartBinSessionResponse> observer) {
        JsonNode parsed = RequestLog.parseJson(request.getConfigJson().toByteArray());
        ObjectNode config = parsed != null && parsed.isObject() ? (ObjectNode) parsed : RequestLog.MAPPER.createObjectNode();
        Sessions.BinSession session = sessions.start(config);
        answer("StartBinSession", request, binSessionResponse(session), observer, null);
    }

    @Override
    public void connectBinSession(Sdk.ConnectBinSessionRequest request,
                                  StreamObserver<Sdk.StartBinSessionResponse> observer) {
        Sessions.BinSession session = sessions.get(request.getBinSessionId());
        if (session == null) {
            fail("ConnectBinSession", request, observer,
                    Status.NOT_FOUND.withDescription("no bin session " + request.getBinSessionId()));
            return;
        }
        answer("ConnectBinSession", request, binSessionResponse(session), observer, null);
    }

    @Override
    public void stopBinSession(Sdk.StopBinSessionRequest request,
                               StreamObserver<Sdk.StopBinSessionResponse> observer) {
        boolean stopped = sessions.stop(request.getBinSessionId()) != null;
        answer("StopBinSession", request,
                Sdk.StopBinSessionResponse.newBuilder().setSuccess(stopped).build(), observer, null);
        if (sessions.noneOpen()) {
            main.shutdownLater("StopBinSession");
        }
    }

    @Override
    public void driverInit(Sdk.DriverInitRequest request, StreamObserver<Sdk.DriverInitResponse> observer) {
        // The caps come back as they were sent; the stand-in has no per-platform caps to add.
        JsonNode caps = RequestLog.parseJson(request.getUserInputParams().toByteArray());
        boolean ok = sessions.isOpen(request.getBinSessionId()) && caps != null && caps.isObject();
        Sdk.DriverInitResponse.Builder response = Sdk.DriverInitResponse.newBuilder().setSuccess(ok);
        if (ok) {
            response.setCapabilities(request.getUserInputParams()).setHubUrl(main.getHubUrl());
        }
        answer("DriverInit", request, response.build(), observer, null);
    }

    @Override
    public void automationFrameworkStart(Sdk.AutomationFrameworkStartRequest request,
                                         StreamObserver<Sdk.AutomationFrameworkStartResponse> observer) {
        boolean ok = sessions.isOpen(request.getBinSessionId()) && !request.getFrameworkSessionId().isEmpty();
        if (ok) {
            ObjectNode session = sessions.automationSession(request.getFrameworkSessionId(), request.getBinSessionId());
            synchronized (sessions) {
                session.put("framework_name", request.getFrameworkName());
                session.put("framework_version", request.getFrameworkVersion());
                session.put("hub_url", request.getHubUrl());
                session.put("public_url", main.getApiBaseUrl() + "/automate/sessions/" + request.getFrameworkSessionId() + ".json");
            }
        }
        answer("AutomationFrameworkStart", request,
                Sdk.AutomationFrameworkStartResponse.newBuilder().setSuccess(ok).build(), observer, null);
    }

    @Override
    public void automationFrameworkStop(Sdk.AutomationFrameworkStopRequest request,
                                        StreamObserver<Sdk.AutomationFrameworkStopResponse> observer) {
        boolean ok = sessions.isOpen(request.getBinSessionId()) && !request.getFrameworkSessionId().isEmpty();
        if (ok) {
            ObjectNode session = sessions.automationSession(request.getFrameworkSessionId(), request.getBinSessionId());
            synchronized (sessions) {
                long seconds = java.time.Duration.between(Instant.parse(session.path("created_at").asText()),
                        Instant.now()).getSeconds();
                session.put("duration", seconds);
                if ("running".equals(session.path("browserstack_status").asText())) {
                    session.put("browserstack_status", "done");
                }
            }
        }
        answer("AutomationFrameworkStop", request,
                Sdk.AutomationFrameworkStopResponse.newBuilder().setSuccess(ok).build(), observer, null);
    }

    @Override
    public void testFrameworkEvent(Sdk.TestFrameworkEventRequest request,
                                   StreamObserver<Sdk.TestFrameworkEventResponse> observer) {
        boolean ok = sessions.isOpen(request.getBinSessionId());
        answer("TestFrameworkEvent", request,
                Sdk.TestFrameworkEventResponse.newBuilder().setSuccess(ok).build(), observer, null);
    }

    @Override
    public void testSessionEvent(Sdk.TestSessionEventRequest request,
                                 StreamObserver<Sdk.TestSessionEventResponse> observer) {
        boolean ok = sessions.isOpen(request.getBinSessionId());
        if (ok) {
            for (Sdk.TestSessionEventRequest.AutomationSession linked : request.getAutomationSessionsList()) {
                if (linked.getFrameworkSessionId().isEmpty()) {
                    continue;
                }
                ObjectNode session = sessions.automationSession(linked.getFrameworkSessionId(), request.getBinSessionId());
                synchronized (sessions) {
                    session.put("provider", linked.getProvider());
                    ArrayNode tests = session.has("test_uuids") ? (ArrayNode) session.get("test_uuids") : session.putArray("test_uuids");
                    if (!request.getTestUuid().isEmpty() && !contains(tests, request.getTestUuid())) {
                        tests.add(request.getTestUuid());
                    }
                }
            }
        }
        answer("TestSessionEvent", request,
                Sdk.TestSessionEventResponse.newBuilder().setSuccess(ok).build(), observer, null);
    }

    @Override
    public void logCreatedEvent(Sdk.LogCreatedEventRequest request,
                                StreamObserver<Sdk.LogCreatedEventResponse> observer) {
        // Files named by entries are deleted by the agent as soon as this returns: read them now.
        ArrayNode files = RequestLog.MAPPER.createArrayNode();
        boolean allRead = true;
        for (Sdk.LogCreatedEventRequest.LogEntry entry : request.getLogsList()) {
            if (entry.getFilePath().isEmpty()) {
                continue;
            }
            ObjectNode file = files.addObject();
            file.put("file_path", entry.getFilePath());
            try {
                byte[] content = Files.readAllBytes(new File(entry.getFilePath()).toPath());
                file.put("size", content.length);
                file.put("sha256", Sessions.sha256Hex(content));
            } catch (IOException e) {
                file.put("error", e.toString());
                allRead = false;
            }
        }
        boolean ok = sessions.isOpen(request.getBinSessionId()) && allRead;
        answer("LogCreatedEvent", request,
                Sdk.LogCreatedEventResponse.newBuilder().setSuccess(ok).build(), observer,
                files.size() == 0 ? null : files);
    }

    @Override
    public void testOrchestration(Sdk.TestOrchestrationRequest request,
                                  StreamObserver<Sdk.TestOrchestrationResponse> observer) {
        boolean ok = sessions.isOpen(request.getBinSessionId());
        Sdk.TestOrchestrationResponse.Builder response = Sdk.TestOrchestrationResponse.newBuilder().setSuccess(ok);
        if (ok) {
            // Previously failed first: files with a test that failed in an earlier run recorded in this
            // stand-in's log come first; the rest (and other orderings) keep the order they were given in.
            Set<String> failed = "runPreviouslyFailedFirst".equals(request.getOrderingName())
                    ? failedTestFiles(request.getBinSessionId()) : Collections.<String>emptySet();
            List<String> first = new ArrayList<>();
            List<String> rest = new ArrayList<>();
            for (String file : request.getTestFilesList()) {
                (failed.stream().anyMatch(path -> samePath(file, path)) ? first : rest).add(file);
            }
            first.addAll(rest);
            response.addAllOrderedTestFiles(first);
        }
        answer("TestOrchestration", request, response.build(), observer, null);
    }

    /** The file paths of the tests the log records as failed (TEST POST events) in other bin sessions. */
    private Set<String> failedTestFiles(String binSessionId) {
        Set<String> files = new LinkedHashSet<>();
        List<String> lines;
        synchronized (log) {
            try {
                lines = Files.readAllLines(new File(log.getPath()).toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return files;
            }
        }
        for (String text : lines) {
            JsonNode line = RequestLog.parseJson(text.getBytes(StandardCharsets.UTF_8));
            JsonNode event = line == null ? null : line.path("request");
            if (event != null && "TestFrameworkEvent".equals(line.path("rpc").asText())
                    && "TEST".equals(event.path("test_framework_state").asText())
                    && "POST".equals(event.path("test_hook_state").asText())
                    && !binSessionId.equals(event.path("bin_session_id").asText())
                    && "failed".equals(event.path("event_json").path("test_result").asText())
                    && !event.path("event_json").path("test_file_path").asText().isEmpty()) {
                files.add(event.path("event_json").path("test_file_path").asText());
            }
        }
        return files;
    }

    /** The same file, one path possibly relative to another directory than the other. */
    private static boolean samePath(String a, String b) {
        a = a.replace('\\', '/');
        b = b.replace('\\', '/');
        return a.equals(b) || a.endsWith("/" + b) || b.endsWith("/" + a);
    }

    @Override
    public void aISelfHealStep(Sdk.AISelfHealStepRequest request,
                               StreamObserver<Sdk.AISelfHealStepResponse> observer) {
        boolean ok = sessions.isOpen(request.getBinSessionId());
        if (ok) {
            selfHeal.record(request.getFrameworkSessionId(), request.getUsing(), request.getValue(),
                    RequestLog.parseJson(request.getElementSnapshot().toByteArray()));
        }
        answer("AISelfHealStep", request, Sdk.AISelfHealStepResponse.newBuilder().setSuccess(ok).build(), observer, null);
    }

    @Override
    public void aISelfHealGetResult(Sdk.AISelfHealGetResultRequest request,
                                    StreamObserver<Sdk.AISelfHealGetResultResponse> observer) {
        SelfHeal.Locator healed = sessions.isOpen(request.getBinSessionId())
                ? selfHeal.heal(request.getFrameworkSessionId(), request.getUsing(), request.getValue(),
                        request.getPageSource().toStringUtf8())
                : null;
        Sdk.AISelfHealGetResultResponse.Builder response = Sdk.AISelfHealGetResultResponse.newBuilder()
                .setSuccess(healed != null);
        if (healed != null) {
            response.setUsing(healed.using).setValue(healed.value);
        }
        answer("AISelfHealGetResult", request, response.build(), observer, null);
    }

    private Sdk.StartBinSessionResponse binSessionResponse(Sessions.BinSession session) {
        ObjectNode config = session.config;
        String api = main.getApiBaseUrl();

        ObjectNode hubConfig = RequestLog.MAPPER.createObjectNode();
        hubConfig.put("hubUrl", main.getHubUrl());
        boolean accessibility = flag(config, false, "accessibility");
        if (accessibility) {
            // What the scan scripts get as thBuildUuid / thJwtToken: derived from the bin session.
            hubConfig.put("testhubBuildUuid", java.util.UUID.nameUUIDFromBytes((session.id + ":testhub")
                    .getBytes(StandardCharsets.UTF_8)).toString());
            hubConfig.put("accessibilityToken", Sessions.sha256Hex((session.id + ":a11y").getBytes(StandardCharsets.UTF_8)));
        }

        ObjectNode apis = RequestLog.MAPPER.createObjectNode();
        apis.putObject("automate").put("api", api);
        apis.putObject("appAutomate").put("api", api).put("upload", api);
        apis.putObject("edsInstrumentation").put("api", api);
        apis.putObject("observability").put("upload", api);

        boolean reporting = flag(config, false, "testObservability", "testReporting");
        JsonNode reportingOptions = find(config, "testObservabilityOptions", "testReportingOptions");
        ObjectNode o11yOptions = RequestLog.MAPPER.createObjectNode();
        // Screenshots go with the test reports when reporting is on for the run.
        o11yOptions.put("allow_screenshots", reporting);
        ObjectNode testObservabilityOptions = RequestLog.MAPPER.createObjectNode();
        if (reportingOptions != null && reportingOptions.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = reportingOptions.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                testObservabilityOptions.put(field.getKey(),
                        field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString());
            }
        }

        Sdk.StartBinSessionResponse.Builder response = Sdk.StartBinSessionResponse.newBuilder()
                .setBinSessionId(session.id)
                .setConfig(json(hubConfig))
                .setApis(json(apis))
                .setAutomateBuildHashedId(session.buildHashedId)
                .setAutomateBuildLink(api + "/automate/builds/" + session.buildHashedId + ".json")
                .setIsBrowserstackAutomateSession(flag(config, true, "browserstackAutomation"));
        if (reportingOptions != null && reportingOptions.isObject()) {
            response.setTestObservabilityOptions(json(testObservabilityOptions));
        }
        // Feature sections only for features the config turns on: each one makes the agent load
        // its module.
        if (reporting) {
            response.setTesthub(Sdk.TestHub.newBuilder().setBuildHashedId(session.buildHashedId));
            response.setObservability(Sdk.Observability.newBuilder().setOptionsAsBytes(json(o11yOptions)));
        }
        if (accessibility) {
            response.setAccessibility(AccessibilityScripts.section());
        }
        if (flag(config, false, "percy")) {
            Sdk.Percy.Builder percy = Sdk.Percy.newBuilder();
            JsonNode captureMode = find(config, "percyCaptureMode");
            if (captureMode != null && captureMode.isValueNode()) {
                percy.setPercyCaptureMode(captureMode.asText());
            }
            response.setPercy(percy);
        }
        return response.build();
    }

    private void answer(String rpc, MessageOrBuilder request, MessageOrBuilder response,
                        StreamObserver<?> observer, JsonNode filesRead) {
        ObjectNode line = log.entry("grpc");
        line.put("rpc", rpc);
        line.set("request", RequestLog.toJson(request));
        line.set("response", RequestLog.toJson(response));
        if (filesRead != null) {
            line.set("files_read", filesRead);
        }
        log.append(line);
        @SuppressWarnings("unchecked")
        StreamObserver<Object> out = (StreamObserver<Object>) observer;
        out.onNext(response);
        out.onCompleted();
    }

    private void fail(String rpc, MessageOrBuilder request, StreamObserver<?> observer, Status status) {
        ObjectNode line = log.entry("grpc");
        line.put("rpc", rpc);
        line.set("request", RequestLog.toJson(request));
        line.put("status", status.getCode().name() + ": " + status.getDescription());
        log.append(line);
        observer.onError(status.asRuntimeException());
    }

    private static ByteString json(JsonNode node) {
        return ByteString.copyFrom(node.toString(), StandardCharsets.UTF_8);
    }

    /** The first of {@code keys} present in the config, keys compared without case. */
    private static JsonNode find(ObjectNode config, String... keys) {
        for (String key : keys) {
            Iterator<Map.Entry<String, JsonNode>> fields = config.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getKey().equalsIgnoreCase(key) && !field.getValue().isNull()) {
                    return field.getValue();
                }
            }
        }
        return null;
    }

    private static boolean flag(ObjectNode config, boolean absent, String... keys) {
        JsonNode value = find(config, keys);
        return value == null ? absent : value.isBoolean() ? value.booleanValue() : Boolean.parseBoolean(value.asText());
    }

    private static boolean contains(ArrayNode array, String text) {
        for (JsonNode item : array) {
            if (text.equals(item.asText())) {
                return true;
            }
        }
        return false;
    }
}
