/*
 * Builds and holds the SDK's run configuration. The YAML config file is loaded first, then
 * environment variables override it, then CLI properties override both; static proxy settings and
 * key maps are shared by every instance. getInstance creates one process-wide object, and
 * getNonSingletonInstance builds a fresh one on each call. loadBrowserStackYml runs the load: it
 * detects the framework from the classpath, normalises keys, sends each key to a setter, then
 * applies the overrides, the build identifier and the local identifier. The boolean queries
 * combine the framework string, the explicit reporting flag and system properties, and setProxy
 * writes JVM proxy properties as a side effect.
 */
package com.browserstack.config;

import browserstack.shaded.com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import browserstack.shaded.com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import browserstack.shaded.commons.lang3.ArrayUtils;
import browserstack.shaded.commons.lang3.RandomStringUtils;
import browserstack.shaded.jackson.annotation.JsonAutoDetect;
import browserstack.shaded.jackson.annotation.JsonGetter;
import browserstack.shaded.jackson.annotation.JsonIgnore;
import browserstack.shaded.jackson.annotation.JsonProperty;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.json.simple.JSONObject;
import browserstack.shaded.org.json.simple.parser.JSONParser;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.percy.PercyCaptureMode;
import com.browserstack.testOps.UsageStats;
import com.browserstack.testOrchestration.TestOrchestrationOptions;
import com.browserstack.utils.AccessibilityUtilityMethods;
import com.browserstack.utils.ClientTroubleshootingService;
import com.browserstack.utils.FrameworkDetectionUtils;
import com.browserstack.utils.LogReportingAPI;
import com.browserstack.utils.ObservabilityUtilityMethods;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        creatorVisibility = JsonAutoDetect.Visibility.NONE
)


public class BrowserStackConfig {
    private static final Logger LOGGER = BrowserstackLoggerFactory.getLogger(BrowserStackConfig.class);
    
    /**
     * Created lazily by getInstance and never reassigned afterwards; getNonSingletonInstance
     * builds separate objects and leaves this one untouched.
     */
    private static BrowserStackConfig instance = null;
    /**
     * Gradle build id seen on the previous getNonSingletonInstance call; a different or empty id
     * makes that call reset the YAML loader before loading.
     */
    private static String lastGradleBuildId = null;
    /**
     * Credentials come from the YAML file, then from the BROWSERSTACK_USERNAME (or
     * BROWSERSTACK_USER_NAME) and BROWSERSTACK_ACCESS_KEY variables, then from CLI caps, since
     * loadBrowserStackYml applies those sources in that order.
     */
    private String userName;
    private String accessKey;
    /**
     * Template that resolveBuildIdentifier fills in; it may hold ${BUILD_NUMBER} and ${DATE_TIME},
     * and the literal text "null" in any case makes resolution stop without changes.
     */
    private String buildIdentifier;
    /**
     * Boxed so null can mean the file never mentioned local testing; the YAML keys
     * browserstackLocal and local, BROWSERSTACK_LOCAL and the CLI cap all write it.
     */
    @JsonProperty("browserstackLocal")
    private Boolean browserstackLocal;
    @JsonProperty("percy")
    private Boolean percy = false;

    /**
     * Default "info"; replaced by the YAML logLevel key and then by the CLI logLevel cap.
     */
    @JsonProperty("logLevel")
    private String logLevel = "info";

    /**
     * Starts true, and the YAML branch passes only false to the setter.
     */
    @JsonProperty("staticWebDriver")
    private boolean staticWebDriver = true;

    /**
     * Like staticWebDriver, starts true, and the YAML branch passes only false to the setter.
     */
    @JsonProperty("autoDetectFramework")
    private boolean autoDetectFramework = true;

    private String seleniumVersion;

    private String appiumVersion;

    /**
     * Default AUTO; a YAML value becomes the enum through PercyCaptureMode.fromString on its
     * string form.
     */
    @JsonProperty("percyCaptureMode")
    private PercyCaptureMode percyCaptureMode = PercyCaptureMode.AUTO;
    /**
     * Result of parseAppOptions: "app" holds the app value, "appIdentifier" names the map key it
     * came from, and "custom_id" is copied when given. The presence of "app" is what
     * isAppAutomateSession checks.
     */
    private HashMap<String, String> appOptions;

    /**
     * Only Boolean.TRUE counts in isAppAutomateSession; null and false both leave that decision to
     * appOptions.
     */
    @JsonProperty("skipAppOverride")
    private Boolean skipAppOverride;
    // Whether app automate was detected at runtime rather than declared in browserstack.yml.
    private volatile boolean appAutomateDetectedAtRuntime = false;

    /**
     * Tunnel options keyed by the names localOptionsKeyMap yields, with every value stored as a
     * string; it also carries localIdentifier from the environment, the CLI or
     * generateLocalIdentifier.
     */
    @JsonProperty("browserStackLocalOptions")
    private HashMap<String, String> browserStackLocalOptions;

    /**
     * Stored only when the YAML file also sets percy to true; otherwise the percyOptions key is
     * read and dropped.
     */
    @JsonProperty("percyOptions")
    private HashMap<String, Object> percyOptions;

    /**
     * Non-null by default; the YAML testContextOptions key flips its three flags on this existing
     * object instead of replacing it.
     */
    @JsonProperty("testContextOptions")
    private TestContextOptions testContextOptions = new TestContextOptions();
    /**
     * loadBrowserStackYml sets this true before reading keys; a YAML useW3C of false replaces it
     * with the file's turboScale flag, and a true turboScale key sets it true again.
     */
    private Boolean useW3C;
    /**
     * After loading, holds every YAML key that no dedicated branch consumed, plus accessibility,
     * accessibilityOptions, build/buildName and source; environment and CLI overrides then write
     * buildName and projectName into this same map.
     */
    private HashMap<String, Object> capabilities;
    /**
     * One Platform per entry of the YAML platforms list, in file order.
     */
    @JsonProperty("platforms")
    private ArrayList<Platform> platforms;
    /**
     * Built like platforms, but customVariables and accessibility entries are handled slightly
     * differently.
     */
    @JsonProperty("additionalPlatforms")
    private ArrayList<Platform> additionalPlatforms;

    /**
     * Null when unset; getReverseDriver reports that as false.
     */
    @JsonProperty("reverseDriver")
    private Boolean reverseDriver;

    /**
     * setNumberOfParallels stores 0 as null, so zero reads as unset; the CLI branch in setCliCaps
     * assigns the parsed value directly and keeps a 0.
     */
    @JsonProperty("parallelsPerPlatform")
    private Integer parallelsPerPlatform;

    /**
     * Starts from classpath detection and may be replaced by the YAML framework key; setFramework
     * stores the alias junit6 as junit5 and may switch test reporting on.
     */
    @JsonProperty("framework")
    private String framework;
    /**
     * Written only through its setter and read only through its getter; no other logic here
     * consults it.
     */
    private String detectedFramework;

    /**
     * Public and settable; holds a single Integer exit code passed through setExitCodeList.
     */
    public Integer exitCodeList;

    /**
     * Default false; isAccessibilitySession also counts Espresso data and the
     * BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM system property, so read that method rather than
     * this field when deciding whether accessibility is on.
     */
    @JsonProperty("accessibility")
    public Boolean accessibility = false;

    /**
     * Default empty map. accessibility: true swaps in a fresh empty map; the YAML
     * accessibilityOptions map replaces it minus the tag keys; setAccessibilityAuthAndPatchData
     * adds authToken and scannerVersion to whichever map is current.
     */
    @JsonProperty("accessibilityOptions")
    public HashMap<String, Object> accessibilityOptions = new HashMap<>();

    /**
     * Holds includeTagsInTestingScope and excludeTagsInTestingScope, split off from the YAML
     * accessibilityOptions or parsed from Espresso support data.
     */
    public HashMap<String, Object> accessibilityTags = new HashMap<>();

    /**
     * Default empty map that updateTurboScaleOptions merges into; besides YAML turboScaleOptions
     * it also gathers buildTags and buildPriority from YAML or the environment.
     */
    @JsonProperty("turboScaleOptions")
    private HashMap<String, Object> turboScaleOptions = new HashMap<>();

    /** Inverse of the YAML property disableAutoCaptureLogs. */
    @JsonProperty("disableAutoCaptureLogs")
    private Boolean debugCapture = true;

    /**
     * Default true, yet most framework checks also need testObservabilityExplicit, so this default
     * alone enables reporting only for testng, java-generic and supported cucumber-testng setups.
     */
    @JsonProperty("testObservability")
    private Boolean testObservability = true;
    
    /**
     * Changed only by setTestOpsSession, which copies its argument, or set TRUE by setFramework
     * for a default reporting framework; it gates the JUnit, Espresso, Gauge and Serenity checks
     * and the cucumber-junit4/5 case of isTestOpsSession.
     */
    private Boolean testObservabilityExplicit = Boolean.FALSE;

    /**
     * Default true; shouldPatch still returns true with this off when overrideLoadTesting is set.
     */
    @JsonProperty("browserstackAutomation")
    private Boolean browserstackAutomation = true;

    @JsonProperty("turboScale")
    private Boolean turboScale = false;

    /**
     * Makes shouldPatch return true even when browserstackAutomation is false.
     */
    @JsonProperty("overrideLoadTesting")
    private Boolean overrideLoadTesting = false;

    /**
     * Values of YAML keys named CUSTOM_TAG_ followed by digits, added in map iteration order;
     * repeated values are kept.
     */
    private ArrayList<String> observabilityCustomTags = new ArrayList<>();

    /**
     * After loading, holds only skipEvents, batchIntervalTime, maxSockets, keepAliveDuration and
     * testNameObjectDeserialize; other keys of the YAML options are dropped.
     */
    @JsonProperty("testObservabilityOptions")
    private HashMap<String, Object> testObservabilityOptions = new HashMap<>();

    /**
     * Copy of the YAML map with every key turned into a string; getTestPlanId reads testPlanId
     * from it.
     */
    @JsonProperty("testManagementOptions")
    private HashMap<String, Object> testManagementOptions = new HashMap<>();

    private String testNGVersion;

    private String cucumberVersion;
    private String archetypeSource;

    private String junit4Version;

    private String junit5Version;
    private List<String> chromeOptionsArgs = new ArrayList<>();
    /**
     * Framework name to detected version, e.g. "testng" to the TestNG version, plus "courgette"
     * when Courgette-JVM sits on the classpath next to Cucumber and TestNG.
     */
    private HashMap<String, String> frameworkVersionMap = new HashMap<>();

    /**
     * Set from BROWSERSTACK_RERUN_TESTS and then the CLI rerunTests cap, stored as given.
     */
    private String rerunTests;
    /**
     * Static, so every instance, singleton or not, shares one map; setExceptionDetails replaces it
     * for all of them.
     */
    private static HashMap<Integer, HashMap<String, String>> exceptionDetails = new HashMap<>();
    /**
     * Raw YAML build or buildName value, kept apart from the capabilities map, whose buildName the
     * environment and CLI may overwrite.
     */
    private String buildNameYml = null;
    /**
     * Static and shared; holds the last settings map setProxy accepted and reaches JSON through
     * getProxySettings.
     */
    @JsonProperty("proxySettings")
    private static HashMap<String, Object> proxySettings;
    private String globalExceptionMessage = "";
    /**
     * Created on the first getSDKRunId call and then fixed for this object's lifetime.
     */
    private String sdkRunId;

    /**
     * Parsed gradle-m-config.json, or null when no file was found or parsing failed.
     */
    @JsonProperty("gradleMConfig")
    private JSONObject gradleMConfig = null;
    private boolean androidSession = false;

    /**
     * String data for Espresso runs; the keys read are accessibility, testhub_polling_timeout,
     * testhub_accessibility_token, hostname and testhub_jwt, plus the two tag keys the setter
     * renames.
     */
    private HashMap<String, String> espressoSupportDataMap = new HashMap<>();
    private String espressoTestRunnerVersion;

    /**
     * Default object so CLI and environment overrides always have something to update; a YAML
     * testOrchestrationOptions key replaces it entirely.
     */
    @JsonProperty("testOrchestrationOptions")
    private TestOrchestrationOptions testOrchestrationOptions = new TestOrchestrationOptions();

    /**
     * Set true at the end of loading when the YAML file has no percy key and the framework is in
     * FULLY_SUPPORTED_PERCY_FRAMEWORKS.
     */
    private Boolean percyAutoEnabled = Boolean.FALSE;
    private String percyBuildId;

    /**
     * False until setBrowserstackRerun sees BROWSERSTACK_RERUN set to true.
     */
    private boolean browserstackRerun = false;

    /**
     * Accumulated by setTestNGXml, one newline-terminated piece per call.
     */
    private String testNGXml = "";

    private JSONObject nonBStackA11yChromeOptions;

    /**
     * Separates "accessibility not mentioned" from "set to false", which
     * getAccessibilityValueForProductMap reports as null versus false.
     */
    private boolean accessibilityPresentInYml = false;

    /**
     * Default "log"; the YAML logDir key and the CLI logDir cap replace it.
     */
    private String logDir = "log";

    /**
     * Kept out of toJson; set from a trimmed, non-blank YAML proxyCaCertificate value.
     */
    @JsonIgnore
    private String proxyCaCertificate = null;

    public void setLogDir(String logDir) {
        this.logDir = logDir;
    }

    public String getLogDir() {
        return logDir;
    }


    public String getProxyCaCertificate() {
        return proxyCaCertificate;
    }

    public void setProxyCaCertificate(String proxyCaCertificate) {
        this.proxyCaCertificate = proxyCaCertificate;
    }

    public String getTestNGXml() {
        return testNGXml;
    }

    public void setTestNGXml(String testNGXml) {
        // Appends instead of replacing: starting from "" and calling with "a" then "b" leaves
        // "a\nb\n".
        String oldTestNGXml = this.testNGXml;
        this.testNGXml = oldTestNGXml + testNGXml + "\n";
    }

    /**
     * Looks for gradle-m-config.json in the working directory, then in
     * browserstack.gradle.projectDir, and parses it into the passed instance. A missing file
     * leaves gradleMConfig unchanged. Any parse failure, including a root that is not a JSON
     * object and so fails the cast, is logged at debug and also leaves it unchanged.
     */
    public static void setGradleMConfig(BrowserStackConfig instance) {
        String sep = System.getProperty("file.separator");
        String cwd = System.getProperty("user.dir");
        String gradleMConfigFilename = "gradle-m-config.json";
        String gradleProjectPath = UtilityMethods.getPropertyFromEnvOrSystem("browserstack.gradle.projectDir");
        File gradleMConfigFile = new File(cwd + sep + gradleMConfigFilename);
        // The project-dir fallback is tried only when the working-directory file is missing and
        // the property has a value.
        if (!gradleMConfigFile.exists() && !UtilityMethods.isNullOrEmpty(gradleProjectPath)) {
            gradleMConfigFile = new File(gradleProjectPath + sep + gradleMConfigFilename);
        }
        if (gradleMConfigFile.exists()) {
            // try-with-resources closes the reader even when parsing throws.
            try (FileReader reader = new FileReader(gradleMConfigFile)) {
                JSONParser parser = new JSONParser();
                instance.gradleMConfig = (JSONObject) parser.parse(reader);
            } catch (Throwable e) {
                LOGGER.debug("Error while trying to parse Gradle M config : " + e.toString());
            }
        }
    }

    public JSONObject getGradleMConfig() {
        return gradleMConfig;
    }

    public Integer getExitCodeList() {
        return exitCodeList;
    }

    public void setExitCodeList(Integer exitCode) {
        this.exitCodeList = exitCode;
    }

    public String getGlobalExceptionMessage() {
        return globalExceptionMessage;
    }

    public void setGlobalExceptionMessage(String exceptionMessage) {
        this.globalExceptionMessage = exceptionMessage;
    }

    public boolean getStaticWebDriver() {
        return staticWebDriver;
    }

    public void setStaticWebDriver(boolean staticWebDriver) {
        this.staticWebDriver = staticWebDriver;
    }

    public boolean isAutoDetectFramework() {
        return autoDetectFramework;
    }

    public void setAutoDetectFramework(boolean autoDetectFramework) {
        this.autoDetectFramework = autoDetectFramework;
    }

    /**
     * Tries the system class loader first and then the loader of this class, so the JSON resources
     * are still found when only the loader that loaded the SDK can see them. Throws
     * RuntimeException when neither has the resource; the static initialiser catches it.
     */
    private static InputStreamReader loadResourceReader(String filename) {
        InputStream inputStream = ClassLoader.getSystemResourceAsStream(filename);
        if (inputStream == null) {
            inputStream = BrowserStackConfig.class.getClassLoader().getResourceAsStream(filename);
        }
        if (inputStream == null) {
            throw new RuntimeException(filename + " not found in resources");
        }
        return new InputStreamReader(inputStream, StandardCharsets.UTF_8);
    }

    /**
     * Private, so instances come only from getInstance and getNonSingletonInstance.
     */
    private BrowserStackConfig() {
    }

    /**
     * Builds the shared instance on the first call. When getBrowserstackEnabled is false, the
     * object is returned with field defaults only, and later calls return that same unloaded
     * object because it is no longer null. A missing YAML file propagates as the RuntimeException
     * from loadBrowserStackYml.
     */
    public static BrowserStackConfig getInstance() {
        if (instance == null) {
            instance = new BrowserStackConfig();

            boolean browserstackEnabled = UtilityMethods.getBrowserstackEnabled();

            if (!browserstackEnabled) {
                return instance;
            }

            loadBrowserStackYml(instance);
        }
        // Runs on every call, not only the first, so authToken and scannerVersion are looked up
        // again each time the instance is fetched; failures are logged at debug and never
        // propagate.
        try {
            if (instance.isAccessibilityEnabled()) {
                instance.setAccessibilityAuthAndPatchData();
            }
        } catch (Throwable e) {
            LOGGER.debug("Error while trying to initialize browserstack config : {}",e.toString());
        }

        return instance;
    }

    /**
     * Always builds a fresh object and loads the YAML file into it, without the enabled check that
     * getInstance makes. The loader state is reset when browserstack.gradle.buildId is empty or
     * differs from the previous call's id, so calls within one Gradle build reuse that state.
     */
    public static BrowserStackConfig getNonSingletonInstance() {
        String buildId = UtilityMethods.getPropertyFromEnvOrSystem("browserstack.gradle.buildId");
        if (UtilityMethods.isNullOrEmpty(buildId) || !buildId.equals(lastGradleBuildId)) {
            YamlConfigLoader.getInstance().resetState();
            lastGradleBuildId = buildId;
        }
        BrowserStackConfig temp = new BrowserStackConfig();
        loadBrowserStackYml(temp);
        try {
            if (temp.isAccessibilityEnabled()) {
                temp.setAccessibilityAuthAndPatchData();
            }
        } catch (Throwable e) {
            LOGGER.debug("Error while trying to initialize browserstack config : {}",e.toString());
        }
        return temp;
    }

    /**
     * Repeated calls on one object return the same id; separate objects, such as those from
     * getNonSingletonInstance, get different ones.
     */
    public String getSDKRunId() {
        if (this.sdkRunId == null)
            this.sdkRunId = UUID.randomUUID().toString();
        return this.sdkRunId;
    }

    public void setTestNGVersion(String version) {
        this.testNGVersion = version;
    }

    public String getTestNGVersion() {
        return this.testNGVersion;
    }

    public void setCucumberVersion(String version) {
        this.cucumberVersion = version;
    }

    public String getCucumberVersion() {
        return this.cucumberVersion;
    }

    /**
     * Unboxes both flags; with the defaults (true and false) the result is true.
     */
    public Boolean shouldPatch() {
        if (this.browserstackAutomation || this.overrideLoadTesting) {
            return true;
        }
        return false;
    }
    public Boolean isBStackAutomationEnabled() {
        return this.browserstackAutomation;
    }

    public void setAccessibility(Boolean accessibility) {
        this.accessibility = accessibility;
    }

    /**
     * Sets the effective and explicit flags to the same value, so false also clears an earlier
     * explicit true, and records in UsageStats that reporting was set by hand.
     */
    public void setTestOpsSession(Boolean testObservability) {
        this.testObservability = testObservability;
        this.testObservabilityExplicit = testObservability;
        UsageStats.getInstance().manuallySet();
    }

    public void setTurboScaleSession(Boolean turboScale) {
        this.turboScale = turboScale;
    }

    /**
     * True for junit4 or junit5 in any case when either explicit reporting or accessibility is on;
     * accessibility here goes through isAccessibilityEnabled and so includes the system property
     * and Espresso cases.
     */
    public boolean isTHJunitSession() {
        if (this.framework != null && (this.framework.equalsIgnoreCase("junit5") || this.framework.equalsIgnoreCase("junit4")) && (this.isTestOpsJunitSession() || this.isAccessibilityEnabled())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs the explicit flag; the default-true testObservability alone never makes a JUnit run a
     * reporting session.
     */
    public boolean isTestOpsJunitSession() {
        if (this.testObservabilityExplicit && (this.framework != null && (this.framework.equalsIgnoreCase("junit5") || this.framework.equalsIgnoreCase("junit4")))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the JUnit checks, these framework names must match with exact case, and the Android
     * session flag must be set too.
     */
    public boolean isTestOpsEspressoSession() {
        if (this.getAndroidSession() && this.testObservabilityExplicit && (this.framework != null && (this.framework.equals("Espresso-Junit4") || this.framework.equals("Espresso-Cucumber-Junit4")))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isGaugeTestOpsSession() {
        // Logs the same expression the if below evaluates, so the trace shows the result before it
        // is returned.
        LOGGER.trace("isGaugeTestOpsSession called with testObservabilityExplicit: {}, framework: {}, returning: {}", 
            testObservabilityExplicit, framework, (testObservabilityExplicit && framework != null && framework.equalsIgnoreCase("gauge")));
        if (this.testObservabilityExplicit && (this.framework != null && this.framework.equalsIgnoreCase("gauge"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides whether test reporting is on and, as a side effect on every call, reports framework
     * and cucumber-core problems to the troubleshooting service, so callers that poll it trigger
     * those reports each time.
     */
    public Boolean isTestOpsSession() {
        // When platformIndex is in the environment and BSTACK_IS_O11Y_ENABLED passes the check
        // below, its parsed value is returned as is, skipping everything else, including the
        // troubleshooting reports.
        if (System.getenv("platformIndex") != null) {
            if (UtilityMethods.getPropertyFromEnvOrSystem("BSTACK_IS_O11Y_ENABLED") != "") {
                return Boolean.parseBoolean(UtilityMethods.getPropertyFromEnvOrSystem("BSTACK_IS_O11Y_ENABLED"));
            }
        }
        // Explicit-only checks (Gauge, JUnit, Espresso, Serenity), or the default-true flag
        // combined with testng, java-generic, a supported cucumber-testng setup, or
        // cucumber-junit4/5. Example: framework testng with nothing set explicitly gives true
        // through the second part.
        Boolean o11ySession = this.isGaugeTestOpsSession() || this.isTestOpsJunitSession() || isTestOpsEspressoSession() || this.isTestOpsSerenitySession()
                || (this.testObservability && this.framework != null && (this.framework.equalsIgnoreCase("testng") || this.framework.equalsIgnoreCase("java-generic") || this.isOBSSupportedTestNGCucumberSession() || this.isTHSupportedCucumberJunit5Session() || this.isTHSupportedCucumberJunit4Session()));
        // cucumber-junit4/5 also need the explicit flag; e.g. framework cucumber-junit4 with
        // testObservability left at its default gives false here.
        if (this.isTHSupportedCucumberJunit5Session() || this.isTHSupportedCucumberJunit4Session()) {
            o11ySession = o11ySession && this.testObservabilityExplicit;
        }
        // A framework outside TEST_REPORTING_SUPPORTED_FRAMEWORKS, java-generic excepted, that
        // ended up without reporting is reported as an incorrect framework.
        if (this.framework != null && !o11ySession && !Constants.TEST_REPORTING_SUPPORTED_FRAMEWORKS.contains(this.framework) && !this.framework.equals("java-generic")) {
            ClientTroubleshootingService.getInstance().reportIncorrectFrameworkSituation(this.framework);
        }
        // For the three cucumber variants an unsupported cucumber-core is reported either as
        // missing (no version found) or as unsupported (with the found version); neither report
        // changes the returned value.
        if (this.framework != null && Arrays.asList("cucumber-testng", "cucumber-junit4", "cucumber-junit5").contains(this.framework)) {
            if (!isCucumberCoreSupported()) {
                String version = "";
                // A failed lookup leaves version empty, which is then reported as missing
                // cucumber.
                try {
                    version = UtilityMethods.getJarVersion(JavaProperties.getClassPath(),"cucumber-core");
                } catch (Throwable e) {
                    LOGGER.debug("cucumber-core version lookup failed: {}", UtilityMethods.getStackTraceAsString(e));
                }
                if (version.equals("")) {
                    ClientTroubleshootingService.getInstance().reportMissingCucumberSituation(this.framework);
                } else {
                    ClientTroubleshootingService.getInstance().reportUnsupportedCucumberVersionSituation(version);
                }
            }
        }
        return o11ySession;
    }

    /**
     * Boxed result, but the same explicit-flag rule as the JUnit and Gauge checks.
     */
    public Boolean isTestOpsSerenitySession() {
        if (this.testObservabilityExplicit && (this.framework != null && this.framework.equalsIgnoreCase("serenity"))) {
            return true;
        } else {
            return false;
        }
    }
    public boolean isAccessibilityEnabled() {
        return isAccessibilitySession();
    }

    public boolean isAppAccessibilityEnabled() {
        if(isAccessibilitySession() && isAppAutomateSession()) {
            return true;
        }
        return false;
    }

    public boolean onlyAccessibilityEnabled() {
        if(isAccessibilitySession() && !isAppAccessibilityEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Espresso support data wins outright when it says accessibility is on. Otherwise the field
     * decides, widened by the BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM system property, where only
     * the exact text "true" counts; environment variables are not read here.
     */
    public boolean isAccessibilitySession() {
        if (isEspressoAppA11ySession())
            return true;

        String property = System.getProperty("BROWSERSTACK_TEST_ACCESSIBILITY_PLATFORM");
        if (UtilityMethods.isNullOrEmpty(property)) {
            return this.accessibility;
        } else {
            return this.accessibility || property.equals("true");
        }
    }
    
    /**
     * The environment variable counts in any letter case, e.g. "TRUE", and is read on each call
     * rather than stored.
     */
    public Boolean isTurboScaleSession() {
        if (this.turboScale || (System.getenv("BROWSERSTACK_TURBOSCALE") != null && System.getenv("BROWSERSTACK_TURBOSCALE").equalsIgnoreCase("true"))) {
            return true;
        }
        return false;
    }
    
    /**
     * Joins the framework, "-javaagent/" and JAVAAGENT_VERSION; a junit5 framework is reported as
     * junit6 when isJunit6 holds, e.g. giving "junit6-javaagent/" plus the version.
     */
    public String getBrowserstackSDK(){
        String framework = getFramework();
        if ("junit5".equalsIgnoreCase(framework) && isJunit6()) {
            framework = "junit6";
        }
        return framework+"-javaagent/"+Constants.JAVAAGENT_VERSION;
    }

    public void setAccessibilityConfiguration(HashMap<String, Object> accessibilityOptions) {
        this.accessibilityOptions = accessibilityOptions;
    }

    /**
     * Index 1 of the auth data carries the token and index 0 the scanner version. Nothing is
     * stored unless the token is non-empty, and the scanner version is added only when it is
     * non-empty too. The command wraps are registered unless A11Y_IS_PATCH_APPLIED resolves to
     * "true".
     */
    public void setAccessibilityAuthAndPatchData() {
        ArrayList<String> authData = AccessibilityUtilityMethods.getAccessibilityAuthData();
        if (authData.size() > 0 && !authData.get(1).isEmpty()) {
            this.accessibilityOptions.put("authToken", authData.get(1));
            if (!authData.get(0).isEmpty()) {
                this.accessibilityOptions.put("scannerVersion", authData.get(0));
            }
            if (!"true".equals(UtilityMethods.getPropertyFromEnvOrSystem("A11Y_IS_PATCH_APPLIED"))) {
                AccessibilityUtilityMethods.addCommandToWraps();
            }
        }
    }

    public void setAccessibilityTags(HashMap<String, Object> accessibilityTags) {
        this.accessibilityTags = accessibilityTags;
    }


    public void setTurboScaleOptions(HashMap<String, Object> turboScaleOptions) {
        this.turboScaleOptions = turboScaleOptions;
    }

    /**
     * Merges into the current map in place, so a key already present is overwritten; the setter
     * then assigns that same map back. E.g. merging {buildTags: x} and then {buildPriority: y}
     * leaves both entries.
     */
    public void updateTurboScaleOptions(HashMap<String, Object> turboScaleOptions){
        HashMap<String, Object> updatedTurboScaleOptions = this.turboScaleOptions;
        updatedTurboScaleOptions.putAll(turboScaleOptions);
        setTurboScaleOptions(updatedTurboScaleOptions);
    }

    public HashMap<String, Object> getAccessibilityTags() {
        return this.accessibilityTags;
    }

    public HashMap<String, Object> getAccessibilityConfiguration() {
        return this.accessibilityOptions;
    }

    /**
     * Defaults to true for a null map, a missing key or any exception. A Boolean is returned as
     * is; any other value is true unless its trimmed text equals "false" in any case, e.g. " FALSE
     * " gives false while "no" and 0 give true.
     */
    public boolean getAccessibilityAutoScanning() {
        try {
            if (accessibilityOptions == null) {
                return true;
            }
            Object autoScanning = accessibilityOptions.get("autoScanning");
            if (autoScanning == null) {
                return true;
            }
            if (autoScanning instanceof Boolean) {
                return (Boolean) autoScanning;
            }
            String s = String.valueOf(autoScanning).trim();
            return !"false".equalsIgnoreCase(s);
        } catch (Throwable t) {
            return true;
        }
    }

    public HashMap<String, Object> getTurboScaleOptions() {
        return this.turboScaleOptions;
    }

    /**
     * Reads the cucumber-core version from the classpath. Versions starting with "1." pass; any
     * other version that isComparableVersionSmall places against 7.2.3 as smaller fails. Any
     * exception, such as a failed classpath read, goes to the reporting debug log and counts as
     * unsupported.
     */
    private static Boolean isCucumberCoreSupported() {
        String cucumberCoreVersion;
        try {
            String cp = JavaProperties.getClassPath();
            cucumberCoreVersion = UtilityMethods.getJarVersion(cp, "cucumber-core");
            if (!cucumberCoreVersion.startsWith("1.") && cp != null && UtilityMethods.isComparableVersionSmall(cucumberCoreVersion, "7.2.3"))
                return false;
            return true;
        } catch (Throwable e) {
            LogReportingAPI.observabilityDebug(
                "\n[" + Instant.now().toString() + "][TEST REPORTING AND ANALYTICS" +
                "] EXCEPTION IN ENABLING TEST REPORTING AND ANALYTICS" +
                " FOR CUCUMBER-TESTNG : " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n",
                false, true
            );
            return false;
        }
    }

    public Boolean isOBSSupportedTestNGCucumberSession() {
        Boolean supported = this.framework != null && this.framework.equalsIgnoreCase("cucumber-testng") && isCucumberCoreSupported();
        return supported;
    }

    /**
     * Exact names testng and cucumber-testng in any case; enableTestNGListeners instead matches
     * any framework containing "testng".
     */
    public boolean isTestNgBasedFramework() {
        if (this.framework != null && (this.framework.equalsIgnoreCase("testng") || this.framework.equalsIgnoreCase("cucumber-testng"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike isTestNgBasedFramework, this includes selenide-testng and leaves out cucumber-testng.
     */
    public boolean isTestNgLinkingScope() {
        return this.framework != null
                && (this.framework.equalsIgnoreCase("testng") || this.framework.equalsIgnoreCase("selenide-testng"));
    }

    public boolean isJunit5LinkingScope() {
        return this.framework != null && this.framework.equalsIgnoreCase("junit5");
    }

    /**
     * True for testng, selenide-testng or junit5, each in any case.
     */
    public boolean isOwnerBasedLinkingScope() {
        return isTestNgLinkingScope() || isJunit5LinkingScope();
    }

    public Boolean isTHSupportedCucumberJunit5Session() {
        if (this.framework != null && this.framework.equalsIgnoreCase("cucumber-junit5")) {
            return true;
        }
        return false;
    }

    public Boolean isTHSupportedCucumberSerenitySession() {
        if (this.framework != null && this.framework.equalsIgnoreCase("serenity")) {
            return true;
        }
        return false;
    }

    public Boolean isTHSupportedCucumberJunit4Session() {
        if (this.framework != null && this.framework.equalsIgnoreCase("cucumber-junit4")) {
            return true;
        }
        return false;
    }

    /**
     * Also asks AccessibilityUtilityMethods whether this config is an accessibility automation
     * session.
     */
    public Boolean isA11yEnabledCucumberSerenitySession() {
        if (this.framework != null && this.framework.equalsIgnoreCase("serenity") && AccessibilityUtilityMethods.isAccessibilityAutomationSession(this)) {
            return true;
        }
        return false;
    }

    public void setAutomateSession(Boolean automation) {
        Boolean defaultValue = true;
        this.browserstackAutomation = automation;
    }

    public Boolean isAutomateSession() {
        return this.browserstackAutomation.booleanValue();
    }

    /**
     * Unboxes both flags; with the defaults this returns true, and the explicit-flag rule does not
     * apply.
     */
    public Boolean isTestOpsAutomateSession() {
        if (this.testObservability && this.browserstackAutomation) {
            return true;
        }
        return false;
    }

    public ArrayList<String> getObservabilityCustomTags() {
        return observabilityCustomTags;
    }

    /**
     * Appends, so repeated tags are kept.
     */
    public void setObservabilityCustomTag(String tag) {
        observabilityCustomTags.add(tag);
    }

    public void setTestObservabilityOptions(HashMap<String, Object> testObservabilityOptions) {
        this.testObservabilityOptions = testObservabilityOptions;
    }

    public HashMap<String, Object> getTestObservabilityOptions() {
        return this.testObservabilityOptions;
    }

    public void setTestManagementOptions(HashMap<String, Object> testManagementOptions) {
        this.testManagementOptions = testManagementOptions;
    }

    public HashMap<String, Object> getTestManagementOptions() {
        return this.testManagementOptions;
    }

    /**
     * Resolves the Test Plan ID from the process command line, the JVM system property,
     * the BROWSERSTACK_TEST_PLAN_ID environment variable and browserstack.yml testManagementOptions.
     *
     * @return the resolved Test Plan ID, or null if resolution fails
     */
    public String getTestPlanId() {
        // Gathers every candidate source up front; TestManagementUtils.resolveTestPlanId, which
        // also receives the whole options map, decides which one wins.
        try {
            String[] cmdLineTokens = null;
            try {
                // An unreadable command line is tolerated: tokens stay null and resolution goes on
                // with the other sources.
                cmdLineTokens = JavaProperties.getProcessCommandLine();
            } catch (Throwable e) {
                LOGGER.debug("getTestPlanId: could not read process command line: {}", e.toString());
            }

            String sysProp = System.getProperty("browserstack.testManagementOptions.testPlanId");
            String envVar = System.getenv("BROWSERSTACK_TEST_PLAN_ID");
            // Null when no testManagementOptions were loaded.
            Object ymlObj = (this.testManagementOptions != null) ? this.testManagementOptions.get("testPlanId") : null;

            return TestManagementUtils.resolveTestPlanId(cmdLineTokens, sysProp, envVar, this.testManagementOptions, ymlObj);
        } catch (Throwable t) {
            // Any failure, including one inside resolveTestPlanId, yields null.
            LOGGER.debug("getTestPlanId: resolution failed, ignoring: {}", t.toString());
            return null;
        }
    }

    public void setBuildNameYml(String buildName) {
        this.buildNameYml = buildName;
    }

    public String getBuildNameYml() {
        return buildNameYml;
    }

    public String getArchetypeSource() {
        return archetypeSource;
    }

    public void setArchetypeSource(String archetypeSource) {
        this.archetypeSource = archetypeSource;
    }

    public String getUserName() {
        return this.userName;
    }
    
    /**
     * Applies one CLI value under its internal cap name, the keys of CLI_CAPS_TO_CONFIG; unknown
     * names are ignored. buildName and projectName need an existing capabilities map, otherwise
     * the call does nothing. A non-numeric parallelsPerPlatform throws NumberFormatException,
     * which applyCliCaps catches and logs; that branch also skips the 0-to-null rule of
     * setNumberOfParallels.
     */
    public void setCliCaps(String key, String cliVal){
        if (key.equals("userName")) {
            this.userName = cliVal;
        } else if (key.equals("accessKey")) {
            this.accessKey = cliVal;
        } else if (getCapabilities() != null && key.equals("buildName")) {
            this.getCapabilities().put("buildName", cliVal);
        } else if (getCapabilities() != null && key.equals("projectName")) {
            this.getCapabilities().put("projectName", cliVal);
        } else if (key.equals("buildIdentifier")) {
            this.buildIdentifier = cliVal;
        } else if (key.equals("parallelsPerPlatform")) {
            this.parallelsPerPlatform = Integer.valueOf(cliVal);
        } else if (key.equals("browserstackLocal")) {
            this.browserstackLocal = Boolean.parseBoolean(cliVal);
        } else if (key.equals("localIdentifier")) {
            // Replaces the whole local options map, so options loaded from YAML are dropped for a
            // map that holds only localIdentifier.
            HashMap<String,String> optionsMap = new HashMap<>();
            optionsMap.put("localIdentifier", cliVal);
            this.setBrowserStackLocalOptions(optionsMap);
        } else if (key.equals("rerunTests")) {
            this.rerunTests = cliVal;
        } else if (key.equals("app")) {
            // A CLI value is always a string, so parseAppOptions takes its string branch and
            // yields {app: value}.
            this.appOptions = parseAppOptions(cliVal);
        } else if (key.equals("logLevel")) {
            this.logLevel = cliVal;
        } else if (key.equals("automation")) {
            this.browserstackAutomation = Boolean.parseBoolean(cliVal);
        } else if (key.equals("runSmartSelection")) {
            boolean runSmartSelection = Boolean.parseBoolean(cliVal);
            LOGGER.debug("Setting value of runSmartSelection as specified in your cli arguments to " + String.valueOf(runSmartSelection));
            this.testOrchestrationOptions.getRunSmartSelection().setEnabled(runSmartSelection);
        } else if (key.equals("retryTestsOnFailure")) {
            boolean retryTestsOnFailure = Boolean.parseBoolean(cliVal);
            LOGGER.debug("Setting value of retryTestsOnFailure as specified in your cli arguments to " + String.valueOf(retryTestsOnFailure));
            this.testOrchestrationOptions.getRetryTestsOnFailure().setEnabled(retryTestsOnFailure);
        } else if (key.equals("abortBuildOnFailure")) {
            boolean abortBuildOnFailure = Boolean.parseBoolean(cliVal);
            LOGGER.debug("Setting value of abortBuildOnFailure as specified in your cli arguments to " + String.valueOf(abortBuildOnFailure));
            this.testOrchestrationOptions.getAbortBuildOnFailure().setEnabled(abortBuildOnFailure);
        } else if (key.equals("runPreviouslyFailedFirst")) {
            boolean runPreviouslyFailedFirst = Boolean.parseBoolean(cliVal);
            LOGGER.debug("Setting value of runPreviouslyFailedFirst as specified in your cli arguments to " + String.valueOf(runPreviouslyFailedFirst));
            this.testOrchestrationOptions.setRunPreviouslyFailedFirst(runPreviouslyFailedFirst);
        } else if (key.equals("rerunPreviouslyFailed")) {
            boolean rerunPreviouslyFailed = Boolean.parseBoolean(cliVal);
            LOGGER.debug("Setting value of rerunPreviouslyFailed as specified in your cli arguments to " + String.valueOf(rerunPreviouslyFailed));
            this.testOrchestrationOptions.setRerunPreviouslyFailed(rerunPreviouslyFailed);
        } else if (key.equals("skipFlakyandFailed")) {
            boolean skipFlakyandFailed = Boolean.parseBoolean(cliVal);
            LOGGER.debug("Setting value of skipFlakyandFailed as specified in your cli arguments to " + String.valueOf(skipFlakyandFailed));
            this.testOrchestrationOptions.setSkipFlakyandFailed(skipFlakyandFailed);
        } else if (key.equals("smartSelectionFeatureBranches")) {
            LOGGER.debug("Setting value of runSmartSelection feature Branches as specified in your cli arguments to " + String.valueOf(cliVal));
            this.testOrchestrationOptions.getRunSmartSelection().setFeatureBranchesFromCLI(cliVal);
        } else if (key.equals("logDir")) {
            this.logDir = cliVal;
        }
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessKey() {
        return this.accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getBuildIdentifier() {
        return buildIdentifier;
    }

    public void setBuildIdentifier(String buildIdentifier) {
        this.buildIdentifier = buildIdentifier;
    }

    /**
     * Needs capabilities to be loaded; returns the stored value's string form, or null when
     * projectName is absent.
     */
    public String getProjectName() {
        String projectName = null;
        if (this.getCapabilities().get("projectName") != null) {
            projectName = (this.getCapabilities().get("projectName")).toString();
            return projectName;
        }
        return null;
    }

    public String getBuildName() {
        String buildName = null;
        if (this.getCapabilities().get("buildName") != null) {
            buildName = (this.getCapabilities().get("buildName")).toString();
            return buildName;
        }
        return null;
    }

    /**
     * String.replace swaps every occurrence of numVar in this object's identifier and stores the
     * result on the given instance; the callers pass the same object. E.g. "#${BUILD_NUMBER}" with
     * "CI 42" becomes "#CI 42".
     */
    public void insertBuildIdentifier(BrowserStackConfig instance, String buildNumberVal, String numVar) {
        String updatedBuildIdentifier = buildIdentifier.replace(numVar, buildNumberVal);
        instance.setBuildIdentifier(updatedBuildIdentifier);
    }

    public Boolean getBrowserstackLocal() {
        return this.browserstackLocal;
    }

    public void setBrowserstackLocal(Boolean browserstackLocal) {
        this.browserstackLocal = browserstackLocal;
    }

    public HashMap<String, Object> getPercyOptions() {
        return percyOptions;
    }

    public void setPercyOptions(HashMap<String, Object> percyOptions) {
        this.percyOptions = percyOptions;
    }

    public Boolean getPercy() {
        return percy;
    }

    public void setPercy(Boolean percy) {
        this.percy = percy;
    }

    public Boolean getPercyAutoEnabled() {
        return percyAutoEnabled;
    }

    public void setPercyAutoEnabled(Boolean percy) {
        this.percyAutoEnabled = percy;
    }

    public String getPercyBuildId() {
        return percyBuildId;
    }

    public void setPercyBuildId(String buildId) {
        this.percyBuildId = buildId;
    }

    public PercyCaptureMode getPercyCaptureMode() {
        return percyCaptureMode;
    }

    public void setPercyCaptureMode(PercyCaptureMode percyCaptureMode) {
        this.percyCaptureMode = percyCaptureMode;
    }

    public HashMap<String, String> getBrowserStackLocalOptions() {
        return this.browserStackLocalOptions;
    }

    public void setBrowserStackLocalOptions(HashMap<String, String> options) {
        this.browserStackLocalOptions = options;
    }

    public Boolean getDebugCapture() {
        return debugCapture;
    }

    /**
     * Stores the inverse, so YAML disableAutoCaptureLogs: true leaves debugCapture false.
     */
    public void setDebugCapture(Boolean disableAutoCaptureLogs) {
        this.debugCapture = !disableAutoCaptureLogs;
    }

    public TestContextOptions getTestContextOptions() {
        return this.testContextOptions;
    }

    public void setAndroidSession(boolean state) {
        this.androidSession = state;
    }

    public boolean getAndroidSession() {
        return this.androidSession;
    }

    public HashMap<String, String> getEspressoSupportDataMap() {
        return this.espressoSupportDataMap;
    }

    /**
     * For an Espresso accessibility session, renames include_tags_in_testing_scope and
     * exclude_tags_in_testing_scope to camelCase inside the stored map. Each renamed value must be
     * a JSON list of strings; e.g. ["a","b"] becomes the list a, b under includeTagsInTestingScope
     * in accessibilityTags. On a parse error the error is logged, accessibilityTags keeps its
     * earlier value, and the renaming already done stays in the map.
     */
    public void setEspressoSupportDataMap(HashMap<String, String> espressoSupportDataMap) {
        this.espressoSupportDataMap = espressoSupportDataMap;
        if (this.isEspressoAppA11ySession()) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                HashMap<String, Object> accessibilityTags = new HashMap<>();
                List<String> requiredKeys = new ArrayList<>();
                if (this.espressoSupportDataMap.containsKey("include_tags_in_testing_scope") && this.espressoSupportDataMap.get("include_tags_in_testing_scope") != "") {
                    requiredKeys.add("includeTagsInTestingScope");
                    this.espressoSupportDataMap.put("includeTagsInTestingScope", this.espressoSupportDataMap.get("include_tags_in_testing_scope"));
                    this.espressoSupportDataMap.remove("include_tags_in_testing_scope");
                }
                if (this.espressoSupportDataMap.containsKey("exclude_tags_in_testing_scope") && this.espressoSupportDataMap.get("exclude_tags_in_testing_scope") != "") {
                    requiredKeys.add("excludeTagsInTestingScope");
                    this.espressoSupportDataMap.put("excludeTagsInTestingScope", this.espressoSupportDataMap.get("exclude_tags_in_testing_scope"));
                    this.espressoSupportDataMap.remove("exclude_tags_in_testing_scope");
                }
                for (String key : requiredKeys) {
                    accessibilityTags.put(key, mapper.readValue(this.espressoSupportDataMap.get(key), new StringListType(this)));
                }
                this.setAccessibilityTags(accessibilityTags);
            } catch (Throwable e) {
                LOGGER.error("Unable to parse include/exclude tags parameters for Espresso App Accessibility Session with error: " + ObservabilityUtilityMethods.getStackTraceAsString(e));
            }
        }
    }

    /**
     * Only the lowercased text "true" counts; a null map or a missing key means false.
     */
    public boolean isEspressoAppA11ySession() {
        if (this.espressoSupportDataMap != null && this.espressoSupportDataMap.containsKey("accessibility")) {
            return Boolean.parseBoolean(espressoSupportDataMap.get("accessibility").toLowerCase());
        }
        return false;
    }

    /**
     * A non-numeric value throws NumberFormatException to the caller; a null map or missing key
     * gives DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT.
     */
    public Integer getEspressoAppA11yPollingTimeout() {
        if (this.espressoSupportDataMap != null && this.espressoSupportDataMap.containsKey("testhub_polling_timeout")) {
            return Integer.parseInt(espressoSupportDataMap.get("testhub_polling_timeout"));
        }
        return Constants.DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT;
    }

    public String getEspressoAppA11yToken() {
        if (this.espressoSupportDataMap != null && this.espressoSupportDataMap.containsKey("testhub_accessibility_token")) {
            return espressoSupportDataMap.get("testhub_accessibility_token");
        }
        return "";
    }

    public String getEspressoAppA11yTerminalHostIP() {
        try {
            if (this.espressoSupportDataMap != null && this.espressoSupportDataMap.containsKey("hostname")) {
                String hostname = espressoSupportDataMap.get("hostname");
                if (hostname.contains("mobile")) {
                    String[] hostnamesplit = hostname.split("-|\\.");
                    hostname = String.join(".", hostnamesplit[1], hostnamesplit[2], hostnamesplit[3], hostnamesplit[4]);
                    // The rewritten value is written back, so later calls start from the dotted
                    // form.
                    espressoSupportDataMap.put("hostname", hostname);
                }
                return hostname;
            }
        } catch (Throwable e) {
            LOGGER.error("Unable to parse the terminal host IP: " + ObservabilityUtilityMethods.getStackTraceAsString(e));
        }
        return "";
    }

    public String getEspressoTestHubJWTToken() {
        if (this.espressoSupportDataMap != null && this.espressoSupportDataMap.containsKey("testhub_jwt")) {
            return espressoSupportDataMap.get("testhub_jwt");
        }
        return "";
    }

    /**
     * False when testContextOptions is null.
     */
    public boolean shouldSkipSessionStatus() {
        return (this.testContextOptions != null && this.testContextOptions.isSkipSessionStatus());
    }

    public void setAppOptions(HashMap<String, String> appOptions) {
        this.appOptions = appOptions;
    }

    public HashMap<String, String> getAppOptions() {
        return this.appOptions;
    }

    public Boolean shouldSkipAppOverride() {
        return this.skipAppOverride;
    }

    public void setSkipAppOverride(Boolean skipAppOverride) {
        this.skipAppOverride = skipAppOverride;
    }

    /**
     * App automate when appOptions holds "app" or skipAppOverride is exactly TRUE.
     */
    public boolean isAppAutomateSession() {
        return (this.appOptions != null && this.appOptions.containsKey("app")) || Boolean.TRUE.equals(this.skipAppOverride);
    }

    /**
     * Returns whether app automate was detected at runtime.
     */
    public boolean isAppAutomateDetectedAtRuntime() {
        return appAutomateDetectedAtRuntime;
    }

    /**
     * Sets whether app automate was detected at runtime.
     */
    public void setAppAutomateDetectedAtRuntime(boolean appAutomateDetectedAtRuntime) {
        this.appAutomateDetectedAtRuntime = appAutomateDetectedAtRuntime;
    }

    public Boolean getUseW3C() {
        return useW3C;
    }

    public void setUseW3C(Boolean useW3C) {
        this.useW3C = useW3C;
    }

    public String getRerunTests(){
        return this.rerunTests;
    }

    public HashMap<String, Object> getCapabilities() {
        return this.capabilities;
    }

    public void setCapabilities(HashMap<String, Object> val) {
        this.capabilities = val;
    }

    public ArrayList<Platform> getPlatforms() {
        return this.platforms;
    }

    public void setPlatforms(ArrayList<Platform> platforms) {
        this.platforms = platforms;
    }

    public ArrayList<Platform> getAdditionalPlatforms() {
        return this.additionalPlatforms;
    }

    public void setAdditionalPlatforms(ArrayList<Platform> platforms) {
        this.additionalPlatforms = platforms;
    }

    public Boolean getReverseDriver() {
        if(this.reverseDriver != null){
            return reverseDriver;
        }
        else{
            return false;
        }
    }

    public void setReverseDriver(Boolean reverseDriver) {
        this.reverseDriver = reverseDriver;
    }

    public String getLogLevel() {
        return this.logLevel;
    }

    public void setLogLevel(String val) {
        this.logLevel = val;
    }

    public String getSeleniumVersion() {
        return this.seleniumVersion;
    }

    public void setSeleniumVersion(String seleniumVersion) {
        this.seleniumVersion = seleniumVersion;
    }

    public String getAppiumVersion() {
        return this.appiumVersion;
    }

    public void setAppiumVersion(String val) {
        this.appiumVersion = val;
    }

    public String getJunit4Version() {
        return this.junit4Version;
    }

    public void setJunit4Version(String garbage) {
        this.junit4Version = garbage;
    }

    public void setEspressoTestRunnerVersion(String espressoTestRunnerVersion) {
        this.espressoTestRunnerVersion = espressoTestRunnerVersion;
    }

    public String getEspressoTestRunnerVersion() {
        return this.espressoTestRunnerVersion;
    }

    public String getJunit5Version() {
        return this.junit5Version;
    }

    public void setJunit5Version(String garbage) {
        this.junit5Version = garbage;
    }

    @JsonIgnore
    public boolean isJunit6() {
        return !UtilityMethods.isNullOrEmpty(this.junit5Version)
            && UtilityMethods.isComparableVersionLarge(this.junit5Version, "6.0.0");
    }

    @JsonIgnore
    public String getJunitFrameworkName() {
        return isJunit6() ? "Junit6" : "Junit5";
    }

    @JsonIgnore
    public String getO11yJunitFrameworkName() {
        return isJunit6() ? "Junit-6" : "Junit-5";
    }

    public HashMap<String, String> getFrameworkVersionMap() {
        return frameworkVersionMap;
    }

    /**
     * Static, so every instance reads the same maps that the static initialiser fills once.
     */
    public static HashMap<String, String> getW3CHashMap() {
        return w3cHashMap;
    }

    public static HashMap<String, String> getJsonWireHashMap() {
        return jsonWireHashMap;
    }

    /**
     * Replaces the shared W3C map for every instance.
     */
    public static void setW3CHashMap(HashMap<String, String> w3cHashMap) {
        BrowserStackConfig.w3cHashMap = w3cHashMap;
    }

    public void setChromeOptionsArgs(List<String> args) {
        this.chromeOptionsArgs = args;
    }

    public List<String> getChromeOptionsArgs() {
        return this.chromeOptionsArgs;
    }

    /**
     * These three maps start empty and stay empty on Android sessions or when loading fails.
     * localOptionsKeyMap translates local option names, looked up by lowercased name, into the
     * keys stored in browserStackLocalOptions.
     */
    private static HashMap<String, String> w3cHashMap = new HashMap<>();
    private static HashMap<String, String> localOptionsKeyMap = new HashMap<>();
    private static HashMap<String, String> jsonWireHashMap = new HashMap<>();
    static {
        try {
            String androidSessionProperty = UtilityMethods.getPropertyFromEnvOrSystem("IS_ANDROID_SESSION");

            // Skipped only when IS_ANDROID_SESSION resolves to exactly "true".
            if (UtilityMethods.isNullOrEmpty(androidSessionProperty) || !androidSessionProperty.equals("true")) {
                InputStreamReader w3CCaps    = loadResourceReader("w3CCaps.json");
                InputStreamReader localOptions = loadResourceReader("localOptions.json");
                InputStreamReader jsonWireCaps = loadResourceReader("jsonWireCaps.json");

                JSONParser parser = new JSONParser();

                JSONObject jsonObject = (JSONObject) parser.parse(w3CCaps);
                // convertValue turns the parsed JSONObject, itself a Map, into a plain HashMap.
                w3cHashMap = new ObjectMapper().convertValue(jsonObject, HashMap.class);

                jsonObject = (JSONObject) parser.parse(localOptions);
                localOptionsKeyMap = new ObjectMapper().convertValue(jsonObject, HashMap.class);

                jsonObject = (JSONObject) parser.parse(jsonWireCaps);
                jsonWireHashMap = new ObjectMapper().convertValue(jsonObject, HashMap.class);
            }
        } catch (Throwable e) {
            LOGGER.error(String.format("Unable to load json maps: %s", UtilityMethods.getStackTraceAsString(e)));
        }
    }

    public Integer getNumberOfParallels() {
        return this.parallelsPerPlatform;
    }

    public void setNumberOfParallels(Integer numberOfParallels) {
        // Stores 0 as null, so "zero" and "unset" look the same to callers of
        // getNumberOfParallels.
        this.parallelsPerPlatform = (numberOfParallels == 0) ? null : numberOfParallels;
    }

    public String getFramework() {
        return this.framework;
    }

    public void setFramework(String framework) {
        // The user-facing alias "junit6" is handled as the internal "junit5" framework.
        final String effectiveFramework;
        if ("junit6".equalsIgnoreCase(framework)) {
            effectiveFramework = "junit5";
            LOGGER.info("framework 'junit6' mapped to internal '{}' (JUnit 6 runs on the junit5 code path)", "junit5");
        } else {
            effectiveFramework = framework;
        }
        this.framework = effectiveFramework;
        // Outside Playwright runs, a framework listed in SUPPORTED_DEFAULT_OBS_FRAMEWORKS, in any
        // case, turns test reporting on both explicitly and effectively; this method never turns
        // it off.
        if (!UtilityMethods.isPlaywright() && Arrays.stream(Constants.SUPPORTED_DEFAULT_OBS_FRAMEWORKS).anyMatch(e -> effectiveFramework.equalsIgnoreCase(e))) {
            this.testObservabilityExplicit = Boolean.TRUE;
            this.testObservability = Boolean.TRUE;
        }
    }
    public String getDetectedFramework() {
        return this.detectedFramework;
    }

    public void setDetectedFramework(String detectedFramework) {
        this.detectedFramework = detectedFramework;
    }

    public HashMap<Integer, HashMap<String, String>> getExceptionDetails() {
        return exceptionDetails;
    }

    /**
     * Assigns the static field, so the new map replaces the shared one for every instance.
     */
    public void setExceptionDetails(HashMap<Integer, HashMap<String, String>> exceptionDetails) {
        this.exceptionDetails = exceptionDetails;
    }



    /**
     * Case-sensitive substring match, so testng, cucumber-testng and selenide-testng match while
     * "TestNG" does not.
     */
    public Boolean enableTestNGListeners() {
        if (getFramework() != null && getFramework().contains("testng")) {
            return true;
        } else {
            return false;
        }
    }

    public TestOrchestrationOptions getTestOrchestrationOptions() {
        return this.testOrchestrationOptions;
    }

    /**
     * Turns an app value into appOptions. A string becomes {app: value}. A LinkedHashMap, the
     * shape YAML yields, must hold one key or exactly path plus custom_id; a map holding supported
     * key K with value V gives app=V and appIdentifier=K, with custom_id copied when present. Any
     * other type, a bad key mix or no supported key logs an error and calls System.exit(0), ending
     * the JVM with status 0.
     */
    @SuppressWarnings("unchecked")
    private static HashMap parseAppOptions(Object app) {
        HashMap<String, String> parsedHashMap = new HashMap<String, String>();
        if (app instanceof String) {
            parsedHashMap.put("app", app.toString());
        } else if (app instanceof LinkedHashMap) {
            HashMap<String, Object> tempHashMap = (new ObjectMapper()).convertValue(app, HashMap.class);
            // Passing cases are one key, or the pair path and custom_id; e.g. {id, path} or any
            // three keys fail. An empty map passes here and fails at the supported-key check
            // below.
            if (tempHashMap.size() > 2 || tempHashMap.size() == 2 && (!tempHashMap.containsKey("path") || !tempHashMap.containsKey("custom_id"))) {
                String keys = Arrays.toString(tempHashMap.keySet().toArray(new String[0]));
                LOGGER.error("keys {} can't co-exist as app values, use any one property from\n{id<string>, path<string>, custom_id<string>, shareable_id<string>}, only \"path\" and \"custom_id\" can co-exist.", keys);
                System.exit(0);
            }
            String[] supportedAppValues = Constants.SUPPORTED_APP_VALUES;
            // The loop stops at the first supported key, so with path and custom_id together the
            // order of SUPPORTED_APP_VALUES decides which value becomes app.
            for (String key : supportedAppValues) {
                if (tempHashMap.containsKey(key)) {
                    parsedHashMap.put("app", (String) tempHashMap.get(key));
                    parsedHashMap.put("appIdentifier", key);
                    break;
                }
            }
            if (!parsedHashMap.containsKey("app")) {
                LOGGER.error("[Invalid app property] supported properties are {id<string>, path<string>, custom_id<string>, shareable_id<string>}.\nFor more details please visit https://www.browserstack.com/docs/app-automate/appium/set-up-tests/specify-app ')");
                System.exit(0);
            }
            String customId = (String) tempHashMap.get("custom_id");
            if (customId != null) {
                parsedHashMap.put("custom_id", customId);
            }
        } else {
            LOGGER.error("[Invalid format] app should be string or an object");
            System.exit(0);
        }
        return parsedHashMap;
    }

    /**
     * Maps the testReporting / testReportingOptions YAML aliases to their testObservability counterparts.
     */
    @SuppressWarnings("unchecked")
    private static void applyTestReportingAliases(Map<String, Object> normalizedYmlOptions) {
        // Copies the aliases onto the canonical names in place. The alias keys stay in the map,
        // and the dispatch branches accept either spelling, so both entries are processed.
        if (normalizedYmlOptions.containsKey("testReporting")) {
            normalizedYmlOptions.put("testObservability", normalizedYmlOptions.get("testReporting"));
        }
        if (normalizedYmlOptions.containsKey("testReportingOptions")) {
            Object val = normalizedYmlOptions.get("testReportingOptions");
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                HashMap<String, Object> config = objectMapper.convertValue(val, new TypeReference<HashMap<String, Object>>() {});
                normalizedYmlOptions.put("testObservabilityOptions", config);
            } catch (Exception e) {
                // A testReportingOptions value that cannot become a map is logged, and no
                // testObservabilityOptions entry is written from it.
                LOGGER.error(String.format("testReportingOptions was ignored due to an error while parsing it. Error: %s", e));
            }
        }
    }

    /**
     * Builds a compact summary of the inputs used to locate the config file.
     */
    private static String buildCliConfigSummary(HashMap<String, String> propertiesFromCLI) {
        // Lists only the inputs that have values, joined with ", ", e.g. "cliConfigPath=cfg.yml,
        // user.dir=/work"; user.dir is always included. browserstack.config wins over
        // browserstackconfigfile, and for BROWSERSTACK_CONFIG_FILE the system property wins over
        // the environment.
        List<String> parts = new ArrayList<>();
        String explicitPath = null;
        if (propertiesFromCLI != null) {
            if (propertiesFromCLI.containsKey("browserstack.config")) {
                explicitPath = propertiesFromCLI.get("browserstack.config");
            } else if (propertiesFromCLI.containsKey("browserstackconfigfile")) {
                explicitPath = propertiesFromCLI.get("browserstackconfigfile");
            }
        }
        if (!UtilityMethods.isNullOrEmpty(explicitPath)) {
            parts.add("cliConfigPath=" + explicitPath);
        }
        String browserstackConfigFile = System.getProperty("BROWSERSTACK_CONFIG_FILE");
        if (UtilityMethods.isNullOrEmpty(browserstackConfigFile)) {
            browserstackConfigFile = System.getenv("BROWSERSTACK_CONFIG_FILE");
        }
        if (!UtilityMethods.isNullOrEmpty(browserstackConfigFile)) {
            parts.add("BROWSERSTACK_CONFIG_FILE=" + browserstackConfigFile);
        }
        parts.add("user.dir=" + JavaProperties.getUserDir());
        String gradleProjectDir = UtilityMethods.getPropertyFromEnvOrSystem("browserstack.gradle.projectDir");
        if (!UtilityMethods.isNullOrEmpty(gradleProjectDir)) {
            parts.add("browserstack.gradle.projectDir=" + gradleProjectDir);
        }
        String gradleWorkerTmpDir = UtilityMethods.getPropertyFromEnvOrSystem("org.gradle.internal.worker.tmpdir");
        if (!UtilityMethods.isNullOrEmpty(gradleWorkerTmpDir)) {
            parts.add("org.gradle.internal.worker.tmpdir=" + gradleWorkerTmpDir);
        }
        return String.join(", ", parts);
    }

    /**
     * Fills an instance in fixed stages: it locates and parses the YAML file, detects the
     * framework and normalises keys, then sends each key to a setter. Environment variables and
     * then CLI properties follow, so the CLI wins where both set a value. The build identifier,
     * local identifier, accessibility platform check and Gradle config come last because they
     * depend on the merged values.
     */
    @SuppressWarnings("unchecked")
    private static void loadBrowserStackYml(BrowserStackConfig instance) {

        YamlConfigLoader loader = YamlConfigLoader.getInstance();

        HashMap<String, String> propertiesFromCLI = YamlConfigLoader.getPropertiesFromCLI();
        // Only the option names are logged, since values may hold credentials
        LOGGER.debug("Cli Config passed - {}", propertiesFromCLI != null ? propertiesFromCLI.keySet() : null);

        File yamlFile = loader.getBrowserStackYmlFile(propertiesFromCLI);

        // Fails fast with a summary of where it looked; the exception propagates out of
        // getInstance and getNonSingletonInstance.
        if (yamlFile == null || !yamlFile.exists()) {
            String configSummary = buildCliConfigSummary(propertiesFromCLI);
            String message = String.format(
                    "[Invalid Path] Config file does not exist. Checked explicit config paths and parent directories derived from: %s. Please include a browserstack.yml/browserstack.yaml file containing configuration for tests.",
                    configSummary
            );
            LOGGER.error(message);
            throw new RuntimeException(message);
        }

        Map<String, Object> parsedMap = loader.convertYamlFileToMap(yamlFile, new HashMap<>());

        // Collects every capability that no dedicated branch consumes; after the loop it becomes
        // the instance's capabilities map.
        HashMap<String, Object> accessibilityCapabilities = new HashMap<String, Object>();
        // Set before the loop so that a YAML useW3C: false can still change it.
        instance.setUseW3C(true);

        String testngVersion = FrameworkDetectionUtils.getTestngVersion();

        String cucumberVersion = FrameworkDetectionUtils.getCucumberVersion();

        // Both TestNG and Cucumber on the classpath mean cucumber-testng; setFramework may turn
        // reporting on as a side effect before the YAML framework key is even read.
        if (testngVersion != null && !testngVersion.isEmpty() && cucumberVersion != null && !cucumberVersion.isEmpty()) {
            instance.setFramework("cucumber-testng");
            instance.setTestNGVersion(testngVersion);
            instance.setCucumberVersion(cucumberVersion);
            instance.getFrameworkVersionMap().put("testng", testngVersion);
            instance.getFrameworkVersionMap().put("cucumber", cucumberVersion);

            // Detect Courgette-JVM as parallel runner if present on classpath
            String classPath;
            try {
                // A classpath read failure is rethrown unchecked and aborts the whole load.
                classPath = JavaProperties.getClassPath();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Courgette-JVM is only recorded in frameworkVersionMap; the framework stays
            // cucumber-testng.
            if (classPath != null && classPath.contains("courgette-jvm")) {
                String courgetteVersion;
                try {
                    courgetteVersion = UtilityMethods.getJarVersion(classPath, "courgette-jvm");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                if (courgetteVersion != null && !courgetteVersion.isEmpty()) {
                    instance.getFrameworkVersionMap().put("courgette", courgetteVersion);
                    LOGGER.info("Detected Courgette-JVM {} as parallel runner for Cucumber-TestNG", courgetteVersion);
                } else {
                    LOGGER.debug("Courgette-JVM detected but version could not be determined");
                }
            }
            
            LOGGER.info("Detected Framework {}",instance.getFramework());

        } else {
            // Without TestNG the fallback is java-generic; a YAML framework key visited later can
            // replace either choice.
            if (testngVersion != null && !testngVersion.isEmpty()) {
                instance.setFramework("testng");
                instance.setTestNGVersion(testngVersion);
                instance.getFrameworkVersionMap().put("testng", testngVersion);
                LOGGER.info("Detected Framework {}", instance.getFramework());
            } else {
                instance.setFramework("java-generic");
            }
        }
        // Lambdas cannot reassign locals, so the flag lives in an AtomicBoolean; only the first of
        // httpProxy and httpsProxy to be visited sets up the proxies, and it handles both.
        AtomicBoolean httpProxyEnabled = new AtomicBoolean(false);
        Map<String, Object> ymlOptions = normalizeCapabilityKeys(parsedMap);

        // Map testReporting and testReportingOptions to their testObservability counterparts
        applyTestReportingAliases(ymlOptions);

        // Branches are tested top to bottom and the first match wins, so keys matched by substring
        // (buildIdentifier, CUSTOM_TAG) reach those branches only when no earlier exact branch
        // took them. HashMap iteration order is not fixed, so branches that depend on another key
        // read it from ymlOptions rather than from the instance. A return inside this lambda only
        // moves on to the next key.
        ymlOptions.entrySet().forEach((entry) -> {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key.equalsIgnoreCase("userName") || key.equalsIgnoreCase("browserstack.user")) {
                instance.setUserName(String.valueOf(value));
            } else if (key.equalsIgnoreCase("accessKey") || key.equalsIgnoreCase("browserstack.key")) {
                instance.setAccessKey(String.valueOf(value));
            } else if (key.equalsIgnoreCase("app")) {
                instance.setAppOptions(parseAppOptions(value));
            } else if (key.equalsIgnoreCase("skipAppOverride")) {
                instance.setSkipAppOverride((Boolean) value);
            } else if (key.equalsIgnoreCase("disableAutoCaptureLogs")) {
                instance.setDebugCapture((Boolean) value);
            } else if (key.equalsIgnoreCase("percy")) {
                instance.setPercy((Boolean) value);
            } else if (key.equalsIgnoreCase("percyCaptureMode")) {
                instance.setPercyCaptureMode(PercyCaptureMode.fromString(String.valueOf(value)));
            } else if (key.equalsIgnoreCase("percyOptions")) {
                // Reads percy from the file itself, so the order in which percy and percyOptions
                // are visited does not matter.
                Boolean percy = UtilityMethods.castNullToBoolean((Boolean) ymlOptions.get("percy"));
                if (percy) {
                    instance.setPercyOptions((HashMap<String, Object>) value);
                }
            } else if (key.equalsIgnoreCase("browserstackLocal") || key.equalsIgnoreCase("local")) {
                instance.setBrowserstackLocal((Boolean)value);
            } else if (key.equalsIgnoreCase("browserStackLocalOptions") || key.equalsIgnoreCase("localOptions")) {
                // The options are kept only if browserstackLocal or local is true in the file;
                // otherwise the key is read and dropped.
                Boolean browserstackLocal = UtilityMethods.castNullToBoolean((Boolean) ymlOptions.get("browserstackLocal"));
                Boolean local = UtilityMethods.castNullToBoolean((Boolean) ymlOptions.get("local"));
                if (browserstackLocal || local) {
                    HashMap<String, String> browserStackLocalOptions = new HashMap<>();
                    // YAML may give the options as a list of maps or as one map; both are
                    // flattened into one string map, later entries replacing earlier ones with the
                    // same key. Any other shape leaves an empty map.
                    if (value instanceof ArrayList) {
                        ArrayList<HashMap<String,String>> returnedValue;
                        returnedValue = (ArrayList<HashMap<String,String>>) value;
                        returnedValue.forEach(map -> {
                            map.forEach((localOption, localOptionValue)-> {
                                // Two lookups: the lowercased name is mapped or kept as written,
                                // then the result is mapped again or kept. A name whose mapping is
                                // itself a key of localOptionsKeyMap is thus translated twice, and
                                // a name absent from the map is stored as written.
                                String initialKey = localOptionsKeyMap.getOrDefault(localOption.toLowerCase(), localOption);
                                String convertedKey = localOptionsKeyMap.getOrDefault(initialKey, initialKey );
                                browserStackLocalOptions.put(convertedKey, String.valueOf(localOptionValue));

                            });
                        });
                    } else if (value instanceof LinkedHashMap) {
                        HashMap<String,Object> returnedValue;
                        returnedValue = (new ObjectMapper()).convertValue(value, HashMap.class);
                        returnedValue.forEach((localOption, localOptionValue)-> {
                            String initialKey = localOptionsKeyMap.getOrDefault(localOption.toLowerCase(), localOption);
                            String convertedKey = localOptionsKeyMap.getOrDefault(initialKey, initialKey );
                            browserStackLocalOptions.put(convertedKey, String.valueOf(localOptionValue));

                        });
                    }
                    instance.setBrowserStackLocalOptions(browserStackLocalOptions);
                }
            } else if (key.equalsIgnoreCase("useW3C") && !(Boolean) value) {
                Boolean turboScale = UtilityMethods.castNullToBoolean((Boolean) ymlOptions.get("turboScale"));
                instance.setUseW3C(turboScale);
            } else if(key.equalsIgnoreCase("platforms")){
                ArrayList<Platform> platformObjects = new ArrayList<>();
                ArrayList<HashMap<String,Object>> platformList = (ArrayList<HashMap<String, Object>>) value;
                platformList.forEach(objects -> {
                    Platform current = new Platform();
                    HashMap<String, Object> capabilities = new HashMap<String, Object>();
                    HashMap<String, Object> platformCapabilities = new HashMap<String, Object>();

                    objects.forEach((capability, val) -> {
                        if (capability.equalsIgnoreCase("os")) {
                            current.setOs(String.valueOf(val));
                            platformCapabilities.put("os", val);
                        } else if (capability.equalsIgnoreCase("os_version") || capability.equalsIgnoreCase("osVersion")) {
                            current.setOsVersion(String.valueOf(val));
                            platformCapabilities.put("osVersion", val);
                        } else if (capability.equalsIgnoreCase("browser") || capability.equalsIgnoreCase("browserName")) {
                            current.setBrowser(String.valueOf(val));
                            platformCapabilities.put("browserName", val);
                        } else if(capability.equalsIgnoreCase("browser_version") || capability.equalsIgnoreCase("browserVersion")){
                            current.setBrowserVersion(String.valueOf(val));
                            platformCapabilities.put("browserVersion", val);
                        } else if(capability.equalsIgnoreCase("device") || capability.equalsIgnoreCase("deviceName")){
                            current.setDevice(String.valueOf(val));
                            capabilities.put(capability, val);
                            platformCapabilities.put("deviceName", val);
                        } else if(capability.equalsIgnoreCase("platform") || capability.equalsIgnoreCase("platformName")){
                            platformCapabilities.put("platformName", val);
                            capabilities.put(capability,val);
                        } else if(capability.equalsIgnoreCase("platform_version") || capability.equalsIgnoreCase("platformVersion")){
                            platformCapabilities.put("platformVersion", val);
                            capabilities.put(capability,val);
                        } else if (capability.equalsIgnoreCase("customVariables")) {
                            // The value must be a map; a failed cast is logged and customVariables
                            // are skipped for that platform.
                            try {
                                HashMap<String,String> customVariables = (HashMap<String, String>) val;
                                platformCapabilities.put("customVariables", customVariables);
                                current.setCustomVariables(customVariables);
                            } catch (Throwable err) {
                                LOGGER.warn(String.format("customVariables was ignored due to an error while parsing it. Error: %s", err));
                            }
                        } else if (capability.equalsIgnoreCase("accessibility")) {
                            // A per-platform accessibility key marks accessibility as present and,
                            // when true, resets accessibilityOptions to a new empty map; unlike
                            // additionalPlatforms it leaves the session flag alone.
                            instance.setAccessibilityPresentInYml(true);
                            if (Boolean.parseBoolean(String.valueOf(val))) {
                                HashMap<String, Object> accessibilityconfig = new HashMap<String, Object>();
                                instance.setAccessibilityConfiguration(accessibilityconfig);
                                accessibilityCapabilities.put("accessibilityOptions", accessibilityconfig);
                            }
                            capabilities.put(capability, val);
                        } else {
                            capabilities.put(capability, val);
                        }
                    });
                    // setPlatformString runs only after every entry of this platform has been
                    // applied to current.
                    current.setCapabilities(capabilities);
                    current.setPlatformString();
                    current.setPlatformCaps(platformCapabilities);
                    platformObjects.add(current);
                });
                instance.setPlatforms(platformObjects);
            } else if(key.equalsIgnoreCase("additionalPlatforms")){
                // Same handling as platforms, except that customVariables go into capabilities as
                // written, and accessibility or accessibilityOptions also set the session-wide
                // accessibility flag from the value.
                ArrayList<Platform> platformObjects = new ArrayList<>();
                ArrayList<HashMap<String,Object>> platformList = (ArrayList<HashMap<String, Object>>) value;
                platformList.forEach(objects -> {
                    Platform current = new Platform();
                    HashMap<String, Object> capabilities = new HashMap<String, Object>();
                    HashMap<String, Object> platformCapabilities = new HashMap<String, Object>();

                    objects.forEach((capability, val) -> {
                        if (capability.equalsIgnoreCase("os")) {
                            current.setOs(String.valueOf(val));
                            platformCapabilities.put("os", val);
                        } else if (capability.equalsIgnoreCase("os_version") || capability.equalsIgnoreCase("osVersion")) {
                            current.setOsVersion(String.valueOf(val));
                            platformCapabilities.put("osVersion", val);
                        } else if (capability.equalsIgnoreCase("browser") || capability.equalsIgnoreCase("browserName")) {
                            current.setBrowser(String.valueOf(val));
                            platformCapabilities.put("browserName", val);
                        } else if(capability.equalsIgnoreCase("browser_version") || capability.equalsIgnoreCase("browserVersion")){
                            current.setBrowserVersion(String.valueOf(val));
                            platformCapabilities.put("browserVersion", val);
                        } else if(capability.equalsIgnoreCase("device") || capability.equalsIgnoreCase("deviceName")){
                            current.setDevice(String.valueOf(val));
                            capabilities.put(capability, val);
                            platformCapabilities.put("deviceName", val);
                        } else if(capability.equalsIgnoreCase("platform") || capability.equalsIgnoreCase("platformName")){
                            platformCapabilities.put("platformName", val);
                            capabilities.put(capability,val);
                        } else if(capability.equalsIgnoreCase("platform_version") || capability.equalsIgnoreCase("platformVersion")){
                            platformCapabilities.put("platformVersion", val);
                            capabilities.put(capability,val);
                        } else if (capability.equalsIgnoreCase("customVariables")) {
                            capabilities.put(capability,val);
                        } else if (capability.equalsIgnoreCase("accessibilityOptions") || capability.equalsIgnoreCase("accessibility")) {
                            instance.setAccessibilityPresentInYml(true);
                            instance.setAccessibility((Boolean)val);
                            if (Boolean.parseBoolean(String.valueOf(val))) {
                                HashMap<String, Object> accessibilityconfig = new HashMap<String, Object>();
                                instance.setAccessibilityConfiguration(accessibilityconfig);
                                accessibilityCapabilities.put("accessibilityOptions", accessibilityconfig);
                            }
                            capabilities.put(capability,val);
                        } else {
                            capabilities.put(capability,val);
                        }
                    });
                    current.setCapabilities(capabilities);
                    current.setPlatformString();
                    current.setPlatformCaps(platformCapabilities);
                    platformObjects.add(current);
                });
                instance.setAdditionalPlatforms(platformObjects);
            } else if (key.equalsIgnoreCase("reverseDriver")) {
                instance.setReverseDriver((Boolean)value);
            } else if (key.equalsIgnoreCase("httpsProxy")) {
                // If the other proxy key was visited first, it already configured this one too.
                if (httpProxyEnabled.get()) return;
                // Whichever key comes first, the HTTPS proxy is set before the HTTP one; with both
                // present, proxySettings keeps the HTTPS settings, because setProxy does not let
                // an HTTP result replace stored HTTPS settings.
                setProxy(value.toString(), "HTTPS_PROXY");
                UtilityMethods.getValueIfExists(parsedMap, "httpProxy")
                        .ifPresent(value1 -> setProxy(value1.toString(), "HTTP_PROXY"));
                httpProxyEnabled.set(true);
            } else if (key.equalsIgnoreCase("httpProxy")) {
                if (httpProxyEnabled.get()) return;
                UtilityMethods.getValueIfExists(parsedMap, "httpsProxy")
                        .ifPresent(value1 -> setProxy(value1.toString(), "HTTPS_PROXY"));
                setProxy(value.toString(), "HTTP_PROXY");
                httpProxyEnabled.set(true);
            } else if(key.equalsIgnoreCase("logLevel")){
                instance.setLogLevel(String.valueOf(value));
            } else if(key.equalsIgnoreCase("staticWebDriver")){
                // The default is already true, so this branch only ever passes false to the
                // setter.
                if(value.toString() == "false"){
                    instance.setStaticWebDriver(false);
                }
            } else if(key.equalsIgnoreCase("autoDetectFramework")){
                if(value.toString() == "false"){
                    instance.setAutoDetectFramework(false);
                }
            } else if(key.equalsIgnoreCase("parallelsPerPlatform")){
                // Parses the string form, so 4 and "4" both work; 0 is stored as null.
                instance.setNumberOfParallels(Integer.valueOf(value.toString()));
            } else if(key.equalsIgnoreCase("framework")){
                // Warns when the YAML value does not contain the detected name but does contain a
                // name from SUPPORTED_FRAMEWORKS; e.g. detected testng with YAML junit5 warns if
                // junit5 is in that list. The YAML value still replaces the detected one.
                if (!value.toString().toLowerCase().contains(instance.getFramework()) && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).anyMatch(x -> value.toString().contains(x))) {
                    LOGGER.warn("Framework Detected Mismatch, Framework Detected - {} but Framework provided in browserstack.yml - {}",  instance.getFramework(), value);
                }
                // A bare "junit", in any case, is stored as junit5.
                if(String.valueOf(value).equalsIgnoreCase("junit")) {
                    instance.setFramework("junit5");
                    return;
                }
                instance.setFramework(String.valueOf(value));
            } else if (key.contains("buildIdentifier")){
                    instance.setBuildIdentifier(String.valueOf(value));
            } else if (key.equalsIgnoreCase("accessibility")) {
                // The raw value is also copied into capabilities; a true value gives
                // accessibilityOptions a new empty map and puts that same map into capabilities.
                instance.setAccessibilityPresentInYml(true);
                instance.setAccessibility(Boolean.parseBoolean(String.valueOf(value)));
                accessibilityCapabilities.put(key, value);
                if (Boolean.parseBoolean(String.valueOf(value))) {
                    HashMap<String, Object> accessibilityconfig = new HashMap<String, Object>();
                    instance.setAccessibilityConfiguration(accessibilityconfig);
                    accessibilityCapabilities.put("accessibilityOptions", accessibilityconfig);
                }
            } else if(key.equalsIgnoreCase("accessibilityOptions")){
                try {
                    // The tag keys are removed from the YAML map itself before it becomes
                    // accessibilityOptions, so the options never carry them. A value that is not a
                    // map makes the cast below throw, which is logged as a warning.
                    if (value != null && value instanceof HashMap) {
                        HashMap<String, Object> accessibilityTags = new HashMap<>();
                        List<String> requiredKeys = Arrays.asList(new String[]{"includeTagsInTestingScope", "excludeTagsInTestingScope"});
                        for (String requiredKey : requiredKeys) {
                            if (((HashMap<String, Object>) value).get(requiredKey) != null) {
                                accessibilityTags.put(requiredKey, ((HashMap<String, Object>) value).get(requiredKey));
                                ((HashMap<String, Object>) value).remove(requiredKey);
                            }
                        }
                        instance.setAccessibilityTags(accessibilityTags);
                    }
                    instance.setAccessibilityConfiguration((HashMap<String, Object>) value);
                    accessibilityCapabilities.put(key, value);
                } catch (Throwable err) {
                    LOGGER.warn(String.format("accessibilityOptions was ignored due to an error while parsing it. Error: %s", err));
                }
            } else if (key.equalsIgnoreCase("testObservability") || key.equalsIgnoreCase("testReporting")) {
                // Reached for testObservability and for testReporting; after aliasing both may
                // carry the same value, so the setter can run twice with it.
                LOGGER.info("Setting value of testReporting as specified in your browserstack.yml to {}", Boolean.parseBoolean(value.toString()));
                instance.setTestOpsSession(Boolean.parseBoolean(value.toString()));
            } else if (key.equalsIgnoreCase("testObservabilityOptions") || key.equalsIgnoreCase("testReportingOptions")) {
                try {
                    // Copies the five accepted keys into a new map and removes them from the YAML
                    // value; all other keys are discarded. A value that is not a map makes each
                    // lookup throw; the inner catch logs each one, leaving an empty options map.
                    HashMap<String, Object> testReportConfig = new HashMap<>();
                    List<String> requiredKeys = Arrays.asList(new String[]{"skipEvents", "batchIntervalTime", "maxSockets", "keepAliveDuration", "testNameObjectDeserialize"});
                    for (String requiredKey : requiredKeys) {
                        try {
                            if (((HashMap<String, Object>) value).get(requiredKey) != null) {
                                testReportConfig.put(requiredKey, ((HashMap<String, Object>) value).get(requiredKey));
                                ((HashMap<String, Object>) value).remove(requiredKey);
                            }
                        } catch (Throwable e) {
                            LogReportingAPI.observabilityDebug("[" + Instant.now().toString() + "][TEST REPORTING AND ANALYTICS" + "] Error occurred in setting testReporting options  " + ObservabilityUtilityMethods.getStackTraceAsString(e) + "\n", false, false);
                        }
                    }
                    instance.setTestObservabilityOptions(testReportConfig);
                } catch (Throwable err) {
                    LOGGER.error(String.format("testReportingOptions was ignored due to an error while parsing it. Error: %s", err));
                }
            } else if (key.equalsIgnoreCase("testManagementOptions")) {
                try {
                    // A value that is not a map is skipped without a message; the return only
                    // moves on to the next key.
                    if (!(value instanceof java.util.Map)) return;
                    HashMap<String, Object> testManagementConfig = new HashMap<>();
                    ((java.util.Map<?, ?>) value).forEach((k, v) -> testManagementConfig.put(String.valueOf(k), v));
                    instance.setTestManagementOptions(testManagementConfig);
                } catch (Throwable err) {
                    LOGGER.warn(String.format("testManagementOptions was ignored due to an error while parsing it. Error: %s", err));
                }
            } else if (key.equalsIgnoreCase("browserstackAutomation")) {
                LOGGER.info("Setting value of browserstackAutomation as specified in your browserstack.yml to {}", Boolean.parseBoolean(value.toString()));
                instance.setAutomateSession(Boolean.parseBoolean(value.toString()));
            } else if (key.equalsIgnoreCase("turboScale")) {
                // Only true takes effect, setting turboScale and useW3C to true; false leaves the
                // defaults.
                if (Boolean.parseBoolean(value.toString())) {
                    LOGGER.info("Setting value of turboScale as specified in your browserstack.yml to {}", Boolean.parseBoolean(value.toString()));
                    instance.setTurboScaleSession(Boolean.parseBoolean(value.toString()));
                    instance.setUseW3C(Boolean.parseBoolean(value.toString()));
                }
            } else if (key.equalsIgnoreCase("turboScaleOptions")) {
                // Applied only when the file's turboScale flag is true, and then merged into the
                // existing map rather than replacing it.
                Boolean turboScale = UtilityMethods.castNullToBoolean((Boolean) ymlOptions.get("turboScale"));
                if (turboScale) {
                    HashMap<String, Object> turboScaleOptions = (HashMap<String, Object>) value;
                    LOGGER.info("Setting turboScaleOptions as specified in your browserstack.yml to {}", turboScaleOptions.toString());
                    instance.updateTurboScaleOptions(turboScaleOptions);
                }
                else {
                 LOGGER.info("Ignoring turboScaleOptions specified in your browserstack.yml since turboScale is set to false.");

                }
            } else if (key.equalsIgnoreCase("buildTags")) {
                // Tags and priority are merged into turboScaleOptions whatever the turboScale flag
                // says.
                HashMap<String, Object> buildTags = new HashMap<>();
                buildTags.put("buildTags", value);
                instance.updateTurboScaleOptions(buildTags);
            } else if (key.equalsIgnoreCase("buildPriority")) {
                HashMap<String, Object> buildPriority = new HashMap<>();
                buildPriority.put("buildPriority", value);
                instance.updateTurboScaleOptions(buildPriority);
            } else if (key.contains("CUSTOM_TAG")) {
                // Keys that contain CUSTOM_TAG but are not CUSTOM_TAG_ plus digits, and empty
                // values, are consumed and dropped; e.g. CUSTOM_TAG_1: smoke is kept, CUSTOM_TAG_A
                // is not.
                if (key.matches("^CUSTOM_TAG_\\d+$") && value.toString().length() > 0) {
                    instance.setObservabilityCustomTag(value.toString());
                }
            } else if (key.equalsIgnoreCase("overrideLoadTesting")) {
                try {
                    instance.setOverrideLoadTesting(Boolean.parseBoolean(String.valueOf(value)));
                } catch (Throwable e) { LOGGER.debug("Unable to parse overrideLoadTesting value: {}", value); }
            } else if (key.equalsIgnoreCase("testContextOptions")) {
                // Only the three known flags are read, each true only for the text "true" in any
                // case; other keys are ignored.
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, Object> testOptions = objectMapper.convertValue(value, Map.class);
                testOptions.entrySet().forEach((option) -> {
                    String optionKey = option.getKey();
                    Object optionValue = option.getValue();
                    if (optionKey.equalsIgnoreCase("skipSessionName")) {
                        instance.testContextOptions.setSkipSessionName(String.valueOf(optionValue).equalsIgnoreCase("true"));
                    } else if (optionKey.equalsIgnoreCase("skipSessionStatus")) {
                        instance.testContextOptions.setSkipSessionStatus(String.valueOf(optionValue).equalsIgnoreCase("true"));
                    } else if (optionKey.equalsIgnoreCase("serenityOverridePlugin")) {
                        instance.testContextOptions.setSerenityOverridePlugin(String.valueOf(optionValue).equalsIgnoreCase("true"));
                    }
                });
            } else if (key.equalsIgnoreCase("testOrchestrationOptions")) {
                try {
                    // Replaces the default object entirely and keeps the raw YAML map as user
                    // config. When the framework does not support test ordering, four ordering
                    // features are switched off; the framework used is whatever detection or an
                    // already visited framework key has set.
                    instance.testOrchestrationOptions = (new ObjectMapper()).convertValue(value, TestOrchestrationOptions.class);
                    instance.getTestOrchestrationOptions().setUserConfig((Map) value);

                    // Turn test reordering off when the framework does not support it.
                    if(instance.getTestOrchestrationOptions().testOrderingEnabled() && instance.getFramework() != null && Arrays.stream(Constants.TEST_ORDERING_SUPPORTED_FRAMEWORKS).noneMatch(x -> instance.getFramework().equalsIgnoreCase(x))) {
                        LOGGER.info("Test Reordering not supported for the given framework: {}", instance.getFramework());
                        instance.getTestOrchestrationOptions().setRunPreviouslyFailedFirst(false);
                        instance.getTestOrchestrationOptions().setRerunPreviouslyFailed(false);
                        instance.getTestOrchestrationOptions().setSkipFlakyandFailed(false);
                        instance.getTestOrchestrationOptions().getRunSmartSelection().setEnabled(false);
                        instance.getTestOrchestrationOptions().setRunSmartSelection(instance.getTestOrchestrationOptions().getRunSmartSelection());
                    }
                } catch (Exception err) {
                    LOGGER.error("Error in processing testOrchestrationOptions: " + err.toString());
                }
            } else if (key.equalsIgnoreCase("logDir")) {
                instance.setLogDir(String.valueOf(value));
            } else if (key.equalsIgnoreCase("proxyCaCertificate")) {
                if (value != null) {
                    // The path is trimmed, and a blank value is ignored.
                    String certPath = String.valueOf(value).trim();
                    if (!certPath.isEmpty()) {
                        instance.setProxyCaCertificate(certPath);
                        LOGGER.debug("Loaded proxyCaCertificate from browserstack.yml: {}", certPath);
                    }
                }
            } else if (Arrays.asList(Constants.MULTI_DRIVER_CAPS).contains(key)) {
                // Multi-driver configuration fields are only logged here.
                LOGGER.debug("Storing multi-driver configuration field for internal use: {} = {}", key, value);
            } else if (key.equalsIgnoreCase("build") || key.equalsIgnoreCase("buildName")) {
                // Kept both as buildNameYml and in capabilities; only the capabilities copy is
                // what environment and CLI overrides later write to.
                instance.setBuildNameYml(String.valueOf(value));
                accessibilityCapabilities.put(key, value);
            } else if (key.equalsIgnoreCase("source")) {
                instance.setArchetypeSource(String.valueOf(value));
                accessibilityCapabilities.put(key, value);
            } else {
                // Everything unmatched goes into capabilities unchanged.
                accessibilityCapabilities.put(key, value);
            }

        });

        // percyAutoEnabled is set only when the file says nothing about percy and the framework is
        // fully supported.
        if (!ymlOptions.containsKey("percy") && Arrays.asList(Constants.FULLY_SUPPORTED_PERCY_FRAMEWORKS).contains(instance.getFramework())) {
            instance.setPercyAutoEnabled(true);
        }
         if(!ymlOptions.containsKey("platforms") && !ymlOptions.containsKey("parallelsPerPlatform")){
            LOGGER.info("Few SDK features were not activated as platforms object was not defined");
        }
        // Set before the overrides because they write buildName and projectName into this map and
        // skip that step when it is null.
        instance.setCapabilities(accessibilityCapabilities);

        // Environment first and CLI second, so a CLI value overrides the environment and both
        // override the YAML file.
        setPropertiesFromEnvVariables(instance);
        applyCliCaps(instance, propertiesFromCLI);

        // The smart selection source is processed only after both override layers have been
        // applied.
        if (instance.getTestOrchestrationOptions() != null && instance.getTestOrchestrationOptions().getRunSmartSelection().getEnabled()) {
            instance.getTestOrchestrationOptions().getRunSmartSelection().processSourceAfterEnvCli();
        }

        HashMap<String, Object> capabilities = instance.getCapabilities();
        // buildName wins over build when both are present; resolution is skipped when neither is.
        if (capabilities != null && (capabilities.get("buildName") != null || capabilities.get("build") != null)) {
            String buildName = capabilities.get("buildName") != null ? capabilities.get("buildName").toString() : capabilities.get("build").toString();
            BrowserStackConfig.resolveBuildIdentifier(instance,buildName);
        }

        HashMap<String,String> localOptions = instance.getBrowserStackLocalOptions();
        // A local identifier is filled in only for local runs that do not skip binary
        // initialisation.
        boolean skipBinaryInit = localOptions != null && UtilityMethods.isTrue(localOptions.get("skipBinaryInitialisation"));
        if (UtilityMethods.castNullToBoolean(instance.getBrowserstackLocal()) && !skipBinaryInit) {
            setRandomLocalIdentifier(instance);
        }

        AccessibilityUtilityMethods.checkAccessibilityPlatform(instance);

        setGradleMConfig(instance);
    }

    //Apply CliCaps to Instance

    private static void applyCliCaps(BrowserStackConfig instance,HashMap<String,String> propertiesFromCLI){
        try{
            for (String key: Constants.CLI_CAPS_TO_CONFIG.keySet()){
                List<String> configKeys = Constants.CLI_CAPS_TO_CONFIG.get(key);
                for (String cliOption : propertiesFromCLI.keySet()){
                    String value = propertiesFromCLI.get(cliOption);
                    if(!UtilityMethods.isNullOrEmpty(value)) {
                        for (String configKey: configKeys){
                            if (configKey.equalsIgnoreCase(cliOption)){
                                try {
                                    instance.setCliCaps(key, value);
                                } catch (Throwable err) {
                                    LOGGER.error(String.format("Error in setting CLI cap %s - %s", key, err));
                                }
                            }
                        }
                    }
                }
            }
        }catch(Throwable err){
            LOGGER.error(String.format("Error in setting CLI caps - %s", err));
        }
    }

    /**
     * Applies environment overrides; a few also fall back to system properties through
     * getPropertyFromEnvOrSystem. Within this method a later check wins over an earlier one that
     * touches the same field.
     */
    private static void setPropertiesFromEnvVariables(BrowserStackConfig instance) {
        Map<String,String> envVariables = System.getenv();
        if (envVariables != null) {
            // BROWSERSTACK_USERNAME wins over BROWSERSTACK_USER_NAME when both exist.
            if (envVariables.containsKey("BROWSERSTACK_USERNAME")) {
                instance.setUserName(envVariables.get("BROWSERSTACK_USERNAME"));
            } else if (envVariables.containsKey("BROWSERSTACK_USER_NAME")) {
                instance.setUserName(envVariables.get("BROWSERSTACK_USER_NAME"));
            }

            if (envVariables.containsKey("BROWSERSTACK_ACCESS_KEY")) {
                instance.setAccessKey(envVariables.get("BROWSERSTACK_ACCESS_KEY"));
            }
            if (instance.getCapabilities() != null) {
                if (envVariables.containsKey("BROWSERSTACK_BUILD_NAME")) {
                    String buildName = envVariables.get("BROWSERSTACK_BUILD_NAME");
                    instance.getCapabilities().put("buildName", buildName);
                    // Marks the identifier with the "null" sentinel so that resolveBuildIdentifier
                    // leaves it alone; a BROWSERSTACK_BUILD_IDENTIFIER checked below replaces the
                    // sentinel.
                    instance.setBuildIdentifier("null");
                }
                if (envVariables.containsKey("BROWSERSTACK_PROJECT_NAME")) {
                    String projectName = envVariables.get("BROWSERSTACK_PROJECT_NAME");
                    instance.getCapabilities().put("projectName", projectName);
                }
            }
            if (envVariables.containsKey("BROWSERSTACK_BUILD_IDENTIFIER")) {
                String buildIdentifier = envVariables.get("BROWSERSTACK_BUILD_IDENTIFIER");
                instance.buildIdentifier = buildIdentifier;
            }
            if (envVariables.containsKey("BROWSERSTACK_PARALLELS_PER_PLATFORM")) {
                // Non-numeric text throws NumberFormatException, which is not caught here and
                // aborts the load; 0 becomes null.
                Integer parallelsPerPlatform = Integer.valueOf(envVariables.get("BROWSERSTACK_PARALLELS_PER_PLATFORM"));
                instance.setNumberOfParallels(parallelsPerPlatform);
            }
            if (envVariables.containsKey("BROWSERSTACK_RERUN_TESTS")) {
                String runTests = envVariables.get("BROWSERSTACK_RERUN_TESTS");
                instance.rerunTests = runTests;
            }
            if (envVariables.containsKey("BROWSERSTACK_APP")) {
                instance.appOptions = parseAppOptions(envVariables.get("BROWSERSTACK_APP"));
            }
            // Checked after BROWSERSTACK_APP, so BROWSERSTACK_APP_ID wins when both are set.
            if (envVariables.containsKey("BROWSERSTACK_APP_ID")) {
                instance.appOptions = parseAppOptions(envVariables.get("BROWSERSTACK_APP_ID"));
            }
            if (envVariables.containsKey("BROWSERSTACK_LOCAL")) {
                instance.setBrowserstackLocal(Boolean.valueOf(envVariables.get("BROWSERSTACK_LOCAL")));
            }
            // With existing options only the environment variable is read; without them, a system
            // property of that name also counts and creates a new options map.
            if (instance.getBrowserStackLocalOptions() != null) {
                if (envVariables.containsKey("BROWSERSTACK_LOCAL_IDENTIFIER")) {
                    instance.getBrowserStackLocalOptions().put("localIdentifier", envVariables.get("BROWSERSTACK_LOCAL_IDENTIFIER"));
                }
            } else {
                String localIdentifier = UtilityMethods.getPropertyFromEnvOrSystem("BROWSERSTACK_LOCAL_IDENTIFIER");
                if (!localIdentifier.isEmpty()) {
                    HashMap<String,String> localOptionsMap = new HashMap<>();
                    localOptionsMap.put("localIdentifier",localIdentifier);
                    instance.setBrowserStackLocalOptions(localOptionsMap);
                }
            }
            // HTTPS is set before HTTP, so a stored HTTPS setting survives the HTTP call.
            if (envVariables.containsKey("HTTPS_PROXY")) {
                setProxy(envVariables.get("HTTPS_PROXY"), "HTTPS_PROXY");
            }
            if (envVariables.containsKey("HTTP_PROXY")) {
                setProxy(envVariables.get("HTTP_PROXY"), "HTTP_PROXY");
            }
            if (envVariables.containsKey("BROWSERSTACK_TEST_OBSERVABILITY")) {
                LOGGER.info("Setting value of testObservability as specified in your environment to {}", Boolean.valueOf(envVariables.get("BROWSERSTACK_TEST_OBSERVABILITY")));
                instance.setTestOpsSession(Boolean.valueOf(envVariables.get("BROWSERSTACK_TEST_OBSERVABILITY")));
            }
            // Checked after BROWSERSTACK_TEST_OBSERVABILITY, so this value wins when both are
            // present.
            if (envVariables.containsKey("BROWSERSTACK_TEST_REPORTING")) {
                instance.setTestOpsSession(Boolean.valueOf(envVariables.get("BROWSERSTACK_TEST_REPORTING")));
            }
            if (envVariables.containsKey("BROWSERSTACK_AUTOMATION")) {
                LOGGER.info("Setting value of browserstackAutomation as specified in your environment to {}", Boolean.valueOf(envVariables.get("BROWSERSTACK_AUTOMATION")));
                instance.setAutomateSession(Boolean.valueOf(envVariables.get("BROWSERSTACK_AUTOMATION")));
            }
            if (envVariables.containsKey("BROWSERSTACK_TURBOSCALE")) {
                instance.setTurboScaleSession(Boolean.valueOf(envVariables.get("BROWSERSTACK_TURBOSCALE")));
            }
            if (envVariables.containsKey("BROWSERSTACK_BUILD_PRIORITY")) {
                HashMap<String, Object> buildPriority = new HashMap<>();
                buildPriority.put("buildPriority", envVariables.get("BROWSERSTACK_BUILD_PRIORITY"));
                instance.updateTurboScaleOptions(buildPriority);
            }
            if (envVariables.containsKey("BROWSERSTACK_BUILD_TAGS")) {
                HashMap<String, Object> buildTags = new HashMap<>();
                // Split on commas without trimming; e.g. "a, b" gives "a" and " b" in a String
                // array.
                buildTags.put("buildTags", envVariables.get("BROWSERSTACK_BUILD_TAGS").split(","));
                instance.updateTurboScaleOptions(buildTags);
            }
            // These flip orchestration flags on the current options object, after any YAML
            // replacement; CLI caps applied afterwards can flip them again.
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_RETRY_FAILURES")) {
                boolean retryTestsOnFailure = Boolean.parseBoolean(envVariables.get("BROWSERSTACK_ORCHESTRATION_RETRY_FAILURES"));
                LOGGER.debug("Setting value of retryTestsOnFailure as specified in your environment to " + String.valueOf(retryTestsOnFailure));
                instance.getTestOrchestrationOptions().getRetryTestsOnFailure().setEnabled(retryTestsOnFailure);
            }
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_ABORT_ON_FAILURES")) {
                boolean abortBuildOnFailure = Boolean.parseBoolean(envVariables.get("BROWSERSTACK_ORCHESTRATION_ABORT_ON_FAILURES"));
                LOGGER.debug("Setting value of abortBuildOnFailure as specified in your environment to " + String.valueOf(abortBuildOnFailure));
                instance.getTestOrchestrationOptions().getAbortBuildOnFailure().setEnabled(abortBuildOnFailure);
            }
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_PRIORITISE_FAILED_TESTS")) {
                boolean runPreviouslyFailedFirst = Boolean.parseBoolean(envVariables.get("BROWSERSTACK_ORCHESTRATION_PRIORITISE_FAILED_TESTS"));
                LOGGER.debug("Setting value of runPreviouslyFailedFirst as specified in your environment to " + String.valueOf(runPreviouslyFailedFirst));
                instance.getTestOrchestrationOptions().setRunPreviouslyFailedFirst(runPreviouslyFailedFirst);
            }
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_RERUN_FAILED_TESTS")) {
                boolean rerunPreviouslyFailed = Boolean.parseBoolean(envVariables.get("BROWSERSTACK_ORCHESTRATION_RERUN_FAILED_TESTS"));
                LOGGER.debug("Setting value of rerunPreviouslyFailed as specified in your environment to " + String.valueOf(rerunPreviouslyFailed));
                instance.getTestOrchestrationOptions().setRerunPreviouslyFailed(rerunPreviouslyFailed);
            }
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_SKIP_FLAKY_AND_FAILED_TESTS")) {
                boolean skipFlakyandFailed = Boolean.parseBoolean(envVariables.get("BROWSERSTACK_ORCHESTRATION_SKIP_FLAKY_AND_FAILED_TESTS"));
                LOGGER.debug("Setting value of skipFlakyandFailed as specified in your environment to " + String.valueOf(skipFlakyandFailed));
                instance.getTestOrchestrationOptions().setSkipFlakyandFailed(skipFlakyandFailed);
            }
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_RUN_SMART_SELECTION")) {
                boolean runSmartSelection = Boolean.parseBoolean(envVariables.get("BROWSERSTACK_ORCHESTRATION_RUN_SMART_SELECTION"));
                LOGGER.debug("[setPropertiesFromEnvVariables] Setting value of runSmartSelection as specified in your environment to " + String.valueOf(runSmartSelection));
                instance.getTestOrchestrationOptions().getRunSmartSelection().setEnabled(runSmartSelection);
            }
            if (envVariables.containsKey("BROWSERSTACK_ORCHESTRATION_SMART_SELECTION_FEATURE_BRANCHES")) {
                String featureBranches = envVariables.get("BROWSERSTACK_ORCHESTRATION_SMART_SELECTION_FEATURE_BRANCHES");
                LOGGER.debug("[setPropertiesFromEnvVariables] Setting value of runSmartSelection feature Branches as specified in your environment to " + String.valueOf(featureBranches));
                instance.getTestOrchestrationOptions().getRunSmartSelection().setFeatureBranchesFromENV(featureBranches);
            }
        }
    }

    /**
     * Splits a proxy auth string on the first colon into user and password,
     * percent-decoding each part.
     */
    private static String[] splitProxyAuth(String auth) {
        // Splits at the first colon only, so a password may contain colons: "a:b:c" gives user "a"
        // and password "b:c". No colon, or a colon at the very end, yields a one-element array
        // holding the user; e.g. "user:" gives ["user"].
        int idx = auth.indexOf(':');
        if (idx == -1 || idx == auth.length() - 1) {
            String username = idx == -1 ? auth : auth.substring(0, idx);
            return new String[]{decodePercentEncoded(username)};
        }
        return new String[]{decodePercentEncoded(auth.substring(0, idx)), decodePercentEncoded(auth.substring(idx + 1))};
    }

    /**
     * Decodes %XX escapes as UTF-8 bytes; other characters are kept as they are.
     */
    private static String decodePercentEncoded(String value) {
        // Returns the input unchanged when it has no '%'. A '%' counts only when two hex digits
        // follow; e.g. "a%2Fb" gives "a/b", while "%zz" and a trailing "%4" stay as they are.
        // Decoded bytes are gathered and read back as UTF-8, so "%C3%A9" forms one character.
        if (value != null && value.indexOf('%') != -1) {
            ByteArrayOutputStream decoded = new ByteArrayOutputStream(value.length());
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch == '%' && i + 2 < value.length()) {
                    int high = Character.digit(value.charAt(i + 1), 16);
                    int low = Character.digit(value.charAt(i + 2), 16);
                    if (high != -1 && low != -1) {
                        decoded.write((high << 4) + low);
                        i += 2;
                        continue;
                    }
                }
                try {
                    // Plain characters are written as their own UTF-8 bytes so they can share the
                    // byte buffer with decoded escapes.
                    byte[] charBytes = String.valueOf(ch).getBytes("UTF-8");
                    decoded.write(charBytes, 0, charBytes.length);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required of every Java platform, so these fallbacks return
                    // the input only if that lookup ever fails.
                    return value;
                }
            }
            try {
                return new String(decoded.toByteArray(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return value;
            }
        }
        return value;
    }

    @Measured(event = Events.SDK_PROXY_SETUP, stage = Stage.START)
    private static void setProxy(String proxyUrl, String proxyType) {
        try {
            HashMap<String, Object> settings = new HashMap<>();
            if (proxyUrl != null && proxyUrl.contains(".pac")) {
                Proxy proxy = resolvePacProxy(proxyUrl, UtilityMethods.getHubUrl());
                // A DIRECT result or a failed resolution leaves settings and properties unchanged.
                if (proxy == null || proxy.address() == null || proxy.address().toString().isEmpty()) {
                    return;
                }
                settings.put("isPacProxy", Boolean.TRUE);
                settings.put("pacProxyType", proxy.type().toString());
                settings.put("pacProxyAddress", proxy.address().toString());
                // Only HTTP results from a PAC file write JVM properties, for both schemes at
                // once; SOCKS results are only recorded, without a proxyType.
                if (proxy.type() == Proxy.Type.HTTP || proxy.type() == Proxy.Type.SOCKS) {
                    String[] addressParts = proxy.address().toString().split("@");
                    String[] hostAndPort = addressParts[addressParts.length - 1].split(":");
                    String host = hostAndPort[0];
                    String port = hostAndPort[1];
                    if (proxy.type() == Proxy.Type.HTTP) {
                        System.getProperties().put("http.proxyHost", host);
                        System.getProperties().put("http.proxyPort", port);
                        System.getProperties().put("https.proxyHost", host);
                        System.getProperties().put("https.proxyPort", port);
                        settings.put("proxyType", "https");
                    }
                    settings.put("proxyHost", host);
                    settings.put("proxyPort", port);
                    // Everything before the last '@' is joined back, so credentials containing '@'
                    // survive: "a@b@host:1" gives auth "a@b".
                    String auth = String.join("@", ArrayUtils.remove(addressParts, addressParts.length - 1));
                    if (!UtilityMethods.isNullOrEmpty(auth)) {
                        String[] credentials = splitProxyAuth(auth);
                        String user = credentials[0];
                        if (proxy.type() == Proxy.Type.HTTP) {
                            System.getProperties().put("http.proxyUser", user);
                            System.getProperties().put("https.proxyUser", user);
                        }
                        settings.put("proxyUser", user);
                        if (credentials.length > 1) {
                            String password = credentials[1];
                            if (proxy.type() == Proxy.Type.HTTP) {
                                System.getProperties().put("http.proxyPassword", password);
                                System.getProperties().put("https.proxyPassword", password);
                            }
                            settings.put("proxyPassword", password);
                        }
                    }
                }
            } else if (proxyUrl != null) {
                String[] schemeParts = proxyUrl.split("://");
                String[] addressParts = schemeParts[1].split("@");
                String[] hostAndPort = addressParts[addressParts.length - 1].split(":");
                String host = hostAndPort[0];
                String port = hostAndPort[1];
                String scheme = Objects.equals("HTTPS_PROXY", proxyType) ? "https" : "http";
                String otherScheme = scheme.equals("http") ? "https" : "http";
                // The proxy is also applied to the other scheme when that one has no proxy host yet
                boolean otherSchemeUnset = UtilityMethods.getPropertyFromEnvOrSystem(otherScheme + ".proxyHost").isEmpty();
                System.getProperties().put(scheme + ".proxyHost", host);
                System.getProperties().put(scheme + ".proxyPort", port);
                if (otherSchemeUnset) {
                    System.getProperties().put(otherScheme + ".proxyHost", host);
                    System.getProperties().put(otherScheme + ".proxyPort", port);
                }
                settings.put("proxyHost", host);
                settings.put("proxyPort", port);
                settings.put("proxyType", scheme);
                // As in the PAC branch, the credentials are everything before the last '@'.
                String auth = String.join("@", ArrayUtils.remove(addressParts, addressParts.length - 1));
                if (!UtilityMethods.isNullOrEmpty(auth)) {
                    String[] credentials = splitProxyAuth(auth);
                    String user = credentials[0];
                    System.getProperties().put(scheme + ".proxyUser", user);
                    if (otherSchemeUnset) {
                        System.getProperties().put(otherScheme + ".proxyUser", user);
                    }
                    settings.put("proxyUser", user);
                    if (credentials.length > 1) {
                        String password = credentials[1];
                        System.getProperties().put(scheme + ".proxyPassword", password);
                        if (otherSchemeUnset) {
                            System.getProperties().put(otherScheme + ".proxyPassword", password);
                        }
                        settings.put("proxyPassword", password);
                    }
                }
            }
            // An already stored HTTPS proxy is not replaced by an HTTP one
            boolean httpsProxyStored = proxySettings != null && proxySettings.getOrDefault("proxyType", "").equals("https");
            if (httpsProxyStored && settings.getOrDefault("proxyType", "").equals("http")) {
                return;
            }
            setProxySettings(settings);
        } catch (Throwable e) {
            LOGGER.error(String.format("Error setting proxy settings : %s", e));
        }
    }

    /**
     * Instance getter for the static field, so every instance serialises the same settings.
     */
    @JsonGetter("proxySettings")
    public HashMap<String, Object> getProxySettings() {
        return proxySettings;
    }

    @Measured(event = Events.SDK_PROXY_SETUP, stage = Stage.STOP)
    public static void setProxySettings(HashMap<String, Object> proxySettings) {
        BrowserStackConfig.proxySettings = proxySettings;
    }

    /**
     * Given a PAC file path, this method fetches the proxy details from the PAC file and returns a Proxy object.
     * @param pacFilePath PAC file path
     * @param targetURI target URI for which the proxy details are to be fetched
     * @return Proxy object containing the proxy details
     */

    private static Proxy resolvePacProxy(String pacFilePath, String targetURI) {
        // Chooses the PAC source by prefix: http:, https: and ftp: are fetched as URLs, and
        // anything else is a local file turned into a file URL. Any exception is logged and gives
        // null.
        try {
            UrlPacScriptSource pacScriptSource;
            if (pacFilePath.substring(0, 5).equalsIgnoreCase("http:") ||
                pacFilePath.substring(0, 6).equalsIgnoreCase("https:") ||
                pacFilePath.substring(0, 4).equalsIgnoreCase("ftp:")) {
                pacScriptSource = new UrlPacScriptSource(pacFilePath);
            } else {
                File file = new File(pacFilePath);
                if (!file.exists()) {
                    LOGGER.error(String.format("Error occured which fetching proxy details from pac file: %s", pacFilePath));
                    return null;
                }
                // The file URL is built from the absolute path and passed through URI and back
                // before the script source receives it.
                URL pac = new URL("file:" + file.getAbsolutePath());
                pacScriptSource = new UrlPacScriptSource(pac.toURI().toURL().toString());
            }
            PacProxySelector pacProxySelector = new PacProxySelector(pacScriptSource);
            // Installs the PAC selector as the JVM default ProxySelector before selecting, so that
            // side effect stays even when the result below is unusable.
            ProxySelector.setDefault(pacProxySelector);
            // Returns the first candidate for the target, which may be DIRECT; setProxy treats a
            // DIRECT or empty address as "no proxy".
            Proxy proxy = pacProxySelector.select(new URI(targetURI)).get(0);
            if (proxy == null || proxy.address() == null || proxy.address().toString().isEmpty()) {
                if (proxy != null && proxy.type() == Proxy.Type.DIRECT) {
                    LOGGER.info("Not setting proxy details from pac file due to DIRECT type: {}", pacFilePath);
                } else {
                    LOGGER.error("Error occured which fetching proxy details from pac file: {}", pacFilePath);
                }
            }
            return proxy;
        } catch (Throwable e) {
            LOGGER.error("Error occured which fetching proxy details from pac file: {}", UtilityMethods.getStackTraceAsString(e));
            return null;
        }
    }

    public JsonNode toJson() {
        // Serialises only the members made visible by the annotations on the class declaration.
        ObjectMapper objectMapper=new ObjectMapper();
        JsonNode json =objectMapper.valueToTree(this);
        return json;
    }

    public boolean isBrowserstackRerun() {
        return this.browserstackRerun;
    }

    public void setBrowserstackRerun() {
        // Only ever turns the flag on; a later call without the variable keeps it true.
        String bstackRerun = System.getenv("BROWSERSTACK_RERUN");
        if(!UtilityMethods.isNullOrEmpty(bstackRerun) && bstackRerun.equalsIgnoreCase("true")) {
            this.browserstackRerun = true;
        }
    }

    public void setNonBStackA11yChromeOptions(JSONObject nonBStackA11yChromeOptions) {
        this.nonBStackA11yChromeOptions = nonBStackA11yChromeOptions;
    }

    public JSONObject getNonBStackA11yChromeOptions() {
        return this.nonBStackA11yChromeOptions;
    }

    public void setAccessibilityPresentInYml(boolean accessibilityPresentInYml) {
        this.accessibilityPresentInYml = accessibilityPresentInYml;
    }

    public boolean isAccessibilityPresentInYml() {
        return this.accessibilityPresentInYml;
    }

    public Boolean getOverrideLoadTesting() {
        return this.overrideLoadTesting;
    }

    public void setOverrideLoadTesting(Boolean overrideLoadTesting) {
        this.overrideLoadTesting = overrideLoadTesting;
    }

    /**
     * Tri-state: null when the YAML file never mentioned accessibility, otherwise the effective
     * setting, which includes the system property and Espresso cases.
     */
    public Boolean getAccessibilityValueForProductMap() {
        if (isAccessibilityPresentInYml()) {
            return isAccessibilityEnabled();
        }
        return null;
    }

    /**
     * Needs capabilities to be set already; writes the current flag and puts the options map
     * itself, not a copy, into capabilities.
     */
    public void addAccessibilityCapsInCapabilities() {
        this.capabilities.put("accessibility", this.accessibility);
        this.capabilities.put("accessibilityOptions", this.accessibilityOptions);
    }

    /**
     * Joins day, month text, hour and minute with the hostname and four random letters or digits,
     * separated by underscores. The pattern pads the day but not the hour or minute, so 9:05 gives
     * "95". The replacement class holds the range '+' to '/' (that is + , - . /) and '=', each
     * turned into '_'.
     */
    private static String generateLocalIdentifier() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd_LLL_Hm");
        LocalDateTime now = LocalDateTime.now();
        String currentTime = formatter.format(now);
        String hostname = UtilityMethods.getHostName();
        String randomString = RandomStringUtils.random(4, true, true);
        String localIdentifier = String.format("%s_%s_%s", currentTime, hostname, randomString);
        localIdentifier = localIdentifier.replaceAll("[+-/=]", "_");
        return localIdentifier;
    }

    /**
     * An identifier already in the options is kept; otherwise a localIdentifier environment or
     * system value is used, and only without it is one generated.
     */
    private static void setRandomLocalIdentifier(BrowserStackConfig instance) {
        String envLocalIdentifier = UtilityMethods.getPropertyFromEnvOrSystem("localIdentifier");
        if (instance.getBrowserStackLocalOptions() != null) {
            if (!instance.getBrowserStackLocalOptions().containsKey("localIdentifier")) {
                String localIdentifier = envLocalIdentifier.isEmpty() ? generateLocalIdentifier() : envLocalIdentifier;
                instance.getBrowserStackLocalOptions().put("localIdentifier", localIdentifier);
            }
        } else {
            HashMap<String, String> localIdentifierMap = new HashMap<>();
            String localIdentifier = envLocalIdentifier.isEmpty() ? generateLocalIdentifier() : envLocalIdentifier;
            localIdentifierMap.put("localIdentifier", localIdentifier);
            instance.setBrowserStackLocalOptions(localIdentifierMap);
        }
    }


    /**
     * Returns early for the "null" sentinel, in any case, or when a buildIdentifier environment or
     * system value exists, taken verbatim without placeholder expansion. An unset identifier
     * defaults to "#${BUILD_NUMBER}". ${DATE_TIME} is filled first; ${BUILD_NUMBER} becomes "CI "
     * plus the CI build number, or else the next counter from the cache file. E.g. no CI and a
     * cached 4 for this build name gives "#5"; with neither value the placeholder stays.
     */
    private static void resolveBuildIdentifier(BrowserStackConfig instance, String buildName) {
        JSONObject ciInfo = UtilityMethods.getCiInfo();
        String buildIdentifier = null;
        String buildNumber = null;
        String envBuildIdentifier = UtilityMethods.getPropertyFromEnvOrSystem("buildIdentifier");
        if ((instance.getBuildIdentifier() != null) && instance.getBuildIdentifier().equalsIgnoreCase("null")) {
            return;
        } else if (!envBuildIdentifier.isEmpty()) {
            instance.setBuildIdentifier(envBuildIdentifier);
            return;
        } else if ((instance.getBuildIdentifier()) == null) {
            instance.setBuildIdentifier("#${BUILD_NUMBER}");
            }
        if (instance.getBuildIdentifier().contains("${DATE_TIME}")) {
            BrowserStackConfig.replaceDateTime(instance);
        }
        if (instance.getBuildIdentifier().contains("${BUILD_NUMBER}")) {
            if (ciInfo.get("build_number") != null)
                buildNumber = ciInfo.get("build_number").toString();
            if (buildNumber != null)
                buildIdentifier = "CI " + buildNumber;
            if (buildIdentifier == null) {
                String cachedBuild = nextBuildNameFromCache(buildName);
                if (cachedBuild != null) {
                    buildIdentifier = cachedBuild;
                }
            }
            if (buildIdentifier != null) {
                BrowserStackConfig.replaceBuildNumber(instance, buildIdentifier);
            }
        }
    }

    /**
     * Keeps a counter per build name in .build-name-cache.json under the user's home .browserstack
     * folder: an empty file or missing entry starts at 1, and an existing entry is raised by one
     * and written back. synchronized serialises callers inside this JVM only. Any failure returns
     * null, which leaves the placeholder unresolved.
     */
    private static synchronized String nextBuildNameFromCache(String buildName) {
        String homeDirectory = System.getProperty("user.home");
        String absolutePath = new StringBuilder(String.valueOf(homeDirectory)).append("/.browserstack").toString();
        try {
            boolean success = UtilityMethods.makePath(absolutePath);
            if (!success) {
                return null;
            }

            String buildNameCacheJSON = new StringBuilder(absolutePath).append("/.build-name-cache.json").toString();
            File buildNameCacheFile = new File(buildNameCacheJSON);
            if (!buildNameCacheFile.exists()) {
                buildNameCacheFile = new File(buildNameCacheJSON);
                // createNewFile returns false when the file appeared after the existence check,
                // and then no number is produced.
                boolean fileCreated = buildNameCacheFile.createNewFile();
                if (!fileCreated) {
                    return null;
                }
            }
            JSONParser parser = new JSONParser();
            if (new File(buildNameCacheJSON).length() > 0) {
                JSONObject jsonObject = (JSONObject) parser.parse(new FileReader(buildNameCacheJSON));
                if (jsonObject.containsKey(buildName)) {
                    // json-simple parses whole numbers as Long, hence the Long values.
                    Map<String, Long> buildObj = (Map<String, Long>) jsonObject.get(buildName);
                    Long identifier = buildObj.get("identifier");
                    Long val = identifier + 1;
                    BrowserStackConfig.writeBuildNameCache(buildName, val, buildNameCacheJSON);
                    return String.valueOf(val);
                } else {
                    BrowserStackConfig.writeBuildNameCache(buildName, (long) 1, buildNameCacheJSON);
                    return "1";
                }
            } else {
                BrowserStackConfig.writeBuildNameCache(buildName, (long) 1, buildNameCacheJSON);
                return "1";
            }
        } catch (Throwable e) {
            LOGGER.error(String.format("Error in creating buildIdentifier: - %s", e));
        }
        return null;
    }

    /**
     * Merges one entry into the existing JSON object, or into a new one when the file is empty;
     * does nothing when the file is missing.
     */
    private static void writeBuildNameCache(String buildName, Long buildIdentifier, String buildNameCacheJSON) throws Exception {
        JSONParser parser = new JSONParser();
        File buildNameCacheFile = new File(buildNameCacheJSON);
        if (buildNameCacheFile.exists()) {
            buildNameCacheFile.setReadable(true);
            buildNameCacheFile.setWritable(true);
            HashMap<String, Object> identifier = new HashMap<String, Object>();
            identifier.put("identifier", buildIdentifier);
            if (new File(buildNameCacheJSON).length() > 0) {
                JSONObject jsonObject = (JSONObject) parser.parse(new FileReader(buildNameCacheJSON));
                UtilityMethods.writeJsonObjectToFile(buildNameCacheFile, buildName, identifier, jsonObject);
            } else {
                UtilityMethods.writeJsonObjectToFile(buildNameCacheFile, buildName, identifier, new JSONObject());
            }
        }
    }

    /**
     * Applies only while the placeholder is still present and a value exists.
     */
    private static void replaceBuildNumber(BrowserStackConfig instance, String val) {
        if (instance.getBuildIdentifier().contains("${BUILD_NUMBER}") && val != null) {
            instance.insertBuildIdentifier(instance, val, "${BUILD_NUMBER}");
        }
    }

    /**
     * Fills ${DATE_TIME} with the current local time as two-digit day, short month text and
     * zero-padded HH:mm, joined by hyphens; e.g. the time part reads 14:05.
     */
    private static void replaceDateTime(BrowserStackConfig instance) {
        String dateTime="";
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("dd-LLL-HH:mm");
        LocalDateTime myDateObj = LocalDateTime.now();
        String formattedDate = myDateObj.format(myFormatObj);
        dateTime = formattedDate;
        instance.insertBuildIdentifier(instance,dateTime, "${DATE_TIME}");
    }

    /**
     * Normalize capability keys to BrowserStack canonical form
     *
     * <p>Keys that match a known capability case-insensitively are renamed to that capability's
     * canonical spelling, both at the top level and within the platforms list. Unknown/custom
     * capabilities are preserved as-is.</p>
     *
     * @param capabilities configuration map from YAML or CLI
     * @return capabilities map with known keys normalized to BrowserStack canonical form
     */
    private static Map<String, Object> normalizeCapabilityKeys(Map<String, Object> capabilities) {
        try {
            // The canonical names are the union of the SDK, options, browser option and Appium cap
            // lists.
            String[] ALL_CAPS = ArrayUtils.addAll(
                    ArrayUtils.addAll(
                            ArrayUtils.addAll(Constants.SDK_SPECIFIC_CAPS, Constants.BROWSERSTACK_OPTIONS),
                            Constants.BROWSER_OPTIONS),
                    Constants.APPIUM_ALLOWED_CAPS);

            // Works on a copy, so the caller's map is left unchanged.
            Map<String, Object> normalized = new HashMap<>(capabilities);

            // Normalize top-level capability keys (preserve unknown/custom keys as-is)
            capabilities.entrySet().forEach(entry -> {
                // Only keys that match a canonical name in a different case are renamed, keeping
                // their value; exact matches and unknown keys stay as they are.
                String key = entry.getKey();
                Object value = entry.getValue();

                // Find matching BrowserStack canonical key
                for (String bsapiCap : ALL_CAPS) {
                    if (key.equalsIgnoreCase(bsapiCap) && !key.equals(bsapiCap)) {
                        // Normalize to BrowserStack canonical form
                        normalized.put(bsapiCap, value);
                        normalized.remove(key); // Remove non-canonical key
                    }
                }
            });

            // Normalize capability keys within platforms[] array
            if (normalized.get("platforms") != null) {
                // Each platform is copied into a LinkedHashMap; a renamed key is put after the
                // existing ones, so it ends up last in that platform's order.
                ArrayList<LinkedHashMap<String, Object>> platforms = new ArrayList<>();
                ArrayList<LinkedHashMap<String, Object>> platformsList =
                        (ArrayList<LinkedHashMap<String, Object>>) normalized.get("platforms");

                platformsList.forEach(objects -> {
                    LinkedHashMap<String, Object> platform = new LinkedHashMap<>(objects);
                    objects.forEach((key, value) -> {
                        for (String bsapiCap : ALL_CAPS) {
                            if (key.equalsIgnoreCase(bsapiCap) && !key.equals(bsapiCap)) {
                                platform.put(bsapiCap, value);
                                platform.remove(key);
                            }
                        }
                    });
                    platforms.add(platform);
                });
                normalized.put("platforms", platforms);
            }

            return normalized;
        } catch (Throwable err) {
            // Any error, e.g. platforms not being a list of maps, returns the input without
            // normalisation.
            return capabilities; // Return original on error
        }
    }

    /**
     * Returns false when the first additional platform specifies an app in its
     * platform capabilities or capabilities, true otherwise.
     */
    public Boolean appNotInAdditionalPlatform(){
        // Looks at the first additional platform only; a null or empty list counts as having no
        // app.
        ArrayList<Platform> platforms = this.getAdditionalPlatforms();
        if (platforms != null && !platforms.isEmpty()) {
            Platform firstPlatform = platforms.get(0);
            if (firstPlatform != null) {
                HashMap<String, Object> platformCaps = firstPlatform.getPlatformCaps();
                if (platformCaps != null && platformCaps.containsKey("app")) {
                    return false;
                }
                HashMap<String, Object> firstPlatformCapabilities = firstPlatform.getCapabilities();
                if (firstPlatformCapabilities != null && firstPlatformCapabilities.containsKey("app")) {
                    return false;
                }
            }
        }
        return true;
    }

}
