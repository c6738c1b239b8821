package stub.cli;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What the stand-in has been told during a run: the open bin sessions (each with its build) and the
 * automation sessions that the agent started, named and marked, as the REST API shows them.
 */
final class Sessions {

    /** A bin session opened by StartBinSession; children join it with ConnectBinSession. */
    static final class BinSession {
        final String id;
        final String buildHashedId;
        final ObjectNode config;

        BinSession(String id, String buildHashedId, ObjectNode config) {
            this.id = id;
            this.buildHashedId = buildHashedId;
            this.config = config;
        }
    }

    /**
     * A reporting build started at the collector; the automation sessions its events name belong
     * to its automate build ({@code automateHashedId}).
     */
    static final class ReportBuild {
        final String hashedId;
        final String jwt;
        final String automateHashedId;
        final ObjectNode details;

        ReportBuild(String hashedId, String jwt, String automateHashedId, ObjectNode details) {
            this.hashedId = hashedId;
            this.jwt = jwt;
            this.automateHashedId = automateHashedId;
            this.details = details;
        }
    }

    private final Map<String, BinSession> binSessions = new LinkedHashMap<>();
    private final Map<String, ObjectNode> automationSessions = new LinkedHashMap<>();
    private final Map<String, ReportBuild> reportBuilds = new LinkedHashMap<>();

    synchronized BinSession start(ObjectNode config) {
        String id = UUID.randomUUID().toString();
        BinSession session = new BinSession(id, sha256Hex(id.getBytes(StandardCharsets.UTF_8)).substring(0, 40), config);
        binSessions.put(id, session);
        return session;
    }

    synchronized BinSession get(String id) {
        return binSessions.get(id);
    }

    synchronized boolean isOpen(String id) {
        return binSessions.containsKey(id);
    }

    synchronized BinSession stop(String id) {
        return binSessions.remove(id);
    }

    synchronized boolean noneOpen() {
        return binSessions.isEmpty();
    }

    /**
     * The automation session {@code sessionId}, created on first mention; {@code binSessionId} ties a
     * new one to its build.
     */
    synchronized ObjectNode automationSession(String sessionId, String binSessionId) {
        ObjectNode session = automationSessions.get(sessionId);
        if (session == null) {
            session = RequestLog.MAPPER.createObjectNode();
            session.put("hashed_id", sessionId);
            // Milliseconds, as the service gives them (the CI report parses yyyy-MM-dd'T'HH:mm:ss.SSS'Z').
            session.put("created_at", DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now()));
            session.put("status", "running");
            session.put("browserstack_status", "running");
            automationSessions.put(sessionId, session);
        }
        BinSession binSession = binSessionId == null ? null : binSessions.get(binSessionId);
        if (binSession != null && !session.has("build_hashed_id")) {
            session.put("build_hashed_id", binSession.buildHashedId);
            String buildName = binSession.config.path("buildName").asText(binSession.config.path("build").asText(""));
            session.put("build_name", buildName);
            session.put("project_name", binSession.config.path("projectName").asText(""));
        }
        return session;
    }

    synchronized ObjectNode findAutomationSession(String sessionId) {
        return automationSessions.get(sessionId);
    }

    synchronized List<ObjectNode> automationSessionsOfBuild(String buildHashedId) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode session : automationSessions.values()) {
            if (buildHashedId.equals(session.path("build_hashed_id").asText())) {
                found.add(session.deepCopy());
            }
        }
        return found;
    }

    /** Opens a reporting build for {@code user}; {@code details} are what its start request said. */
    synchronized ReportBuild startReportBuild(String user, ObjectNode details) {
        String seed = UUID.randomUUID().toString();
        String hashedId = sha256Hex((user + ":" + seed).getBytes(StandardCharsets.UTF_8)).substring(0, 40);
        String jwt = sha256Hex(("jwt:" + seed).getBytes(StandardCharsets.UTF_8));
        String automateHashedId = sha256Hex(("automate:" + hashedId).getBytes(StandardCharsets.UTF_8)).substring(0, 40);
        details.put("hashed_id", hashedId);
        details.put("automate_hashed_id", automateHashedId);
        details.put("user", user);
        details.put("status", "running");
        details.putObject("events");
        details.putObject("tests");
        ReportBuild build = new ReportBuild(hashedId, jwt, automateHashedId, details);
        reportBuilds.put(hashedId, build);
        return build;
    }

    /** The build whose token {@code jwt} is, or null. */
    synchronized ReportBuild reportBuildOfToken(String jwt) {
        for (ReportBuild build : reportBuilds.values()) {
            if (build.jwt.equals(jwt)) {
                return build;
            }
        }
        return null;
    }

    synchronized ReportBuild reportBuild(String hashedId) {
        return reportBuilds.get(hashedId);
    }

    /** The reporting builds, newest first. */
    synchronized List<ReportBuild> reportBuilds() {
        List<ReportBuild> builds = new ArrayList<>(reportBuilds.values());
        java.util.Collections.reverse(builds);
        return builds;
    }

    /** Ties an automation session named by a reporting event to the automate build of {@code build}. */
    synchronized ObjectNode linkAutomationSession(String sessionId, ReportBuild build) {
        ObjectNode session = automationSession(sessionId, null);
        if (!session.has("build_hashed_id")) {
            session.put("build_hashed_id", build.automateHashedId);
            session.put("build_name", build.details.path("name").asText(""));
            session.put("project_name", build.details.path("project_name").asText(""));
        }
        return session;
    }

    /** The automation sessions, for a rest-keeper to {@link #restore}. */
    synchronized ArrayNode dump() {
        ArrayNode all = RequestLog.MAPPER.createArrayNode();
        for (ObjectNode session : automationSessions.values()) {
            all.add(session.deepCopy());
        }
        return all;
    }

    synchronized void restore(JsonNode all) {
        for (JsonNode session : all) {
            automationSessions.put(session.path("hashed_id").asText(), (ObjectNode) session);
        }
    }

    static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
