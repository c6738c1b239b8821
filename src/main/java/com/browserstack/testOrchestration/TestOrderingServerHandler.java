/*
 * Builds a split request from this node's test files and sends it, then turns the service's answer
 * into an ordered list of file paths. splitTests assembles the payload from the test files, node
 * settings read from the environment or system properties, and the project and build names, keeps
 * it, and posts it. getOrderedTestFiles reads that answer and, when the tests are not ready yet,
 * polls the result URL with the kept payload as the body. Calling splitTests first matters:
 * without it each poll sends an empty object. Neither method throws; each logs the failure and
 * returns null.
 */
package com.browserstack.testOrchestration;

import browserstack.shaded.okhttp3.HttpUrl;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;
import com.browserstack.utils.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Talks to the ordering service: uploads the test files of this node and reads back the files this
 * node should run, in order. The answer either carries the tests at once or names a result URL
 * that is polled until they are ready.
 */
public class TestOrderingServerHandler {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(TestOrderingServerHandler.class);
    private static final long DEFAULT_TIMEOUT_SECONDS = 30;
    private static final long DEFAULT_POLL_INTERVAL_SECONDS = 2;

    private final BrowserStackConfig config;
    /**
     * Set by splitTests before its request is sent, so it is kept even when that request fails;
     * null until then.
     */
    private JSONObject splitTestsRequest;
    /**
     * Incremented before each request and each poll, so calls that throw are counted too.
     */
    private int splitTestsAPICallCount = 0;

    public TestOrderingServerHandler() {
        this.config = BrowserStackConfig.getInstance();
    }

    /**
     * Returns the service's answer, or null when the request failed.
     */
    public JSONObject splitTests(List<String> testFiles, String orderingName, JSONObject orchestrationMetadata) {
        try {
            JSONArray tests = new JSONArray();
            for (String testFile : testFiles) {
                JSONObject test = new JSONObject();
                test.put("filePath", testFile);
                tests.add(test);
            }
            JSONObject payload = new JSONObject();
            payload.put("tests", tests);
            payload.put("orchestrationStrategy", orderingName);
            payload.put("orchestrationMetadata", orchestrationMetadata);
            // A non-numeric node setting throws NumberFormatException here, which the catch below
            // turns into a null result with no request sent; when unset, this node is index 0 of
            // 1.
            payload.put("nodeIndex", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_NODE_INDEX", "0")));
            payload.put("totalNodes", Integer.parseInt(UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_TOTAL_NODE_COUNT", "1")));
            payload.put("projectName", config.getProjectName());
            payload.put("buildName", config.getBuildName());
            payload.put("buildRunIdentifier", UtilityMethods.getPropertyFromEnvOrSystemOrDefault("BROWSERSTACK_BUILD_RUN_IDENTIFIER", null));
            payload.put("hostInfo", UtilityMethods.getHostInfo());
            // Smart selection needs the changes of each source repository.
            List<String> sources = UtilityMethods.getSmartSelectionSourcesFromMetadata(orchestrationMetadata);
            if (sources != null) {
                payload.put("prDetails", UtilityMethods.getBranchInformation(sources));
            }
            this.splitTestsRequest = payload;

            splitTestsAPICallCount++;
            JSONObject response = RequestUtils.testOrchestrationSplitTests(payload);
            logger.debug("[splitTests] Response: {}", response == null ? "null" : response.toJSONString());
            return response;
        } catch (Exception e) {
            logger.debug("[splitTests] Error in splitting tests: {}", UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    /**
     * The file paths from the "tests" of the answer (strings or objects with filePath). Without
     * tests, the answer's resultUrl is polled every pollInterval seconds until they arrive or
     * timeout seconds pass. Null when no list was obtained.
     */
    public List<String> getOrderedTestFiles(JSONObject response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject result = response;
            Object resultUrl = response.get("resultUrl");
            // An answer with neither tests nor a resultUrl skips polling and reaches the list
            // check below, which returns null.
            if (response.get("tests") == null && resultUrl != null) {
                String endpoint = toCollectorEndpoint(String.valueOf(resultUrl));
                // For example, timeout 10 and pollInterval 0 give a 10000 ms deadline and, since 0
                // is not positive, the default 2000 ms interval, so about five polls.
                long timeoutMillis = seconds(response.get("timeout"), DEFAULT_TIMEOUT_SECONDS) * 1000;
                long intervalMillis = seconds(response.get("pollInterval"), DEFAULT_POLL_INTERVAL_SECONDS) * 1000;
                long deadline = System.currentTimeMillis() + timeoutMillis;
                // Cleared so that a deadline reached before any successful poll ends in null
                // rather than the first answer.
                result = null;
                // The deadline is checked only before each poll. The last sleep can run past it by
                // up to one interval, and the time a single request takes is not capped here.
                while (System.currentTimeMillis() < deadline) {
                    splitTestsAPICallCount++;
                    try {
                        result = RequestUtils.getTestOrchestrationOrderedTests(endpoint, splitTestsRequest != null ? splitTestsRequest : new JSONObject());
                    } catch (Exception e) {
                        logger.debug("[getOrderedTestFiles] Poll failed: {}", e.getMessage());
                        result = null;
                    }
                    if (result != null && result.get("tests") != null) {
                        break;
                    }
                    Thread.sleep(intervalMillis);
                }
                if (result == null || result.get("tests") == null) {
                    logger.debug("[getOrderedTestFiles] Ordered tests not ready within {} ms", timeoutMillis);
                    return null;
                }
            }

            Object tests = result.get("tests");
            // A "tests" value that is not a list, such as a string, gives null rather than an
            // empty list.
            if (!(tests instanceof List)) {
                return null;
            }
            List<String> orderedTestFiles = new ArrayList<>();
            for (Object test : (List<?>) tests) {
                // For example, [{"filePath":"a.feature"}, "b.feature", null] gives [a.feature,
                // b.feature]; a map without filePath is dropped.
                if (test instanceof Map) {
                    Object filePath = ((Map<?, ?>) test).get("filePath");
                    if (filePath != null) {
                        orderedTestFiles.add(String.valueOf(filePath));
                    }
                } else if (test != null) {
                    orderedTestFiles.add(String.valueOf(test));
                }
            }
            return orderedTestFiles;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
            // the interrupt.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            logger.debug("[getOrderedTestFiles] Error in reading ordered tests: {}", UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    /**
     * Split requests plus result polls made by this handler.
     */
    public int getSplitTestsAPICallCount() {
        return splitTestsAPICallCount;
    }

    /**
     * Requests go to the collector base URL, so an absolute result URL is cut down to its path and
     * query.
     */
    private static String toCollectorEndpoint(String resultUrl) {
        HttpUrl url = HttpUrl.parse(resultUrl);
        if (url == null) {
            // A URL HttpUrl cannot parse, such as a relative path, only loses a leading slash:
            // "/results/7" becomes "results/7".
            return resultUrl.startsWith("/") ? resultUrl.substring(1) : resultUrl;
        }
        String endpoint = url.encodedPath().substring(1);
        return url.encodedQuery() != null ? endpoint + "?" + url.encodedQuery() : endpoint;
    }

    private static long seconds(Object value, long defaultSeconds) {
        // Only positive numbers are used; longValue truncates, so 0.5 becomes 0 and falls back to
        // the default, as do strings, null and negatives.
        if (value instanceof Number && ((Number) value).longValue() > 0) {
            return ((Number) value).longValue();
        }
        return defaultSeconds;
    }
}
