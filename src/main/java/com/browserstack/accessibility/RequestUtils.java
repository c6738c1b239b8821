package com.browserstack.accessibility;

import browserstack.shaded.okhttp3.HttpUrl;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.util.HashMap;

/**
 * Reads scan results from the app accessibility service. Both calls return the parsed body with
 * "status" set to the HTTP status code, so callers can poll while it is "404".
 */
public class RequestUtils {

    private static final Logger logger = BrowserstackLoggerFactory.getLogger(RequestUtils.class);

    public static HashMap<String, Object> results(HttpUrl.Builder url) throws Exception {
        // addPathSegment changes and returns the caller's builder. Reusing one builder for both
        // calls would request .../results/results_summary.
        return get(url.addPathSegment("results"));
    }

    public static HashMap<String, Object> resultsSummary(HttpUrl.Builder url) throws Exception {
        return get(url.addPathSegment("results_summary"));
    }

    /**
     * Network and I/O failures reach the caller. Only a body that is not a JSON object is
     * tolerated, and then the map holds just status.
     */
    private static HashMap<String, Object> get(HttpUrl.Builder url) throws Exception {
        HttpUrl requestUrl = url.build();
        HashMap<String, Object> responseData = new HashMap<>();
        // getRequestToAccessibility refuses to send without a token.
        try (Response response = AccessibilityUtilityMethods.getRequestToAccessibility("GET", getAuthToken(), requestUrl)) {
            // A response without a body is treated as empty. Either way, the try block closes the
            // response.
            String body = response.body() != null ? response.body().string() : "";
            logger.debug("Accessibility results request {} answered {}", requestUrl.encodedPath(), response.code());
            if (!body.isEmpty()) {
                try {
                    Object parsed = new JSONParser().parse(body);
                    if (parsed instanceof JSONObject) {
                        // Only a top-level object is merged; an array or scalar body is ignored.
                        responseData.putAll((JSONObject) parsed);
                    }
                } catch (Exception e) {
                    logger.debug("Accessibility results response is not a JSON object: {}", e.getMessage());
                }
            }
            // This is put after the merge, so the HTTP code always replaces any "status" field in
            // the body. It is stored as a string, e.g. "404" rather than 404.
            responseData.put("status", String.valueOf(response.code()));
        }
        return responseData;
    }

    /**
     * App accessibility sessions on a device carry their own token; other sessions use the one from
     * the build start.
     */
    private static String getAuthToken() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        // A null config falls back to the token from the environment or system properties.
        if (config != null && config.isEspressoAppA11ySession()) {
            return config.getEspressoAppA11yToken();
        }
        return UtilityMethods.getPropertyFromEnvOrSystem("ACCESSIBILITY_JWT_TOKEN");
    }
}
