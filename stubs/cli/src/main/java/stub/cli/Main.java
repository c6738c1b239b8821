/*
 * Stand-in for the vendor's CLI binary ("browserstack-cli") that the agent starts and talks to over
 * gRPC (shaded/src/main/proto/sdk.proto). It answers `version`; otherwise it serves the SDK service
 * on the loopback address it is given, and the vendor's REST API (as the APIs config it hands out
 * names it) on a loopback HTTP port of its own, logging every request as a JSON line.
 *
 * Settings (environment):
 *   BROWSERSTACK_CLI_STUB_HUB_URL  hub URL DriverInit answers (default http://127.0.0.1:4444/wd/hub)
 *   BROWSERSTACK_CLI_STUB_LOG      request log, JSON lines (default ./browserstack-cli-requests.jsonl)
 *
 * It exits when StopBinSession closes the last bin session or when the process that started it is gone.
 */
package stub.cli;

import browserstack.shaded.io.grpc.Server;
import browserstack.shaded.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        String listen = listenAddress(args);
        if (listen == null) {
            System.err.println("usage: browserstack-cli version | browserstack-cli sdk --listen 127.0.0.1:<port>");
            System.exit(2);
        }
        Main main = new Main(setting("BROWSERSTACK_CLI_STUB_HUB_URL", "http://127.0.0.1:4444/wd/hub"),
                new RequestLog(setting("BROWSERSTACK_CLI_STUB_LOG", "browserstack-cli-requests.jsonl")));
        System.exit(main.serve(listen));
    }

    private int serve(String listen) throws IOException, InterruptedException {
        RestApi rest = new RestApi(sessions, log);
        apiBaseUrl = "http://127.0.0.1:" + rest.start(0);

        int colon = listen.lastIndexOf(':');
        InetSocketAddress address = new InetSocketAddress(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1)));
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
        rest.stop();
        return 0;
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

    private static String listenAddress(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if ("--listen".equals(args[i]) && i + 1 < args.length) {
                return args[i + 1];
            }
            if (args[i].startsWith("--listen=")) {
                return args[i].substring("--listen=".length());
            }
        }
        return System.getenv("BROWSERSTACK_CLI_BIN_LISTEN_ADDR");
    }

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? fallback : value;
    }
}
