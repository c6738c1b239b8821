package com.browserstack.v2;

import browserstack.sdk.v1.SDKGrpc;
import browserstack.sdk.v1.Sdk;
import browserstack.shaded.com.google.protobuf.ByteString;
import browserstack.shaded.io.grpc.ConnectivityState;
import browserstack.shaded.io.grpc.ManagedChannel;
import browserstack.shaded.io.grpc.ManagedChannelBuilder;
import browserstack.shaded.jackson.core.type.TypeReference;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.monitoring.Events;
import com.browserstack.monitoring.Measured;
import com.browserstack.monitoring.Stage;
import com.browserstack.utils.LoadTestUtils;
import com.browserstack.utils.UtilityMethods;
import com.browserstack.v2.framework.AutomationFramework;
import com.browserstack.v2.framework.CucumberJunit5Framework;
import com.browserstack.v2.framework.CucumberTestNgFramework;
import com.browserstack.v2.framework.Junit5Framework;
import com.browserstack.v2.framework.PlaywrightFramework;
import com.browserstack.v2.framework.SeleniumFramework;
import com.browserstack.v2.framework.TestFramework;
import com.browserstack.v2.framework.TestNgFramework;
import com.browserstack.v2.framework.VanillaJavaFramework;
import com.browserstack.v2.framework.utils.FrameworkUtils;
import com.browserstack.v2.module.AIModule;
import com.browserstack.v2.module.AccessibilityModule;
import com.browserstack.v2.module.BaseModule;
import com.browserstack.v2.module.LtsSessionLifecycleModule;
import com.browserstack.v2.module.ObservabilityModule;
import com.browserstack.v2.module.PercyModule;
import com.browserstack.v2.module.PlaywrightModule;
import com.browserstack.v2.module.TestHubModule;
import com.browserstack.v2.module.WebdriverModule;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Owns the CLI binary and the gRPC session with it.
 *
 * <p>How the binary is run:
 * <ul>
 *   <li>Found only beside the agent jar through {@link PreinstalledBinaries} ({@code browserstack-cli}
 *       or {@code *-browserstack-cli}). The agent has no download or update path, so auto-update is
 *       disabled before the lookup. Without a binary the CLI stays off and the agent runs its own
 *       (non-CLI) path.</li>
 *   <li>The parent JVM (no {@code platformIndex}) starts
 *       {@code <binary> sdk --listen 127.0.0.1:<free port>} in {@code user.dir}, with the agent's
 *       environment, stdin closed and stdout+stderr appended to
 *       {@code <BROWSERSTACK_LOG_DIR>/sdk-cli-debug.log} (discarded without a log dir).</li>
 *   <li>Ready = the plaintext gRPC channel to that address reaches READY (checked every 100 ms, for
 *       at most 30 s, while the process is alive). Then StartBinSession opens the bin session.</li>
 *   <li>The parent publishes the System properties {@code BROWSERSTACK_CLI_BIN_SESSION_ID} and
 *       {@code BROWSERSTACK_CLI_BIN_LISTEN_ADDR} ({@code host:port}); child JVMs get them in their
 *       environment, connect to the same address and call ConnectBinSession instead.</li>
 *   <li>At the end of the run (parent only) StopBinSession, then the channel is closed and the
 *       process ended (forcibly after 10 s).</li>
 * </ul>
 */
public class SdkCLI {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(SdkCLI.class);

    public static final String ENV_BIN_SESSION_ID = "BROWSERSTACK_CLI_BIN_SESSION_ID";
    public static final String ENV_BIN_LISTEN_ADDR = "BROWSERSTACK_CLI_BIN_LISTEN_ADDR";
    private static final String LISTEN_HOST = "127.0.0.1";
    private static final String CLI_LOG_FILE = "sdk-cli-debug.log";

    private static final long READY_TIMEOUT_MS = 30_000L;
    private static final long START_TIMEOUT_MS = 120_000L;
    private static final long CONNECT_TIMEOUT_MS = 60_000L;
    private static final long STOP_TIMEOUT_MS = 60_000L;
    private static final long ORCHESTRATION_TIMEOUT_MS = 120_000L;
    private static final long PROCESS_EXIT_TIMEOUT_MS = 10_000L;

    private static final SdkCLI instance = new SdkCLI();

    /** Links printed at the end of the run; set from the bin session and by FrameworkUtils. */
    public static String o11yBuildLink;
    public static String a11yBuildLink;
    public static String automateBuildLink;
    public static String automateBuildHashedId;

    /** Set once bootstrap has chosen the CLI path for this JVM; stays set after stop. */
    private static volatile boolean cliEnabled = false;
    private static volatile boolean bootstrapped = false;

    /** Blocking stub of the open bin session; null while the CLI is off. */
    public SDKGrpc.SDKBlockingStub service;

    private volatile ManagedChannel channel;
    private volatile Process process;
    private volatile boolean ownsBinary = false;
    private volatile boolean running = false;
    private volatile String binSessionId;
    private volatile String listenAddress;

    private volatile Map<String, Object> config;
    private volatile Object apisConfig;
    private volatile HashMap<String, String> testObservabilityOptions;
    private volatile Boolean isBrowserstackAutomateSession;

    private final Map<String, BaseModule> modules = Collections.synchronizedMap(new LinkedHashMap<String, BaseModule>());
    private volatile TestFramework testFramework;
    private volatile AutomationFramework automationFramework;

    private SdkCLI() {
    }

    public static SdkCLI getInstance() {
        return instance;
    }

    public static boolean isCLIEnabled() {
        return cliEnabled;
    }

    /**
     * Runs once per JVM: a JVM that was handed a bin session connects to it, the parent starts the
     * binary, any other JVM leaves the CLI off. Never throws; on failure the CLI is off.
     */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        // Set before the attempt, so a failed start is not retried in this JVM.
        bootstrapped = true;
        try {
            String sessionId = UtilityMethods.getPropertyFromEnvOrSystem(ENV_BIN_SESSION_ID);
            String listenAddr = UtilityMethods.getPropertyFromEnvOrSystem(ENV_BIN_LISTEN_ADDR);
            // Both values must be present. A JVM handed a session joins it and never starts a
            // binary of its own.
            if (!UtilityMethods.isNullOrEmpty(sessionId) && !UtilityMethods.isNullOrEmpty(listenAddr)) {
                cliEnabled = true;
                instance.connect(sessionId, listenAddr);
            } else if (UtilityMethods.isNullOrEmpty(UtilityMethods.getPropertyFromEnvOrSystem("platformIndex"))) {
                instance.start();
            } else {
                logger.debug("bootstrap: child process without a CLI bin session, the CLI stays off");
            }
        } catch (Throwable t) {
            logger.debug("bootstrap: CLI start-up failed, running without it: {}", UtilityMethods.getStackTraceAsString(t));
            // shutdown(false) does not wait: the channel closes at once and a binary that was
            // started is killed with its descendants.
            instance.shutdown(false);
            cliEnabled = false;
        }
    }

    @Measured(event = Events.SDK_CLI_ON_BOOTSTRAP, stage = Stage.SINGLE)
    private void start() throws Exception {
        PreinstalledBinaries.setAutoUpdateDisabled(true);
        String binaryPath = PreinstalledBinaries.resolve(PreinstalledBinaries.CLI);
        if (binaryPath == null) {
            logger.debug("start: no {} beside the agent jar, the CLI stays off", PreinstalledBinaries.CLI);
            return;
        }
        // Set before launch, so every later failure passes through the catch in bootstrap, which
        // turns the CLI off again.
        cliEnabled = true;
        String listenAddr = LISTEN_HOST + ":" + findFreePort();
        launchBinary(binaryPath, listenAddr);
        openChannel(listenAddr);
        waitForBinary();

        Sdk.StartBinSessionResponse response = startBinSession();
        applySession(response);
        // binSessionId is only known after applySession, so the properties are published last and
        // only for a working session.
        System.setProperty(ENV_BIN_SESSION_ID, binSessionId);
        System.setProperty(ENV_BIN_LISTEN_ADDR, listenAddr);
        logger.info("CLI started, bin session {} on {}", binSessionId, listenAddr);
    }

    @Measured(event = Events.SDK_CLI_ON_CONNECT, stage = Stage.SINGLE)
    private void connect(String sessionId, String listenAddr) throws Exception {
        openChannel(listenAddr);
        waitForBinary();
        Sdk.StartBinSessionResponse response = connectBinSession(sessionId);
        applySession(response);
        logger.debug("CLI connected to bin session {} on {}", binSessionId, listenAddr);
    }

    @Measured(event = Events.SDK_CLI_START, stage = Stage.SINGLE)
    private void launchBinary(String binaryPath, String listenAddr) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(binaryPath, "sdk", "--listen", listenAddr);
        // stderr is merged into stdout, so both streams go to the one log file or are both
        // discarded.
        builder.redirectErrorStream(true);
        String logDir = System.getProperty("BROWSERSTACK_LOG_DIR");
        if (!UtilityMethods.isNullOrEmpty(logDir) && new File(logDir).isDirectory()) {
            builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logDir, CLI_LOG_FILE)));
        } else {
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        }
        process = builder.start();
        // Set right after the process starts, so shutdown ends the binary even when a later
        // start-up step fails.
        ownsBinary = true;
        // Closing stdin means the binary reads end-of-file instead of blocking on input.
        process.getOutputStream().close();
        logger.debug("launchBinary: started {} (pid {}) listening on {}", binaryPath, process.pid(), listenAddr);
    }

    private void openChannel(String listenAddr) {
        listenAddress = listenAddr;
        channel = ManagedChannelBuilder.forTarget(listenAddr).usePlaintext().build();
    }

    /** Waits until the binary accepts gRPC connections, or fails when it exits or times out. */
    private void waitForBinary() throws Exception {
        long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
        // getState(true) asks the idle channel to start connecting. Without it, the state could
        // stay IDLE until the first call.
        ConnectivityState state = channel.getState(true);
        while (state != ConnectivityState.READY) {
            // process is null on the connect path, so a child JVM relies on the deadline alone.
            if (process != null && !process.isAlive()) {
                throw new IllegalStateException("CLI binary exited with code " + process.exitValue() + " before it was ready");
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("CLI binary not ready on " + listenAddress + " after " + READY_TIMEOUT_MS + " ms");
            }
            if (state == ConnectivityState.TRANSIENT_FAILURE) {
                // Clears gRPC's reconnect backoff so the next attempt happens within the 100 ms
                // poll. Otherwise a binary that starts slowly could be retried only after a long
                // backoff.
                channel.resetConnectBackoff();
            }
            Thread.sleep(100);
            state = channel.getState(true);
        }
    }

    @Measured(event = Events.SDK_START_BIN_SESSION, stage = Stage.SINGLE)
    private Sdk.StartBinSessionResponse startBinSession() throws Exception {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        ObjectMapper mapper = new ObjectMapper();
        Sdk.StartBinSessionRequest.Builder request = Sdk.StartBinSessionRequest.newBuilder()
                .setSdkLanguage("java")
                .setSdkVersion(Constants.JAVAAGENT_VERSION)
                .setConfigJson(ByteString.copyFrom(mapper.writeValueAsBytes(browserStackConfig.toJson())))
                .addTestFrameworks(getTestFrameworkName(browserStackConfig))
                .putAllFrameworkVersions(getTestFrameworkVersions(browserStackConfig))
                .setAutomationFramework(getAutomationFrameworkName(browserStackConfig))
                .setAutomationFrameworkVersion(getAutomationFrameworkVersion(browserStackConfig));
        try {
            return SDKGrpc.newBlockingStub(channel).withDeadlineAfter(START_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .startBinSession(request.build());
        } catch (RuntimeException e) {
            // The error is reported, then rethrown so that bootstrap turns the CLI off.
            SdkErrorHandler.handle("StartBinSession", e, logger);
            throw e;
        }
    }

    @Measured(event = Events.SDK_CONNECT_BIN_SESSION, stage = Stage.SINGLE)
    private Sdk.StartBinSessionResponse connectBinSession(String sessionId) {
        Sdk.ConnectBinSessionRequest request = Sdk.ConnectBinSessionRequest.newBuilder()
                .setBinSessionId(sessionId)
                .setPlatformIndex(UtilityMethods.getRunningPlatformIndex())
                .build();
        try {
            return SDKGrpc.newBlockingStub(channel).withDeadlineAfter(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .connectBinSession(request);
        } catch (RuntimeException e) {
            SdkErrorHandler.handle("ConnectBinSession", e, logger);
            throw e;
        }
    }

    /** Keeps what the bin session answered, then builds the modules. */
    private void applySession(Sdk.StartBinSessionResponse response) throws Exception {
        // A response without a session id is a failure. Nothing is stored and the exception
        // reaches bootstrap.
        if (UtilityMethods.isNullOrEmpty(response.getBinSessionId())) {
            throw new IllegalStateException("CLI answered without a bin session id");
        }
        ObjectMapper mapper = new ObjectMapper();
        binSessionId = response.getBinSessionId();
        config = readJson(mapper, response.getConfig());
        apisConfig = readJson(mapper, response.getApis());
        HashMap<String, String> options = new HashMap<>();
        Map<String, Object> optionsJson = readJson(mapper, response.getTestObservabilityOptions());
        if (optionsJson != null) {
            for (Map.Entry<String, Object> entry : optionsJson.entrySet()) {
                // Values become strings, so true becomes "true" and a nested object becomes its
                // Map text.
                options.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        testObservabilityOptions = options;
        isBrowserstackAutomateSession = response.getIsBrowserstackAutomateSession();
        // Only non-empty values overwrite the links, so a link already set is not cleared by an
        // empty answer.
        if (!UtilityMethods.isNullOrEmpty(response.getAutomateBuildHashedId())) {
            automateBuildHashedId = response.getAutomateBuildHashedId();
        }
        if (!UtilityMethods.isNullOrEmpty(response.getAutomateBuildLink())) {
            automateBuildLink = response.getAutomateBuildLink();
        }
        if (!UtilityMethods.isNullOrEmpty(response.getA11YBuildLink())) {
            a11yBuildLink = response.getA11YBuildLink();
        }
        // service and running are set before the modules are built, so isRunning and service
        // already report the open session while the modules load.
        service = SDKGrpc.newBlockingStub(channel);
        running = true;
        FrameworkUtils.setO11yRelatedSettings(response);
        loadModules(response);
    }

    private static Map<String, Object> readJson(ObjectMapper mapper, ByteString bytes) throws Exception {
        // An empty section in the answer gives null, not an empty map.
        if (bytes == null || bytes.isEmpty()) {
            return null;
        }
        return mapper.readValue(bytes.toStringUtf8(), new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Builds each module once, in the order their observers must run: the driver modules and the
     * load-testing module store driver, session and hub before TestHubModule reads them. The
     * feature modules follow the sections the bin session answered with.
     */
    private void loadModules(final Sdk.StartBinSessionResponse response) {
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (isPlaywrightRun(browserStackConfig)) {
            loadModule(PlaywrightModule::new);
        }
        // WebdriverModule is also loaded in a Playwright run when a Selenium version was detected,
        // so both drivers are covered.
        if (!isPlaywrightRun(browserStackConfig) || !UtilityMethods.isNullOrEmpty(browserStackConfig.getSeleniumVersion())) {
            loadModule(WebdriverModule::new);
        }
        if (LoadTestUtils.isLoadTestingSession()) {
            loadModule(LtsSessionLifecycleModule::new);
        }
        // TestHub and Observability need a CLI test framework. Frameworks without one, such as
        // Gauge, get neither.
        boolean hasTestFramework = getTestFrameworkName(browserStackConfig) != null;
        if (hasTestFramework && response.hasTesthub()) {
            loadModule(TestHubModule::new);
        }
        if (hasTestFramework && response.hasObservability()) {
            loadModule(() -> new ObservabilityModule(response.getObservability()));
        }
        if (response.hasPercy()) {
            loadModule(() -> new PercyModule(response.getPercy()));
        }
        if (response.hasAccessibility()) {
            loadModule(() -> new AccessibilityModule(response.getAccessibility()));
        }
        if (isSelfHealEnabled(browserStackConfig)) {
            loadModule(AIModule::new);
        }
        logger.debug("loadModules: loaded {}", modules.keySet());
    }

    /** A module that fails to build is left out; the others still load. */
    private void loadModule(Supplier<BaseModule> factory) {
        try {
            BaseModule module = factory.get();
            // Modules are keyed by name. A second module with the same name replaces the first but
            // keeps the first one's place in the order.
            modules.put(module.getModuleName(), module);
        } catch (Throwable t) {
            // Throwable is caught, so even a linkage error in one module leaves the rest loading.
            logger.debug("loadModule: unable to load a module: {}", UtilityMethods.getStackTraceAsString(t));
        }
    }

    public boolean isRunning() {
        return running;
    }

    public String getBinSessionId() {
        return binSessionId;
    }

    /**
     * Ends the bin session and the binary this JVM started; a JVM that only connected closes its
     * channel. Safe to call more than once and when the CLI never ran.
     */
    public synchronized void stop() {
        // Nothing was opened, so there is nothing to stop. This also makes a second call return
        // here.
        if (channel == null && process == null) {
            return;
        }
        stopBinary();
    }

    @Measured(event = Events.SDK_CLI_STOP, stage = Stage.SINGLE)
    private void stopBinary() {
        // Only the JVM that started the binary ends the bin session. A JVM that only connected
        // just closes its channel, so the shared session outlives it.
        if (running && ownsBinary) {
            stopBinSession();
        }
        shutdown(true);
    }

    @Measured(event = Events.SDK_STOP_BIN_SESSION, stage = Stage.SINGLE)
    private void stopBinSession() {
        try {
            Sdk.StopBinSessionResponse response = service.withDeadlineAfter(STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .stopBinSession(Sdk.StopBinSessionRequest.newBuilder().setBinSessionId(binSessionId).build());
            logger.debug("stopBinSession: success={}", response.getSuccess());
        } catch (Throwable t) {
            // Any failure is reported and swallowed, so the shutdown that follows always runs.
            SdkErrorHandler.handle("StopBinSession", t, logger);
        }
    }

    /** Closes the channel and ends the binary; graceful waits for it to exit first. */
    private synchronized void shutdown(boolean graceful) {
        running = false;
        service = null;
        ManagedChannel currentChannel = channel;
        channel = null;
        if (currentChannel != null) {
            try {
                currentChannel.shutdown();
                if (graceful) {
                    // Waits at most 5 s for calls in flight. shutdownNow then ends whatever is
                    // left and has no effect on a channel that has already terminated.
                    currentChannel.awaitTermination(5, TimeUnit.SECONDS);
                }
                currentChannel.shutdownNow();
            } catch (InterruptedException e) {
                currentChannel.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        Process currentProcess = process;
        process = null;
        if (currentProcess != null && ownsBinary) {
            try {
                // destroy asks for a normal exit first. A graceful stop allows 10 s before the
                // process tree is killed, and a non-graceful one kills it at once.
                currentProcess.destroy();
                if (!graceful || !currentProcess.waitFor(PROCESS_EXIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    destroyTree(currentProcess);
                }
            } catch (InterruptedException e) {
                destroyTree(currentProcess);
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Hard kill of the binary and everything it started; makes no RPC. */
    public void reapProcessTree() {
        // Leaves the process and channel fields as they are, so a later stop still closes the
        // channel.
        Process currentProcess = process;
        if (currentProcess != null && ownsBinary) {
            destroyTree(currentProcess);
        }
    }

    private static void destroyTree(Process target) {
        try {
            // Descendants are killed before the binary. Once the binary is gone, its children may
            // no longer be listed as its descendants.
            target.toHandle().descendants().forEach(ProcessHandle::destroyForcibly);
        } catch (Throwable t) {
            logger.debug("destroyTree: unable to list descendants: {}", t.toString());
        }
        // Runs even when the descendants cannot be listed, so the binary itself always ends.
        target.destroyForcibly();
    }

    public void setupTestFramework() {
        if (testFramework != null) {
            return;
        }
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        String name = getTestFrameworkName(browserStackConfig);
        if (name == null) {
            logger.debug("setupTestFramework: no CLI test framework for {}", browserStackConfig.getFramework());
            return;
        }
        // A mutable copy, so the framework object can add to its list.
        List<String> frameworks = new ArrayList<>(Collections.singletonList(name));
        Map<String, String> versions = getTestFrameworkVersions(browserStackConfig);
        // getTestFrameworkName returned non-null, so the framework is set here. junit4 and
        // java-generic fall through to VanillaJavaFramework.
        switch (browserStackConfig.getFramework().toLowerCase()) {
            case "testng":
            case "selenide-testng":
                testFramework = new TestNgFramework(frameworks, versions, binSessionId);
                break;
            case "junit5":
                testFramework = new Junit5Framework(frameworks, versions, binSessionId);
                break;
            case "cucumber-testng":
                testFramework = new CucumberTestNgFramework(frameworks, versions, binSessionId);
                break;
            case "cucumber-junit5":
                testFramework = new CucumberJunit5Framework(frameworks, versions, binSessionId);
                break;
            default:
                testFramework = new VanillaJavaFramework(frameworks, versions, binSessionId);
                break;
        }
        logger.debug("setupTestFramework: {} {}", testFramework.getClass().getSimpleName(), frameworks);
    }

    /** Runs on the agent's main thread, where SeleniumFramework seeds its inherited driver count. */
    public void setupAutomationFramework() {
        if (automationFramework != null) {
            return;
        }
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        // Gives "" when there is no session or the answer has no hubUrl.
        String hubUrl = (config != null) ? String.valueOf(config.getOrDefault("hubUrl", "")) : "";
        if (isPlaywrightRun(browserStackConfig)) {
            automationFramework = new PlaywrightFramework("playwright", getAutomationFrameworkVersion(browserStackConfig),
                    UtilityMethods.getPlatformIndex(), hubUrl);
        } else {
            automationFramework = new SeleniumFramework("selenium", getAutomationFrameworkVersion(browserStackConfig),
                    UtilityMethods.getPlatformIndex(), hubUrl);
        }
    }

    public TestFramework getTestFramework() {
        return testFramework;
    }

    public AutomationFramework getAutomationFramework() {
        return automationFramework;
    }

    public void setAutomationFramework(AutomationFramework automationFramework) {
        this.automationFramework = automationFramework;
    }

    public boolean isValidAutomationFramework(String name) {
        AutomationFramework current = automationFramework;
        // Names are compared ignoring case, so "Selenium" matches "selenium".
        return current != null && name != null && name.equalsIgnoreCase(current.getAutomationFrameworkName());
    }

    /** Settings the bin session answered with (key "hubUrl"); null without a session. */
    public Map<String, Object> getConfig() {
        return config;
    }

    /** API base URLs the bin session answered with; null without a session. */
    public Object getApisConfig() {
        return apisConfig;
    }

    /** Reporting options from the bin session, else from the yml; never null. */
    public HashMap<String, String> getTestObservabilityOptions() {
        // After a session this is the shared map. Before one, a fresh copy of the yml options is
        // built on every call, so changes to that copy are not kept.
        HashMap<String, String> options = testObservabilityOptions;
        if (options != null) {
            return options;
        }
        HashMap<String, String> fromConfig = new HashMap<>();
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        if (browserStackConfig != null && browserStackConfig.getTestObservabilityOptions() != null) {
            for (Map.Entry<String, Object> entry : browserStackConfig.getTestObservabilityOptions().entrySet()) {
                fromConfig.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return fromConfig;
    }

    /** Whether sessions run on the vendor's grid; before a session, whether the config patches drivers. */
    public Boolean getIsBrowserstackAutomateSession() {
        Boolean value = isBrowserstackAutomateSession;
        // After applySession this is never null, because the response carries a plain boolean.
        if (value != null) {
            return value;
        }
        BrowserStackConfig browserStackConfig = BrowserStackConfig.getInstance();
        return browserStackConfig != null && Boolean.TRUE.equals(browserStackConfig.shouldPatch());
    }

    public BaseModule getModule(String moduleName) {
        return modules.get(moduleName);
    }

    /** True when a module of that class is loaded and a test framework is set up for it. */
    public boolean isModuleLoaded(Class<? extends BaseModule> moduleClass) {
        if (testFramework == null || moduleClass == null) {
            return false;
        }
        // Iterating a synchronizedMap's values needs the map's own lock. Otherwise a module put
        // from another thread could break the loop.
        synchronized (modules) {
            for (BaseModule module : modules.values()) {
                if (moduleClass.isInstance(module)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the binary for this node's share of the test files. Null when the CLI is not running, the
     * call fails or the binary declines (the caller then uses the ordering service); an empty list
     * means no split, so the node runs the whole suite.
     */
    public List<String> testOrchestrationSession(List<String> testFiles, String orderingName, String metadataJson) {
        // The stub is read once, so a concurrent shutdown that clears service cannot cause a null
        // dereference partway through the call.
        SDKGrpc.SDKBlockingStub stub = service;
        if (!running || stub == null || testFiles == null) {
            return null;
        }
        try {
            Sdk.TestOrchestrationRequest request = Sdk.TestOrchestrationRequest.newBuilder()
                    .setBinSessionId(binSessionId)
                    .addAllTestFiles(testFiles)
                    .setOrderingName(orderingName != null ? orderingName : "")
                    .setOrchestrationMetadata(ByteString.copyFrom(metadataJson != null ? metadataJson : "", StandardCharsets.UTF_8))
                    .build();
            Sdk.TestOrchestrationResponse response = stub.withDeadlineAfter(ORCHESTRATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .testOrchestration(request);
            if (!response.getSuccess()) {
                logger.debug("testOrchestrationSession: the CLI declined the split");
                return null;
            }
            // Copied into a mutable list. An empty list means the node runs every file.
            return new ArrayList<>(response.getOrderedTestFilesList());
        } catch (Throwable t) {
            SdkErrorHandler.handle("TestOrchestration", t, logger);
            return null;
        }
    }

    /** The selfHeal option, at the top of the config or on any platform. */
    private static boolean isSelfHealEnabled(BrowserStackConfig browserStackConfig) {
        HashMap<String, Object> capabilities = browserStackConfig.getCapabilities();
        // Parsed from the string form, so "TRUE" and true both count, while a missing value
        // ("null") does not.
        if (capabilities != null && Boolean.parseBoolean(String.valueOf(capabilities.get("selfHeal")))) {
            return true;
        }
        if (browserStackConfig.getPlatforms() != null) {
            for (Platform platform : browserStackConfig.getPlatforms()) {
                if (platform.getCapabilities() != null
                        && Boolean.parseBoolean(String.valueOf(platform.getCapabilities().get("selfHeal")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isPlaywrightRun(BrowserStackConfig browserStackConfig) {
        return !UtilityMethods.isNullOrEmpty(browserStackConfig.getFrameworkVersionMap().get("playwright"));
    }

    private static String getAutomationFrameworkName(BrowserStackConfig browserStackConfig) {
        return isPlaywrightRun(browserStackConfig) ? "playwright" : "selenium";
    }

    private static String getAutomationFrameworkVersion(BrowserStackConfig browserStackConfig) {
        String version = isPlaywrightRun(browserStackConfig)
                ? browserStackConfig.getFrameworkVersionMap().get("playwright")
                : browserStackConfig.getSeleniumVersion();
        return version != null ? version : "";
    }

    /**
     * Name the CLI test framework reports under (first entry of its framework list); null for
     * frameworks that have no CLI test framework (e.g. Gauge), which keep their own reporting.
     */
    private static String getTestFrameworkName(BrowserStackConfig browserStackConfig) {
        String framework = browserStackConfig.getFramework();
        if (framework == null) {
            return null;
        }
        switch (framework.toLowerCase()) {
            case "testng":
            case "selenide-testng":
            case "junit5":
            case "cucumber-testng":
            case "cucumber-junit5":
                // "selenide-testng" is looked up as "testng", so a Selenide run reports as TestNG.
                return UtilityMethods.getFrameworkName(framework.toLowerCase().replace("selenide-", ""));
            case "java-generic":
            case "junit4":
                // junit4 has no CLI framework of its own and reports as java-generic.
                return "java-generic";
            default:
                return null;
        }
    }

    /** The detected versions, plus the CLI test framework's own name mapped to its version. */
    private static Map<String, String> getTestFrameworkVersions(BrowserStackConfig browserStackConfig) {
        Map<String, String> versions = new HashMap<>();
        for (Map.Entry<String, String> entry : browserStackConfig.getFrameworkVersionMap().entrySet()) {
            // Null versions become "", because the request map takes no null values.
            versions.put(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
        }
        String name = getTestFrameworkName(browserStackConfig);
        if (name == null) {
            return versions;
        }
        String version;
        switch (browserStackConfig.getFramework().toLowerCase()) {
            case "testng":
            case "selenide-testng":
                version = browserStackConfig.getTestNGVersion();
                break;
            case "junit5":
                version = browserStackConfig.getJunit5Version();
                break;
            case "cucumber-testng":
            case "cucumber-junit5":
                version = browserStackConfig.getCucumberVersion();
                // Cucumber example: with no Cucumber version set, the detected "cucumber" entry of
                // the version map is used instead.
                if (UtilityMethods.isNullOrEmpty(version)) {
                    version = browserStackConfig.getFrameworkVersionMap().get("cucumber");
                }
                break;
            default:
                version = "";
                break;
        }
        // The CLI name's entry overwrites a detected entry with the same key.
        versions.put(name, version != null ? version : "");
        return versions;
    }

    private static int findFreePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is bound to loopback only and is closed
        // on return, so the binary can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(LISTEN_HOST))) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        }
    }
}
