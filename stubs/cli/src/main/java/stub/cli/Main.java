/*
 * Stand-in for the vendor's CLI binary ("browserstack-cli") that the agent starts and talks to over
 * gRPC (shaded/src/main/proto/sdk.proto), logging every request as a JSON line.
 *
 *   version                          prints the version
 *   sdk --listen 127.0.0.1:<port>    serves the SDK service there, and the vendor's REST API (as the
 *                                    APIs config it hands out names it) on a loopback HTTP port of its
 *                                    own; when HTTPS_PROXY names a free loopback port, also the proxy
 *                                    there. It exits when StopBinSession closes the last bin session or
 *                                    when the process that started it is gone.
 *   proxy --listen 127.0.0.1:<port>  only the proxy (see Proxy), until it is stopped (SIGTERM)
 *   load <init|run|stop> [args...]   records the load-testing command and confirms it
 *
 * The agent ends the sdk process (StopBinSession, SIGTERM, then a kill of its process tree) before
 * its last REST calls (a CI build's sessions list for the report), so on the way out the REST API
 * is handed to a detached "rest-keeper" process on the same port, which serves the sessions
 * recorded until the agent's JVM (the parent) has exited.
 *
 * Settings (environment):
 *   BROWSERSTACK_CLI_STUB_HUB_URL  hub URL DriverInit and grid look-ups answer (default http://127.0.0.1:4444/wd/hub)
 *   BROWSERSTACK_CLI_STUB_PLAYWRIGHT_URL  Playwright hub (ws://...) grid look-ups answer as playwrightUrl (default none)
 *   BROWSERSTACK_CLI_STUB_LOG      request log, JSON lines (default ./browserstack-cli-requests.jsonl)
 *   BROWSERSTACK_CLI_STUB_CA_CERT  where the proxy writes the CA certificate (PEM) a run must trust
 *                                  (default ./browserstack-cli-proxy-ca.pem)
 */
package stub.cli;

import browserstack.shaded.io.grpc.Server;
import browserstack.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import browserstack.shaded.jackson.databind.node.ArrayNode;
import browserstack.shaded.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Main {

    static final String VERSION = "1.0.0-stand-in";

    private final String hubUrl;
    private final RequestLog log;
    private final Sessions sessions = new Sessions();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile String stopReason;
    private String apiBaseUrl;

    private Main(String hubUrl, RequestLog log) {
        this.hubUrl = hubUrl;
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "version".equals(args[0])) {
            System.out.println("browserstack-cli " + VERSION);
            return;
        }
        RequestLog log = new RequestLog(setting("BROWSERSTACK_CLI_STUB_LOG", "browserstack-cli-requests.jsonl"));
        if (args.length > 0 && "load".equals(args[0])) {
            System.exit(load(args, log));
        }
        if (args.length == 4 && "rest-keeper".equals(args[0])) {
            new Main(setting("BROWSERSTACK_CLI_STUB_HUB_URL", "http://127.0.0.1:4444/wd/hub"), log)
                    .keepRestApi(Integer.parseInt(args[1]), Paths.get(args[2]), Long.parseLong(args[3]));
            System.exit(0);
        }
        boolean proxyOnly = args.length > 0 && "proxy".equals(args[0]);
        String listen = listenAddress(args, !proxyOnly);
        if (listen == null || (proxyOnly && !isLoopback(listen))) {
            System.err.println(USAGE);
            System.exit(2);
        }
        Main main = new Main(setting("BROWSERSTACK_CLI_STUB_HUB_URL", "http://127.0.0.1:4444/wd/hub"), log);
        if (proxyOnly) {
            System.exit(main.serveProxy(listen));
        }
        System.exit(main.serve(listen));
    }

    static final List<String> LOAD_COMMANDS = Arrays.asList("init", "run", "stop");

    private static final String USAGE = "usage: browserstack-cli version\n"
            + "       browserstack-cli sdk --listen 127.0.0.1:<port>\n"
            + "       browserstack-cli proxy --listen 127.0.0.1:<port>\n"
            + "       browserstack-cli load <" + String.join("|", LOAD_COMMANDS) + "> [args...]";

    /** Proxy only, until the process is stopped. */
    private int serveProxy(String listen) throws Exception {
        RestApi rest = new RestApi(sessions, log);
        Proxy proxy = new Proxy(new RemoteHosts(sessions, log, rest, hubUrl), log, hubUrl);
        Path ca = Paths.get(setting("BROWSERSTACK_CLI_STUB_CA_CERT", "browserstack-cli-proxy-ca.pem"));
        Proxy.writeCaCertificate(ca);
        int port = proxy.start(socketAddress(listen));
        System.out.println("browserstack-cli " + VERSION + " proxy on 127.0.0.1:" + port
                + ", CA certificate " + ca.toAbsolutePath() + ", log " + log.getPath());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> stop("signal"), "stub-cli-shutdown"));
        stopped.await();
        proxy.stop();
        return 0;
    }

    /**
     * Also the proxy, when the run's HTTPS_PROXY (inherited from the agent) names a loopback port that
     * is still free; a proxy already listening there (a standalone one) is left to answer.
     */
    private Proxy startProxyOfEnvironment(RestApi rest) {
        String proxyUrl = System.getenv("HTTPS_PROXY") != null ? System.getenv("HTTPS_PROXY") : System.getenv("https_proxy");
        if (proxyUrl == null) {
            return null;
        }
        String address = proxyUrl.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
        if (!address.matches("127\\.0\\.0\\.1:\\d+")) {
            return null;
        }
        Proxy proxy = new Proxy(new RemoteHosts(sessions, log, rest, hubUrl), log, hubUrl);
        try {
            Path ca = Paths.get(setting("BROWSERSTACK_CLI_STUB_CA_CERT", "browserstack-cli-proxy-ca.pem"));
            Proxy.writeCaCertificate(ca);
            proxy.start(socketAddress(address));
            System.out.println("browserstack-cli proxy on " + address + ", CA certificate " + ca.toAbsolutePath());
            return proxy;
        } catch (Exception e) {
            proxy.stop();
            System.out.println("browserstack-cli: not serving the proxy " + address + ": " + e);
            return null;
        }
    }

    /**
     * {@code load <command> ...}: records the call (arguments, working directory, whether credentials
     * were given, not their values) and confirms it; an unknown or missing command gets the usage.
     */
    private static int load(String[] args, RequestLog log) {
        String command = args.length > 1 ? args[1] : null;
        int exit = command != null && LOAD_COMMANDS.contains(command) ? 0 : 2;
        ObjectNode line = log.entry("cli");
        line.put("command", "load");
        ArrayNode list = line.putArray("args");
        for (int i = 1; i < args.length; i++) {
            list.add(args[i]);
        }
        line.put("cwd", System.getProperty("user.dir"));
        line.put("username_present", !setting("BROWSERSTACK_USERNAME", setting("BROWSERSTACK_USER_NAME", "")).isEmpty());
        line.put("access_key_present", !setting("BROWSERSTACK_ACCESS_KEY", "").isEmpty());
        line.put("exit", exit);
        log.append(line);
        if (exit != 0) {
            System.err.println((command == null ? "load: missing command" : "load: unknown command '" + command + "'")
                    + "\nusage: browserstack-cli load <" + String.join("|", LOAD_COMMANDS) + "> [args...]");
            return exit;
        }
        System.out.println("browserstack-cli " + VERSION + ": load " + command + " recorded in " + log.getPath());
        return 0;
    }

    private int serve(String listen) throws IOException, InterruptedException {
        RestApi rest = new RestApi(sessions, log);
        int restPort = rest.start(0);
        apiBaseUrl = "http://127.0.0.1:" + restPort;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> handOverRestApi(rest, restPort), "stub-cli-rest-handover"));
        Proxy proxy = startProxyOfEnvironment(rest);

        InetSocketAddress address = socketAddress(listen);
        Server grpc = NettyServerBuilder.forAddress(address)
                .addService(new SdkService(this, sessions, log))
                .build()
                .start();
        System.out.println("browserstack-cli " + VERSION + " listening on " + address.getHostString() + ":" + grpc.getPort()
                + ", API " + apiBaseUrl + ", log " + log.getPath());
        System.out.flush();

        watchParent();
        stopped.await();
        System.out.println("browserstack-cli stopping: " + stopReason);
        grpc.shutdownNow();
        grpc.awaitTermination(2, TimeUnit.SECONDS);
        if (proxy != null) {
            proxy.stop();
        }
        return 0;
    }

    /**
     * Stops the REST API and, while the parent lives, starts a rest-keeper (new session, not a
     * descendant of this process) with the recorded sessions on the same port; waits until it answers.
     */
    private void handOverRestApi(RestApi rest, int port) {
        Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        try {
            if (!parent.isPresent() || !parent.get().isAlive()) {
                rest.stop();
                return;
            }
            Path state = Files.createTempFile("browserstack-cli-sessions", ".json");
            Files.write(state, sessions.dump().toString().getBytes(StandardCharsets.UTF_8));
            rest.stop();
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            new ProcessBuilder("/bin/sh", "-c", "setsid \"$0\" -cp \"$1\" stub.cli.Main rest-keeper \"$2\" \"$3\" \"$4\" </dev/null >/dev/null 2>&1 &",
                    java, System.getProperty("java.class.path"), String.valueOf(port), state.toString(),
                    String.valueOf(parent.get().pid())).start().waitFor();
            for (long deadline = System.currentTimeMillis() + 8000; System.currentTimeMillis() < deadline; Thread.sleep(100)) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return;
                } catch (IOException notYet) {
                    // not listening yet
                }
            }
            System.err.println("browserstack-cli: rest-keeper did not answer on port " + port);
        } catch (IOException | InterruptedException e) {
            System.err.println("browserstack-cli: REST API not handed over: " + e);
            rest.stop();
        }
    }

    /** rest-keeper: the REST API alone on {@code port}, with the sessions of {@code state}, while process {@code watchPid} lives. */
    private void keepRestApi(int port, Path state, long watchPid) throws Exception {
        sessions.restore(RequestLog.MAPPER.readTree(state.toFile()));
        Files.deleteIfExists(state);
        RestApi rest = new RestApi(sessions, log);
        for (long deadline = System.currentTimeMillis() + 8000; ; Thread.sleep(100)) {
            try {
                rest.start(port);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
        Optional<ProcessHandle> watched = ProcessHandle.of(watchPid);
        if (watched.isPresent()) {
            try {
                watched.get().onExit().get(10, TimeUnit.MINUTES);
            } catch (TimeoutException atMostTenMinutes) {
                // the parent outlived the longest wait: stop anyway
            }
        }
        rest.stop();
    }

    /** The process that started this one; when it ends, so does this one. */
    private void watchParent() {
        Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        if (!parent.isPresent() || !parent.get().isAlive()) {
            stop("parent process gone");
            return;
        }
        parent.get().onExit().thenRun(() -> stop("parent process " + parent.get().pid() + " exited"));
    }

    void stop(String reason) {
        if (stopReason == null) {
            stopReason = reason;
        }
        stopped.countDown();
    }

    /** Stops after the current call has been answered. */
    void shutdownLater(String reason) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            stop(reason);
        }, "stub-cli-stop");
        thread.setDaemon(true);
        thread.start();
    }

    String getHubUrl() {
        return hubUrl;
    }

    String getApiBaseUrl() {
        return apiBaseUrl;
    }

    private static String listenAddress(String[] args, boolean fromEnvironment) {
        for (int i = 0; i < args.length; i++) {
            if ("--listen".equals(args[i]) && i + 1 < args.length) {
                return args[i + 1];
            }
            if (args[i].startsWith("--listen=")) {
                return args[i].substring("--listen=".length());
            }
        }
        return fromEnvironment ? System.getenv("BROWSERSTACK_CLI_BIN_LISTEN_ADDR") : null;
    }

    private static InetSocketAddress socketAddress(String listen) {
        int colon = listen.lastIndexOf(':');
        return new InetSocketAddress(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1)));
    }

    private static boolean isLoopback(String listen) {
        return listen.startsWith("127.0.0.1:");
    }

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
