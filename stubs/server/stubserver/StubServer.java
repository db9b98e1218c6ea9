// Stand-in for the app's own servers (remote config, update XML and APK, ad data, ad images and APKs, feedback), reached through the JVM's http.proxyHost/http.proxyPort.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// GET serves <dataRoot>/<host><path>; POST to /service/feedback/ (any host) appends one line
// "name=value<TAB>name=value..." (fields in posted order) to the feedback file; all else is 404.
public class StubServer {
    static final String FEEDBACK_PATH = "/service/feedback/";

    private final Path dataRoot;
    private final Path feedbackFile;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(Path dataRoot, Path feedbackFile) {
        this.dataRoot = dataRoot.toAbsolutePath().normalize();
        this.feedbackFile = feedbackFile.toAbsolutePath();
    }

    /** Binds 127.0.0.1 on a free port, starts serving in the background and returns the port. */
    public int start() throws IOException { return start(0); }

    private int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("POST") && FEEDBACK_PATH.equals(path)) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                appendFeedback(body);
                send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = ex.getRequestURI().getHost();
            if (method.equals("GET") && host != null && path != null) {
                Path file = dataRoot.resolve(host.replaceFirst(":\\d+$", "") + path).normalize();
                if (file.startsWith(dataRoot) && Files.isRegularFile(file)) {
                    send(ex, 200, Files.readAllBytes(file));
                    return;
                }
            }
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void appendFeedback(String body) throws IOException {
        List<String> fields = new ArrayList<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            // Keep one post on one line: escape backslash, tab and line breaks.
            value = value.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
            fields.add(URLDecoder.decode(kv[0], StandardCharsets.UTF_8) + "=" + value);
        }
        if (feedbackFile.getParent() != null) Files.createDirectories(feedbackFile.getParent());
        Files.writeString(feedbackFile, String.join("\t", fields) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        // -1 means "no body" and yields Content-Length: 0; otherwise the exact length is sent.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Usage: StubServer PORT DATA_ROOT FEEDBACK_FILE */
    public static void main(String[] args) throws IOException {
        int port = new StubServer(Path.of(args[1]), Path.of(args[2])).start(Integer.parseInt(args[0]));
        System.out.println("StubServer listening on 127.0.0.1:" + port);
    }
}
