/*
 * Starts one shared Percy process for the session and stops it later. createInstance builds the
 * single PercyFactory under double-checked locking. Its constructor fetches a project token from
 * the BrowserStack API, which also updates the config's Percy flags and capture mode. It may write
 * the caller's options to a temporary percy.json, then passes the token, app flag and config path
 * to Percy.start. Setup failures are logged rather than thrown, so the instance exists even when
 * Percy did not start, and stop checks isRunning first.
 */
package com.browserstack;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.percy.Percy;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.utils.APIUtilityMethods;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

public class PercyFactory {
    // Percy instance.
    private final Percy percy = new Percy();
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PercyFactory.class);

    // Singleton instance, created at most once.
    private static volatile PercyFactory instance = null;

    /**
     * The caller's map is mutated: "config", "token" and "app" are added before it reaches
     * Percy.start, so it must be modifiable. An empty map skips writing percy.json.
     */
    private PercyFactory(Map<String, Object> percyOptions) {
        try {
            BrowserStackConfig config = BrowserStackConfig.getInstance();
            String token = fetchToken(config);
            if(UtilityMethods.isNullOrEmpty(token)) {
                throw new Exception("Could not get percy token");
            }

            String percyConfigPath = null;
            if(!percyOptions.isEmpty()) {
                File tempDir = Files.createTempDir();
                String tempDirPath = tempDir.getAbsolutePath();
                percyConfigPath = Paths.get(tempDirPath, "percy.json").toString();
                logger.debug("Write percy config to " + percyConfigPath);
                JSONObject percyJSONConfig = new JSONObject(percyOptions);
                // The default version "2" is added only when the caller did not supply one, and
                // only in the file, not in the map passed to Percy.
                if(!percyJSONConfig.containsKey("version")) {
                    percyJSONConfig.put("version", "2");
                }
                FileWriter f = new FileWriter(percyConfigPath);
                percyJSONConfig.writeJSONString(f);
                f.close();
            }
            Boolean isApp = config.isAppAutomateSession();

            if(percyConfigPath != null) {
                percyOptions.put("config", percyConfigPath);
            }

            // The token type is the text before the first underscore, so "web_x1" gives "web",
            // which an app session rejects. A token with no underscore is taken whole as its type.
            String tokenType = token.split("_")[0];
            if (isApp && (tokenType.equalsIgnoreCase("web") || tokenType.equalsIgnoreCase("auto"))) {
                throw new Exception("Percy project should be of type app to run app builds");
            }

            percyOptions.put("token", token);
            percyOptions.put("app", isApp);
            percy.start(percyOptions);
        } catch (Throwable e) {
            logger.error("Initialization of percy failed - {}",
                    UtilityMethods.getStackTraceAsString(e));
        }
    }

    private static String fetchToken(BrowserStackConfig bsConf) {
        String projectName = String.valueOf(bsConf.getCapabilities().get("projectName"));
        String projectType = bsConf.isAppAutomateSession()? "app": "automate";
        String username = bsConf.getUserName();
        String accessKey = bsConf.getAccessKey();
        String percyAuto = bsConf.getPercyAutoEnabled() ? "undefined" : "true";
        String percyCaptureMode = bsConf.getPercyCaptureMode() == null ? "undefined" : bsConf.getPercyCaptureMode().toString();

        logger.debug("Fetching token for " + projectName);

        String authHeader = "%s:%s";
        // Basic auth credentials are "username:accessKey", Base64-encoded for the Authorization
        // header.
        String authHeaderEncoded = Base64.getEncoder().encodeToString(String.format(authHeader, username, accessKey).getBytes());
        try {
            String encodedProjectName = URLEncoder.encode(projectName, StandardCharsets.UTF_8.toString());
            String encodedProjectType = URLEncoder.encode(projectType, StandardCharsets.UTF_8.toString());
            String encodedPercyAuto = URLEncoder.encode(percyAuto, StandardCharsets.UTF_8.toString());
            String encodedPercyCaptureMode = URLEncoder.encode(percyCaptureMode, StandardCharsets.UTF_8.toString());

            String tokenAPIUrl = APIUtilityMethods.getBStackAPIUrl(String.format("api/app_percy/get_project_token?name=%s&type=%s&percy=%s&percy_capture_mode=%s",
                    encodedProjectName, encodedProjectType, encodedPercyAuto, encodedPercyCaptureMode));

            logger.debug("Percy API endpoint: {}", tokenAPIUrl);

            OkHttpClient client = FunnelInstrumentation.getHttpClient(bsConf.getProxySettings());

            Request request=new Request.Builder()
                    .url(tokenAPIUrl)
                    .header("Authorization","Basic " + authHeaderEncoded)
                    .build();
            // try-with-resources closes the response on both success and failure paths.
            try(Response response=client.newCall(request).execute()){
                if(response.code()!=HttpURLConnection.HTTP_OK){
                    throw new Exception("Fetch token failed with " + response.code());
                }

                JSONParser parser = new JSONParser();
                JSONObject json = (JSONObject) parser.parse(response.body().string());
                Boolean percyIsEnabled = (Boolean) json.get("success");
                // The server's success flag decides whether Percy counts as enabled in the shared
                // config, even if no token comes back.
                bsConf.setPercy(percyIsEnabled);
                bsConf.setPercyAutoEnabled(percyAuto.equals("undefined") && percyIsEnabled);

                // set percyCaptureMode
                if (json.get("percy_capture_mode") != null){
                    bsConf.setPercyCaptureMode(PercyCaptureMode.fromString(String.valueOf(json.get("percy_capture_mode"))));
                }

                // A missing token yields null, which the constructor treats as a failed fetch.
                return json.get("token") != null? String.valueOf(json.get("token")): null;
            } catch (Throwable e) {
                logger.error("Error fetching percy token for project : {}",
                        UtilityMethods.getStackTraceAsString(e));
            }
        } catch (Exception e) {
            logger.error("Error encoding URL parameters for Percy token API: {}", UtilityMethods.getStackTraceAsString(e));
        }
        // This line is reached after any logged error, either in encoding or in the request.
        return null;
    }

    @Measured(event = Events.SDK_PERCY, stage = Stage.STOP)
    public void stop() { 
        try {
            // Returns quietly when Percy never started, for example after a failed constructor.
            if (!percy.isRunning()) return;

            percy.stop();
            logger.info("Percy stopped successfully");
        } catch (Exception e) {
            logger.error("Error encountered while stopping percy { }", e);
        }
    }

    @Measured(event = Events.SDK_PERCY, stage = Stage.START)
    public static void createInstance(Map<String, Object> percyOptions) {
        // The unlocked first check avoids synchronizing once the instance exists. Later calls
        // ignore their percyOptions entirely.
        if (instance == null) {
            synchronized (PercyFactory.class) {
                if (instance == null) {
                    instance = new PercyFactory(percyOptions);
                }
            }
        }
    }

    public static PercyFactory getInstance() {
        // This returns null until createInstance has run, so callers must check for null.
        return instance;
    }
}
