package stub.cli;

import browserstack.shaded.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS proxy a run names with its proxy setting (httpsProxy / HTTPS_PROXY). It accepts CONNECT
 * only for the hosts {@link RemoteHosts} answers and ends the TLS of such a tunnel itself, with a
 * certificate for those hosts signed by the stand-in's CA (the run trusts it through
 * proxyCaCertificate / BROWSERSTACK_EXTRA_CA_CERTS); the requests inside go to RemoteHosts. Requests
 * for this machine, which the agent also sends through its proxy (the hub the stand-in names, its
 * REST API, both on the loopback), are passed on (logged with their body where its length is given,
 * as for a hub command), and so are plain-HTTP requests for the app grid's hub
 * ({@link RemoteHosts#APP_HUB}), to the device stand-in ({@link RemoteHosts#DEVICE}), and an on-device scan request for
 * {@link RemoteHosts#SCAN_ROUTER}, to the terminal its BStack-Host header names on this machine (tokens in the query
 * are not logged). Anything else sent to the proxy is refused (403) and logged.
 */
final class Proxy {

    private static final String KEYSTORE = "/proxy/server.p12";
    private static final String CA_CERT = "/proxy/ca.pem";
    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    private static final int MAX_HEADER_BYTES = 16 * 1024;
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)\\s*$");

    private final RemoteHosts hosts;
    private final RequestLog log;
    private final URI hub;
    private ServerSocket front;
    private HttpsServer tls;
    private ExecutorService executor;

    Proxy(RemoteHosts hosts, RequestLog log, String hubUrl) {
        this.hosts = hosts;
        this.log = log;
        URI parsed;
        try {
            parsed = new URI(hubUrl);
        } catch (URISyntaxException e) {
            parsed = null;
        }
        this.hub = parsed != null && parsed.getHost() != null ? parsed : null;
    }

    /** Writes the CA certificate (PEM) the run has to trust to {@code path}. */
    static void writeCaCertificate(Path path) throws IOException {
        try (InputStream in = Proxy.class.getResourceAsStream(CA_CERT)) {
            if (in == null) {
                throw new IOException("stand-in built without " + CA_CERT);
            }
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(path, in.readAllBytes());
        }
    }

    /** Listens on {@code address} (port 0 = any free port); returns the port. */
    int start(InetSocketAddress address) throws Exception {
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-cli-proxy");
            thread.setDaemon(true);
            return thread;
        });
        // The tunnels end here: TLS and HTTP are served by an HttpsServer on a loopback port of its
        // own, and each accepted CONNECT is relayed to it byte for byte.
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tls.setExecutor(executor);
        tls.createContext("/", hosts::handle);
        tls.start();

        front = new ServerSocket();
        front.bind(address);
        Thread acceptor = new Thread(this::accept, "stub-cli-proxy-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return front.getLocalPort();
    }

    void stop() {
        try {
            if (front != null) {
                front.close();
            }
        } catch (IOException ignored) {
            // closing
        }
        if (tls != null) {
            tls.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Proxy.class.getResourceAsStream(KEYSTORE)) {
            if (in == null) {
                throw new IOException("stand-in built without " + KEYSTORE);
            }
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                executor.execute(() -> serve(client));
            } catch (IOException e) {
                if (!front.isClosed()) {
                    System.err.println("browserstack-cli stand-in proxy: " + e);
                }
            } catch (RuntimeException rejected) {
                return; // executor shut down
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) {
                client.close();
                return;
            }
            String requestLine = head.substring(0, head.indexOf("\r\n"));
            String[] parts = requestLine.split(" ");
            String method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts.length > 1 ? parts[1] : "";

            if ("CONNECT".equals(method)) {
                int colon = target.lastIndexOf(':');
                String host = (colon < 0 ? target : target.substring(0, colon)).toLowerCase(Locale.ROOT);
                String port = colon < 0 ? "443" : target.substring(colon + 1);
                if (hosts.knows(host) && "443".equals(port)) {
                    Socket inner = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort());
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    relay(client, inner);
                    return;
                }
                if (passesOn(host, port.matches("\\d+") ? Integer.parseInt(port) : -1)) {
                    Socket inner = new Socket(host, Integer.parseInt(port));
                    log.append(passedOn(method, target));
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    relay(client, inner);
                    return;
                }
            } else {
                URI uri = absoluteHttp(target);
                if (uri != null && passesOn(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
                    passOn(client, head, method, uri, uri);
                    return;
                }
                if (uri != null && RemoteHosts.APP_HUB.equalsIgnoreCase(uri.getHost()) && uri.getPort() < 0) {
                    URI device = RemoteHosts.DEVICE;
                    passOn(client, head, method, uri, URI.create("http://" + device.getHost() + ":" + device.getPort()
                            + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
                    return;
                }
                URI terminal = uri != null && RemoteHosts.SCAN_ROUTER.equalsIgnoreCase(uri.getHost()) && uri.getPort() < 0
                        ? terminalOf(head) : null;
                if (terminal != null) {
                    passOn(client, head, method, uri, URI.create("http://" + terminal.getHost() + ":" + terminal.getPort()
                            + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())));
                    return;
                }
            }
            // Everything not passed on or tunnelled gets 403, whereas an open forward proxy would
            // forward it to its target.
            refuse(client, method, target);
        } catch (IOException e) {
            closeQuietly(client);
        }
    }

    /**
     * Targets on this machine are passed on: the loopback (the hub and the REST API of the stand-in,
     * which the agent also reaches through its proxy) and the hub the stand-in names.
     */
    private boolean passesOn(String host, int port) {
        if (host == null || port < 0) {
            return false;
        }
        String name = host.toLowerCase(Locale.ROOT);
        if (name.equals("localhost") || name.equals("127.0.0.1") || name.equals("[::1]")) {
            return true;
        }
        return hub != null && name.equalsIgnoreCase(hub.getHost())
                && port == (hub.getPort() < 0 ? ("https".equalsIgnoreCase(hub.getScheme()) ? 443 : 80) : hub.getPort());
    }

    /** The terminal a scan request names in its BStack-Host header (host:port), when it is on this machine. */
    private URI terminalOf(String head) {
        for (String line : head.split("\r\n")) {
            if (line.regionMatches(true, 0, "BStack-Host:", 0, 12)) {
                URI terminal = URI.create("http://" + line.substring(12).trim());
                return passesOn(terminal.getHost(), terminal.getPort()) ? terminal : null;
            }
        }
        return null;
    }

    private static URI absoluteHttp(String target) {
        try {
            URI uri = new URI(target);
            return "http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Sends one request for {@code uri} on to {@code to} in origin form with "Connection: close",
     * then relays the rest of the request and the answer; the connection ends with the answer.
     */
    private void passOn(Socket client, String head, String method, URI uri, URI to) throws IOException {
        StringBuilder forwarded = new StringBuilder();
        forwarded.append(method).append(' ').append(uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath());
        if (uri.getRawQuery() != null) {
            forwarded.append('?').append(uri.getRawQuery());
        }
        String[] lines = head.split("\r\n");
        forwarded.append(' ').append(lines[0].substring(lines[0].lastIndexOf(' ') + 1)).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            String name = lines[i].contains(":") ? lines[i].substring(0, lines[i].indexOf(':')).trim().toLowerCase(Locale.ROOT) : "";
            // Only Connection, Keep-Alive and Proxy-* headers are dropped. Other headers listed in
            // the Connection header are still forwarded, though HTTP has a proxy remove them as
            // hop-by-hop headers.
            if (!name.isEmpty() && !name.startsWith("proxy-") && !name.equals("connection") && !name.equals("keep-alive")) {
                forwarded.append(lines[i]).append("\r\n");
            }
        }
        forwarded.append("Connection: close\r\n\r\n");
        // a body of known length (a hub command) is read first, so it is logged with the request
        Matcher length = CONTENT_LENGTH.matcher(head);
        byte[] body = length.find() ? client.getInputStream().readNBytes(Integer.parseInt(length.group(1))) : new byte[0];
        Socket inner = new Socket(to.getHost(), to.getPort() < 0 ? 80 : to.getPort());
        ObjectNode line = passedOn(method, uri.toString() + (to == uri ? "" : " -> " + to));
        if (body.length > 0) {
            line.set("request", RequestLog.bytes(body));
        }
        log.append(line);
        inner.getOutputStream().write(forwarded.toString().getBytes(StandardCharsets.ISO_8859_1));
        inner.getOutputStream().write(body);
        inner.getOutputStream().flush();
        relay(client, inner);
    }

    private ObjectNode passedOn(String method, String target) {
        ObjectNode line = log.entry("proxy");
        line.put("method", method);
        line.put("target", target.replaceAll("(auth_token=)[^&\\s]*", "$1[REDACTED]"));
        line.put("passed_on", true);
        return line;
    }

    private void refuse(Socket client, String method, String target) throws IOException {
        String reason = "the stand-in answers no such host: " + target;
        ObjectNode line = log.entry("proxy");
        line.put("method", method);
        line.put("target", target);
        line.put("status", 403);
        line.put("refused", reason);
        log.append(line);
        byte[] body = (reason + "\n").getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        client.close();
    }

    /** The request line and headers up to the blank line, read byte by byte so nothing after them is consumed. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
            if (matched == 4) {
                return head.toString(StandardCharsets.ISO_8859_1.name());
            }
            if (head.size() > MAX_HEADER_BYTES) {
                return null;
            }
        }
        return null;
    }

    /** Copies bytes both ways until either side closes. */
    private void relay(Socket client, Socket inner) {
        executor.execute(() -> pump(inner, client));
        pump(client, inner);
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side went away
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
