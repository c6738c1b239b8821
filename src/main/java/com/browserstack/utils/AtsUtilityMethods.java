/*
 * Looks up a TurboScale grid through the BrowserStack REST API and turns the reply into hub URLs
 * and local-tunnel settings for the SDK. fetchHubUrls drives the main path: it resolves the grid
 * name, calls getTurboScaleGridDetails, lets updateLocalIfNeeded merge repeater options into the
 * shared BrowserStackConfig singleton, and then reads the URLs. Both HTTP calls use the
 * proxy-aware client from FunnelInstrumentation and basic auth from the config's user name and
 * access key. fetchBuildDetails separately fetches the build list and reports the first build's id
 * and dashboard link.
 */
package com.browserstack.utils;

import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.HttpUrl;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Utility functions to handle TurboScale operations
 */
public class AtsUtilityMethods {
  private static final Logger log = BrowserstackLoggerFactory.getLogger(AtsUtilityMethods.class);
  private static final Logger stdoutWithPrinter = BrowserstackLoggerFactory.getLogger("stdoutPrinter");

  /**
   * Gets the details of a turboscale grid from gridName via API call
   * @param gridName name of the grid to look up
   * @return the parsed grid details, or an empty object if the response body is empty
   */
  public static JSONObject getTurboScaleGridDetails(String gridName) {
    BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
    HashMap<String, Object> proxySettings = bsConfig.getProxySettings();
    OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);
    String credentials = Credentials.basic(bsConfig.getUserName(), bsConfig.getAccessKey());

    HttpUrl url = new HttpUrl.Builder().scheme("https").host("api.browserstack.com")
      .addPathSegment("automate-turboscale").addPathSegment("v1")
      .addPathSegment("grids").addPathSegment(gridName)
      .build();

    Request request =  new Request.Builder().url(url)
      .addHeader("Authorization", credentials)
      .addHeader("method", "GET")
      .build();
    try(Response response = client.newCall(request).execute()){
      String jsonData = response.body().string();
      // An empty body yields an empty object rather than a parse error, so fetchHubUrls then maps
      // atsHubUrl to "" and atsPlaywrightHubUrl to "?caps=".
      if (jsonData.equals("")) {
        return new JSONObject();
      }
      JSONParser parser = new JSONParser();
      JSONObject details = (JSONObject) parser.parse(jsonData);
      return details;
    } catch (Throwable ex) {
      log.debug(String.format("ATS unable to get grid details - %s", ex));
      // Any failure, including a parse error or a non-object JSON reply failing the cast, is
      // rethrown unchecked; fetchHubUrls catches it and returns its still-empty map.
      throw new RuntimeException(ex);
    }
  }

  /**
   * Gets the name of the grid from the BROWSERSTACK_TURBOSCALE_GRID_NAME system property or the
   * passed options, default value is NO_GRID_NAME_PASSED
   * @param turboScaleOptions options that may contain gridName
   * @return the grid name
   */
  public static String getTurboScaleGridName(HashMap<String, Object> turboScaleOptions) {
    // The system property takes precedence over the options map, and turboScaleOptions is read
    // only when the property is absent, so the map may be null only in that case.
    if(System.getProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME") != null) {
      return System.getProperty("BROWSERSTACK_TURBOSCALE_GRID_NAME");
    }

    // A non-string value is converted with toString, so an Integer 42 becomes "42".
    return turboScaleOptions.get("gridName") != null ? turboScaleOptions.get("gridName").toString() : "NO_GRID_NAME_PASSED";
  }

  /**
   * Adds the ATS repeater local options if the grid is a trial grid and local is enabled
   * @param gridDetails grid details returned by the API
   */
  public static void updateLocalIfNeeded(JSONObject gridDetails) {
    // Any non-null isTrialGrid value passes this check, including false; a missing key leaves the
    // config untouched.
    if (gridDetails.get("isTrialGrid") != null) {
      BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
      // Boolean.TRUE.equals treats a null local flag as false, so local options change only when
      // local is explicitly enabled.
      if(Boolean.TRUE.equals(bsConfig.getBrowserstackLocal())) {
        //Update browserstack local options
        HashMap<String, String> localOpts = bsConfig.getBrowserStackLocalOptions();
        // A fresh map lets the ATS options be merged even when no local options were configured.
        if(localOpts == null) {
          localOpts = new HashMap<>();
        }

        HashMap<String, String> atsLocalOpts = new HashMap();
        atsLocalOpts.put("localIdentifier", "ats-repeater");
        atsLocalOpts.put("forceLocal", "true");

        JSONArray customRepeaters = (JSONArray) gridDetails.get("customRepeaters");
        StringBuilder customRepeatersString = new StringBuilder();
        // Joins the repeater entries with commas and no trailing separator: ["a","b"] becomes
        // "a,b", and an empty array gives "".
        for(int i=0; i<customRepeaters.size(); i++) {
          customRepeatersString.append(customRepeaters.get(i));
          if(i < customRepeaters.size() - 1) {
            customRepeatersString.append(",");
          }
        }

        atsLocalOpts.put("custom-repeater", customRepeatersString.toString());
        // putAll keeps unrelated user options but overwrites any existing localIdentifier,
        // forceLocal or custom-repeater entries with the ATS values.
        localOpts.putAll(atsLocalOpts);
        log.debug("ATS localOpts for trialGrid: " + localOpts.toString());
        // The write-back is required because localOpts may be a newly created map the config does
        // not yet hold.
        bsConfig.setBrowserStackLocalOptions(localOpts);
      }
    }
  }

  /**
   * Delegates to fetchHubUrls; the annotation tags the call with the hub-management event at a
   * single stage.
   */
  @Measured(event = Events.SDK_TURBOSCALE_HUB_MANAGEMENT, stage = Stage.SINGLE)
  public static HashMap<String, String> getTurboScaleHubUrls(HashMap<String, Object> turboScaleOptions) {
    return fetchHubUrls(turboScaleOptions);
  }

  /**
   * Returns a map with keys atsHubUrl and atsPlaywrightHubUrl on success; the local-option update
   * runs before the URLs are read, so a trial grid's tunnel settings are stored even though the
   * caller only sees URLs.
   */
  private static final HashMap<String, String> fetchHubUrls(HashMap<String, Object> turboScaleOptions) {
    HashMap<String, String> atsHubUrls = new HashMap<>();
    String gridName = getTurboScaleGridName(turboScaleOptions);
    try{
      JSONObject gridDetails = getTurboScaleGridDetails(gridName);
      updateLocalIfNeeded(gridDetails);

      // Missing url or playwrightUrl fields become empty strings instead of "null".
      String hubUrl = gridDetails.get("url") == null ? "" : gridDetails.get("url").toString();
      String playwrightUrl = gridDetails.get("playwrightUrl") == null ? "" : gridDetails.get("playwrightUrl").toString();

      atsHubUrls.put("atsHubUrl", hubUrl);
      atsHubUrls.put("atsPlaywrightHubUrl", playwrightUrl + "?caps=");
      return atsHubUrls;
    } catch(Exception ex) {
      log.error("ATS error in getting hub url {}", ex.getMessage());
      ex.printStackTrace();
      return atsHubUrls;
    }
  }

  /**
   * Delegates to fetchBuildDetails under the build-link event, with the start stage.
   */
  @Measured(event = Events.SDK_TURBOSCALE_PRINT_BUILDLINK, stage = Stage.START)
  public static ArrayList<String> getTurboScaleBuildDetails() {
    return fetchBuildDetails();
  }

  /**
   * Returns [buildId, buildUrl] for the first build in the response, or an empty list when the
   * config is null, the body is empty, builds is not a list, the list is empty, or any error
   * occurs.
   */
  private static final ArrayList<String> fetchBuildDetails() {
    ArrayList<String> buildDetails = new ArrayList<>();
    BrowserStackConfig bsConfig = BrowserStackConfig.getInstance();
    if(bsConfig != null) {
      HashMap<String, Object> proxySettings = bsConfig.getProxySettings();
      OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);
      String credentials = Credentials.basic(bsConfig.getUserName(), bsConfig.getAccessKey());

      HttpUrl url = new HttpUrl.Builder().scheme("https").host("api.browserstack.com")
        .addPathSegment("automate-turboscale").addPathSegment("v1")
        .addPathSegment("builds.json")
        .build();

      Request request =  new Request.Builder().url(url)
        .addHeader("Authorization", credentials)
        .addHeader("Content-Type", "application/json")
        .addHeader("method", "GET")
        .build();
      try(Response response = client.newCall(request).execute()){
        String jsonData = response.body().string();
        if (jsonData.equals("")) {
          return buildDetails;
        }
        JSONParser parser = new JSONParser();
        JSONObject details = (JSONObject) parser.parse(jsonData);
        Object builds = details.get("builds");
        ArrayList<HashMap<String, Object>> buildsList;
        // json-simple's JSONArray extends ArrayList and its JSONObject extends HashMap, so a
        // parsed array of objects passes this check and the following casts.
        if (builds instanceof ArrayList) {
          buildsList = (ArrayList<HashMap<String, Object>>) builds;
        } else {
          return buildDetails;
        }
        if(buildsList.isEmpty()) {
          return buildDetails;
        }
        // Only the first entry of the returned list is used.
        HashMap<String, Object> build = buildsList.get(0);
        String buildId = (String) build.get("hashed_id");
        String buildUrl = String.format("https://grid.browserstack.com/dashboard/builds/%s", buildId);

        log.info(String.format("View build on BrowserStack dashboard: %s", buildUrl));
        // Closes the build-link measurement, naming its start and end markers from the event name
        // with ":start" and ":end" suffixes.
        PerformanceTester.end(Events.SDK_TURBOSCALE_PRINT_BUILDLINK.toString(), Events.SDK_TURBOSCALE_PRINT_BUILDLINK.toString() + ":start", Events.SDK_TURBOSCALE_PRINT_BUILDLINK.toString() +":end", true, null, null, null, null);
        // Order matters to callers: index 0 holds the id and index 1 the dashboard URL.
        buildDetails.add(buildId);
        buildDetails.add(buildUrl);
        return buildDetails;
      } catch (Throwable ex) {
        log.debug(String.format("ATS unable to get build details - %s", ex));
        return buildDetails;
      }
    }
    return buildDetails;
  }
}
