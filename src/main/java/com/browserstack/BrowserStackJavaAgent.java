package com.browserstack;

import browserstack.shaded.com.google.common.io.Files;
import browserstack.shaded.commons.io.FilenameUtils;
import browserstack.shaded.okhttp3.Credentials;
import browserstack.shaded.okhttp3.MediaType;
import browserstack.shaded.okhttp3.MultipartBody;
import browserstack.shaded.okhttp3.OkHttpClient;
import browserstack.shaded.okhttp3.Request;
import browserstack.shaded.okhttp3.RequestBody;
import browserstack.shaded.okhttp3.Response;
import browserstack.shaded.org.json.simple.JSONArray;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.json.simple.parser.ParseException;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.config.Platform;
import com.browserstack.courgetteListeners.CourgetteContext;
import com.browserstack.hubAllocator.HubAllocatorUtils;
import com.browserstack.load.LoadCli;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.logger.SurefireForkConsole;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.PerformanceTester;
import com.browserstack.monitoring.Stage;
import com.browserstack.testOps.Listener;
import com.browserstack.testOps.UsageStats;
import com.browserstack.testOrchestration.TestOrchestrationUtils;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.AtsUtilityMethods;
import com.browserstack.utils.BrowserStackDriverMap;
import com.browserstack.utils.BrowserStackSDKException;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.CucumberUtilityMethods;
import com.browserstack.utils.ExitSignalHandler;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.FunnelInstrumentation;
import com.browserstack.utils.GlobalExceptionHandler;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.ThreadUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.SdkCLI;
import com.browserstack.v2.utils.FileUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Holds only static members; run-wide state lives in the BrowserStackConfig singleton, the SdkCLI
 * instance and the Constants fields that startup reassigns.
 */
public class BrowserStackJavaAgent {
    /**
     * General SDK logger, used for most diagnostics in this class and also reached from the nested
     * PlatformProcessExecution through the outer class name.
     */
    private static final Logger log = BrowserstackLoggerFactory.getLogger(BrowserStackJavaAgent.class);
    /**
     * Separate named logger that receives the bulky startup dumps: every system property, the
     * classpath and the JVM input arguments.
     */
    private static final Logger fileDebugLogger = BrowserstackLoggerFactory.getLogger("browserStackFileDebugger");
    /**
     * Named logger used next to log whenever a message must also reach the user's console, such as
     * CLI failures, app upload errors, build links and skipAppOverride warnings.
     */
    private static final Logger stdoutLogger = BrowserstackLoggerFactory.getLogger("stdoutPrinter"); ;
    /**
     * Read only by the debug line in initializeConfig; checkAppHash declares a local variable with
     * the same name that shadows this field inside that method.
     */
    private static final String sdkVersion = Constants.JAVAAGENT_VERSION;
    /**
     * Monitor taken by checkAppHash and updateAppHash so that threads of this JVM touch the app
     * hash cache file one at a time; the file locks inside those methods cover other processes.
     */
    private static final Object appHashLock = new Object();


    /**
     * Does nothing; all agent work starts from premain or agentmain.
     */
    public static void main(String[] args) {
        //Nothing to do
    }

    /**
     * Called by the JVM before the application's main method when the agent is given on the
     * command line; the finally block releases the Surefire console hook even when setup throws
     * past its own catch.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        SurefireForkConsole.install();
        try {
            startBrowserStackAgent(agentArgs, instrumentation);
        } finally {
            SurefireForkConsole.release();
        }
    }

    /**
     * Entry point for an agent attached to a running JVM; unlike premain it does not install or
     * release the Surefire fork console.
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        startBrowserStackAgent(agentArgs, instrumentation);
    }

    // Installs GlobalExceptionHandler as the handler for uncaught errors.
    private static void setUncaughtExceptionHandler(BrowserStackConfig config) {
        GlobalExceptionHandler handler = new GlobalExceptionHandler();
        handler.init(config);
    }

    /**
     * Performs CLI cleanup before termination.
     *
     * Key responsibilities:
     * - Flush output streams
     * - Stop SDK CLI instance if running
     *
     */
    private static void cleanupCli() {
        // Both exits of the load-test branch call this right before System.exit, so a failure here
        // is only logged and never stops the exit that follows.
        try {
            log.debug("Performing CLI cleanup and flushing output streams");

            // Force flush all output streams to ensure any pending output is written
            System.out.flush();
            System.err.flush();

            // Stop SDK CLI instance if running (for regular session runs)
            try {
                // When no SDK CLI instance exists or it is not running, nothing is stopped, so
                // this step does nothing in runs that never started the CLI.
                if (SdkCLI.getInstance() != null && SdkCLI.getInstance().isRunning()) {
                    SdkCLI.getInstance().stop();
                    log.debug("SDK CLI instance stopped");
                }
            } catch (Exception e) {
                log.error("Error stopping SDK CLI instance: {}", e);
            }

            // Give a small grace period for final cleanup operations
            try {
                // Delays the caller's System.exit by one second so that cleanup still in flight
                // can finish.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so code further up can still see
                // the interruption.
                Thread.currentThread().interrupt();
            }

            log.debug("CLI cleanup completed - JVM ready for graceful termination");

        } catch (Exception e) {
            log.error("Error during Termination: ", e);
            stdoutLogger.error("Error during Termination: {}", e.getMessage());
        }
    }

    /**
     * The annotation records the SDK_SETUP start; the matching end is recorded explicitly through
     * PerformanceTester.end, and only on the path where the config says to patch.
     */
    @Measured(event = Events.SDK_SETUP, stage = Stage.START)
    private static void startBrowserStackAgent(String agentArgs, Instrumentation instrumentation) {
        // Stays null until initializeConfig returns, so the catch at the bottom checks for null
        // before storing the error message.
        BrowserStackConfig browserStackConfig = null;

        try {
            // String.valueOf turns an unset variable into "null", so only the value "false" in any
            // letter case turns the agent off, and it does so before any other step runs.
            if (String.valueOf(System.getenv("BROWSERSTACK_PLUGIN_SDK_ENABLED")).equalsIgnoreCase("false")) {
                return;
            }

            // Store agent JAR path for child processes
            try {
                // The agent path is looked up in three ways in turn (code source, classpath scan,
                // existing system property); the first that yields a value wins.
                String agentPath = null;

                try {
                    // The code source location is a URL whose path keeps percent escapes such as
                    // %20 for spaces, so it is decoded before a File is built; a null code source
                    // throws and drops to the next way.
                    java.security.ProtectionDomain protectionDomain = BrowserStackJavaAgent.class.getProtectionDomain();
                    URL codeSourceURL = protectionDomain.getCodeSource().getLocation();
                    if (codeSourceURL != null) {
                        String path = URLDecoder.decode(codeSourceURL.getPath(), "UTF-8");
                        File agentFile = new File(path);
                        if (agentFile.exists()) {
                            agentPath = agentFile.getAbsolutePath();
                            log.debug("[AGENT] Found agent via ProtectionDomain: {}", agentPath);
                        }
                    }
                } catch (Exception e) {
                    log.debug("[AGENT] Method 1 (ProtectionDomain) failed: {}", e.getMessage());
                }

                // Fallback: the first classpath entry that names browserstack-javaagent and is
                // either a jar or a target/classes build directory that exists on disk.
                if (agentPath == null) {
                    try {
                        String classPath = System.getProperty("java.class.path");
                        if (classPath != null) {
                            String[] pathArray = classPath.split(File.pathSeparator);
                            for (String cp : pathArray) {
                                if (cp.contains("browserstack-javaagent") &&
                                    (cp.endsWith(".jar") || cp.endsWith("/target/classes"))) {
                                    File agentFile = new File(cp);
                                    if (agentFile.exists()) {
                                        agentPath = agentFile.getAbsolutePath();
                                        log.debug("[AGENT] Found agent in classpath: {}", agentPath);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.debug("[AGENT] classpath search failed: {}", e.getMessage());
                    }
                }

                // Last resort: reuse a browserstack.agent.path value that is already in system
                // properties.
                if (agentPath == null) {
                    agentPath = System.getProperty("browserstack.agent.path");
                    if (agentPath != null) {
                        log.debug("[AGENT] Found agent via existing system property: {}", agentPath);
                    }
                }

                // An empty string counts as not found, so only a real path is written back to the
                // system property.
                if (agentPath != null && !agentPath.isEmpty()) {
                    System.setProperty("browserstack.agent.path", agentPath);
                    log.info("[AGENT] Stored agent path for child processes: {}", agentPath);
                } else {
                    log.warn("[AGENT] Could not detect agent JAR path.");
                }
            } catch (Exception e) {
                log.error("[AGENT] Error storing agent path: {}", e.getMessage(), e);
            }

            // Written only to the file debug logger, so the full property and classpath dumps stay
            // off the console.
            fileDebugLogger.debug("Running SDK with properties: {}", System.getProperties());
            fileDebugLogger.debug("Running SDK with classpath: {}", JavaProperties.getClassPath());
            fileDebugLogger.debug("Running SDK with JVM args: {}",ManagementFactory.getRuntimeMXBean().getInputArguments());

            // Extract CLI argument from system properties
            String cliArguments = System.getProperty("argument");
            log.debug("Extracted CLI argument from system : {}", cliArguments);

            // =============================================================================
            // LOAD TESTING
            // =============================================================================
            // Execute load test CLI commands if argument is present and starts with 'load'

            if (cliArguments != null && !cliArguments.trim().isEmpty() &&
                cliArguments.trim().startsWith("load")) {

                log.debug("Running Load Test with CLI argument: {}", cliArguments);

                // Prepare command line arguments for CLI entry point
                String[] cliArgs;
                // Example: an argument of "load run suite" has the "load " prefix and is split on
                // whitespace into {"load","run","suite"}; any other text starting with "load",
                // such as "loadrun", becomes the two-element array {"load","loadrun"}.
                if (cliArguments.trim().startsWith("load ")) {
                    // Parse CLI arguments that already start with "load"
                    cliArgs = cliArguments.trim().split("\\s+");
                } else {
                    // Add "load" prefix if not present
                    cliArgs = new String[]{"load", cliArguments.trim()};
                }

                try {
                    // Execute BrowserStack CLI with the parsed arguments
                    log.debug("Invoking BrowserStack CLI with arguments: {}", Arrays.toString(cliArgs));
                    // Runs the load-test CLI in this thread; on success or failure the JVM exits
                    // right after, so the application's own main method never runs in this mode.
                    LoadCli.main(cliArgs);

                    // Cleanup CLI resources and flush output streams
                    cleanupCli();

                    // Exit with success code after CLI completes
                    System.exit(0);

                } catch (Exception e) {
                    // Log any CLI execution errors and exit with failure code
                    log.error("CLI execution failed: {}", e);
                    stdoutLogger.info("CLI execution failed: " + e.getMessage());
                    cleanupCli();
                    System.exit(1);
                }
            }

            // Set only after the load-test branch, because that branch always ends the JVM.
            UtilityMethods.setBrowserstackEnabled(true);

            String classPath = JavaProperties.getClassPath();
            String appiumVersion;
            String playwrightVersion;
            // Besides finding the version, this call appends every classpath jar to the system
            // class loader search path, a side effect the transformer setup later relies on for
            // finding classes.
            String seleniumVersion = detectSeleniumVersion(classPath, instrumentation);


            // Each lookup first tries the slash-separated group layout and then the dotted group
            // directory layout; getDependencyJarVersion returns an empty string, never null, when
            // nothing matches.
            appiumVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io", "appium", "java-client"), "io/appium/java-client");
            if (appiumVersion.isEmpty()) {
                appiumVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io.appium", "java-client"), "io.appium/java-client");
            }

            // Playwright is searched in four layouts: the com.microsoft artifact in both forms,
            // then the com.browserstack artifact in both forms; the first non-empty result stops
            // the search.
            playwrightVersion = getDependencyJarVersion(classPath,
                UtilityMethods.getSystemIndependentPath("com", "microsoft", "playwright", "playwright"),
                "com/microsoft/playwright/playwright");
            if (playwrightVersion.isEmpty()) {
                playwrightVersion = getDependencyJarVersion(classPath,
                    UtilityMethods.getSystemIndependentPath("com.microsoft.playwright", "playwright"),
                    "com.microsoft.playwright/playwright");
                if (UtilityMethods.isNullOrEmpty(playwrightVersion)) {
                    playwrightVersion = getDependencyJarVersion(classPath,
                                                              UtilityMethods.getSystemIndependentPath("com", "browserstack", "playwright"),
                                                              "com/browserstack/playwright");
                          if (playwrightVersion.isEmpty()) {
                                  playwrightVersion = getDependencyJarVersion(classPath,
                                                                            UtilityMethods.getSystemIndependentPath("com.browserstack", "playwright"),
                                                                            "com.browserstack/playwright");
                          }

                }
            }

            // Only the main process logs the detected versions, so parallel platform children do
            // not repeat the same lines.
            if(UtilityMethods.getPropertyFromEnvOrSystem("platformIndex").isEmpty()) {
                log.info("Selenium version detected - {}", seleniumVersion);
                log.info("Appium version detected - {}", appiumVersion);
                if (!UtilityMethods.isNullOrEmpty(playwrightVersion)) {
                    log.info("Playwright version detected - {}", playwrightVersion);
                }

                if (UtilityMethods.isNullOrEmpty(seleniumVersion) &&
                        UtilityMethods.isNullOrEmpty(appiumVersion) &&
                        UtilityMethods.isNullOrEmpty(playwrightVersion)) {
                    log.debug("No selenium, appium or playwright found. Classpath is ".concat(String.valueOf(classPath)));
                }
            }

            // The JUnit 4 names end in a separator, so "junit/junit/" matches only the junit/junit
            // directory and not a sibling such as junit/junit-dep; JUnit 5 uses the bare artifact
            // name for both forms.
            String junit4Version = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("", "junit", "junit", ""), "junit/junit/");
            String junit5Version = getDependencyJarVersion(classPath, "junit-jupiter-api", "junit-jupiter-api");

            // Throws BrowserStackSDKException when credentials are missing; the catch at the end
            // of this method turns that exception type into exit status 1.
            browserStackConfig = initializeConfig(instrumentation);
            UtilityMethods.logToFileAndConsole(String.format("SDK run started with id: %s", browserStackConfig.getSDKRunId()), log);
            setUncaughtExceptionHandler(browserStackConfig);
            // Set up here, after the config exists, and before any platform fan-out that could
            // start child runs.
            CourgetteContext.initializeTempDirectoriesForParent();

            browserStackConfig.setSeleniumVersion(seleniumVersion);
            browserStackConfig.setAppiumVersion(appiumVersion);
            browserStackConfig.setJunit4Version(junit4Version);
            browserStackConfig.setJunit5Version(junit5Version);

            // LTS: upgrade the java-generic framework to the detected JUnit engine
            if (Boolean.TRUE.equals(browserStackConfig.getOverrideLoadTesting())
                    && "java-generic".equalsIgnoreCase(browserStackConfig.getFramework())) {
                // When both engines are found, JUnit 5 wins; with neither, the framework stays
                // java-generic. Example: junit4Version "4.13.2" and junit5Version "5.10.0" both
                // set gives framework "junit5".
                if (!UtilityMethods.isNullOrEmpty(junit5Version)) {
                    browserStackConfig.setFramework("junit5");
                    log.debug("LTS: upgraded framework java-generic -> junit5 (detected junit5Version={})", junit5Version);
                } else if (!UtilityMethods.isNullOrEmpty(junit4Version)) {
                    browserStackConfig.setFramework("junit4");
                    log.debug("LTS: upgraded framework java-generic -> junit4 (detected junit4Version={})", junit4Version);
                }
            }

            // Versions are put straight into the map the config returns; a library that is not
            // found is stored as an empty string rather than left out.
            Map<String, String> versionMap = browserStackConfig.getFrameworkVersionMap();
            versionMap.put("playwright", playwrightVersion);
            String cucumberVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io", "cucumber", "cucumber-core"), "io/cucumber/cucumber-core");
            if (cucumberVersion.isEmpty())
                cucumberVersion = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("io.cucumber", "cucumber-core"),  "io.cucumber/cucumber-core");

            versionMap.put("cucumber", cucumberVersion);

            String surefireApi = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("org", "apache", "maven", "surefire", "surefire-api"), "org/apache/maven/surefire/surefire-api");
            if(surefireApi.isEmpty())
                surefireApi = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("org.apache.maven.surefire", "surefire-api"), "org.apache.maven.surefire/surefire-api");
            versionMap.put("surefire-api", surefireApi);


            String serenityCore = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-core"), "net/serenity-bdd/serenity-core");
            if(serenityCore.isEmpty())
                serenityCore = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-core"), "net.serenity-bdd/serenity-core");
            versionMap.put("serenity", serenityCore);


            // The variable named goog holds the gauge-java version and is stored under the "gauge"
            // key.
            String goog = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com", "thoughtworks", "gauge", "gauge-java"), "com/thoughtworks/gauge/gauge-java");
            if (goog.isEmpty())
                goog = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("com.thoughtworks.gauge", "gauge-java"), "com.thoughtworks.gauge/gauge-java");
            versionMap.put("gauge", goog);

            String serenityBrowserstack = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net", "serenity-bdd", "serenity-browserstack"), "net/serenity-bdd/serenity-browserstack");
            if (serenityBrowserstack.isEmpty())
                serenityBrowserstack = getDependencyJarVersion(classPath, UtilityMethods.getSystemIndependentPath("net.serenity-bdd", "serenity-browserstack"), "net.serenity-bdd/serenity-browserstack");
            versionMap.put("serenity-browserstack", serenityBrowserstack);

            // Bootstrapped before the patching branches, because those branches ask whether the
            // CLI is running to decide whether this agent allocates the hub and starts Percy and
            // Local itself.
            SdkCLI.bootstrap();

            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
            String appOptionsName = System.getenv("platformIndex") != null ?
                    System.getenv("platformIndex") :
                    System.getProperty("platformIndex");
                // May exit the JVM or throw; see resolveAppOptions. appOptionsName is null in the
                // main process, which is the only case in which a local app file gets uploaded.
                browserStackConfig = resolveAppOptions(browserStackConfig, appOptionsName);
            }

            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
                // The hub is chosen in three ways: turbo scale looks up its own hub URLs, load
                // testing points at the LTS internal hub, and otherwise a hub is allocated unless
                // the SDK CLI is running.
                if (browserStackConfig.isTurboScaleSession()) {
                    HashMap<String, String> turboScaleHubMap = AtsUtilityMethods.getTurboScaleHubUrls(browserStackConfig.getTurboScaleOptions());
                    // An empty lookup result or an empty Selenium or Playwright hub URL ends the
                    // JVM with status 1, since there is no hub to send sessions to.
                    if (turboScaleHubMap.isEmpty() ||
                            turboScaleHubMap.get("atsHubUrl").equals("") ||
                            turboScaleHubMap.get("atsPlaywrightHubUrl").equals("")) {
                        log.error("Unable to find hub to run session on.");
                        System.exit(1);
                    }
                    String atsHubUrl = turboScaleHubMap.get("atsHubUrl");
                    String atsPlaywrightHubUrl = turboScaleHubMap.get("atsPlaywrightHubUrl");
                    // The Constants hub fields are static and are overwritten for the whole JVM,
                    // so every later reader sees the turbo scale hubs; HTTP and HTTPS receive the
                    // same URL.
                    Constants.HTTPS_HUB_URL = atsHubUrl;
                    Constants.HTTP_HUB_URL = atsHubUrl;
                    Constants.PLAYWRIGHT_HUB_URL = atsPlaywrightHubUrl;
                    UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);
                } else if (browserStackConfig.getOverrideLoadTesting() != null && browserStackConfig.getOverrideLoadTesting()) {
                    // For load testing sessions, use the LTS Internal hub URL
                    log.info("overrideLoadTesting enabled - overriding hub URL to LTS_INTERNAL_HUB_URL");
                    Constants.HTTPS_HUB_URL = Constants.LTS_INTERNAL_HUB_URL;
                    Constants.HTTP_HUB_URL = Constants.LTS_INTERNAL_HUB_URL;
                    UtilityMethods.setHubUrl(Constants.HTTPS_HUB_URL);
                } else {
                    // Allocate a hub for the session when the SDK CLI is not running
                    if(!SdkCLI.getInstance().isRunning()) {
                        HubAllocatorUtils.allocateHub();
                    }
                }
            }

            // putIfAbsent keeps any hostName or SDK value already present in the user's
            // capabilities.
            if (browserStackConfig.getCapabilities() != null) {
                String hostName = UtilityMethods.getHostName();
                if (!hostName.isEmpty()) {
                    browserStackConfig.getCapabilities()
                            .putIfAbsent("browserstack.hostName", hostName);
                }
                if (browserStackConfig.getFramework() != null) {
                    browserStackConfig.getCapabilities()
                            .putIfAbsent("browserstackSDK", browserStackConfig.getBrowserstackSDK());
                }
            }

            // Turns W3C mode off when isComparableVersionSmall holds for the detected Selenium
            // version against "3.4.0"; with no Selenium found the value passed is an empty string.
            if (UtilityMethods.isComparableVersionSmall(browserStackConfig.getSeleniumVersion(), "3.4.0")) {
                browserStackConfig.setUseW3C(false);
            }



            // Related to telemetry
            String platformIndexName = UtilityMethods.getPropertyFromEnvOrSystem("platformIndex");
            // The SDKTestAttempted funnel event is sent once, from the main process only.
            if(platformIndexName.isEmpty()) {
                FunnelInstrumentation.setBrowserStackConfig(browserStackConfig);
                FunnelInstrumentation.sendSDKEvent("SDKTestAttempted", false,null,false);
            }

            if (browserStackConfig != null) {
                // When debug capture is on, the main process starts the project's build tool in
                // the background and sends its dependency listing to dependency-tree.log in the
                // log directory; the agent never waits for it to finish.
                if (browserStackConfig.getDebugCapture()) {
                    log.info("Project and debug logs are captured by default. To disable, set disableAutoCaptureLogs: true in config.");
                    if (platformIndexName.isEmpty()) {
                        try {
                            String logsDirPath = System.getProperty("BROWSERSTACK_LOG_DIR");
                            if (logsDirPath != null && !logsDirPath.isEmpty()) {
                                File f = new File(logsDirPath, "dependency-tree.log");

                                // The null device is used as standard input so the build tool can
                                // never block waiting for keyboard input.
                                boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
                                String nullOut = isWindows ? "NUL" : "/dev/null";

                                // Decide the command: prefer build-tool wrappers if found; fallback to Maven if pom.xml exists; else Gradle if build.gradle exists.
                                Path pom  = Paths.get(".", "pom.xml");
                                // A project that has both pom.xml and a Gradle build file is
                                // treated as Maven, because the Maven branch is checked first.
                                Path gradle = Paths.get(".", "build.gradle");
                                boolean hasPom = java.nio.file.Files.exists(pom);
                                boolean hasGradle = java.nio.file.Files.exists(gradle)
                                    || java.nio.file.Files.exists(Paths.get(".", "build.gradle.kts"));

                                log.debug("captureBuildToolDependencyTreeAsync: cwd={}, tool={}",
                                    new File(".").getAbsolutePath(),
                                    hasPom ? "mvn" : (hasGradle ? "gradle" : "none"));
                                if (!hasPom && !hasGradle) {
                                    // No build descriptor in cwd, so there is nothing to run.
                                    log.debug("Dependency tree capture skipped: no pom.xml or build.gradle in cwd");
                                } else {
                                // The wrapper script in the working directory is used when
                                // present; otherwise the plain command name is looked up on the
                                // PATH.
                                if (hasPom) {
                                    String mvnCmd = "mvn";
                                    String wrapper = isWindows ? "mvnw.cmd" : "./mvnw";
                                    if (java.nio.file.Files.exists(Paths.get(".", wrapper))) mvnCmd = wrapper;
                                    // -B gives non-interactive output and -o forbids downloads, so
                                    // the listing uses only the local repository; both goals write
                                    // into the same log file, one after the other.
                                    ProcessBuilder pb = new ProcessBuilder(
                                        mvnCmd,
                                        "dependency:tree",
                                        "help:effective-pom",
                                        "-B", "-o",
                                        "-Dverbose"
                                    );
                                    pb.redirectErrorStream(true);
                                    pb.redirectInput(ProcessBuilder.Redirect.from(new File(nullOut)));
                                    pb.redirectOutput(f);                  // first write truncates file
                                    pb.directory(Paths.get(".").toFile());
                                    // The process is started and left running; the daemon reaper
                                    // thread cannot keep the JVM alive, and the shutdown hook is
                                    // the only point where an unfinished process gets stopped.
                                    Process process= pb.start();
                                    // Daemon reaper thread for the subprocess
                                    Thread reaper = new Thread(new ProcessReaper(process), "bstack-deptree-reaper");
                                    reaper.setDaemon(true);
                                    reaper.start();

                                    // Shutdown hook for the subprocess
                                    // The shutdown hook gives the subprocess a chance to be
                                    // stopped when the JVM exits before it finishes.
                                    Runtime.getRuntime().addShutdownHook(new Thread(new ProcessKiller(process), "bstack-deptree-shutdown"));
                                } else {
                                    String gradleCmd = "gradle";
                                    String wrapper = isWindows ? "gradlew.bat" : "./gradlew";
                                    if (java.nio.file.Files.exists(Paths.get(".", wrapper))) gradleCmd = wrapper;
                                    // --offline avoids network fetches and --console=plain keeps
                                    // progress animation out of the log file.
                                    ProcessBuilder pb = new ProcessBuilder(
                                        gradleCmd,
                                        "dependencies",
                                        "--offline",
                                        "--console=plain"
                                    );
                                    pb.redirectErrorStream(true);
                                    pb.redirectInput(ProcessBuilder.Redirect.from(new File(nullOut)));
                                    pb.redirectOutput(f);                  // first write truncates file
                                    pb.directory(Paths.get(".").toFile());
                                    Process process = pb.start();

                                    // Daemon reaper thread for the subprocess
                                    Thread reaper = new Thread(new ProcessReaper(process), "bstack-deptree-reaper");
                                    reaper.setDaemon(true);
                                    reaper.start();

                                    // Shutdown hook for the subprocess
                                    Runtime.getRuntime().addShutdownHook(new Thread(new ProcessKiller(process), "bstack-deptree-shutdown"));
                                }
                                }
                            } else {
                                log.debug("Dependency tree capture skipped: BROWSERSTACK_LOG_DIR not set");
                            }
                        } catch (Throwable t) {
                            // Catches Throwable, so a missing mvn or gradle executable, which
                            // makes start throw an IOException, only skips the capture.
                            log.debug("Dependency tree capture skipped: {}", (t.getMessage() != null) ? t.getMessage() : t.getClass().getName(), t);
                        }
                    }
                }

                // Only the main process announces the run start to the listener; children skip it.
                if (platformIndexName.isEmpty())
                    Listener.getInstance().onStart(browserStackConfig);

                // Capabilities for accessibility are dropped when the session is not an
                // accessibility automation session.
                if (!AccessibilityUtilityMethods.isAccessibilityAutomationSession(browserStackConfig)) {
                    browserStackConfig.getCapabilities().remove("accessibility");
                    browserStackConfig.getCapabilities().remove("accessibilityOptions");
                }

                // Percy is started here only when the SDK CLI is not running and only in the main
                // process; an empty options map stands in for missing options so createInstance
                // always gets a map.
                if (!SdkCLI.getInstance().isRunning()) {
                    if ((UtilityMethods.castNullToBoolean(browserStackConfig.getPercy()) || browserStackConfig.getPercyAutoEnabled()) && UtilityMethods.isNullOrEmpty(platformIndexName)) {
                        log.info("Starting Percy......");

                        if (browserStackConfig.getPercyOptions() == null || browserStackConfig.getPercyOptions().size() <= 0) {
                            browserStackConfig.setPercyOptions(new HashMap<>());
                        }
                        PercyFactory.createInstance(browserStackConfig.getPercyOptions());
                    }
                }
            }

            // Runs with browserstackAutomation off are handed to
            // handleBrowserstackAutomationFalse; transformer registration still happens further
            // below.
            if (browserStackConfig != null && !browserStackConfig.shouldPatch()) {
                UtilityMethods.handleBrowserstackAutomationFalse(browserStackConfig);
            }

            if (browserStackConfig != null && browserStackConfig.shouldPatch()) {
                if(!SdkCLI.getInstance().isRunning()) {
                    // Local is started by the main process alone; its options get the account
                    // access key under "key", unless skipBinaryInitialisation is true, in which
                    // case nothing is started.
                    if (UtilityMethods.castNullToBoolean(browserStackConfig.getBrowserstackLocal()) && (platformIndexName == null || platformIndexName.isEmpty())) {
                        // Start local binary only for main process in case of parallel runs
                        if (browserStackConfig.getBrowserStackLocalOptions() == null || browserStackConfig.getBrowserStackLocalOptions().size() <= 0) {
                            browserStackConfig.setBrowserStackLocalOptions(new HashMap<>());
                        }
                        // Check if skipBinaryInitialisation is set to true
                        if (UtilityMethods.isTrue(browserStackConfig.getBrowserStackLocalOptions().get("skipBinaryInitialisation"))) {
                            log.debug("Skipping BrowserStack Local initialization as requested");
                        } else {
                            browserStackConfig.getBrowserStackLocalOptions().put("key", browserStackConfig.getAccessKey());
                            log.info("Starting BrowserStack Local......");
                            LocalFactory.createInstance(browserStackConfig.getBrowserStackLocalOptions());
                        }
                    }
                }

                // Writes the parallel engine properties now, before JUnit or Cucumber reads its
                // configuration.
                setParallelThreadCountForGenericSDK(browserStackConfig);

                final BrowserStackConfig finalBrowserStackConfig = browserStackConfig;
                int exitVal = 0;

                String platformIndex = System.getenv("platformIndex") != null ?
                        System.getenv("platformIndex") :
                        System.getProperty("platformIndex");
                // Closes the SDK_SETUP measurement opened by the annotation on this method, just
                // before a possible fan-out and exit.
                PerformanceTester.end(Events.SDK_SETUP.toString(),
                        Events.SDK_SETUP.toString() + ":" + "start",
                        Events.SDK_SETUP.toString() + ":" + "end",
                        true,
                        null,
                        null,
                        null,
                        null);

                // Fan-out happens in the main process, when platforms are configured and the
                // framework name contains none of the supported framework names; the run then ends
                // with System.exit and never registers the transformer.
                if (platformIndex == null &&
                            finalBrowserStackConfig.getPlatforms() != null &&
                            Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).noneMatch(s -> finalBrowserStackConfig.getFramework().toLowerCase().contains(s))) {
                    ThreadUtils.spawnThreadsForPlatformIndex(0, finalBrowserStackConfig);
                    TestOrchestrationUtils.getInstance().stopAbortBuildOnFailureRunner();
                    // The value from getExitCodeList, when not null, becomes the exit status of
                    // the whole run; otherwise the status is 0.
                    if (finalBrowserStackConfig.getExitCodeList() != null) {
                        exitVal = finalBrowserStackConfig.getExitCodeList();
                    }

                    // Reporter files are merged, the Maven goal is invoked and the Gradle config
                    // is cleaned before exit, since shutdown hooks are the only code that runs
                    // after that.
                    UtilityMethods.mergeReporterFiles(false);
                    UtilityMethods.invokeMavenGoal();
                    UtilityMethods.cleanupGradleMConfig();

                    System.exit(exitVal);
                }

            }

            // Gets the config before it is registered, so it is ready when the first class passes
            // through it.
            DriverServiceTransformer transformer = new DriverServiceTransformer();

            transformer.init(browserStackConfig);

            boolean isRemoteWebDriverLoaded = false;
            boolean isHttpCommandExecutorLoaded = false;
            boolean isRunNotifierLoaded = false;

            // Check if this is an LTS session
            boolean isLTSSession = LoadTestUtils.isLoadTestingSession();
            // Only transform RunNotifier for LTS sessions when JUnit 4 is detected
            boolean shouldTransformRunNotifier = isLTSSession && browserStackConfig != null && !UtilityMethods.isNullOrEmpty(browserStackConfig.getJunit4Version());

            // Finds which target classes loaded before the transformer existed, since these never
            // pass through it on their own; the scan stops early once every class it looks for has
            // been seen.
            for (Class<?> allLoadedClass : instrumentation.getAllLoadedClasses()) {
                if (allLoadedClass.getName().equals("org.openqa.selenium.remote.RemoteWebDriver")) {
                    isRemoteWebDriverLoaded = true;
                }
                if (allLoadedClass.getName().equals("org.openqa.selenium.remote.HttpCommandExecutor")) {
                    isHttpCommandExecutorLoaded = true;
                    log.debug("HttpCommandExecutor class already loaded");
                }
                if (shouldTransformRunNotifier && allLoadedClass.getName().equals("org.junit.runner.notification.RunNotifier")) {
                    isRunNotifierLoaded = true;
                    log.debug("JUnit 4 RunNotifier class already loaded (LTS context)");
                }
                if (isRemoteWebDriverLoaded && isHttpCommandExecutorLoaded &&
                        (isRunNotifierLoaded || !shouldTransformRunNotifier)) {
                    break;
                }
            }

            // The second argument is the canRetransform flag; when isAutoDetectFramework is false,
            // the retransformClasses calls below do not pass classes through this transformer,
            // under the Instrumentation contract.
            instrumentation.addTransformer(transformer, BrowserStackConfig.getInstance().isAutoDetectFramework());

            // Transform already loaded classes that need instrumentation later
            boolean needToRetransform = isRemoteWebDriverLoaded || isHttpCommandExecutorLoaded ||
                                       isRunNotifierLoaded;

            // Retransformation runs only if the first scan found at least one of the target
            // classes.
            if (needToRetransform) {
                log.debug("Attempting to retransform prematurely loaded classes");
                try {
                    for (Class<?> allLoadedClass : instrumentation.getAllLoadedClasses()) {
                        boolean shouldRetransform = false;

                        // Check for driver classes
                        if (allLoadedClass.getName().equals("org.openqa.selenium.remote.RemoteWebDriver") ||
                            allLoadedClass.getName().equals("org.openqa.selenium.remote.HttpCommandExecutor")) {
                            shouldRetransform = true;
                        }

                        // Check for JUnit 4 RunNotifier (only for LTS sessions)
                        if (isLTSSession && allLoadedClass.getName().equals("org.junit.runner.notification.RunNotifier")) {
                            // This scan tests only for an LTS session, while the first scan also
                            // needed a JUnit 4 version; RunNotifier is therefore retransformed in
                            // any LTS session once another target class triggered this pass.
                            shouldRetransform = true;
                        }

                        // Classes the JVM reports as unmodifiable are skipped; because the try
                        // surrounds the whole loop, the first exception ends the pass and leaves
                        // later classes as they are.
                        if (shouldRetransform && instrumentation.isModifiableClass(allLoadedClass)) {
                            instrumentation.retransformClasses(allLoadedClass);
                            log.debug("Successfully retransformed class: {}", allLoadedClass.getName());
                        }
                    }
                } catch (Exception e) {
                    log.debug("Failed to retransform prematurely loaded classes: {}", e.getMessage());
                }
            }

            // Retransform framework classes that may have been loaded before transformers were registered
            FrameworkDetectionUtils.retransformClasses(instrumentation);

            // When the SDK CLI is running, it takes over test and automation framework setup only
            // after every transformer is in place.
            if (SdkCLI.getInstance().isRunning()) {
                SdkCLI.getInstance().setupTestFramework();
                SdkCLI.getInstance().setupAutomationFramework();
            }

            } catch (Throwable t) {
                // Logs any failure from setup and stores its message on the config, where the
                // platform report writes it as globalException; only BrowserStackSDKException ends
                // the JVM, any other error lets the tests run without the SDK.
                log.error(String.format("Something went wrong - %s", UtilityMethods.getStackTraceAsString(t)));
                if (browserStackConfig != null) {
                    browserStackConfig.setGlobalExceptionMessage(t.getMessage());
                }
                if (t instanceof BrowserStackSDKException) {
                    t.printStackTrace();
                    System.exit(1);
                }
        }
    }


    /**
     * Returns the config singleton after checking credentials, applying the log level and storing
     * the detected framework, then installs the shutdown hooks that suit this process.
     */
    private static BrowserStackConfig initializeConfig(Instrumentation instrumentation) throws BrowserStackSDKException {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

        // Throws when the user name or access key is null; the exception travels up to the catch
        // in startBrowserStackAgent, which exits with status 1.
        if (browserStackConfig.getUserName() == null || browserStackConfig.getAccessKey() == null) {
            throw new BrowserStackSDKException("Empty userName or accessKey");
        }
        if (browserStackConfig.getLogLevel() != null) {
            BrowserstackLoggerFactory.setLoggingLevel(browserStackConfig.getLogLevel());
        }
        try {
            // Detection errors are swallowed; a configured framework of exactly "cucumber" is
            // replaced by the detected name whenever that name contains "cucumber", so later
            // checks compare against the specific variant.
            String detectedFramework = FrameworkDetectionUtils.getAutoDetectedFramework(instrumentation);
            browserStackConfig.setDetectedFramework(detectedFramework);
            if (browserStackConfig.getFramework() != null
                    && browserStackConfig.getFramework().equalsIgnoreCase("cucumber")
                    && detectedFramework != null
                    && detectedFramework.toLowerCase().contains("cucumber")) {
                log.debug("Normalizing bare 'cucumber' framework to detected canonical '{}'", detectedFramework);
                browserStackConfig.setFramework(detectedFramework);
            }
        } catch (Throwable e) {
            log.debug("Failed to detect framework: {}", e.toString());
        }
        log.debug("JavaAgent Version {}", sdkVersion);

        // A null value here means the main process; a child platform process receives
        // platformIndex through the environment or a system property.
        String platformName = System.getenv("platformIndex") != null ?
                System.getenv("platformIndex") :
                System.getProperty("platformIndex");

        // The main process always gets FinalExecution and the exit signal handler, patching or
        // not; a child process gets PlatformProcessExecution only when patching, and no hook at
        // all otherwise.
        if (browserStackConfig.shouldPatch()) {
            if (browserStackConfig.getFramework() != null && platformName == null) {
                log.info("Framework set to {}", browserStackConfig.getFramework());
            }
            if(platformName == null) {
                Runtime.getRuntime().addShutdownHook(new FinalExecution());
                ExitSignalHandler.register();
            }
            else
                Runtime.getRuntime().addShutdownHook(new PlatformProcessExecution());
        } else {
            if(platformName == null) {
                Runtime.getRuntime().addShutdownHook(new FinalExecution());
                ExitSignalHandler.register();
            }
        }

        return browserStackConfig;
    }

    /**
     * Every jar on the classpath is opened and appended to the system class loader search; a jar
     * that cannot be opened throws IOException out of this method and ends startup in the caller's
     * catch.
     */
    private static String detectSeleniumVersion(String classPath, Instrumentation instrumentation) throws IOException {
        // Later jars override earlier ones: each call receives the version found so far and hands
        // it back unchanged when its jar does not match.
        String[] classPathList = classPath.split(File.pathSeparator);
        String seleniumVersion = "";
        for (String cp : classPathList) {
            String extension = Files.getFileExtension(cp);
            if (extension.equalsIgnoreCase("jar")) {
                JarFile jarFile = new JarFile(cp);
                instrumentation.appendToSystemClassLoaderSearch(jarFile);
                // Example: for
                // ".../org/seleniumhq/selenium/selenium-remote-driver/4.8.0/selenium-remote-driver-4.8.0.jar"
                // the first lookup matches and its version is taken at once; only when it gives
                // back an empty string are the three selenium-java forms tried in turn.
                String remoteDriverVersion = extractClassPathJarVersion(jarFile, UtilityMethods.getSystemIndependentPath("org", "seleniumhq", "selenium", "selenium-remote-driver"), "org/seleniumhq/selenium/selenium-remote-driver", cp, seleniumVersion);
                if (remoteDriverVersion.isEmpty()) {
                    seleniumVersion = extractClassPathJarVersion(jarFile, UtilityMethods.getSystemIndependentPath("org.seleniumhq.selenium", "selenium-remote-driver"), "org.seleniumhq.selenium/selenium-remote-driver", cp, seleniumVersion);
                    seleniumVersion = extractClassPathJarVersion(jarFile, UtilityMethods.getSystemIndependentPath("org", "seleniumhq", "selenium", "selenium-java"), "org/seleniumhq/selenium/selenium-java", cp, seleniumVersion);
                    seleniumVersion = extractClassPathJarVersion(jarFile, UtilityMethods.getSystemIndependentPath("org.seleniumhq.selenium", "selenium-java"), "org.seleniumhq.selenium/selenium-java", cp, seleniumVersion);
                } else {
                    seleniumVersion = remoteDriverVersion;
                }
            }
        }

        // Fall back to the version reported by Selenium's BuildInfo
        if (UtilityMethods.isNullOrEmpty(seleniumVersion)) {
            try {
                Class<?> buildInfoClass = Class.forName("org.openqa.selenium.BuildInfo");
                Object buildInfo = buildInfoClass.getConstructor().newInstance();
                Method getReleaseLabelMethod = buildInfoClass.getMethod("getReleaseLabel");
                String releaseLabel = (String) getReleaseLabelMethod.invoke(buildInfo);
                log.debug("Selenium version fetched from BuildInfo: {}", releaseLabel);

                if (releaseLabel != null && !releaseLabel.equals("unknown")) {
                    seleniumVersion = releaseLabel;
                }
            } catch (Throwable e) {
                log.debug("Could not retrieve Selenium version from BuildInfo: {}", e.toString());
            }
        }

         return seleniumVersion;
    }

    /**
     * It returns version of single dependency
     * @param userClassPath entire class path of the project
     * @param systemDependentName dependency name as provided by system
     * @param systemIndependentName dependency name when defined agnostic to the system
     * @return version of the jar
     */
    public static String getDependencyJarVersion(String userClassPath, String systemDependentName,
                                          String systemIndependentName) throws IOException {
        // Non-jar entries such as class directories are skipped, and each jar is closed after its
        // check; when several jars match, the last one on the classpath wins. Example: "a.jar"
        // followed by a path under io/appium/java-client gives the version parsed from that second
        // path.
        String[] classPathList = userClassPath.split(File.pathSeparator);
        String dependencyVersion = "";
        for (String cp : classPathList) {
            String extension = Files.getFileExtension(cp);
            if (extension.equalsIgnoreCase("jar")) {
                try (JarFile jarFile = new JarFile(cp)) {
                    dependencyVersion = extractClassPathJarVersion(jarFile, systemDependentName,
                            systemIndependentName, cp, dependencyVersion);
                }
            }
        }

        return dependencyVersion;
    }

    /**
     * Returns the version for this classpath entry when it matches, and otherwise the
     * dependencyVersion that was passed in, so callers can chain calls over many entries.
     */
    public static String extractClassPathJarVersion(JarFile jarFile, String systemDependentName,
                                              String systemIndependentName, String cp, String dependencyVersion) {
        // The match is plain text against the entry path, in three forms: the native path, the
        // native path with backslashes doubled ("io\appium" becomes "io\\appium"), or the slash
        // form.
        if (cp.contains(systemDependentName) || cp.contains(systemDependentName.replace("\\", "\\\\"))
                || cp.contains(systemIndependentName)) {
            dependencyVersion = UtilityMethods.getVersionNumber(cp);
        }
        else if (cp.contains("surefirebooter") || Constants.SHOULD_DECOMPILE_JAR_REGEX.test(cp)
            || "true".equals(System.getenv("BROWSERSTACK_DECOMPILE_CLASSPATH_JAR"))) {
            try {
                Manifest jarManifest = jarFile.getManifest();
                Attributes attributes = jarManifest.getMainAttributes();
                String classPath = attributes.getValue("Class-Path");
                if (classPath != null) {
                    // Manifest Class-Path entries are separated by spaces and use slashes, so only
                    // the slash form of the name is tested; a jar with no manifest lands in the
                    // catch and keeps the earlier version.
                    for (String cpe : classPath.split(" ")) {
                        if (Files.getFileExtension(cpe).equalsIgnoreCase("jar") && cpe.contains(systemIndependentName)) {
                            dependencyVersion = UtilityMethods.getVersionNumber(cpe);
                        }
                    }
                }

            }catch (Throwable e) {
                log.error("Error encountered while retrieving Dependency {} Version {}", systemDependentName, e);
            }
        }
        return dependencyVersion;
    }

    /**
     * Seconds the shutdown watchdog waits before forcing exit: blank or missing gives 120, a value
     * that does not parse also gives 120, and "30" gives 30; FinalExecution starts no watchdog for
     * 0 or a negative value.
     */
    public static long shutdownTimeoutSeconds() {
        try {
            String raw = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_SHUTDOWN_TIMEOUT");
            return (raw == null || raw.trim().isEmpty()) ? 120L : Long.parseLong(raw.trim());
        } catch (Throwable t) {
            return 120L;
        }
    }

    // Resolves a report file inside the given base directory, rejecting names that could escape it.
    private static String resolveReportPath(String dataFile, String pathId) {
    // A null result tells callers to skip writing; they treat it as nothing to write and do not
    // report an error.
    if (dataFile == null || dataFile.trim().isEmpty() || pathId == null) {
        return null;
    }

    try {
        // The canonical form resolves symbolic links and dot segments, so the prefix test below
        // compares real paths.
        File baseDir = new File(dataFile).getCanonicalFile();

        File requested = new File(pathId);
        // Only a bare file name passes: absolute paths, any "..", and either slash kind are
        // refused before any file system lookup.
        if (requested.isAbsolute() || pathId.contains("..") || pathId.indexOf('/') >= 0
                || pathId.indexOf('\\') >= 0) {
            log.warn("Rejecting unsafe report file name '{}' for base '{}'.", pathId, dataFile);
            return null;
        }

        File resolvedFile = new File(baseDir, pathId).getCanonicalFile();
        // The trailing separator stops a sibling from passing the prefix test: with base
        // "/data/rep", "/data/rep2/1.json" fails while "/data/rep/1.json" passes.
        String basePrefix = baseDir.getPath() + File.separator;

        if (!resolvedFile.getPath().equals(baseDir.getPath())
                && !resolvedFile.getPath().startsWith(basePrefix)) {
            log.warn("Rejecting report path '{}' that escapes base directory '{}'.", resolvedFile.getPath(),
                    baseDir.getPath());
            return null;
        }
        return resolvedFile.getPath();
    } catch (Throwable t) {
        log.warn("Could not safely resolve report path under '{}': {}", dataFile, t.toString());
        return null;
    }
}

    /**
     * Only a parallelsPerPlatform value above 1 sets anything; null, 0 or 1 leave the properties
     * alone. Example: 4 gives JUnit 5 a fixed pool of 4 with classes concurrent and methods in the
     * same thread, and Cucumber parallelism 4 with features concurrent and scenarios in the same
     * thread.
     */
    private static void setParallelThreadCountForGenericSDK(BrowserStackConfig config) {
        String platformName = UtilityMethods.getPropertyFromEnvOrSystem("platformIndex");

        // Use config as source of parallelsPerPlatform
        Integer parallelsPerPlatform = config.getNumberOfParallels();
        synchronized (BrowserStackJavaAgent.class) {
            // Only set parallel execution properties if parallelsPerPlatform is specified
            if (parallelsPerPlatform != null && parallelsPerPlatform > 1) {
                System.setProperty("junit.jupiter.execution.parallel.enabled", "true");
                System.setProperty("junit.jupiter.execution.parallel.config.strategy", "fixed");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.parallelism", parallelsPerPlatform.toString());
                System.setProperty("junit.jupiter.execution.parallel.mode.default", "same_thread");
                System.setProperty("junit.jupiter.execution.parallel.mode.classes.default", "concurrent");
                System.setProperty("junit.jupiter.execution.parallel.config.fixed.max-pool-size", parallelsPerPlatform.toString());

                // Set Cucumber parallel execution properties
                System.setProperty("cucumber.execution.parallel.enabled", "true");
                System.setProperty("cucumber.execution.parallel.config.strategy", "fixed");
                System.setProperty("cucumber.execution.parallel.config.fixed.parallelism", parallelsPerPlatform.toString());
                System.setProperty("cucumber.execution.execution-mode.feature", "concurrent");
                System.setProperty("cucumber.execution.execution-mode.scenario", "same_thread");

                log.info("Set parallel execution properties for parallelsPerPlatform: {}", parallelsPerPlatform);
            }
        }
    }

    /**
     * Works out the app capability: skipAppOverride true leaves it untouched (clearing a local
     * path), false demands one, and with null or false a child process takes appUrl while the main
     * process may upload a local file.
     */
    private static BrowserStackConfig resolveAppOptions(
            BrowserStackConfig browserStackConfig, String platformIndex)
            throws BrowserStackSDKException {
        HashMap<String, String> appOptions = browserStackConfig.getAppOptions();
        Boolean skipAppOverride = browserStackConfig.shouldSkipAppOverride();
        // A literal "null" string in appUrl counts as absent, the same as an empty one.
        String propUrl = UtilityMethods.getPropertyFromEnvOrSystem("appUrl");
        HashMap<String, String> appOptionsNew = new HashMap<String, String>();
        if (Boolean.TRUE.equals(skipAppOverride)) {
            String skipWarning = "[BrowserStack] 'skipAppOverride: true' is set. The SDK will treat this session as App Automate and will NOT manage app upload or inject app capabilities. If you intended to run an Automate (browser/website) session, remove 'skipAppOverride' \u2014 leaving it set will cause Automate sessions to behave incorrectly.";
            stdoutLogger.warn(skipWarning);
            log.warn(skipWarning);
        }
                
        // Conflict detection: if skipAppOverride is true but a local app path is defined
        if (Boolean.TRUE.equals(skipAppOverride) && appOptions != null && appOptions.containsKey("app")) {
            String msg = "Conflict detected. skipAppOverride: true is active; ignoring the local app path provided in browserstack.yml.";
            stdoutLogger.warn(msg);
            log.warn(msg);
            browserStackConfig.setAppOptions(null);
            return browserStackConfig;
        }
        
        // Error case: if skipAppOverride is false but dev has not defined the path to the app
        if (Boolean.FALSE.equals(skipAppOverride) && (appOptions == null || !appOptions.containsKey("app"))) {
            throw new BrowserStackSDKException("App capability is missing. When skipAppOverride is set to 'false', a valid app capability (hash/shareable id/path/custom_id) must be provided.");
        }

        // skipAppOverride: true leaves the app capability untouched
        if (Boolean.TRUE.equals(skipAppOverride)) {
            return browserStackConfig;
        }

        // A child platform process with an appUrl value uses it directly and never uploads
        // anything itself.
        if (platformIndex != null && !platformIndex.isEmpty() && propUrl != null && !propUrl.equalsIgnoreCase("null") && !propUrl.isEmpty()) {
            appOptionsNew.put("app", propUrl);
            browserStackConfig.setAppOptions(appOptionsNew);
        } else {
            // Only the main process reaches the upload branch; a value whose extension is not in
            // VALID_APP_EXTENSIONS, such as an id, is passed through unchanged.
            if (platformIndex == null && appOptions != null && appOptions.containsKey("app")) {
                String result = appOptions.get("app");
                String fileExtension = FilenameUtils.getExtension(appOptions.get("app"));
                if (Arrays.asList(Constants.VALID_APP_EXTENSIONS).contains(fileExtension)) {
                    File appFile = new File(result);
                    // A missing file falls back to custom_id when one is given; otherwise the
                    // process exits with status 1.
                    if (!appFile.exists() || appFile.isDirectory()) {
                        // A missing path or a directory falls back to custom_id when one exists;
                        // otherwise the process exits with status 1.
                        if (appOptions.containsKey("custom_id")) {
                            log.info("Invalid file path {}, Using custom_id as app value", result);
                            result = appOptions.get("custom_id");
                        } else {
                            log.error("Invalid file path for app: {}", result);
                            System.exit(1);
                        }
                    } else {
                        try {
                            JSONObject appUriResp = uploadApp(appOptions, browserStackConfig, appFile);
                            log.info("app upload response: {}", appUriResp);
                            // The upload call either returns app_url (fresh or from the hash
                            // cache) or the run exits; an upload failure that throws IOException
                            // exits with status 0.
                            if (appUriResp.get("app_url") != null) {
                                result = appUriResp.get("app_url").toString();
                            } else {
                                log.error(
                                        "App upload failed with error: {}",
                                        appUriResp.get("error"));
                                stdoutLogger.info("App upload failed with error: {}",
                                        appUriResp.get("error"));
                                System.exit(1);
                            }
                        } catch (IOException e) {
                            log.error("app upload failed, Terminating the session {}", e.toString());
                            System.exit(0);
                        }
                    }
                }
                // The new map holds only "app", so custom_id and appIdentifier disappear from the
                // config after this point; appIdentifier is read from the old map just for the log
                // line.
                appOptionsNew.put("app", result);
                browserStackConfig.setAppOptions(appOptionsNew);
                
                // Use the result variable (which contains the new app URL if the app was uploaded)
                String appIdentifier = appOptions.containsKey("appIdentifier") 
                        ? appOptions.get("appIdentifier") + ":" 
                        : "";
                log.info("Using app: [{}-{}]", appIdentifier, result);
            }
        }
        return browserStackConfig;
    }

    /**
     * Uploads the app file unless the hash cache already holds a URL for its exact contents; every
     * outcome either returns JSON to check for app_url or ends the JVM.
     */
    @Measured(event = Events.SDK_APP_AUTOMATE_APP_UPLOAD, stage = Stage.SINGLE)
    private static JSONObject uploadApp(HashMap<String, String> appOptions, BrowserStackConfig config, File file) throws IOException {
        String sha256;
        try {
            sha256 = computeSha256(file);
            // The cache key is the SHA-256 of the file contents, even though the log talks about
            // an md5 hash. Identical bytes reuse a previous app_url whatever the file name.
            String hashId = checkAppHash(sha256);
            // A cache hit returns a made-up response holding only app_url, so the caller handles
            // it exactly like a real upload.
            if (hashId != null) {
                log.info("App already uploaded with md5 hash Id: {}", hashId);
                JSONObject appUrlResponse = new JSONObject();
                appUrlResponse.put("app_url", hashId);
                return appUrlResponse;
            }


            HashMap<String, Object> proxySettings = config.getProxySettings();
            String customIdLog = appOptions.containsKey("custom_id") ? ", custom_id:" + appOptions.get("custom_id") : "";
            log.info("uploading app {}{} to browserstack", appOptions.get("app"), customIdLog);


            // resolve upload endpoint from the APIs config with a default fallback
            String appAutomateBaseUrl = UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                Arrays.asList("appAutomate", "upload"),
                UtilityMethods.getNestedValue(SdkCLI.getInstance().getApisConfig(),
                    Arrays.asList("appAutomate", "api"), "https://api-cloud.browserstack.com"));
            // ensure single trailing slash before appending path
            String normalizedBaseUrl = appAutomateBaseUrl.endsWith("/") ? appAutomateBaseUrl : appAutomateBaseUrl + "/";
            // The endpoint comes from appAutomate.upload in the APIs config, then appAutomate.api,
            // then a built-in default; the added trailing slash makes resolve append the path,
            // whereas a base ending in a segment such as v1 without a slash would have v1
            // replaced.
            String appUploadUrl = URI.create(normalizedBaseUrl).resolve("app-automate/upload").toString();
            log.debug("Resolved app upload url: {}", appUploadUrl);

            String userName = config.getUserName();
            String password = config.getAccessKey();
            String basicAuth = Credentials.basic(userName, password);
            MediaType mediaType = MediaType.parse("file/*");



            // The HTTP client is built with the config's proxy settings, so uploads go through the
            // same proxy as other SDK traffic.
            OkHttpClient client = FunnelInstrumentation.getHttpClient(proxySettings);
            MultipartBody body;

            MultipartBody.Builder builder = new MultipartBody.Builder();
            // The custom_id form part, when given, is placed before the file part in the multipart
            // body.
            if (appOptions.containsKey("custom_id")) {
                builder.addFormDataPart("custom_id", appOptions.get("custom_id"));
            }
            body = builder.setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(mediaType,
                                    file))
                    .build();

            Request request = new Request.Builder().url(appUploadUrl).post(body)
                    .addHeader("Authorization", basicAuth)
                    .addHeader("Content-Type", "multipart/form-data")
                    .build();
            Response response = client.newCall(request).execute();
            String responseBody = response.body().string();
            JSONParser parser = new JSONParser();
            JSONObject obj = new JSONObject();
            try {
                obj = (JSONObject) parser.parse(responseBody);
                // Only a response that holds app_url is cached; an error body is returned uncached
                // for the caller to report.
                if (obj.containsKey("app_url")) {
                    updateAppHash(sha256, (String) obj.get("app_url"));
                }
            } catch (ParseException e) {
                log.error("Error during App upload parsing response: {}", responseBody, e);
                // An unparseable response body ends the JVM with status 0 after being logged.
                System.exit(0);
            }
            return obj;
        } catch (Throwable t) {
            log.error("app upload failed, Terminating the session {}", t.toString());
            System.exit(0);
            // Reached only if System.exit returns; the method must still yield a value.
            return new JSONObject();
        }
    }
    /**
     * Streams the file in 8 KB chunks, so large apps are never held in memory whole; each byte
     * becomes two lowercase hex digits, a 64-character string in total.
     */
    private static String computeSha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("SHA-256 algorithm not found", e);
            // A null hash makes both checkAppHash and updateAppHash skip the cache, so the upload
            // still happens.
            return null;
        }
    }

    /**
     * Check if hashed id present for given appHash and return hashed id if present else return null
     * Additionally check for two more things
     * 1. should not have expired.
     * 2. It should not have been generated with an older sdk version.
     * @param appHash hash of the app file
     * @return returns id to be used or null if not exist
     */
    public static String checkAppHash(String appHash) {
        // The cache file maps each content hash to {id, timestamp, sdk_version}; every failure
        // (missing file, bad JSON, bad timestamp, cast error) returns null, which the caller
        // treats as a miss and answers by uploading.
        String id = null;
        if (appHash == null) {
            log.debug("MD5 hash is null");
            return id;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        synchronized (appHashLock) {
            try {
                File folder = new File(UtilityMethods.homedir(), ".browserstack");
                if (!folder.exists()) {
                    return id;
                }
                File file = new File(folder, "appUploadMD5Hash.json");
                if (!file.exists()) {
                    return id;
                }
                JSONObject propertiesData = null;
                // The file is opened read-only because a shared lock needs a readable channel;
                // with no cache folder or file the method returns earlier without creating either.
                try (RandomAccessFile raf = new RandomAccessFile(file, "r");
                        FileChannel channel = raf.getChannel()) {
                    // Shared lock over the whole file so several runs can read the cache at once
                    // while a writer holding the exclusive lock is kept out. The appHashLock monitor
                    // only orders threads inside this JVM; the file lock also covers other
                    // processes.
                    try (FileLock ignored = channel.lock(0, Long.MAX_VALUE, true)) {
                        propertiesData = parseJsonObject(readChannelContent(channel));
                    }
                }

                if (propertiesData == null) {
                    return id;
                }
                if (!propertiesData.containsKey(appHash)) {
                    return id;
                }

                JSONObject data = (JSONObject) propertiesData.get(appHash);
                String appUploadId = (String) data.get("id");
                String uploadTime = (String) data.get("timestamp");
                String sdkVersion = (String) data.get("sdk_version");
                // The pattern must match the one updateAppHash writes. A timestamp in any other
                // form throws and is treated as a cache miss.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                // The age is an absolute difference in whole days, truncated, so entries dated in
                // the future count too. Example: 60 days 23 hours gives 60 and is a hit, while 61
                // days gives 61 and is a miss.
                Date date1 = formatter.parse(uploadTime);
                Date date2 = new Date();
                long diff = date2.getTime() - date1.getTime();
                diff = Math.abs(diff);
                long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                if (days > 60L) {
                    return id;
                }
                // if current sdk version is more than stored sdk version
                if (UtilityMethods.isComparableVersionSmall(sdkVersion, config.getBrowserstackSDK())) {
                    if (!sdkVersion.equals(config.getBrowserstackSDK())) {
                        return id;
                    }
                }
                id = appUploadId;

            } catch (Exception e) {
                log.debug("Error in checking existing MD5 hash: {}", e.getMessage());
            }
        }
        return id;
    }

    /**
     * updateAppHash
     * Method will update the appHash Id pair in the app upload hash file
     * @param appHash hash of the file
     * @param appUrl  app url fetched after app upload
     */
    public static void updateAppHash(String appHash, String appUrl) {
        // Read, update and write all happen under one exclusive file lock, so concurrent runs do
        // not lose each other's entries; an entry for the same hash is replaced with a fresh
        // timestamp.
        if (appHash == null || appUrl == null) {
            log.debug("MD5 hash or appUrl is null. md5Hash: {}, appUrl: {}", appHash, appUrl);
            return;
        }
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        synchronized (appHashLock) {
            try {
                File folder = new File(UtilityMethods.homedir(), ".browserstack");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = new File(folder, "appUploadMD5Hash.json");
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String timeStamp = formatter.format(new Date());
                JSONObject valueJson = new JSONObject();
                valueJson.put("id", appUrl);
                valueJson.put("timestamp", timeStamp);
                valueJson.put("sdk_version", config.getBrowserstackSDK());

                try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
                        FileChannel channel = raf.getChannel()) {
                    // An exclusive lock needs a writable channel, hence mode "rw", which also
                    // creates the file when it is missing.
                    try (FileLock ignored = channel.lock()) {
                        String existingContent = readChannelContent(channel);
                        JSONObject properties = parseJsonObject(existingContent);
                        // A missing or unreadable cache starts over as an empty object, and a
                        // warning appears only when the old file actually held text.
                        if (properties == null) {
                            if (!existingContent.trim().isEmpty()) {
                                log.warn("App upload hash cache was corrupt; recreating it.");
                            }
                            properties = new JSONObject();
                        }
                        properties.put(appHash, valueJson);
                        byte[] content = properties.toJSONString().getBytes(StandardCharsets.UTF_8);
                        // Truncating first and writing from position 0 makes sure no bytes of a
                        // longer older file stay after the new JSON.
                        channel.truncate(0);
                        channel.position(0);
                        channel.write(ByteBuffer.wrap(content));
                    }
                }
            } catch (Exception e) {
                log.debug("Md5 hash couldn't get updated to local file due to error: {}", e.getMessage());
            }
        }
    }

    /**
     * readChannelContent
     * Method to read the entire content of a FileChannel from position 0
     * @param channel FileChannel to read from
     * @return String content of the channel
     * @throws IOException if an I/O error occurs
     */
    private static String readChannelContent(FileChannel channel) throws IOException {
        // Reads the whole channel from its start into one buffer capped at Integer.MAX_VALUE
        // bytes, and leaves the channel position at the end of what was read.
        long channelSize = channel.size();
        if (channelSize <= 0) {
            return "";
        }

        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(channelSize, Integer.MAX_VALUE));
        channel.position(0);
        // A single read may return fewer bytes than asked for, so reading repeats until the buffer
        // is full or end of file.
        while (buffer.hasRemaining() && channel.read(buffer) != -1) {
            // read until the buffer is full or the end of the file is reached
        }
        return new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);
    }

    /**
     * parseJsonObject
     * Method to safely parse a JSON string into JSONObject
     * @param jsonString String to parse
     * @return JSONObject if valid, null otherwise
     */
    private static JSONObject parseJsonObject(String jsonString) {
        // Malformed text and JSON that is not an object, such as an array, both give null, the
        // same as empty input.
        if (jsonString == null || jsonString.trim().isEmpty()) {
            return null;
        }
        try {
            JSONParser parser = new JSONParser();
            Object parsed = parser.parse(new StringReader(jsonString));
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * finalExecution
     * Shutdown hook of the main process: collects build data, generates CI artifacts and sends logs.
     */
    static class FinalExecution extends Thread {
        /**
         * Shutdown hook of the main process: starts an optional watchdog, reports completion,
         * stops the CLI, Percy and Local, sends telemetry and logs, and, for patched runs only,
         * produces CI artifacts and quits drivers.
         */
        @Override
        @Measured(event = Events.SDK_CLEANUP, stage = Stage.SINGLE)
        public void run() {
            // Called first, so all later shutdown output goes where SurefireForkConsole sends it.
            SurefireForkConsole.routeShutdownOutput();
            // Watchdog: once BROWSERSTACK_SHUTDOWN_TIMEOUT seconds (default 120) have passed,
            // dump all thread stacks, reap leftover processes and halt the JVM.
            final long shutdownTimeoutSeconds = BrowserStackJavaAgent.shutdownTimeoutSeconds();
            // The watchdog is a daemon thread, so a JVM that finishes cleanup in time exits
            // without waiting for it.
            if (shutdownTimeoutSeconds > 0) {
                Thread watchdog = new Thread(() -> {
                    try {
                        Thread.sleep(shutdownTimeoutSeconds * 1000L);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                    try {
                        StringBuilder dump = new StringBuilder();
                        // Dumps every live thread with its stack, so the log shows which thread
                        // held up shutdown.
                        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                            dump.append(e.getKey()).append('\n');
                            for (StackTraceElement f : e.getValue()) {
                                dump.append("    at ").append(f).append('\n');
                            }
                        }
                        log.error("Shutdown watchdog fired: JVM still alive {}s after cleanup started. Forcing exit. Thread dump:\n{}", shutdownTimeoutSeconds, dump);
                    } catch (Throwable ignored) {
                        // Diagnostic dump must never prevent the force-exit that follows.
                    }
                    try {
                        SdkCLI.getInstance().reapProcessTree();
                    } catch (Throwable ignored) {
                    }
                    // Kill only the BrowserStack Local processes whose command line contains
                    // this session's localIdentifier.
                    try {
                        try {
                            Map<?, ?> localOptions = BrowserStackConfig.getInstance().getBrowserStackLocalOptions();
                            String identifier = localOptions != null ? (String) localOptions.get("localIdentifier") : null;
                            if (identifier != null && !String.valueOf(identifier).trim().isEmpty()) {
                                final String id = String.valueOf(identifier);
                                // ProcessHandle is reached through reflection so this class still
                                // loads on runtimes that lack it; there Class.forName throws and
                                // the kill step is skipped.
                                Class<?> phCls = Class.forName("java.lang.ProcessHandle");
                                Method infoMethod = phCls.getMethod("info");
                                Method destroyMethod = phCls.getMethod("destroyForcibly");
                                Class<?> infoCls = Class.forName("java.lang.ProcessHandle$Info");
                                Method cmdMethod = infoCls.getMethod("commandLine");
                                @SuppressWarnings("unchecked")
                                Stream<Object> stream =
                                        (Stream<Object>) phCls.getMethod("allProcesses").invoke(null);
                                stream.forEach(p -> {
                                    try {
                                        @SuppressWarnings("unchecked")
                                        Optional<String> commandLine =
                                                (Optional<String>) cmdMethod.invoke(infoMethod.invoke(p));
                                        if (commandLine.isPresent() && commandLine.get().contains(id)) {
                                            log.error("Shutdown watchdog: force-killing leftover BrowserStack Local for identifier {}", id);
                                            destroyMethod.invoke(p);
                                        }
                                    } catch (Throwable ignored) {
                                        // Skip unreadable handles.
                                    }
                                });
                            }
                        } catch (Throwable ignored) {
                        }
                    } catch (Throwable ignored) {
                        // Cleanup must never prevent the force-exit that follows.
                    }
                    // halt skips any shutdown hooks still running and always ends the JVM with
                    // status 0.
                    Runtime.getRuntime().halt(0);
                }, "browserstack-shutdown-watchdog");
                watchdog.setDaemon(true);
                watchdog.start();
            }
            log.debug("Starting final execution");
            BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
            // The listener is told the run finished before the CLI and helpers are stopped.
            Listener.getInstance().onComplete(browserStackConfig);
            // Build data is collected here only when the SDK CLI is not running.
            if(!SdkCLI.getInstance().isRunning()) {
                UtilityMethods.collectBuildData(browserStackConfig);
                log.debug("Done with AI data collection request");
            }
            // Read before the CLI is stopped and passed to the SDKTestSuccessful event at the end.
            boolean isCLIFlow = SdkCLI.isCLIEnabled();
            UtilityMethods.quitOrphanSessionsForCLIFlow();
            UtilityMethods.clearOrphanRegistries();
            SdkCLI.getInstance().stop();
            // Percy and Local are stopped only if startup created them.
            if (PercyFactory.getInstance() != null) {
                PercyFactory.getInstance().stop();
            }
            if (LocalFactory.getInstance() != null) {
                LocalFactory.getInstance().stop();
            }

            // Performance data is finished and the upload cleanup runs before the final funnel
            // event and the log upload.
            PerformanceTester.finish();
            FileUploader.postRunCleanUp();
            FunnelInstrumentation.sendSDKEvent("SDKTestSuccessful", false,"BSTACK_BUILD_END",isCLIFlow);
            UtilityMethods.sendLogs(browserStackConfig);
            UtilityMethods.cleanupGradleMConfig();

            // check patch is enabled or not?
            for (String testFramework : Constants.TEST_REPORTING_PATCH_CHECK_FRAMEWORKS) {
                // A null framework matches none, so the rest of the cleanup still runs.
                if (browserStackConfig.getFramework() != null && browserStackConfig.getFramework().contains(testFramework)) {
                    // Reports a framework patch problem for each listed framework that the
                    // configured name contains but whose patch was not enabled.
                    if (!ClientTroubleshootingService.getInstance().istestFrameworkPatchEnabled(testFramework)) {
                        ClientTroubleshootingService.getInstance().reportTestFrameworkPatchSituation(browserStackConfig.getFramework(), testFramework);
                    }
                }
            }

            // Report final detection state
            ClientTroubleshootingService.getInstance().reportFinalDetectionState();


            // Each build link is printed once, to the log and the console, and then cleared.
            if (SdkCLI.o11yBuildLink != null) {
                log.info(SdkCLI.o11yBuildLink);
                stdoutLogger.info(SdkCLI.o11yBuildLink);
                SdkCLI.o11yBuildLink = null;
            }

            if (SdkCLI.a11yBuildLink != null) {
                log.info(SdkCLI.a11yBuildLink);
                stdoutLogger.info(SdkCLI.a11yBuildLink);
                SdkCLI.a11yBuildLink = null;
            }

            // Runs that did not patch stop here; the rest only makes sense for patched runs.
            if (!browserStackConfig.shouldPatch()) {
                return;
            }

            // Deleting cucumber json reports
            if (UtilityMethods.getReportersMap() != null) {
                // The raw Map cast is needed because the reporters map holds values of mixed
                // types.
                CucumberUtilityMethods.deleteCucumberJSONReports((Map) UtilityMethods.getReportersMap().get("json"));
            }

            UtilityMethods.printNudgeLocalNotSetError();

            ArrayList<String> buildAndSessionDetails;
            if (browserStackConfig.isTurboScaleSession()) {
                buildAndSessionDetails = AtsUtilityMethods.getTurboScaleBuildDetails();
            } else {
                buildAndSessionDetails = UtilityMethods.getBuildDetails();
            }

            String buildName = "";
            String buildHashedId = null;
            // A result must hold exactly two items, hashed id then build name; anything else
            // leaves the build name empty and skips CI artifacts.
            if (buildAndSessionDetails != null && buildAndSessionDetails.size() == 2) {
                buildHashedId = buildAndSessionDetails.get(0);
                buildName = buildAndSessionDetails.get(1);
            }

            try {
                // CI artifacts are made only when CI info has a build number and the session list
                // could be fetched.
                if (buildHashedId != null && UtilityMethods.getCiInfo().get("build_number") != null) {
                    JSONArray sessionsInfo = UtilityMethods.getSessionsList(buildHashedId);
                    if (sessionsInfo != null) {
                        UtilityMethods.generateCIArtifacts(sessionsInfo, buildName);
                    }
                }
            } catch(Exception e) {
                log.debug("Exception during artifacts generation", e);
            }

            // Quit active drivers when running in main process
            BrowserStackDriverMap.printAllDrivers();
            // Every driver still open is printed and then quit, followed by cleanup of
            // orchestration temp directories.
            UtilityMethods.quitAllActiveWebDrivers();
            TestOrchestrationUtils.getInstance().cleanTempDirs();
            UtilityMethods.logToFileAndConsole(String.format("SDK run ended for id: %s, testhub id: %s", browserStackConfig.getSDKRunId(), UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_TESTHUB_UUID")), log);
        }
    }

    /**
     * Shutdown hook of a child platform process: flushes batched observability requests, writes
     * the reporters map and a platform report into files named after the platform index, commits
     * performance data, then quits drivers.
     */
    static class PlatformProcessExecution extends Thread {
        @Override
        public void run() {
            try {
                BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();

                // Batched observability requests are flushed first, so the data they cover is sent
                // before the process writes its reports.
                ObservabilityUtilityMethods.processBatchedRequests("Serenity");
                ObservabilityUtilityMethods.processBatchedRequests("Global");

                String platformName = UtilityMethods.getPropertyFromEnvOrSystem("platformIndex");
                String dataFilePath = UtilityMethods.getPropertyFromEnvOrSystem("browserStackDataFile");
                String reporterDataFile = UtilityMethods.getPropertyFromEnvOrSystem("browserstackErrorReportsDirectory");

                JSONObject exceptions = new JSONObject();
                // platformName must be a decimal number; a missing or non-numeric value throws
                // here, the outer catch skips both report files, and drivers are still quit below.
                if(browserStackConfig.getExceptionDetails().containsKey(Integer.valueOf(platformName))) {
                    exceptions.putAll(browserStackConfig.getExceptionDetails().get(Integer.valueOf(platformName)));
                }

                JSONObject reporterData = new JSONObject();
                Platform platform = browserStackConfig.getPlatforms().get(Integer.valueOf(platformName));
                // Write reporter data to temp file
                try {
                    JSONObject finalData = new JSONObject();
                    // Example: with platformIndex "2" and a non-empty reporters map, the map goes
                    // to "2.json" in the browserStackDataFile directory; write errors are ignored.
                    if(UtilityMethods.getReportersMap().size() > 0) {
                        finalData.putAll(UtilityMethods.getReportersMap());

                        String fullpath = resolveReportPath(dataFilePath, platformName + ".json");
                        if (fullpath != null) {
                            try (PrintWriter pw = new PrintWriter(new FileWriter(fullpath))) {
                                pw.write(finalData.toString());
                            } catch (Throwable t) {
                                // Ignored: a failed report write must not break test execution.
                            }
                        }
                    }
                } catch (Throwable t) {
                    log.error("Error in writing reporter data to temp file: {}", dataFilePath);
                }

                // Only platform fields that are set go into the report, so absent ones are left
                // out rather than written as null.
                if(platform.getOs() != null)
                    reporterData.put("os", platform.getOs());
                if(platform.getDevice() != null)
                    reporterData.put("deviceName", platform.getDevice());
                if(platform.getOsVersion() != null)
                    reporterData.put("osVersion", platform.getOsVersion());
                if(platform.getCapabilities() != null && platform.getCapabilities().get("platformVersion") != null)
                    reporterData.put("platformVersion", String.valueOf(platform.getCapabilities().get("platformVersion")));
                if(platform.getBrowser() != null)
                    reporterData.put("browser", platform.getBrowser());
                if(platform.getBrowserVersion() != null)
                    reporterData.put("browserVersion", platform.getBrowserVersion());
                reporterData.put("tests", exceptions);
                reporterData.put("globalException", browserStackConfig.getGlobalExceptionMessage());
                reporterData.put("productUsage", getProductUsage());
                reporterData.put("testOrchestration", TestOrchestrationUtils.getInstance().getDataToSave());

                // Same "<index>.json" name, this time under the error reports directory; a null
                // result from resolveReportPath skips the write.
                String file = resolveReportPath(reporterDataFile, platformName + ".json");

                if(file != null) {
                    try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
                        pw.write(reporterData.toString());
                    } catch(Throwable t) {
                        log.error("Error in writing reporter data to temp file: {}", t.toString());
                    }
                }
                // Performance data is committed only after both report writes, and is skipped when
                // anything before it threw.
                PerformanceTester.commit();
                } catch (Throwable th) {
                    log.error("Error in writing reporter data to temp file: {}", th.toString());
                }

            try {
                // Kept in its own try so drivers are quit even when building the report failed.
                UtilityMethods.quitAllActiveWebDrivers();
            }
            catch (Throwable th) {
                log.error(String.format("Error in writing reporter data to temp file: %s", th.toString()));
            }
        }

        /**
         * Wraps UsageStats data under the "testObservability" key for the productUsage field of
         * the platform report.
         */
        public JSONObject getProductUsage() {
            BrowserStackJavaAgent.log.trace("getProductUsage: Saving data for Product usage");
            JSONObject productUsageJSON = new JSONObject();
            productUsageJSON.put("testObservability", UsageStats.getInstance().getDataToSave());
            return productUsageJSON;
        }
    }
}
