package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the multimedia message servers (not part of the project): the upload server, which
 * stores each message's file and answers a short URL that serves it back, and the URL shortener's
 * pages themselves. The files are kept under LocalServer.root/mm.
 */
final class MediaEndpoints {
    private MediaEndpoints() {
    }

    static void register() {
        LocalServer.handle("/mmi", MediaEndpoints::upload);
        LocalServer.handle("/d/", MediaEndpoints::serve);
    }

    private static File folder() {
        File dir = new File(LocalServer.root, "mm");
        dir.mkdirs();
        return dir;
    }

    /**
     * mmt=N (1 map, 2 picture, 3 sound, 4 note, 5 drawing), a multipart body whose part "mm" is
     * the file and part "key" the client's check key. The file is stored under a name made of the
     * count of stored files and its own name; the answer's dwz is the short URL that serves it.
     */
    private static void upload(HttpExchange exchange) throws Exception {
        Map<String, String> query = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        if (type != null && type.contains("boundary=")) {
            parseParts(LocalServer.body(exchange), type.substring(type.indexOf("boundary=") + 9), parts, names);
        }
        byte[] data = parts.get("mm");
        if (data == null || data.length == 0 || parts.get("key") == null || query.get("mmt") == null) {
            LocalServer.reply(exchange, "{\"error\":\"1\",\"info\":\"no file\"}");
            return;
        }
        File dir = folder();
        String code;
        synchronized (MediaEndpoints.class) {
            code = Integer.toString(dir.list().length + 1, 36) + "m" + query.get("mmt");
            String name = names.get("mm");
            String suffix = name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
            Files.write(new File(dir, code + suffix).toPath(), data);
        }
        LocalServer.reply(exchange, "{\"error\":\"0\",\"info\":\"\",\"dwz\":\"http://127.0.0.1:"
                + LocalServer.PORT + "/d/" + code + "\"}");
    }

    /** /d/<code>: the stored file of that short URL. */
    private static void serve(HttpExchange exchange) throws Exception {
        String code = exchange.getRequestURI().getPath().substring(3);
        File[] files = folder().listFiles((dir, name) -> name.equals(code) || name.startsWith(code + "."));
        if (code.isEmpty() || files == null || files.length == 0) {
            LocalServer.reply(exchange, 404, new byte[0]);
            return;
        }
        LocalServer.reply(exchange, 200, Files.readAllBytes(files[0].toPath()));
    }

    /** Splits a multipart body into its parts by name (and file name). */
    static void parseParts(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> names) {
        byte[] start = ("--" + boundary + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] end = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, start, 0);
        while (at >= 0) {
            int head = at + start.length;
            int data = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (data < 0) {
                return;
            }
            String headers = new String(body, head, data - head, StandardCharsets.UTF_8);
            data += 4;
            int stop = indexOf(body, end, data);
            if (stop < 0) {
                return;
            }
            String name = attribute(headers, "name");
            if (name != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(body, data, stop - data);
                parts.put(name, out.toByteArray());
                names.put(name, attribute(headers, "filename"));
            }
            at = indexOf(body, start, stop);
        }
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf(";" + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(" " + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        at += key.length() + 3;
        int stop = headers.indexOf('"', at);
        return stop < 0 ? null : headers.substring(at, stop);
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
