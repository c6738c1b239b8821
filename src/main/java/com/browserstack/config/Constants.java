package com.browserstack.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Default URLs, patch targets, capability lists and framework lists read by the agent. The hub
 * URLs and the optimal hub flag are replaced at run time (hub allocation, dedicated grid, load
 * testing); every other member is fixed.
 */
public class Constants {

    /*
     * Hub URLs and flags
     */

    public static String HTTPS_HUB_URL = "https://hub.browserstack.com/wd/hub";

    /**
     * Like HTTPS_HUB_URL, this is not final and is rewritten at run time, so read it at the point
     * of use. A copy taken at class load keeps the default.
     */
    public static String HTTP_HUB_URL = "http://hub.browserstack.com/wd/hub";

    /**
     * WebSocket endpoint prefix: the URL-encoded capabilities JSON is appended as is.
     */
    public static String PLAYWRIGHT_HUB_URL = "wss://cdp.browserstack.com/playwright?caps=";

    /**
     * Hub of the load-testing nodes, reached from the node that runs the tests.
     */
    public static final String LTS_INTERNAL_HUB_URL = "http://localhost:4444/wd/hub";

    /**
     * "true" while the next non-session command should switch HttpCommandExecutor to the optimal
     * hub.
     */
    public static String OPTIMAL_HUB_FLAG = "false";

    /**
     * A whole hub URL on the vendor's domain, with optional credentials and port.
     */
    public static final Pattern BROWSERSTACK_HUB_PATTERN = Pattern.compile(
            "^https?://([^/@\\s]+@)?([a-z0-9-]+\\.)+browserstack[a-z0-9-]*\\.com(:\\d+)?(/.*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Hosts that only resolve on the user's side: localhost, local/internal names, loopback and
     * private IPv4 ranges, IPv6 loopback and unique-local addresses.
     */
    public static final Predicate<String> PRIVATE_DOMAIN_OR_IP_REGEX = Pattern.compile(
            "^(localhost|.*\\.localhost|.*\\.local|.*\\.internal|.*\\.lan|bs-local\\.com"
                    + "|127(\\.\\d{1,3}){3}"
                    + "|10(\\.\\d{1,3}){3}"
                    + "|192\\.168(\\.\\d{1,3}){2}"
                    + "|172\\.(1[6-9]|2\\d|3[01])(\\.\\d{1,3}){2}"
                    + "|169\\.254(\\.\\d{1,3}){2}"
                    + "|0\\.0\\.0\\.0"
                    + "|\\[?::1\\]?"
                    + "|\\[?f[cd][0-9a-f]{2}:[0-9a-f:]*\\]?)$",
            Pattern.CASE_INSENSITIVE).asPredicate();

    /**
     * Classpath entries that are manifest-only jars (surefire booter, Gradle/IDE pathing jars),
     * whose Class-Path attribute lists the real dependencies.
     */
    public static final Predicate<String> SHOULD_DECOMPILE_JAR_REGEX = Pattern.compile(
            "(?i)(^|[/\\\\])(surefirebooter[^/\\\\]*|classpath[^/\\\\]*|pathing[^/\\\\]*|gradle-worker[^/\\\\]*)\\.jar$")
            .asPredicate();

    /*
     * Numbers and versions
     */

    public static final String JAVAAGENT_VERSION = "1.0.0";

    /**
     * Seconds to wait for accessibility results.
     */
    public static final Integer DEFAULT_ACCESSIBILITY_POLLING_TIMEOUT = 30;

    /**
     * Connect, read and write timeout of the HTTP clients, in seconds.
     */
    public static final Integer REQUEST_TIMEOUT = 30;

    public static final int MAX_SOCKETS = 50;

    /**
     * Seconds an idle pooled connection is kept.
     */
    public static final int KEEP_ALIVE_DURATION = 60;

    /*
     * Patch targets (slash form, as the transformer receives class names)
     */

    /**
     * Classes with static-driver forwarding on their public instance methods.
     */
    public static final String[] MODIFY_DRIVER_CLASSES = {
            "org/openqa/selenium/remote/RemoteWebDriver",
            "org/openqa/selenium/chromium/ChromiumDriver",
            "org/openqa/selenium/chrome/ChromeDriver",
            "org/openqa/selenium/firefox/FirefoxDriver",
            "org/openqa/selenium/edge/EdgeDriver",
            "org/openqa/selenium/safari/SafariDriver",
            "org/openqa/selenium/ie/InternetExplorerDriver"
    };

    /**
     * Local WebDriver classes whose public constructors record the SDK status of the capabilities.
     */
    public static final String[] MODIFY_DRIVER_CLASSES_CONSTRUCTORS = {
            "org/openqa/selenium/chrome/ChromeDriver",
            "org/openqa/selenium/firefox/FirefoxDriver",
            "org/openqa/selenium/edge/EdgeDriver",
            "org/openqa/selenium/safari/SafariDriver",
            "org/openqa/selenium/ie/InternetExplorerDriver",
            "org/openqa/selenium/opera/OperaDriver"
    };

    /**
     * Driver service builders whose findDefaultExecutable is patched.
     */
    public static final String[] MODIFY_EXECUTABLE_CLASS = {
            "org/openqa/selenium/chrome/ChromeDriverService$Builder",
            "org/openqa/selenium/firefox/GeckoDriverService$Builder",
            "org/openqa/selenium/firefox/XpiDriverService$Builder",
            "org/openqa/selenium/firefox/xpi/XpiDriverService$Builder",
            "org/openqa/selenium/edge/EdgeDriverService$Builder",
            "org/openqa/selenium/edge/ChromiumEdgeDriverService$Builder",
            "org/openqa/selenium/ie/InternetExplorerDriverService$Builder",
            "org/openqa/selenium/safari/SafariDriverService$Builder",
            "org/openqa/selenium/opera/OperaDriverService$Builder"
    };

    /**
     * log4testng Logger methods; the upper-cased name is the level reported.
     */
    public static final String[] MODIFY_LOG4TESTNG_METHODS = {"trace", "debug", "info", "warn", "error", "fatal"};

    /**
     * Gauge processor class to the Messages type its process(Message) reads. The abstract base
     * class is listed for its executeHooks method.
     */
    public static final Map<String, String> GAUGE_TEST_EVENTS_MAP;

    static {
        // Insertion order is kept, so the five processor classes are appended to
        // TRANSFORM_CLASSES_ARRAY in this order.
        Map<String, String> gaugeEvents = new LinkedHashMap<>();
        gaugeEvents.put("com/thoughtworks/gauge/processor/ScenarioExecutionStartingProcessor", "ScenarioExecutionStartingRequest");
        gaugeEvents.put("com/thoughtworks/gauge/processor/ScenarioExecutionEndingProcessor", "ScenarioExecutionEndingRequest");
        gaugeEvents.put("com/thoughtworks/gauge/processor/StepExecutionStartingProcessor", "StepExecutionStartingRequest");
        gaugeEvents.put("com/thoughtworks/gauge/processor/StepExecutionEndingProcessor", "StepExecutionEndingRequest");
        gaugeEvents.put("com/thoughtworks/gauge/processor/MethodExecutionMessageProcessor", "ExecutionStartingRequest");
        // The only other reference to the backing map is local, so the map cannot change after
        // this point. put on it throws UnsupportedOperationException.
        GAUGE_TEST_EVENTS_MAP = Collections.unmodifiableMap(gaugeEvents);
    }

    /**
     * Every class the transformer opens, apart from those registered through BrowserStackClass.
     */
    public static final String[] TRANSFORM_CLASSES_ARRAY;

    static {
        // This block reads MODIFY_DRIVER_CLASSES, MODIFY_DRIVER_CLASSES_CONSTRUCTORS,
        // MODIFY_EXECUTABLE_CLASS and GAUGE_TEST_EVENTS_MAP, so it must stay below their
        // initializers. Placed above them, it would see null and fail class initialization. The
        // names are copied into an ArrayList because the list from Arrays.asList is fixed-size and
        // add would throw.
        List<String> classes = new ArrayList<>(Arrays.asList(
                // Selenium and Appium
                "org/openqa/selenium/remote/service/DriverService",
                "org/openqa/selenium/remote/HttpCommandExecutor",
                "org/openqa/selenium/remote/RemoteWebDriver",
                "org/openqa/selenium/remote/RemoteWebDriverBuilder",
                "org/openqa/selenium/remote/RemoteWebElement",
                "org/openqa/selenium/remote/http/netty/NettyClient",
                "org/openqa/selenium/remote/http/netty/NettyClient$Factory",
                "org/openqa/selenium/remote/http/jdk/JdkHttpClient",
                "org/openqa/selenium/devtools/CdpEndpointFinder",
                "io/appium/java_client/AppiumDriver",
                "io/appium/java_client/remote/AppiumCommandExecutor",
                // Playwright
                "com/microsoft/playwright/impl/BrowserTypeImpl",
                "com/microsoft/playwright/impl/BrowserContextImpl",
                "com/microsoft/playwright/impl/PageImpl",
                "com/microsoft/playwright/impl/PlaywrightImpl",
                "com/microsoft/playwright/impl/AndroidImpl",
                "com/microsoft/playwright/impl/Connection",
                "com/microsoft/playwright/impl/driver/Driver",
                "com/microsoft/playwright/impl/driver/jar/DriverJar",
                // Allure
                "io/qameta/allure/AllureLifecycle",
                "io/qameta/allure/model/TestResult",
                // Gauge
                "com/thoughtworks/gauge/SkipScenarioException",
                "com/thoughtworks/gauge/processor/ValidateStepProcessor",
                "com/thoughtworks/gauge/execution/StepExecutionStage",
                "com/thoughtworks/gauge/RunnerServiceHandler",
                "com/thoughtworks/gauge/Logger",
                // Cucumber and Courgette
                "cucumber/runner/ThreadLocalRunnerSupplier$LocalEventBus",
                "cucumber/runtime/Runtime",
                "cucumber/runtime/java/JavaHookDefinition",
                "cucumber/runtime/model/CucumberFeature",
                "cucumber/runtime/model/CucumberScenario",
                "io/cucumber/core/runtime/SynchronizedEventBus",
                "io/cucumber/core/runner/Runner",
                "io/cucumber/plugin/event/TestSourceRead",
                "io/cucumber/core/options/PluginOption",
                "io/cucumber/core/options/RuntimeOptionsBuilder",
                "io/cucumber/junit/Cucumber",
                "courgette/api/testng/TestNGCourgette",
                "courgette/runtime/CourgetteFeatureRunner$Builder",
                // TestNG
                "org/testng/SuiteRunner",
                "org/testng/xml/XmlTest",
                "org/testng/internal/BaseInvoker",
                "org/testng/internal/invokers/BaseInvoker",
                "org/testng/internal/annotations/DataProviderAnnotation",
                "org/testng/log4testng/Logger",
                // Serenity
                "net/thucydides/core/steps/BaseStepListener",
                "net/thucydides/core/steps/StepEventBus",
                "net/thucydides/core/steps/session/TestSessionContext",
                "net/serenitybdd/core/webdriver/enhancers/AtTheEndOfAWebDriverTest",
                // JUnit 5
                "org/junit/platform/launcher/core/ExecutionListenerAdapter",
                "org/junit/platform/launcher/core/LauncherDiscoveryRequestBuilder",
                "org/junit/platform/engine/support/hierarchical/DefaultParallelExecutionConfiguration",
                "org/junit/jupiter/engine/descriptor/ClassBasedTestDescriptor",
                "org/junit/jupiter/engine/descriptor/ClassTestDescriptor",
                "org/junit/jupiter/engine/descriptor/TestMethodTestDescriptor",
                // JUnit 4
                "org/junit/runner/notification/RunNotifier",
                "org/junit/runners/Parameterized",
                "org/junit/runners/Parameterized$RunnersFactory",
                "org/junit/runners/ParentRunner",
                "org/junit/runners/model/FrameworkMethod",
                "org/junit/internal/runners/model/EachTestNotifier",
                // Surefire
                "org/apache/maven/surefire/booter/BooterDeserializer",
                "org/apache/maven/surefire/api/report/SimpleReportEntry",
                "org/apache/maven/surefire/report/SimpleReportEntry"));
        // Duplicates are skipped. Of the 22 names in the three groups, RemoteWebDriver is already
        // in the base list, and five local drivers appear in both of the first two groups, so 16
        // are added.
        for (String[] group : new String[][] {MODIFY_DRIVER_CLASSES, MODIFY_DRIVER_CLASSES_CONSTRUCTORS, MODIFY_EXECUTABLE_CLASS}) {
            for (String className : group) {
                // contains is a linear scan; with under a hundred names, the cost of the merge is
                // negligible.
                if (!classes.contains(className)) {
                    classes.add(className);
                }
            }
        }
        // None of the five processors is in the base list. The check keeps the array free of
        // repeats if one is ever listed there too.
        for (String className : GAUGE_TEST_EVENTS_MAP.keySet()) {
            if (!classes.contains(className)) {
                classes.add(className);
            }
        }
        // The array holds 85 names in all, in this order: the 64 listed above, 16 from the driver
        // groups and 5 Gauge processors.
        TRANSFORM_CLASSES_ARRAY = classes.toArray(new String[0]);
    }

    /**
     * Driver commands before which a visual capture is taken.
     */
    public static final Set<String> DOM_CHANGING_METHODS_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "get", "clickElement", "sendKeysToElement", "submitElement", "clearElement",
            "goBack", "goForward", "refresh", "actions", "switchToWindow", "switchToFrame")));

    /*
     * Capability lists (canonical spelling; also used to normalise the case of yml keys)
     */

    /**
     * Settings of the agent itself.
     */
    public static final String[] SDK_SPECIFIC_CAPS = {
            "userName", "accessKey", "buildName", "projectName", "buildIdentifier", "framework",
            "platforms", "additionalPlatforms", "parallelsPerPlatform", "browserstackLocal",
            "browserStackLocalOptions", "testObservability", "testObservabilityOptions",
            "testReporting", "testReportingOptions", "accessibility", "accessibilityOptions",
            "percy", "percyOptions", "percyCaptureMode", "turboScale", "turboScaleOptions",
            "buildTags", "buildPriority", "app", "skipAppOverride", "staticWebDriver", "useW3C",
            "logLevel", "logDir", "disableAutoCaptureLogs", "autoDetectFramework", "reverseDriver",
            "testContextOptions", "testOrchestrationOptions", "testManagementOptions",
            "overrideLoadTesting", "httpProxy", "httpsProxy", "proxyCaCertificate",
            "browserstackAutomation", "customVariables", "source"
    };

    /**
     * Vendor options sent inside bstack:options.
     */
    public static final String[] BROWSERSTACK_OPTIONS = {
            "os", "osVersion", "browserVersion", "deviceName", "realMobile", "sessionName",
            "local", "localIdentifier", "debug", "consoleLogs", "networkLogs",
            "networkLogsOptions", "video", "seleniumLogs", "appiumLogs", "telemetryLogs",
            "geoLocation", "timezone", "resolution", "idleTimeout", "maskCommands",
            "maskBasicAuth", "seleniumVersion", "appiumVersion", "interactiveDebugging",
            "deviceOrientation", "gpsLocation", "networkProfile", "customNetwork",
            "enablePasscode", "midSessionInstallApps", "uploadMedia", "disableAnimations",
            "hosts", "buildTag", "seleniumCdp", "wsLocalSupport", "sendKeys", "selfHeal"
    };

    /**
     * Standard and browser-specific capabilities.
     */
    public static final String[] BROWSER_OPTIONS = {
            "browserName", "platformName", "acceptInsecureCerts", "pageLoadStrategy", "proxy",
            "setWindowRect", "timeouts", "strictFileInteractability", "unhandledPromptBehavior",
            "webSocketUrl", "chromeOptions", "goog:chromeOptions", "firefoxOptions",
            "moz:firefoxOptions", "edgeOptions", "ms:edgeOptions", "ieOptions", "se:ieOptions",
            "safariOptions"
    };

    /**
     * Appium capabilities; they get the "appium:" prefix.
     */
    public static final String[] APPIUM_ALLOWED_CAPS = {
            "automationName", "appPackage", "appActivity", "appWaitActivity", "appWaitPackage",
            "appWaitDuration", "autoGrantPermissions", "autoAcceptAlerts", "autoDismissAlerts",
            "autoWebview", "bundleId", "newCommandTimeout", "noReset", "fullReset", "language",
            "locale", "orientation", "unicodeKeyboard", "resetKeyboard", "nativeWebTap",
            "safariInitialUrl", "printPageSourceOnFindFailure", "skipUnlock", "unlockType",
            "unlockKey", "ensureWebviewsHavePages", "chromedriverExecutable", "otherApps",
            "includeSafariInWebviews", "webviewConnectTimeout", "waitForQuiescence",
            "shouldTerminateApp", "enableMultiWindows", "disableIdLocatorAutocompletion"
    };

    /**
     * Dedicated-grid options copied into bstack:options.
     */
    public static final String[] ATS_SPECIFIC_CAPS = {"gridName", "buildTags", "buildPriority"};

    /**
     * Capabilities allowed at the root of W3C capabilities besides "vendor:" keys.
     */
    public static final String[] SELENIUM_W3C_ALLOWED_CAPS = {
            "browserName", "browserVersion", "platformName", "acceptInsecureCerts",
            "pageLoadStrategy", "proxy", "setWindowRect", "timeouts", "strictFileInteractability",
            "unhandledPromptBehavior", "webSocketUrl"
    };

    /**
     * yml settings of multi-driver runs, kept out of the capabilities.
     */
    public static final String[] MULTI_DRIVER_CAPS = {"multiDriver", "multiDriverOptions"};

    /**
     * Keys whose values are masked in logs, uploaded files and events.
     */
    public static final String[] REDACTED_KEYS = {
            "userName", "accessKey", "key", "password", "proxyPassword", "proxyPass",
            "-proxyPass", "-localProxyPass", "authToken", "token", "jwt"
    };

    /**
     * Config key (as set by BrowserStackConfig.setCliCaps) to the -D property names that set it,
     * matched without regard to case.
     */
    public static final Map<String, List<String>> CLI_CAPS_TO_CONFIG;

    static {
        // Insertion order is kept, so iterating the map visits config keys in the order listed
        // here.
        Map<String, List<String>> cliCaps = new LinkedHashMap<>();
        cliCaps.put("userName", Arrays.asList("browserstack.userName", "browserstack.user", "browserstackUserName"));
        cliCaps.put("accessKey", Arrays.asList("browserstack.accessKey", "browserstack.key", "browserstackAccessKey"));
        cliCaps.put("buildName", Arrays.asList("browserstack.buildName", "browserstack.build"));
        cliCaps.put("projectName", Arrays.asList("browserstack.projectName", "browserstack.project"));
        cliCaps.put("buildIdentifier", Arrays.asList("browserstack.buildIdentifier"));
        cliCaps.put("parallelsPerPlatform", Arrays.asList("browserstack.parallelsPerPlatform"));
        cliCaps.put("browserstackLocal", Arrays.asList("browserstack.local", "browserstack.browserstackLocal"));
        cliCaps.put("localIdentifier", Arrays.asList("browserstack.localIdentifier"));
        cliCaps.put("rerunTests", Arrays.asList("browserstack.rerunTests"));
        cliCaps.put("app", Arrays.asList("browserstack.app"));
        cliCaps.put("logLevel", Arrays.asList("browserstack.logLevel"));
        // The config key here is "automation", and both property names set it.
        cliCaps.put("automation", Arrays.asList("browserstack.automation", "browserstack.browserstackAutomation"));
        cliCaps.put("runSmartSelection", Arrays.asList("browserstack.runSmartSelection"));
        cliCaps.put("retryTestsOnFailure", Arrays.asList("browserstack.retryTestsOnFailure"));
        cliCaps.put("abortBuildOnFailure", Arrays.asList("browserstack.abortBuildOnFailure"));
        cliCaps.put("runPreviouslyFailedFirst", Arrays.asList("browserstack.runPreviouslyFailedFirst"));
        cliCaps.put("rerunPreviouslyFailed", Arrays.asList("browserstack.rerunPreviouslyFailed"));
        cliCaps.put("skipFlakyandFailed", Arrays.asList("browserstack.skipFlakyandFailed"));
        cliCaps.put("smartSelectionFeatureBranches", Arrays.asList("browserstack.smartSelectionFeatureBranches"));
        cliCaps.put("logDir", Arrays.asList("browserstack.logDir"));
        // Read straight from the CLI properties by YamlConfigLoader and BrowserStackConfig to find
        // the yml file; listed so that they are collected from the system properties.
        cliCaps.put("browserstackConfigFile", Arrays.asList("browserstack.config", "browserstackConfigFile"));
        // Only the map is read-only. Each value is a fixed-size Arrays.asList list, so add or
        // remove on it throws UnsupportedOperationException.
        CLI_CAPS_TO_CONFIG = Collections.unmodifiableMap(cliCaps);
    }

    /*
     * Framework and product lists
     */

    /**
     * Frameworks that run every platform in one JVM (TestNG duplicates its tests per platform; the
     * Gauge runner JVM is started by the gauge binary and cannot be relaunched). Others are run
     * once per platform in child processes. Matched as fragments of the lower-case framework name.
     */
    public static final String[] SUPPORTED_FRAMEWORKS = {"testng", "gauge"};

    /**
     * Frameworks whose reporting sessions count towards the automate products.
     */
    public static final String[] SUPPORTED_OBS_FRAMEWORKS = {
            "testng", "cucumber-testng", "junit4", "junit5", "cucumber-junit4", "cucumber-junit5",
            "serenity", "gauge"
    };

    /**
     * Frameworks on which reporting is switched on by default.
     */
    public static final String[] SUPPORTED_DEFAULT_OBS_FRAMEWORKS = {
            "testng", "cucumber-testng", "junit4", "junit5", "cucumber-junit4", "cucumber-junit5",
            "serenity"
    };

    /**
     * Frameworks on which visual testing is switched on when the yml has no percy key.
     */
    public static final String[] FULLY_SUPPORTED_PERCY_FRAMEWORKS = {"testng"};

    public static final String[] TEST_ORDERING_SUPPORTED_FRAMEWORKS = {"testng", "cucumber-testng"};

    /**
     * This holds the same eight names as SUPPORTED_OBS_FRAMEWORKS, as a read-only list instead of
     * an array.
     */
    public static final List<String> TEST_REPORTING_SUPPORTED_FRAMEWORKS = Collections.unmodifiableList(Arrays.asList(
            "testng", "cucumber-testng", "junit4", "junit5", "cucumber-junit4", "cucumber-junit5",
            "serenity", "gauge"));

    /**
     * Frameworks whose patches report themselves through testFrameworkPatchDetected.
     */
    public static final List<String> TEST_REPORTING_PATCH_CHECK_FRAMEWORKS = Collections.unmodifiableList(Arrays.asList(
            "cucumber", "gauge", "junit4", "junit5", "serenity"));

    /**
     * TestNG before-hooks that run once for a platform and are kept per platform, not per thread.
     */
    public static final Collection<String> TESTNG_BEFORE_HOOKS_PLATFORM = Collections.unmodifiableList(Arrays.asList(
            "BEFORE_SUITE", "BEFORE_TEST"));

    /**
     * These are the English Gherkin step keywords; "*" is the bullet form Gherkin accepts in place
     * of any of them.
     */
    public static final String[] CUCUMBER_JAVA_STEP_KEYWORDS = {"Given", "When", "Then", "And", "But", "*"};

    /**
     * Cucumber plugin prefixes whose output file is renamed per platform.
     */
    public static final String[] CUCUMBER_REPORTER_LIST = {"json", "html", "junit", "testng", "rerun", "message"};

    /**
     * Observability heads every product list. Browser and app runs differ only in the second
     * entry, and runs off the vendor's infrastructure keep just observability.
     */
    public static final String[] AUTOMATE_PRODUCTS = {"observability", "automate"};

    public static final String[] APP_AUTOMATE_PRODUCTS = {"observability", "app-automate"};

    public static final String[] PRODUCT_IF_NOT_BROWSERSTACK_INFRA = {"observability"};

    /**
     * Keys of an app map in the yml; the first one present is the app.
     */
    public static final String[] SUPPORTED_APP_VALUES = {"id", "path", "custom_id", "shareable_id"};

    /**
     * Listed without the leading dot.
     */
    public static final String[] VALID_APP_EXTENSIONS = {"apk", "aab", "ipa"};

    /*
     * Accessibility
     */

    public enum InfrastructureType {
        /**
         * getMinVersion maps each constant to one minimum, and a null type counts as
         * BROWSERSTACK_HUB.
         */
        BROWSERSTACK_HUB,
        NON_BROWSERSTACK,
        TURBOSCALE
    }

    /**
     * Minimum versions of one browser for accessibility scans, per infrastructure.
     */
    public static class BrowserA11yConfig {
        private final String displayName;
        private final String minVersionBrowserStack;
        private final String minVersionNonBrowserStack;
        private final String minVersionTurboScale;
        /**
         * All three entries in A11Y_BROWSER_CONFIGS set this.
         */
        private final boolean chromeOptionsCheck;

        /**
         * The argument order is hub, non-BrowserStack, TurboScale. All three are strings, so
         * swapping two of them silently swaps the minimums.
         */
        public BrowserA11yConfig(String displayName, String minVersionBrowserStack, String minVersionNonBrowserStack,
                                 String minVersionTurboScale, boolean chromeOptionsCheck) {
            this.displayName = displayName;
            this.minVersionBrowserStack = minVersionBrowserStack;
            this.minVersionNonBrowserStack = minVersionNonBrowserStack;
            this.minVersionTurboScale = minVersionTurboScale;
            this.chromeOptionsCheck = chromeOptionsCheck;
        }

        /**
         * Versions are strings; comparing them is left to the caller.
         */
        public String getMinVersion(InfrastructureType infrastructureType) {
            // A null type gets the hub minimum, the same as BROWSERSTACK_HUB.
            if (infrastructureType == null) {
                return minVersionBrowserStack;
            }
            switch (infrastructureType) {
                case NON_BROWSERSTACK:
                    return minVersionNonBrowserStack;
                case TURBOSCALE:
                    return minVersionTurboScale;
                case BROWSERSTACK_HUB:
                // The default branch also catches any constant added to InfrastructureType later,
                // giving it the hub minimum.
                default:
                    return minVersionBrowserStack;
            }
        }

        /**
         * This returns the same value as getMinVersion(BROWSERSTACK_HUB) or getMinVersion(null).
         */
        public String getMinVersionBrowserStack() {
            return minVersionBrowserStack;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Chromium-based browsers: the legacy headless mode in their options rules out a scan.
         */
        public boolean requiresChromeOptionsCheck() {
            return chromeOptionsCheck;
        }
    }

    /**
     * Lower-case browser name to its accessibility requirements.
     */
    public static final Map<String, BrowserA11yConfig> A11Y_BROWSER_CONFIGS;

    static {
        // Keys must be lower case; a lookup with "Chrome" finds nothing.
        Map<String, BrowserA11yConfig> configs = new LinkedHashMap<>();
        // Chrome needs 94 on the vendor's hub and 97 on non-BrowserStack and TurboScale
        // infrastructure; e.g. getMinVersion(TURBOSCALE) returns "97".
        configs.put("chrome", new BrowserA11yConfig("Chrome", "94", "97", "97", true));
        configs.put("edge", new BrowserA11yConfig("Edge", "94", "97", "97", true));
        // Playwright's Chromium is keyed by its Playwright name and shown as "Chromium".
        configs.put("playwright-chromium", new BrowserA11yConfig("Chromium", "94", "97", "97", true));
        A11Y_BROWSER_CONFIGS = Collections.unmodifiableMap(configs);
    }

    /**
     * Lower-case browser names of the config under which accessibility stays on.
     */
    public static final Collection<String> A11Y_SUPPORTED_BROWSERS = Collections.unmodifiableList(Arrays.asList(
            "chrome", "chromium", "edge", "playwright-chromium"));

    /*
     * Miscellaneous
     */

    /**
     * Situation name to [code, message]; each {} is filled in by ClientTroubleshootingService.
     * "Final Situation" holds the message only, {} being the list of codes logged.
     */
    public static final Map<String, List<String>> CLIENT_TROUBLESHOOTING_HASH;

    static {
        // This is a plain HashMap. Lookups need the exact situation name, capitals and spaces
        // included, and iteration order is unspecified.
        Map<String, List<String>> situations = new HashMap<>();
        // Every value except "Final Situation" is [code, message], with the message at index 1.
        situations.put("Vanilla Java", Arrays.asList("TS-001",
                "No supported test framework was detected, so tests are reported as plain Java runs. Set 'framework' in browserstack.yml if this is wrong."));
        situations.put("Unsupported or Incorrect Test Framework", Arrays.asList("TS-002",
                "Test framework '{}' is not supported for test reporting. Supported frameworks: {}."));
        // The single {} here is the framework name.
        situations.put("Missing Cucumber Dependency", Arrays.asList("TS-003",
                "Framework '{}' needs cucumber-core on the classpath, but it was not found. Add the cucumber-core dependency to the project."));
        situations.put("Unsupported Cucumber Dependency", Arrays.asList("TS-004",
                "cucumber-core version {} is not supported for test reporting. Use cucumber-core 7.2.3 or later."));
        situations.put("Process Interruption", Arrays.asList("TS-005",
                "The test run was interrupted by signal {} before it finished."));
        // There are two placeholders: first the integration that was not applied, then the
        // configured framework.
        situations.put("Test Framework Patch Missing", Arrays.asList("TS-006",
                "The {} integration was not applied while running with framework '{}'. Check that the agent is attached to the JVM that runs the tests."));
        // This is a one-element list, so index 0 is the message and get(1) throws
        // IndexOutOfBoundsException.
        situations.put("Final Situation", Collections.singletonList(
                "Run finished with troubleshooting codes {}. See the log above for details."));
        // Read-only; put throws UnsupportedOperationException.
        CLIENT_TROUBLESHOOTING_HASH = Collections.unmodifiableMap(situations);
    }

    /**
     * Funnel event keys that are sent as "unknown" when no value was found.
     */
    public static final String[] FUNNEL_EVENT_PARAMS = {
            "referrer", "buildName", "buildIdentifier", "language_framework", "framework",
            "userFramework", "frameworkVersion", "detectedFramework", "os", "hostname"
    };

    /**
     * Executor commands, looked for in script text and arguments; the first match is logged.
     */
    public static final List<String> AUTOMATION_LOG_COMMANDS = Collections.unmodifiableList(Arrays.asList(
            "setSessionName", "setSessionStatus", "annotate", "getSessionDetails", "fileExists",
            "getFileProperties", "getFileContent", "lighthouseAudit", "updateAppSettings",
            "adbShell", "cameraImageInjection", "biometric", "deviceInfo"));

    /**
     * Browser errors that mean the site is only reachable from the user's network.
     */
    public static final String[] NUDGE_LOCAL_ERROR_LIST = {
            "ERR_NAME_NOT_RESOLVED", "ERR_CONNECTION_REFUSED", "ERR_CONNECTION_TIMED_OUT",
            "ERR_ADDRESS_UNREACHABLE", "ERR_TUNNEL_CONNECTION_FAILED", "ERR_EMPTY_RESPONSE",
            "NS_ERROR_UNKNOWN_HOST", "NS_ERROR_CONNECTION_REFUSED", "NS_ERROR_NET_TIMEOUT"
    };
}
