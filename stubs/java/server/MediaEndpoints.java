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
 * pages themselves (files under LocalServer.root/mm); the location server, which turns the
 * device's signals into a point; the map server, which finds places in its gazetteer
 * (LocalServer.root/places, one "name|address|lng|lat" a line), names a point and draws the map
 * image around it.
 */
final class MediaEndpoints {
    private MediaEndpoints() {
    }

    static void register() {
        LocalServer.handle("/mmi", MediaEndpoints::upload);
        LocalServer.handle("/d/", MediaEndpoints::serve);
        LocalServer.handle("/loc", MediaEndpoints::locate);
        LocalServer.handle("/geo", MediaEndpoints::geo);
        LocalServer.handle("/map", MediaEndpoints::map);
    }

    /**
     * bloc = "w:bssid;..|c:mcc,mnc,lac,cid|n:..|g:lat,lng,accuracy,satellites": a fix (g) is the
     * point, and the access points and cell heard with it are remembered there; without a fix
     * the point is the middle of the remembered ones heard; none known gives no point.
     */
    private static void locate(HttpExchange exchange) throws Exception {
        String bloc = LocalServer.fields(new String(LocalServer.body(exchange), StandardCharsets.UTF_8)).get("bloc");
        File dir = new File(LocalServer.root, "loc");
        dir.mkdirs();
        java.util.List<String> ids = new java.util.ArrayList<>();
        String fix = null;
        for (String part : bloc == null ? new String[0] : bloc.split("\\|")) {
            if (part.startsWith("w:")) {
                ids.addAll(java.util.Arrays.asList(part.substring(2).split(";")));
            } else if (part.startsWith("c:")) {
                ids.add(part);
            } else if (part.startsWith("g:")) {
                fix = part.substring(2);
            }
        }
        double lng = 0, lat = 0;
        int known = 0;
        if (fix != null) {
            String[] g = fix.split(",");
            lat = Double.parseDouble(g[0]);
            lng = Double.parseDouble(g[1]);
            known = 1;
            for (String id : ids) {
                Files.write(new File(dir, id.replaceAll("[^0-9A-Za-z,.-]", "_")).toPath(),
                        (lng + "," + lat).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            for (String id : ids) {
                File place = new File(dir, id.replaceAll("[^0-9A-Za-z,.-]", "_"));
                if (place.exists()) {
                    String[] p = new String(Files.readAllBytes(place.toPath()), StandardCharsets.UTF_8).split(",");
                    lng += Double.parseDouble(p[0]);
                    lat += Double.parseDouble(p[1]);
                    known++;
                }
            }
        }
        if (known == 0) {
            LocalServer.reply(exchange, "{\"content\":null,\"result\":{\"error\":\"167\"}}");
            return;
        }
        LocalServer.reply(exchange, "{\"content\":{\"point\":{\"x\":\"" + (lng / known) + "\",\"y\":\""
                + (lat / known) + "\"}},\"result\":{\"error\":\"161\"}}");
    }

    /**
     * type=14: the gazetteer's places whose name holds the query, nearest to location first;
     * type=20: the point's label (addr when given, else its coordinates) and the address of its
     * map image (url + paras, with width, height and zoom as asked).
     */
    private static void geo(HttpExchange exchange) throws Exception {
        Map<String, String> q = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        String[] at = q.getOrDefault("location", "").split(",");
        if (at.length != 2) {
            LocalServer.reply(exchange, "{\"error\":\"no location\"}");
            return;
        }
        double lng = Double.parseDouble(at[0]), lat = Double.parseDouble(at[1]);
        if ("14".equals(q.get("type"))) {
            java.util.List<String[]> found = new java.util.ArrayList<>();
            File places = new File(LocalServer.root, "places");
            String query = q.getOrDefault("query", "");
            if (places.exists()) {
                for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
                    String[] p = line.split("\\|");
                    if (p.length == 4 && p[0].contains(query)) {
                        found.add(p);
                    }
                }
            }
            found.sort((a, b) -> Double.compare(meters(lng, lat, a), meters(lng, lat, b)));
            StringBuilder out = new StringBuilder("{\"results\":[");
            for (int i = 0; i < found.size(); i++) {
                String[] p = found.get(i);
                long m = Math.round(meters(lng, lat, p));
                out.append(i > 0 ? "," : "").append("{\"name\":\"").append(java.net.URLEncoder.encode(p[0], "UTF-8"))
                        .append("\",\"address\":").append(quote(p[1]))
                        .append(",\"uid\":\"").append(Integer.toHexString(line(p).hashCode()))
                        .append("\",\"distance_readable\":\"").append(m < 1000 ? m + " m" : (m / 100) / 10.0 + " km")
                        .append("\",\"location\":").append(quote("{\"lng\":" + p[2] + ",\"lat\":" + p[3] + "}"))
                        .append('}');
            }
            LocalServer.reply(exchange, out.append("]}").toString());
            return;
        }
        String label = q.containsKey("addr") ? q.get("addr")
                : String.format(java.util.Locale.ROOT, "%.5f, %.5f", lat, lng);
        String paras = "center=" + lng + "," + lat + "&width=" + q.get("width") + "&height=" + q.get("height")
                + "&zoom=" + q.get("zoom");
        LocalServer.reply(exchange, "{\"url\":\"http://127.0.0.1:" + LocalServer.PORT + "/map?\",\"paras\":"
                + quote(paras) + ",\"label\":\"" + java.net.URLEncoder.encode(label, "UTF-8") + "\"}");
    }

    /** A JSON string of the text. */
    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    private static String line(String[] p) {
        return String.join("|", p);
    }

    /** Ground distance from (lng, lat) to a gazetteer place. */
    private static double meters(double lng, double lat, String[] p) {
        double dLat = Math.toRadians(Double.parseDouble(p[3]) - lat);
        double dLng = Math.toRadians(Double.parseDouble(p[2]) - lng) * Math.cos(Math.toRadians(lat));
        return 6371004.0 * Math.sqrt(dLat * dLat + dLng * dLng);
    }

    /**
     * The map image: width x height, a pixel 2^(18-zoom) m of ground (as the client reckons),
     * a grid line every 0.001 degree and the gazetteer's places as dots.
     */
    private static void map(HttpExchange exchange) throws Exception {
        Map<String, String> q = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        String[] c = q.get("center").split(",");
        double lng = Double.parseDouble(c[0]), lat = Double.parseDouble(c[1]);
        int w = Integer.parseInt(q.get("width")), h = Integer.parseInt(q.get("height"));
        double perPixel = Math.pow(2, 18 - Integer.parseInt(q.get("zoom"))) * 180 / (6371004.0 * Math.PI);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xF2EFE6));
        g.fillRect(0, 0, w, h);
        g.setColor(new java.awt.Color(0xB0C4DE));
        double step = 0.001;
        for (double x = Math.floor((lng - w / 2 * perPixel) / step) * step; x < lng + w / 2 * perPixel; x += step) {
            int px = (int) Math.round((x - lng) / perPixel) + w / 2;
            g.drawLine(px, 0, px, h);
        }
        for (double y = Math.floor((lat - h / 2 * perPixel) / step) * step; y < lat + h / 2 * perPixel; y += step) {
            int py = h / 2 - (int) Math.round((y - lat) / perPixel);
            g.drawLine(0, py, w, py);
        }
        File places = new File(LocalServer.root, "places");
        if (places.exists()) {
            g.setColor(new java.awt.Color(0x2E8B57));
            for (String line : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split("\\|");
                if (p.length == 4) {
                    int px = w / 2 + (int) Math.round((Double.parseDouble(p[2]) - lng) / perPixel);
                    int py = h / 2 - (int) Math.round((Double.parseDouble(p[3]) - lat) / perPixel);
                    g.fillOval(px - 4, py - 4, 8, 8);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        LocalServer.reply(exchange, 200, out.toByteArray());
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
