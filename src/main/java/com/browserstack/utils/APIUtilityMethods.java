/*
 * Builds absolute URLs for BrowserStack endpoints. Each method looks up a base URL in the SDK
 * CLI's APIs configuration under a two-key path, with a hard-coded default, and then appends the
 * given path. The methods are identical except for the key path and the default host. The
 * app-automate sessions list defaults to a different host than the other app-automate methods.
 */
package com.browserstack.utils;

import com.browserstack.v2.SdkCLI;

import java.net.URI;
import java.util.Arrays;

public class APIUtilityMethods {

    /**
     * A null or empty path returns the base URL unchanged, with no trailing slash added.
     */
    public static String getBStackAPIUrl(String path) {
        String defaultUrl = "https://api.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("automate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    /**
     * Uses the "edsInstrumentation", "api" key path. Resolution follows the same rules as
     * getBStackAPIUrl.
     */
    public static String getEdsInstrumentationAPIUrl(String path) {
        String defaultUrl = "https://eds.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("edsInstrumentation", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    /**
     * Shares the "automate", "api" key path and default with getBStackAPIUrl, so for the same path
     * it returns the same URL.
     */
    public static String getAutomateSessionStatusAPIUrl(String path) {
        String defaultUrl = "https://api.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("automate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    /**
     * Uses the "appAutomate", "api" key path, but with the same default host as the automate
     * methods.
     */
    public static String getAppAutomateSessionStatusAPIUrl(String path) {
        String defaultUrl = "https://api.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("appAutomate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    /**
     * Same lookup and default as getAutomateSessionStatusAPIUrl, so the path argument is the only
     * difference.
     */
    public static String getAutomateSessionNameAPIUrl(String path) {
        String defaultUrl = "https://api.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("automate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    /**
     * Same lookup and default as getAppAutomateSessionStatusAPIUrl.
     */
    public static String getAppAutomateSessionNameAPIUrl(String path) {
        String defaultUrl = "https://api.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("appAutomate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    public static String getAutomateSessionsListAPIUrl(String path) {
        // This default includes the scheme, so URI.create parses it as an absolute URI and
        // resolve() yields an absolute URL.
        String defaultUrl = "https://api.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("automate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    public static String getAppAutomateSessionsListAPIUrl(String path) {
        // Same as above: with the scheme included the result is an absolute URL.
        String defaultUrl = "https://api-cloud.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("appAutomate", "api"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }

    /**
     * Uses the "observability", "upload" key path with its own upload host default. Path handling
     * is the same as in the other methods.
     */
    public static String getAutoCaptureLogsAPIUrl(String path) {
        String defaultUrl = "https://upload-observability.browserstack.com";
        String apiUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("observability", "upload"),
                defaultUrl
        );

        if (path == null || path.isEmpty()) {
            return apiUrl;
        }

        return URI.create(apiUrl.endsWith("/") ? apiUrl : apiUrl + "/").resolve(path).toString();
    }
}
