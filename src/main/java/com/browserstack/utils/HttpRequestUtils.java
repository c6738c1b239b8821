package com.browserstack.utils;

import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.okhttp3.ResponseBody;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.testOps.RequestUtils;

/**
 * Reads the body of an HTTP response. The body can be read only once, so a response passed here
 * is consumed.
 */
public class HttpRequestUtils {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(HttpRequestUtils.class);

    /**
     * The body as text, or null when there is none or it cannot be read.
     */
    public static String parseResponseString(Response response) {
        // Try-with-resources closes the body, which frees the connection even when reading fails.
        try (ResponseBody body = response.body()) {
            if (body == null) {
                return null;
            }
            // Reads the whole body into memory. An empty body gives "", not null.
            return body.string();
        } catch (Exception e) {
            // Read errors are only logged, so the caller sees the same null as for a missing body.
            logger.debug("parseResponseString: Exception in reading response " + UtilityMethods.getStackTraceAsString(e));
        }
        return null;
    }

    /**
     * The body as a JSON object, or null when there is none, it is not valid JSON, or it is not an
     * object.
     */
    public static JSONObject parseResponseJson(Response response) {
        return RequestUtils.responseToJSON(response);
    }
}
