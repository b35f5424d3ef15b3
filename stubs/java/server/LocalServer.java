package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's servers, which cannot be had here: one small HTTP server on this machine at
 * the address the app's tab_labels array names (127.0.0.1:8880). Each area registers the endpoints its
 * code calls in a class of its own; every answer is computed from the request and the files the
 * server keeps in its folder. Tests and the start command start it.
 */
public final class LocalServer {
    public static final int PORT = 8880;
    private static HttpServer server;
    /** Where the server keeps what it is sent and what it serves. */
    public static File root;

    private LocalServer() {
    }

    /** Starts the server once per process; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        // Under Robolectric each sandbox loads its own copy of this class: the first start in the
        // process binds the port, and the others share its folder.
        String started = System.getProperty("localserver.root");
        if (started != null) {
            root = new File(started);
            return;
        }
        root = Files.createTempDirectory("localserver").toFile();
        System.setProperty("localserver.root", root.getPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.start();
        AccountEndpoints.register();
        WordDataEndpoints.register();
        SettingsEndpoints.register();
        ThemeEndpoints.register();
        NetworkEndpoints.register();
        MediaEndpoints.register();
        VoiceEndpoints.register();
    }

    /** Registers a handler for the paths that start with the given one. */
    public static synchronized void handle(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            try {
                endpoint.answer(exchange);
            } catch (Exception e) {
                reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    /** One endpoint's work. */
    public interface Endpoint {
        void answer(HttpExchange exchange) throws Exception;
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The name=value pairs of a query or a form body ('&' or ';' between pairs). */
    public static Map<String, String> fields(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("[&;?]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    public static void reply(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    public static void reply(HttpExchange exchange, String text) throws IOException {
        reply(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }
}
