/*
 * Sends JSON payloads to a fixed remote collector over HTTP and returns the replies as strings or
 * JSON objects. Three keep-alive clients are built once when the class loads, each with the
 * configured proxy, timeouts, pool size and optional custom SSL context: one for screenshot
 * uploads, one for other reporting calls and one for orchestration calls. Entry points such as
 * launch, stop, events and screenshots pick a method, endpoint and Authorization header, then go
 * through requestToTestOps or requestToTestOrchestration. Those add headers, call makeRequest, and
 * turn any non-success status or exception into a RequestException. makeRequest also records each
 * exchange, with credentials masked, for the automation log.
 */
package com.browserstack.testOps;

import browserstack.shaded.okhttp3.Authenticator;
import browserstack.shaded.okhttp3.ConnectionPool;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.Dispatcher;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONAware;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.HttpRequestUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.SslContextFactory;
import com.browserstack.utils.UtilityMethods;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class RequestUtils {
  // Declared before the clients, whose proxy setup logs its failures while they are built.
  private static final Logger logger = BrowserstackLoggerFactory.getLogger(RequestUtils.class);

  /**
   * Each client is built once and reused, so its connection pool and dispatcher limit are shared
   * by all calls routed to it, not created per call. Building a client reads
   * BrowserStackConfig.getInstance(), so that config must be ready before this class is first
   * used.
   */
  private static final OkHttpClient orchestrationClient = getHttpKeepAliveClient();
  private static final OkHttpClient testOpsClient = getHttpKeepAliveClient();
  private static final OkHttpClient screenshotClient = getHttpKeepAliveClient();
  /**
   * The build hashed id and auth token are read from config on every call, so each request uses
   * their values at call time, not at class load.
   */
  private static final Config config = Config.getInstance();

  public static JSONObject launch(JSONObject buildReportData, BrowserStackConfig browserStackConfig) {
    logger.debug("[ TESTHUB ] Processing Request Kind launchTestSession");
    // Launch is the only call here that authenticates with Basic credentials from user name and
    // access key; the others send a bearer token taken from config.
    String basicCredentials = Credentials.basic(browserStackConfig.getUserName(), browserStackConfig.getAccessKey());
    return requestToTestOpsJson("POST", "launchTestSession", "api/v2/builds", buildReportData, basicCredentials);
  }

  public static String stop(JSONObject taskRequest) {
    logger.debug("[ TESTHUB ] Processing Request Kind stopBuildUpstream");
    String response;
    // The stop request is tried at most twice: if the first attempt throws, the error is logged
    // and reported and the same request is sent once more. An exception from the second attempt
    // propagates to the caller.
    try {
      response = requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", taskRequest,
          bearerToken(config.getAuthToken()));
    } catch (Throwable ex) {
      logger.error("[RequestUtils] Error in stop: {}", ex.getMessage(), ex);
      LogReportingAPI.observabilityDebug("TEST REPORTING AND ANALYTICS Stop request failed. Retrying.. Exception: " + UtilityMethods.getStackTraceAsString(ex), false, true);
      response = requestToTestOpsString("PUT", "stopBuildUpstream", "api/v1/builds/" + config.getBuildHashedId() + "/stop", taskRequest,
          bearerToken(config.getAuthToken()));
    }
    logger.debug("[RequestUtils] stop finished. Response: {}", response);
    return response;
  }

  /**
   * Events and screenshots differ only in endpoint and trigger kind; requestToTestOps routes the
   * screenshot endpoint to its own client.
   */
  public static String events(JSONArray batchTaskRequest) {
    return requestToTestOpsString("POST", "Batch", "api/v1/batch", batchTaskRequest, bearerToken(config.getAuthToken()));
  }

  public static String screenshots(JSONArray batchTaskRequest) {
    logger.debug("[ TESTHUB ] Processing Request Kind Screenshot:LogCreated");
    return requestToTestOpsString("POST", "Screenshot:LogCreated", "api/v1/screenshots", batchTaskRequest, bearerToken(config.getAuthToken()));
  }

  /**
   * For example, a token "abc" gives the header value "Bearer abc".
   */
  private static String bearerToken(String token) {
    return "Bearer " + token;
  }

  /**
   * A null settings map returns the builder untouched. A failure anywhere below, such as a
   * proxyPort that is not a String holding an integer, is caught and logged before the builder is
   * changed, so the client is then built without a proxy.
   */
  public static OkHttpClient.Builder withProxySettings(OkHttpClient.Builder clientBuilder, HashMap<String, Object> proxySettings) {
    if (proxySettings == null) return clientBuilder;
    Proxy proxy = null;
    Authenticator proxyAuthenticator = null;
    try {
      // HTTP is used when isPacProxy is absent or pacProxyType equals "HTTP" ignoring case, and
      // SOCKS when pacProxyType equals "SOCKS". Any other type leaves proxy null, and then the
      // authenticator below is not installed either.
      if(Objects.isNull(proxySettings.get("isPacProxy")) || String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.HTTP.toString())){
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")), Integer.parseInt((String) proxySettings.get("proxyPort"))));
      } else if(String.valueOf(proxySettings.get("pacProxyType")).equalsIgnoreCase(Proxy.Type.SOCKS.toString())){
        proxy = new Proxy(Proxy.Type.SOCKS,
            new InetSocketAddress(String.valueOf(proxySettings.get("proxyHost")),
                Integer.parseInt((String) proxySettings.get("proxyPort"))));
      }
      if (proxySettings.get("proxyUser") != null && proxySettings.get("proxyPassword") != null) {
        // OkHttp calls this when the proxy answers with an authentication challenge; it resends
        // the request with a Basic Proxy-Authorization header, reading user and password from the
        // map at that moment.
        proxyAuthenticator = (route, response) -> {
          String credential = Credentials.basic(
              String.valueOf(proxySettings.get("proxyUser")),
              String.valueOf(proxySettings.get("proxyPassword")));
          return response.request().newBuilder().header("Proxy-Authorization", credential).build();
        };
      }
      if (proxy != null) {
        clientBuilder.proxy(proxy);
        if (proxyAuthenticator != null) {
          clientBuilder.proxyAuthenticator(proxyAuthenticator);
        }
      }
    } catch (Throwable e) {
      logger.error("Failed to set Proxy Settings : {}", UtilityMethods.getStackTraceAsString(e));
    }

    return clientBuilder;
  }

  /**
   * All three timeouts are taken in seconds.
   */
  public static OkHttpClient.Builder withRequestTimeouts(OkHttpClient.Builder clientBuilder, long connect, long read, long write) {
    clientBuilder.connectTimeout(connect, TimeUnit.SECONDS).readTimeout(read, TimeUnit.SECONDS)
        .writeTimeout(write, TimeUnit.SECONDS);
    return clientBuilder;
  }

  private static OkHttpClient getHttpKeepAliveClient() {
    BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
    Map<String, Object> testObservabilityOptions = browserStackConfig.getTestObservabilityOptions();
    int maxSockets = Constants.MAX_SOCKETS;
    int keepAliveDuration = Constants.KEEP_ALIVE_DURATION;

    try {
      // The options are cast to Integer. If the map is null or a value has another type, the
      // exception is caught below, and any variable not yet assigned keeps its Constants default.
      maxSockets = Optional.ofNullable((Integer) testObservabilityOptions.get("maxSockets")).orElse(Constants.MAX_SOCKETS);
      keepAliveDuration = Optional.ofNullable((Integer) testObservabilityOptions.get("keepAliveDuration")).orElse(Constants.KEEP_ALIVE_DURATION);
    } catch (Throwable e) {
      LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][TEST REPORTING AND ANALYTICS" + "] Error occurred in " +
          "setting the maxSockets and keepAliveDuration " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, false);
    }

    // maxSockets caps both the dispatcher's concurrent requests and the pool's idle connections.
    // The dispatcher's per-host limit stays at OkHttp's default.
    Dispatcher dispatcher = new Dispatcher();
    dispatcher.setMaxRequests(maxSockets);

    OkHttpClient.Builder clientBuilder = withProxySettings(new OkHttpClient.Builder(), browserStackConfig.getProxySettings());
    clientBuilder = withRequestTimeouts(clientBuilder, Constants.REQUEST_TIMEOUT.intValue(), Constants.REQUEST_TIMEOUT.intValue(), Constants.REQUEST_TIMEOUT.intValue())
        .connectionPool(new ConnectionPool(maxSockets, keepAliveDuration, TimeUnit.SECONDS))
        .dispatcher(dispatcher);

    // The custom SSL socket factory is applied only when both a context and a trust manager are
    // available; otherwise the default TLS setup is used.
    SSLContext sslContext = SslContextFactory.buildIfConfigured();
    X509TrustManager x509TrustManager = SslContextFactory.getTrustManager();
    if (sslContext != null && x509TrustManager != null) {
      clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
    }

    return clientBuilder.build();
  }

  public static Response requestToTestOps(String method, String triggerKind, String apiEndpoint, JSONAware postData, String authorization) {
    // The logged size is the UTF-8 byte length of the serialized JSON. postData is serialized
    // here, outside the try, so a null payload fails before any request is made.
    logger.debug("[requestToTestOps] Sending {} request: {} {} with request size {}", "TEST REPORTING AND ANALYTICS", method, apiEndpoint, postData.toJSONString().getBytes(StandardCharsets.UTF_8).length);
    Response response;
    try {
      // Screenshot uploads get their own client so they don't compete with event batches
      OkHttpClient clientToUse = Objects.equals(apiEndpoint, "api/v1/screenshots") ? screenshotClient : testOpsClient;

      Map<String, String> headers = new HashMap<>();
      headers.put("X-BSTACK-TESTOPS", "true");
      response = makeRequest(clientToUse, method, triggerKind, "https://collector-observability.browserstack.com", apiEndpoint, postData, authorization, headers);
      logger.debug("requestToTestOps: Response code: {}", response.code());
      // Any status outside 2xx becomes RequestException.non200. The first catch rethrows it
      // unchanged so it is not wrapped again; any other exception is wrapped with kind "REQUEST".
      if (!response.isSuccessful()) {
        logger.debug("[{}] Non-200 Response {} with error {}", "TEST REPORTING AND ANALYTICS", response.code(), response.message());
        throw RequestException.non200(response);
      }
    } catch (RequestException error) {
      throw error;
    } catch (Exception error) {
      throw new RequestException(error.getMessage(), error, "REQUEST");
    }
    return response;
  }

  /**
   * This follows the same flow as requestToTestOps, but always uses the orchestration client and
   * sends the SDK identifier as User-Agent instead of the X-BSTACK-TESTOPS header.
   */
  public static Response requestToTestOrchestration(String method, String triggerKind, String apiEndpoint, JSONAware postData, String authorization) {
    logger.debug("[requestToTestOrchestration] Sending test orchestration request: {} {} with request size {}", method, apiEndpoint, postData.toJSONString().getBytes(StandardCharsets.UTF_8).length);
    Response response;
    try {
      Map<String, String> headers = new HashMap<>();
      headers.put("User-Agent", BrowserStackConfig.getInstance().getBrowserstackSDK());
      response = makeRequest(orchestrationClient, method, triggerKind, "https://collector-observability.browserstack.com", apiEndpoint, postData, authorization, headers);
      logger.debug("[requestToTestOrchestration]: Response code: {}", response.code());
      if (!response.isSuccessful()) {
        logger.debug("[requestToTestOrchestration] Non-200 Response {}", response.code());
        throw RequestException.non200(response);
      }
    } catch (RequestException error) {
      throw error;
    } catch (Exception error) {
      throw new RequestException(error.getMessage(), error, "REQUEST");
    }

    return response;
  }

  public static Response makeRequest(OkHttpClient client, String method, String triggerKind, String baseUrl, String endPoint,
                                     JSONAware postData, String authorization, Map<String, String> headers) {
    Response response;
    try {
      // Base URL and endpoint are joined with one slash, so the endpoint should be relative. For
      // example, "api/v1/batch" becomes the collector host followed by "/api/v1/batch".
      String endpoint = baseUrl + "/" + endPoint;
      logger.debug("[makeRequest] Sending request: {} {} with request size {}", method, endpoint, postData.toJSONString().getBytes(StandardCharsets.UTF_8).length);
      MediaType JSON = MediaType.parse("application/json; charset=utf-8");
      RequestBody body = RequestBody.create(JSON, postData.toJSONString());
      Request.Builder builder = new Request.Builder()
          .url(endpoint)
          .addHeader("Content-Type", "application/json")
          .addHeader("Authorization", authorization)
          .addHeader("Accept", "application/json");

      // Extra headers are appended with addHeader, which does not replace a default header of the
      // same name, so a duplicate name is sent twice.
      if(!UtilityMethods.isNullOrEmpty(headers)) {
        for (String key : headers.keySet()) {
          builder.addHeader(key, headers.get(key));
        }
      }

      // GET is built with no body because OkHttp rejects a body on GET. Every other method carries
      // the JSON body, so for GET the payload only shows up in the logs.
      if (method.equals("GET")) {
        builder.method(method, null);
      } else {
        builder.method(method, body);
      }
      Request request = builder.build();
      response = client.newCall(request).execute();
      logger.debug("[makeRequest]: Response code: {}", response.code());
      // Logging errors are caught on their own so that a response already received is still
      // returned rather than turned into a RequestException.
      try {
        JSONObject logParams = buildAutomationLogParams(request, response, postData, method);
        LogReportingAPI.logForAutomation(logParams.toJSONString());
      } catch (Exception e) {
        logger.trace("Error while logging automation logs for TRA requests: {}", UtilityMethods.getStackTraceAsString(e));
      }
    } catch (Exception error) {
      throw new RequestException(error.getMessage(), error, "REQUEST");
    }
    return response;
  }

  /**
   * The plain-string form of requestToTestOps; errors propagate as RequestException before any
   * parsing.
   */
  public static String requestToTestOpsString(String method, String triggerKind, String apiEndpoint, JSONAware postData, String authorization) {
    Response response = requestToTestOps(method, triggerKind, apiEndpoint, postData, authorization);
    return HttpRequestUtils.parseResponseString(response);
  }

  /**
   * The JSON-object form of requestToTestOps; used by launch.
   */
  public static JSONObject requestToTestOpsJson(String method, String triggerKind, String apiEndpoint, JSONAware postData, String authorization) {
    Response response = requestToTestOps(method, triggerKind, apiEndpoint, postData, authorization);
    return HttpRequestUtils.parseResponseJson(response);
  }

  /**
   * Returns null when there is no body, when parsing fails, or when the top level is not a JSON
   * object, because the cast failure is caught too. string() consumes the body, so this can
   * succeed only once per response.
   */
  public static JSONObject responseToJSON(Response response) {
    try {
      if (response.body() == null) return null;
      JSONParser parser = new JSONParser();
      return (JSONObject) parser.parse(response.body().string());
    } catch (Exception e) {
      logger.debug("responseToJSON: Exception in parse json response " + UtilityMethods.getStackTraceAsString(e));
    }
    return null;
  }

  public static JSONObject testOrchestrationSplitTests(JSONObject postData) {
    logger.debug("Processing Request Kind testOrchestrationSplitTests");
    Response response = requestToTestOrchestration("POST", "testOrchestrationSplitTests", "testorchestration/api/v1/split-tests", postData, bearerToken(config.getAuthToken()));
    return HttpRequestUtils.parseResponseJson(response);
  }

  /**
   * Unlike the other orchestration calls, any failure here, including a non-2xx status, is logged
   * and yields null instead of an exception.
   */
  public static JSONObject postCollectBuildData(String firstMsgUrl, JSONObject postData) {
    logger.debug("Processing Request Kind postCollectBuildData");
    try {
      Response response = requestToTestOrchestration("POST", "postCollectBuildData", firstMsgUrl, postData, bearerToken(config.getAuthToken()));
      return HttpRequestUtils.parseResponseJson(response);
    } catch (Exception e) {
      logger.error("Exception in postCollectBuildData: {}", e.getMessage(), e);
      return null;
    }
  }

  public static JSONObject getTestOrchestrationOrderedTests(String endpoint, JSONObject postData) {
    logger.debug("Processing Request Kind testOrchestrationOrderedTests");
    // The endpoint is relative to the collector base URL, and postData is not sent because
    // makeRequest drops the body for GET.
    Response response = requestToTestOrchestration("GET", "testOrchestrationSplitTests", endpoint, postData, bearerToken(config.getAuthToken()));
    JSONObject jsonResponse = HttpRequestUtils.parseResponseJson(response);
    logger.debug("Received response for ordered tests - endpoint: {}, response: {} ", endpoint, jsonResponse == null ? "null" : jsonResponse.toJSONString());
    return jsonResponse;
  }

  /**
   * Builds {request:{headers, method, json, endpoint}, response:{body, statusCode}} for
   * LogReportingAPI.logForAutomation.
   */
  public static JSONObject buildAutomationLogParams(Request request, Response response, JSONAware postData, String method) {
    JSONObject logParams = new JSONObject();
    JSONObject requestParams = new JSONObject();
    JSONObject requestHeaders = new JSONObject();
    if(request.headers() != null) {
      for (String key: request.headers().names()) {
        // Credentials are masked so they don't end up in the automation log
        if ("Authorization".equalsIgnoreCase(key) || "Proxy-Authorization".equalsIgnoreCase(key)) {
          requestHeaders.put(key, "[REDACTED]");
        } else {
          requestHeaders.put(key, request.header(key));
        }
      }
    }
    requestParams.put("headers", requestHeaders);
    requestParams.put("method", method);
    // A null payload is logged as an empty JSON array.
    requestParams.put("json", postData == null ? new JSONArray() : postData);
    requestParams.put("endpoint", request.url().toString());
    JSONObject responseParams = new JSONObject();
    String respBody = "";
    if(response.body() != null) {
      try {
        // peekBody copies the body without consuming it, so callers can still read the response
        // afterwards. Long.MAX_VALUE means the whole body is buffered into memory.
        respBody = response.peekBody(Long.MAX_VALUE).string();
      } catch (IOException e) {
        logger.debug(String.format("Failed to read response body while building automation log params. Error : %s", e));;
      }
    }
    responseParams.put("body", respBody);
    responseParams.put("statusCode", response.code());
    logParams.put("request", requestParams);
    logParams.put("response", responseParams);
    return logParams;
  }
}
