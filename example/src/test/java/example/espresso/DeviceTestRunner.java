package example.espresso;

import browserstack.shaded.jackson.databind.JsonNode;
import browserstack.shaded.jackson.databind.ObjectMapper;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import com.browserstack.utils.EspressoUtils;
import org.junit.jupiter.api.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.Runner;
import org.junit.runner.notification.RunListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Stand-in for an Android device and the test runner on it, for the Espresso runs: it does in this JVM
 * (with the agent attached) what the device and its runner do around the tests, and no more.
 * <ol>
 * <li>Writes the device file /data/local/tmp/test_observability.json that the agent reads: the reporting
 * build the run is reported to (started at the collector with the run's credentials, through the proxy
 * setting, as the device's platform starts it), its app accessibility token, this device's ids, and the
 * terminal host the scan requests go to (espresso.terminal, host:port: the device stand-in).</li>
 * <li>Runs the tests with JUnitCore: espresso.tests is a JUnit 4 class, or Cucumber's JUnit runner class,
 * which runs the features and glue that the cucumber.options property names. When the run starts it calls
 * EspressoUtils.espressoExecutionStart with the runner's arguments (espresso.framework,
 * espresso.frameworkVersion, ...), when it ends espressoExecutionFinished; each call is appended with its
 * start and return time to espresso.log.</li>
 * </ol>
 * The tests act on the app through {@link #espressoClick()} and {@link #composeClick()}: the calls an
 * Espresso click and a Compose action make on the device.
 */
public class DeviceTestRunner {

    /**
     * The fixed path the agent reads. It is written before any test runs.
     */
    private static final Path DEVICE_FILE = Paths.get("/data/local/tmp/test_observability.json");
    private static final ObjectMapper JSON = new ObjectMapper();

    @Test
    void runsTheTestsOnTheDevice() throws Exception {
        // Must be set: startBuild and the Cucumber check both call methods on it.
        String framework = System.getProperty("espresso.framework");
        JsonNode build = startBuild(framework);
        ObjectNode device = JSON.createObjectNode();
        // The jwt and the build id come from the build-start answer. asText gives "" for a missing
        // field.
        device.put("testhub_jwt", build.path("jwt").asText());
        device.put("testhub_build_hashed_id", build.path("build_hashed_id").asText());
        device.put("test_observability", "true");
        JsonNode accessibility = build.path("accessibility").path("options");
        // Set to "true" only when the answer carried a non-null accessibilityToken.
        device.put("accessibility", String.valueOf(accessibility.hasNonNull("accessibilityToken")));
        device.put("testhub_accessibility_token", accessibility.path("accessibilityToken").asText(""));
        // Defaults to "60" when the answer has no pollingTimeout.
        device.put("testhub_polling_timeout", accessibility.path("pollingTimeout").asText("60"));
        device.put("hostname", System.getProperty("espresso.terminal"));
        device.put("device_id", "emulator-5554");
        device.put("device_name", "Google Pixel 8");
        device.put("device_version", "14.0");
        // A random UUID with its dashes removed gives 32 hex characters.
        String session = UUID.randomUUID().toString().replace("-", "");
        device.put("rails_session_id", session);
        device.put("rails_build_id", build.path("build_hashed_id").asText());
        // The parent directory is created first because it may not exist on the machine running
        // this JVM.
        Files.createDirectories(DEVICE_FILE.getParent());
        Files.write(DEVICE_FILE, JSON.writeValueAsBytes(device));

        boolean cucumber = framework.contains("Cucumber");
        Class<?> tests = Class.forName(System.getProperty("espresso.tests"));
        HashMap<String, Object> args = new HashMap<>();
        args.put("framework", framework);
        args.put("frameworkVersion", System.getProperty("espresso.frameworkVersion"));
        args.put("isCucumber", String.valueOf(cucumber));
        args.put("sdkVersion", "example");
        String project = System.getProperty("user.dir");
        args.put("projectDirectoryAbsolutePath", project);
        // The class-to-source map is built only for plain JUnit runs. For example,
        // example.espresso.FooTest maps to <user.dir>/src/test/java/example/espresso/FooTest.java.
        if (!cucumber) {
            ObjectNode files = JSON.createObjectNode();
            files.put(tests.getName(), Paths.get(project, "src/test/java", tests.getName().replace('.', '/') + ".java").toString());
            // The map is passed as a JSON string, not as a nested object.
            args.put("classNameFilePathMap", files.toString());
        }

        String buildId = build.path("build_hashed_id").asText();
        JUnitCore junit = new JUnitCore();
        // Hooking JUnit's run events makes the start and finish calls bracket all tests exactly
        // once.
        junit.addListener(new RunListener() {
            @Override
            public void testRunStarted(Description description) {
                // The time is taken before the call so the log shows how long the call blocked.
                Instant started = Instant.now();
                EspressoUtils.espressoExecutionStart(args);
                logCall("espressoExecutionStart", buildId, started);
            }

            @Override
            public void testRunFinished(Result result) {
                Instant started = Instant.now();
                EspressoUtils.espressoExecutionFinished();
                logCall("espressoExecutionFinished", buildId, started);
            }
        });
        // Cucumber's JUnit runner takes the annotated class in its constructor. Passing this class
        // leaves features and glue to the cucumber.options property.
        Request request = cucumber
                ? Request.runner((Runner) tests.getConstructor(Class.class).newInstance(DeviceTestRunner.class))
                : Request.aClass(tests);
        junit.run(request);
    }

    /** Appends the call, with its start and return time, to the runner's log (espresso.log). */
    private static void logCall(String call, String buildId, Instant started) {
        ObjectNode line = JSON.createObjectNode().put("call", call).put("build_hashed_id", buildId)
                .put("started", started.toString()).put("returned", Instant.now().toString());
        try {
            // CREATE with APPEND keeps one JSON object per line across calls and runs.
            Files.write(Paths.get(System.getProperty("espresso.log")), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Wrapped because the listener methods cannot throw checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    /** An Espresso click (ViewInteraction.perform with a click action): its action class goes to the conditional scan. */
    public static void espressoClick() {
        // Only the action class name is passed, the name an Espresso click reports.
        EspressoUtils.performConditionalEspressoAppA11yScan("androidx.test.espresso.action.GeneralClickAction");
    }

    /** A Compose action (performClick on a node), between its start and its end. */
    public static void composeClick() {
        // Start and end are called back to back with no action between them.
        EspressoUtils.onComposeActionStart("performClick");
        EspressoUtils.onComposeActionEnd();
    }

    /** The reporting build of the run, started at the collector through the proxy (the proxy stand-in and its CA). */
    private static JsonNode startBuild(String framework) throws Exception {
        // The trust store holds only the proxy's CA, so TLS through the proxy is validated against
        // that CA alone.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) initialises an empty keystore.
        trusted.load(null, null);
        try (InputStream ca = new FileInputStream(System.getenv("EXAMPLE_PROXY_CA"))) {
            trusted.setCertificateEntry("proxy-ca", CertificateFactory.getInstance("X.509").generateCertificate(ca));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        URI proxy = URI.create(System.getenv("EXAMPLE_PROXY_URL"));
        // The proxy is taken as host and port only. Any scheme or path in the URL is ignored.
        HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(tls)
                .proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort()))).build();

        ObjectNode payload = JSON.createObjectNode();
        // For example, framework "Espresso" with version 3.5 gives the name
        // "example-espresso-3.5".
        payload.put("name", "example-" + framework.toLowerCase() + "-" + System.getProperty("espresso.frameworkVersion"));
        payload.put("project_name", "java-agent-example");
        payload.put("started_at", Instant.now().toString());
        payload.putObject("product_map").put("observability", true).put("accessibility", true).put("app_automate", true);
        payload.putObject("accessibility").putObject("settings");
        payload.putObject("framework_details").put("frameworkName", framework)
                .put("frameworkVersion", System.getProperty("espresso.frameworkVersion"));
        HttpRequest start = HttpRequest.newBuilder(URI.create("https://collector-observability.browserstack.com/api/v2/builds"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("example-user:example-key".getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString())).build();
        HttpResponse<String> answer = client.send(start, HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 fails the run before the device file is written, with the
        // answer body in the message.
        assertEquals(200, answer.statusCode(), "build start: " + answer.body());
        return JSON.readTree(answer.body());
    }
}
