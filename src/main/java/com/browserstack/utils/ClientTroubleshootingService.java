/*
 * Turns known client-side problems into coded log messages and reports driver start-up failures to
 * EDS. Each report method fetches a code and message template from
 * Constants.CLIENT_TROUBLESHOOTING_HASH, fills the {} placeholders and hands the result to
 * logSituationOnce. That method logs a given code only once and records it in
 * aggregatedErrorCodes, which reportFinalDetectionState later summarises. reportDriverInitFailure
 * builds the event with buildErrorMessage and buildDriverInitEventNode, posts it, and swallows
 * every failure. patchDetectionHash holds a flag per framework recording whether its patch was
 * seen.
 */
package com.browserstack.utils;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.node.ObjectNode;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.testOps.RequestUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import sun.misc.Signal;

public class ClientTroubleshootingService {
    private static final Logger log = BrowserstackLoggerFactory.getLogger(ClientTroubleshootingService.class);
    private static final Logger stdoutLog = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

    private static ClientTroubleshootingService instance = null;
    /**
     * Codes in first-report order, with no duplicates; nothing in this class clears it.
     */
    private static ArrayList<String> aggregatedErrorCodes = new ArrayList<String>();
    /**
     * Starts with false for each framework in TEST_REPORTING_PATCH_CHECK_FRAMEWORKS; other
     * frameworks have no entry.
     */
    public static Map<String, Boolean> patchDetectionHash = Constants.TEST_REPORTING_PATCH_CHECK_FRAMEWORKS.stream().collect(Collectors.toMap(framework -> framework, framework -> false));

    /**
     * Weak-keyed registry of Throwables for which a {@code DriverInitFailure} EDS event
     * has already been emitted, so the same Throwable instance is reported only once.
     */
    private static final Map<Throwable, Boolean> reportedThrowables =
            Collections.synchronizedMap(new WeakHashMap<Throwable, Boolean>());

    public static ClientTroubleshootingService getInstance() {
        // Every field is static, so the instance carries no state of its own.
        if (instance == null) instance = new ClientTroubleshootingService();
        return instance;
    }

    public static  void testFrameworkPatchDetected(String testFramework) {
        // Also adds frameworks that were not in the initial list.
        patchDetectionHash.put(testFramework, true);
    }

    public static Boolean istestFrameworkPatchEnabled(String testFramework) {
        // Returns null, not false, for a framework that was never listed or detected.
        return patchDetectionHash.get(testFramework);
    }

    private static void logSituationOnce(String code, String message) {
        // Only log if this code hasn't been logged before
        if (aggregatedErrorCodes.contains(code)) {
            return;
        }

        aggregatedErrorCodes.add(code);

        // Each new situation goes to the stdoutPrinter logger at info and to the class logger at
        // warn.
        stdoutLog.info("[{}] {}", code, message);
        log.warn("[{}] {}", code, message);
    }

    public static void reportVanillaSituation() {
        List<String> situation = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Vanilla Java");
        String code = situation.get(0);
        String message = situation.get(1);

        logSituationOnce(code, message);
    }

    public static void reportIncorrectFrameworkSituation(String testFramework) {
        List<String> situation = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Unsupported or Incorrect Test Framework");
        String code = situation.get(0);
        // replaceFirst fills the placeholders in order: with the template "X {} Y {}", framework
        // "foo" and supported list [a, b], the result is "X foo Y a, b".
        String message = situation.get(1).replaceFirst("\\{}", testFramework).replaceFirst("\\{}", String.join(", ", Constants.TEST_REPORTING_SUPPORTED_FRAMEWORKS));
        logSituationOnce(code, message);
    }

    public static void reportMissingCucumberSituation(String expectedVersion) {
        List<String> situation = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Missing Cucumber Dependency");
        String code = situation.get(0);
        // String.replace is literal and replaces every {}, so each placeholder receives the
        // version.
        String message = situation.get(1).replace("{}", expectedVersion);
        logSituationOnce(code, message);
    }

    public static void reportUnsupportedCucumberVersionSituation(String currentVersion) {
        List<String> situation = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Unsupported Cucumber Dependency");
        String code = situation.get(0);
        String message = situation.get(1).replace("{}", currentVersion);
        logSituationOnce(code, message);
    }

    public static void reportProcessInterruptionSituation(Signal sig) {
        List<String> situation = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Process Interruption");
        String code = situation.get(0);
        // Fills the placeholder with the signal's name and number, for example "INT 2".
        String message = situation.get(1).replace("{}", sig.getName() + " " + sig.getNumber());
        logSituationOnce(code, message);
    }

    public static void reportTestFrameworkPatchSituation(String testFramework, String testFrameworkPatched) {
        // Skip when testFramework matches none of the supported frameworks
        if (testFramework != null && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS)
            .noneMatch(testFramework.toLowerCase()::contains)) {
            return;
        }

        List<String> situation = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Test Framework Patch Missing");
        String code = situation.get(0);
        String message = situation.get(1).replaceFirst("\\{}", testFrameworkPatched).replaceFirst("\\{}", String.valueOf(testFramework));
        logSituationOnce(code, message);
    }

    /**
     * Sends a {@code DriverInitFailure} event to EDS when a driver fails to initialise.
     * The failure is carried as {@code event_json} under {@code data} and sent with
     * {@code send_sdk_events}, using basic auth when user name and access key are set.
     *
     * @param throwable the exception thrown during driver initialisation
     * @param driverType the driver type
     */
    public static void reportDriverInitFailure(Throwable throwable, String driverType) {
        try {
            // Dedup: if we already reported this Throwable, skip silently.
            if (throwable != null && reportedThrowables.put(throwable, Boolean.TRUE) != null) {
                return;
            }
            String errorMessage = buildErrorMessage(throwable);

            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode root = buildDriverInitEventNode(objectMapper, errorMessage, driverType);

            try {
                JSONParser parser = new JSONParser();
                // The Jackson tree is serialised and re-parsed into a json-simple JSONObject,
                // which is the object handed to makeRequest.
                JSONObject jsonObject = (JSONObject) parser.parse(root.toString());
                JSONObject payload = (JSONObject) jsonObject.get("data");

                // eventJson is used only in log lines; the request body is the whole jsonObject.
                Object eventJson = payload != null ? payload.get("event_json") : "";

                OkHttpClient instrumentationClient = PerformanceTester.getEdsClient();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");

                String edsAPIUrl = APIUtilityMethods.getEdsInstrumentationAPIUrl("");
                String username = BrowserStackConfig.getInstance().getUserName();
                String accessKey = BrowserStackConfig.getInstance().getAccessKey();
                // The token is empty unless both user name and access key are non-empty.
                String authToken = ((username == null || username.isEmpty()) || (accessKey == null || accessKey.isEmpty()))
                        ? "" : Credentials.basic(username, accessKey);

                log.debug("DriverInitFailure payload {}", eventJson);

                // try-with-resources closes the response and skips closing when it is null.
                try (Response response = RequestUtils.makeRequest(instrumentationClient, "POST", null, edsAPIUrl, "send_sdk_events", jsonObject, authToken, headers)) {
                    // -1 stands for "no response" in the log line.
                    int respCode = (response != null) ? response.code() : -1;
                    if (response != null && response.isSuccessful()) {
                        log.info("Sent EDS Event 'DriverInitFailure' | Status: {}", respCode);
                    } else {
                        log.debug("EDS Event 'DriverInitFailure' rejected | Status: {} | Payload: {}",
                                respCode, eventJson);
                    }
                }
            } catch (Exception e) {
                log.debug("Failed to send EDS event 'DriverInitFailure'", e);
            }
        } catch (Throwable t) {
            log.debug("reportDriverInitFailure failed: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    /**
     * Formats an error message: a short header line plus the full stack trace,
     * capped to 8000 bytes with a {@code ...[TRUNCATED]} suffix.
     *
     * @param throwable the exception thrown during driver initialisation
     * @return a {@code [DriverInitError] <message>\n<stack trace>} string, UTF-8 byte-capped
     */
    private static String buildErrorMessage(Throwable throwable) {
        // Falls back to toString when the throwable has no message.
        String simpleMessage = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
        String fullMessage = "[DriverInitError] " + simpleMessage + "\n" + UtilityMethods.getStackTraceAsString(throwable);

        // Cap messages greater than 8000 bytes (UTF-8). Decode safely on a char boundary so
        // multi-byte characters are not split mid-sequence and the output is always a valid String.
        final int maxBytes = 8000;
        final String suffix = "...[TRUNCATED]";
        byte[] fullBytes = fullMessage.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not chars: 5000 two-byte characters make 10000 bytes and
        // are truncated.
        if (fullBytes.length <= maxBytes) {
            return fullMessage;
        }

        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);
        try {
            // With IGNORE, a multi-byte character cut at byte 8000 is dropped, so the prefix can
            // be up to three bytes shorter. The suffix is added afterwards, so the result can
            // exceed 8000 bytes by its 14.
            String safePrefix = decoder.decode(ByteBuffer.wrap(fullBytes, 0, maxBytes)).toString();
            return safePrefix + suffix;
        } catch (Exception e) {
            // If decoding fails, new String replaces any broken tail sequence with the replacement
            // character instead.
            return new String(fullBytes, 0, maxBytes, StandardCharsets.UTF_8) + suffix;
        }
    }

    /**
     * Builds the Jackson {@link ObjectNode} representing the EDS event body for
     * a {@code DriverInitFailure} event.
     *
     * @param objectMapper the object mapper used for creating nodes
     * @param errorMessage the error message string
     * @param driverType   the driver type
     * @return the event node ready to be uploaded
     */
    private static ObjectNode buildDriverInitEventNode(ObjectMapper objectMapper, String errorMessage, String driverType) {
        ObjectNode root = objectMapper.createObjectNode();
        String event_type = "sdk_events";
        root.put("event_type", event_type);
        ObjectNode data = root.putObject("data");
        String testhub_uuid = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
        String sdkRunId = BrowserStackConfig.getInstance().getSDKRunId();
        // The testhub id comes from the environment or system property, otherwise from the SDK run
        // id.
        data.put("testhub_uuid", testhub_uuid != null ? testhub_uuid : sdkRunId);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);
        // Pads the millisecond timestamp to six fraction digits, so a time of 12:30:45.123 is
        // written as 12:30:45.123000 UTC.
        String formattedDate = formatter.format(Instant.now()) + "000 UTC";
        data.put("created_day", formattedDate);
        data.put("event_name", "DriverInitFailure");
        ObjectNode eventJson = objectMapper.createObjectNode();
        eventJson.put("errorMessage", errorMessage);
        String framework;
        try {
            String detected = BrowserStackConfig.getInstance().getDetectedFramework();
            // A null or empty detected framework, or any throwable while reading it, gives
            // "unknown".
            framework = (detected == null || detected.isEmpty()) ? "unknown" : detected;
        } catch (Throwable t) {
            framework = "unknown";
        }
        eventJson.put("framework", framework);
        eventJson.put("driverType", driverType != null ? driverType : "unknown");
        eventJson.put("event", Events.SDK_DRIVER_INIT_FAILURE.toString());
        eventJson.put("timestamp", System.currentTimeMillis());
        // The calling thread's id, as a string.
        eventJson.put("worker", String.valueOf(Thread.currentThread().getId()));
        eventJson.put("platform", UtilityMethods.getRunningPlatformIndex());
        eventJson.put("sdkRunId", sdkRunId);
        data.set("event_json", eventJson);
        data.put("user_data", BrowserStackConfig.getInstance().getUserName());
        try {
            JSONObject hostInfo = UtilityMethods.getHostInfo();
            // Host info moves into the Jackson tree through its JSON text; on failure an empty
            // object is used, so the event is still sent.
            JsonNode hostInfoNode = objectMapper.readTree(hostInfo.toJSONString());
            data.set("host_info", hostInfoNode);
        } catch (Exception e) {
            data.set("host_info", objectMapper.createObjectNode());
        }
        return root;
    }

    public static void reportFinalDetectionState() {
        // Logs nothing when no situation was reported.
        if (!aggregatedErrorCodes.isEmpty()) {
            // Uses element 0 of the "Final Situation" entry as the template and fills it with the
            // list's toString, for example "[C1, C2]".
            String message = Constants.CLIENT_TROUBLESHOOTING_HASH.get("Final Situation").get(0).replace("{}", aggregatedErrorCodes.toString());
            stdoutLog.info(message);
            log.warn(message);
        }
    }
    public static ArrayList<String> getAggregatedErrorCodes() {
        // Returns the live list, so callers see codes added later.
        return aggregatedErrorCodes;
    }
}
