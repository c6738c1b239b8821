/*
 * Times named steps and ships the results as SDK events. mark stores a wall-clock start per name,
 * and end/measure turn two marks into a duration. The duration goes into a per-name running
 * average and is appended as a JSON record to a key-metrics file under the log directory, under a
 * file lock. sendData reads and deletes that file, wraps the records in an sdk_events payload and
 * POSTs it through one lazily built OkHttp client; a measure whose name starts with the SDK
 * cleanup event triggers it. commit appends averages and captured errors to pipe-delimited files
 * in the working directory, and finish folds those rows back into the static maps and deletes the
 * files.
 */
package com.browserstack.monitoring;

import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.node.ObjectNode;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.APIUtilityMethods;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.CurrentTestMap;
import com.browserstack.utils.SslContextFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class PerformanceTester {
    /**
     * One measurement as written to the key-metrics file; its public fields become the JSON
     * properties when Jackson converts it in appendKeyMetricsToFile.
     */
    public static class KeyMetrics {
        public Double duration;
        public String name;
        public String entryType;
        public String testName;
        public String hookType;

        public Double startTime;
        public Long worker;

        public boolean success;

        public String failure = null;
        public String details;

        public int platform;
        public String command;

        /**
         * entryType is fixed to "measure" for every record; the primitive duration and startTime
         * are boxed into the Double fields.
         */
        KeyMetrics(double duration, String name, Long worker, double startTime, boolean success, String failure, String details, int platform, String command, String testName, String hookType) {
            this.duration = duration;
            this.name = name;
            this.startTime = startTime;
            this.worker = worker;
            this.success = success;
            this.failure = failure;
            this.details = details;
            this.entryType = "measure";
            this.testName = testName;
            this.platform = platform;
            this.command = command;
            this.hookType = hookType;
        }
    }

    /**
     * Both report files sit in the JVM's working directory and are opened in append mode by
     * commit, so rows accumulate until finish deletes them.
     */
    private static String performanceReportPath = Paths.get(System.getProperty("user.dir"), "performance-report.csv").toString();
    private static String errorReportPath = Paths.get(System.getProperty("user.dir"), "error-report.csv").toString();

    static Logger logger = BrowserstackLoggerFactory.getLogger(PerformanceTester.class);

    /**
     * Mark timestamps keyed only by name, shared by all threads; a second mark with the same name
     * overwrites the first.
     */
    private static Map<String, Double> startTimes = new HashMap<String, Double>();
    /**
     * Latest average per measure name, with measureCounts holding how many samples that average
     * covers.
     */
    private static Map<String, Double> measures = new HashMap<String, Double>();
    private static Map<String, Integer> measureCounts = new HashMap<String, Integer>();

    private static List<SerializedException> errors = new ArrayList<SerializedException>();

    /**
     * The log directory comes from the BROWSERSTACK_LOG_DIR system property, else the relative
     * directory "log".
     */
    private static String logDirectory = System.getProperty("BROWSERSTACK_LOG_DIR", "log");
    private static String keyMetricsFilePath = Paths.get(logDirectory, "key-metrics.json").toString();
    private static volatile OkHttpClient edsClientInstance;

    /**
     * Double-checked lazy creation: the volatile field lets the unsynchronized first read see a
     * fully built client, and the second read inside the lock stops two threads from both building
     * one.
     */
    public static OkHttpClient getEdsClient() {
        OkHttpClient client = edsClientInstance;
        if (client == null) {
            synchronized (PerformanceTester.class) {
                client = edsClientInstance;
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    SSLContext sslContext = SslContextFactory.buildIfConfigured();
                    X509TrustManager x509TrustManager = SslContextFactory.getTrustManager();
                    // A custom socket factory is set only when both the SSL context and its trust
                    // manager are available; otherwise OkHttp's default TLS setup is used.
                    if (sslContext != null && x509TrustManager != null) {
                        builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
                    }
                    client = builder.build();
                    edsClientInstance = client;
                }
            }
        }
        return client;
    }

    // Running average per measure name, rounded down to two decimals
    private static double updateAverage(String name, Double value) {
        // The first sample only seeds the count at 1 and is returned unrounded; the count goes up
        // only when a stored average already exists.
        if (measureCounts.containsKey(name) == false) {
            measureCounts.put(name, 1);
        }

        if (measures.containsKey(name)) {
            // Example: stored average 10 over 1 sample, new value 15.555 gives (10*1 + 15.555)/2 =
            // 12.7775, then floor(1277.75)/100 = 12.77, and the count becomes 2.
            double nextAverage = Math.floor(((measures.get(name) * measureCounts.get(name)) + value) /
                    (1 + measureCounts.get(name)) * 100) / 100;
            measureCounts.put(name, measureCounts.getOrDefault(name, 0) + 1);
            return nextAverage;
        }

        // The result is not stored here; callers must put it into measures, or the next call
        // treats the name as new again.
        return value;
    }

    public static void mark(String name) {
        double startTime = System.currentTimeMillis();
        // Milliseconds are kept as a double so differences come straight out as double durations.
        startTimes.put(name, startTime);
    }

    public static void end(String testName, String measureName, String checkpoint, boolean success, String failure, String hookType, Object details, String command) {
        try {
            // The end mark is taken right before measuring so the duration runs up to this call;
            // any failure in measuring is only logged at debug and never reaches the caller.
            mark(checkpoint);
            measure(testName, measureName, checkpoint, success, failure, hookType, details, command);
        } catch (Exception e) {
            logger.debug("Exception in key metrics end marking {}", UtilityMethods.getStackTraceAsString(e));
        }
    }

    public static void measure(String name, String description, String checkpoint, boolean success, String failure, String hookType, Object details, String command) {
        long worker = Thread.currentThread().getId();
        // A missing mark is only logged; the subtraction below then unboxes null and throws
        // NullPointerException, which end catches.
        if (!startTimes.containsKey(description)) {
            logger.debug("performance measure: " + name + " start missing");
        }
        if (!startTimes.containsKey(checkpoint)) {
            logger.debug("performance measure: " + name + " end missing");
        }
        // Example: start mark 1000 and checkpoint 1250 give 250 ms before averaging.
        double time = startTimes.get(checkpoint) - startTimes.get(description);
        time = updateAverage(name, time);
        measures.put(name, time);
        String test = null;
        // The test name comes from the current-test map when this thread has test data; otherwise
        // from the part of the thread name before the first "@", else a placeholder that is
        // written as null.
        if(CurrentTestMap.getCurrentTestDataFromThreadAndPlatform() != null) {
            test = CurrentTestMap.getTestForCurrentThread();
        } else {
            String currentThreadName = Thread.currentThread().getName();
            if (currentThreadName != null && currentThreadName.contains("@")) {
                test = currentThreadName.split("@")[0];
            } else {
                test = "UnknownMethod";
            }
        }
        // startTime is the start mark, not the end, and details is stored as its toString text.
        KeyMetrics metrics = new KeyMetrics(time, name, worker, startTimes.get(description), success, failure, (details != null ? details.toString() : null), UtilityMethods.getRunningPlatformIndex(), command, (Objects.equals(test, "UnknownMethod") ? null :test), hookType);
        appendKeyMetricsToFile(metrics);
        // Both marks are removed so a later measure with the same names needs fresh marks.
        startTimes.remove(description);
        startTimes.remove(checkpoint);
        // A cleanup-phase measure flushes everything gathered so far, including the record just
        // appended.
        if (name.startsWith(Events.SDK_CLEANUP.toString())) {
            sendData();
        }
    }

    public static void captureError(Throwable exception) {
        errors.add(new SerializedException(exception));
    }

    /**
     * Reads the JSON array written by appendKeyMetricsToFile; the file is deleted in the finally
     * block whether or not reading worked, so records are handed out once and a read failure drops
     * them and returns an empty list.
     */
    private static List<JsonNode> getKeyMetrics() {
        ObjectMapper objectMapper = new ObjectMapper();
        List<JsonNode> receivedKeyMetrics = new ArrayList<JsonNode>();
        File keyMetricsFile = new File(keyMetricsFilePath);
        try {
            if(keyMetricsFile.exists()) {
                receivedKeyMetrics = objectMapper.readValue(keyMetricsFile, new TypeReference<List<JsonNode>>() {
                });
            } else {
                logger.debug("No file found at path {}", keyMetricsFilePath);
            }
        } catch (Exception e) {
            logger.debug("Failed to read key metrics -", e);
        } finally{
            try {
                keyMetricsFile.delete();
            } catch (Exception e) {
                logger.debug("Failed to delete key metrics file {}", keyMetricsFilePath);
            }
        }
        return receivedKeyMetrics;
    }

    /**
     * Returns the live map, so callers see and can change the averages in place.
     */
    public static Map<String, Double> getMeasures() {
        return measures;
    }

    public static List<SerializedException> getErrors() {
        return errors;
    }

    /**
     * Converts each captured error to its string map, keeping the order in which errors were
     * added.
     */
    public static List<Map<String, String>> getMappedErrors() {
        List<Map<String, String>> mappedErrors = new ArrayList<Map<String, String>>();
        for (SerializedException error : errors) {
            mappedErrors.add(error.getMapped());
        }
        return mappedErrors;
    }

    public static void sendData() {
        try {
            List<JsonNode> keyMetrics = getKeyMetrics();
            // Nothing is posted when the file was absent, empty or unreadable.
            if (keyMetrics.isEmpty()) {
                logger.info("Empty Key Metrics");
                return;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode jsonObject = objectMapper.createObjectNode();
            jsonObject.put("event_type", "sdk_events");

            ObjectNode dataObject = jsonObject.putObject("data");
            String testHubUUID = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID");
            // The test hub id from the environment or system properties wins; the SDK run id is
            // the fallback.
            dataObject.put("testhub_uuid", testHubUUID != null ? testHubUUID : BrowserStackConfig.getInstance().getSDKRunId());

            // SimpleDateFormat's S field is milliseconds, so SSSSSS zero-pads them to six digits,
            // and Z prints +0000 in UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS Z");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dataObject.put("created_day", dateFormat.format(new Date()));

            dataObject.put("event_name", "SDKFeaturePerformance");
            Map<String, Object> eventJson = new HashMap<>();
            eventJson.put("measures", keyMetrics);
            eventJson.put("sdkRunId", BrowserStackConfig.getInstance().getSDKRunId());
            eventJson.put("error_codes", ClientTroubleshootingService.getAggregatedErrorCodes().toString());
            // event_json holds the map's toString text (key=value pairs), not JSON written by the
            // mapper.
            dataObject.put("event_json", String.valueOf(eventJson));

            dataObject.put("user_data", BrowserStackConfig.getInstance().getUserName());
            dataObject.put("host_info", UtilityMethods.getHostInfo().toString());

            JSONParser parser = new JSONParser();
            // The Jackson tree is re-parsed into a json-simple JSONObject, the type passed to
            // makeRequest.
            JSONObject jsonObjectForEDSRequest = (JSONObject) parser.parse(jsonObject.toString());

            OkHttpClient client = getEdsClient();
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");

            Response response = RequestUtils.makeRequest(
                    client,
                    "POST",
                    null,
                    APIUtilityMethods.getEdsInstrumentationAPIUrl(""),
                    "send_sdk_events",
                    jsonObjectForEDSRequest,
                    "null",
                    headers);
            // Success and failure are only logged at debug; a failed post is not retried and the
            // records are already deleted.
            if(response.isSuccessful()) {
                logger.debug("Data sent successfully to {} with status {} {} {}",
                        "https://eds.browserstack.com",
                        response.code(),
                        jsonObjectForEDSRequest,
                        headers);
            } else {
                logger.debug("Data sent unsuccessfully to {} with status {} {} {}",
                        "https://eds.browserstack.com",
                        response.code(),
                        jsonObjectForEDSRequest,
                        headers);
            }
        } catch (Exception e) {
            logger.debug("Failed to send data with error:", e);
        }
    }

    /**
     * Read-modify-write of the whole JSON array: each call parses every existing record, adds one
     * and rewrites the file.
     */
    public static void appendKeyMetricsToFile(KeyMetrics newMetrics) {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            File keyMetricsFile = new File(keyMetricsFilePath);
            // The file must exist before RandomAccessFile and the lock can be taken on it.
            if (!keyMetricsFile.exists()) {
                keyMetricsFile.createNewFile();
            }
            try (RandomAccessFile stream = new RandomAccessFile(keyMetricsFile, "rw");
                 FileChannel channel = stream.getChannel();
                 FileLock lock = channel.lock()) {

                List<JsonNode> metricsList;

                // An empty, newly created file starts a fresh list; non-empty content that is not
                // a JSON array throws, is logged, and the new record is dropped.
                if (keyMetricsFile.length() > 0) {
                    metricsList = objectMapper.readValue(keyMetricsFile,
                            new TypeReference<List<JsonNode>>() {});
                } else {
                    metricsList = new ArrayList<>();
                }

                JsonNode newJsonNode = objectMapper.convertValue(newMetrics,
                        new TypeReference<JsonNode>() {});
                metricsList.add(newJsonNode);

                // Truncating and rewinding makes the rewritten array replace the old text from
                // offset zero rather than being appended after it.
                channel.truncate(0);
                channel.position(0);

                objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValue(stream, metricsList);
            } catch (Exception e) {
                logger.debug("Failed to append key metrics to file {}", keyMetricsFilePath);
            }
        } catch (Exception e) {
            logger.debug("Error appending key metrics to file", e);
        }
    }

    /**
     * Writes one name|average line per measure and one name|message|trace line per captured error,
     * appending to any earlier rows.
     */
    public static void commit() {
        if (measures.isEmpty() == false) {
            try (FileWriter fileWriter = new FileWriter(performanceReportPath, true)) {
                for (Map.Entry<String, Double> measure : measures.entrySet()) {
                    fileWriter.append(measure.getKey())
                            .append("|")
                            .append(measure.getValue().toString()).append("\n");
                }
            } catch (IOException e) {
                logger.warn("Error pushing process performance data: " + e.toString());
            }
        }
        if (errors.isEmpty() == false) {
            try (FileWriter fileWriter = new FileWriter(errorReportPath, true)) {
                for (SerializedException error : errors) {
                    fileWriter.append(error.getName())
                            .append("|")
                            .append(error.getMessage())
                            .append("|")
                            .append(error.getTrace()).append("\n");
                }
            } catch (IOException e) {
                logger.warn("Error pushing process error data: " + e.toString());
            }
        }
    }

    /**
     * Merges the rows written by commit: each measure line is fed through updateAverage, so
     * repeated names average with what is already in memory.
     */
    public static void finish() {
        File measureFile = new File(performanceReportPath);
        if (measureFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(measureFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The split limit of 2 keeps everything after the first pipe as the number; a
                    // line without a pipe throws, which ends the loop, and the file is still
                    // deleted.
                    String[] data = line.split("\\|", 2);
                    String name = data[0];
                    Double time = Double.parseDouble(data[1]);
                    double newAverage = updateAverage(name, time);
                    measures.put(name, newAverage);
                }
            } catch (Exception e) {
                logger.warn("Error combining performance report {}", e.toString());
            } finally {
                try {
                    measureFile.delete();
                } catch (Exception e) {
                    logger.warn("Error deleting measure file: {}", e.toString());
                }
            }
        }

        File errorFile = new File(errorReportPath);
        if (errorFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(errorFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // With a limit of 3 the trace keeps any further pipes, while the name and
                    // message are cut at the first two.
                    String[] data = line.split("\\|", 3);
                    String name = data[0];
                    String message = data[1];
                    String trace = data[2];
                    errors.add(new SerializedException(name, message, trace));
                }
            } catch (Exception e) {
                logger.debug("Error combining error report {}", e.toString());
            } finally {
                try {
                    errorFile.delete();
                } catch (Exception e) {
                    logger.warn("Error deleting error file: {}", e.toString());
                }
            }
        }
    }
}
