package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * Stand-in for the app's update, word-list, statistics, sync and cloud pinyin servers (the network
 * jobs). Every answer is worked out from the request and what the server keeps under
 * LocalServer.root:
 * <ul>
 * <li>release/CODE_NAME.apk (and CODE_NAME.txt, the release notes): the app versions it offers;
 * /t0 answers the newest, /t0/file/NAME serves the package.</li>
 * <li>hotwords.txt, lines "version TAB pinyin TAB word TAB description TAB time TAB url": /t3 lists
 * the words newer than the asked version as JSON, /t4 serves them as a word-list (cell) file with
 * guid 1000.</li>
 * <li>cells/GUID: cell files; /t1 says whether one is newer than the asked version, /t2 serves it.</li>
 * <li>sync/WID.txt: the synced user words; /t16 says whether an upload is due, /t17 merges the
 * uploaded words in and answers the merged list.</li>
 * <li>logsettings.txt ("offset=value|..."): /t11 answers it to a GET; a POSTed crash log goes to
 * SettingsEndpoints; the statistics (/t18), logs (/t10) and first-run calls (/t9) are stored in
 * folders of those names.</li>
 * <li>The cloud pinyin query, over HTTP at /py and over UDP at 127.0.0.1:4040 with the packet the
 * app builds (12-byte header, checksum of the XOR-0xAD payload, payload length); it spells the
 * pinyin with its own small word table.</li>
 * </ul>
 */
public final class NetworkEndpoints {
    /** The cloud's own word table: pinyin, word. */
    private static final String[] TABLE = {
        "jintian", "今天", "mingtian", "明天", "tianqi", "天气", "henhao", "很好", "hen", "很",
        "hao", "好", "nihao", "你好", "ni", "你", "wo", "我", "women", "我们", "xiang", "想",
        "qu", "去", "beijing", "北京", "shanghai", "上海", "shijie", "世界", "zhongguo", "中国",
        "yiqi", "一起", "chifan", "吃饭", "xuexi", "学习", "gongzuo", "工作", "pengyou", "朋友",
        "de", "的", "le", "了", "shi", "是", "zai", "在", "you", "有", "mei", "没", "bu", "不",
        "lvxing", "旅行", "kafei", "咖啡", "he", "喝", "dianying", "电影", "kan", "看",
    };
    private static final int UDP_PORT = 4040;
    private static DatagramSocket udp;

    private NetworkEndpoints() {
    }

    static void register() throws IOException {
        LocalServer.handle("/t0", NetworkEndpoints::version);
        LocalServer.handle("/t1", exact("/t1", NetworkEndpoints::cellCheck));
        LocalServer.handle("/t2", exact("/t2", NetworkEndpoints::cellFile));
        LocalServer.handle("/t3", exact("/t3", NetworkEndpoints::hotWords));
        LocalServer.handle("/t4", exact("/t4", NetworkEndpoints::hotWordCell));
        LocalServer.handle("/t9", exact("/t9", e -> store(e, "firstrun")));
        LocalServer.handle("/t10", exact("/t10", e -> store(e, "logs")));
        LocalServer.handle("/t11", exact("/t11", NetworkEndpoints::logSettings));
        LocalServer.handle("/t16", exact("/t16", NetworkEndpoints::syncCheck));
        LocalServer.handle("/t17", exact("/t17", NetworkEndpoints::syncUpload));
        LocalServer.handle("/t18", exact("/t18", e -> store(e, "stats")));
        LocalServer.handle("/py", exact("/py", e -> LocalServer.reply(e,
                cloudReply(LocalServer.fields(e.getRequestURI().getRawQuery()).get("py")))));
        udp = new DatagramSocket(UDP_PORT, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(NetworkEndpoints::serveUdp, "cloud-udp");
        thread.setDaemon(true);
        thread.start();
    }

    /** "/t1" also prefixes "/t10" and on: a path that is not this one finds nothing here. */
    private static LocalServer.Endpoint exact(String path, LocalServer.Endpoint endpoint) {
        return e -> {
            if (e.getRequestURI().getPath().equals(path)) {
                endpoint.answer(e);
            } else {
                LocalServer.reply(e, 404, new byte[0]);
            }
        };
    }

    private static File file(String name) {
        return new File(LocalServer.root, name);
    }

    private static String read(File file) throws IOException {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The query as the app writes it: "VALUE&name=value..." or "name=value&...". */
    private static String firstValue(HttpExchange e) {
        String query = e.getRequestURI().getRawQuery();
        return query == null ? "" : query.split("&", 2)[0];
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Keeps what was sent (the query and the body) as the next numbered file of the folder. */
    private static void store(HttpExchange e, String folder) throws IOException {
        File dir = file(folder);
        dir.mkdirs();
        byte[] body = LocalServer.body(e);
        String[] names = dir.list();
        File out = new File(dir, String.valueOf(names.length + 1));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write((e.getRequestURI().getRawQuery() + "\n").getBytes(StandardCharsets.UTF_8));
        data.write(body);
        Files.write(out.toPath(), data.toByteArray());
        LocalServer.reply(e, "true|" + out.getName() + "|" + body.length);
    }

    // ---- app version and update file ----

    private static void version(HttpExchange e) throws IOException {
        String path = e.getRequestURI().getPath();
        File dir = file("release");
        if (path.startsWith("/t0/file/")) {
            File apk = new File(dir, path.substring("/t0/file/".length()));
            if (!apk.isFile() || !apk.getParentFile().equals(dir)) {
                LocalServer.reply(e, 404, new byte[0]);
                return;
            }
            LocalServer.reply(e, 200, Files.readAllBytes(apk.toPath()));
            return;
        }
        if (!path.equals("/t0")) {
            LocalServer.reply(e, 404, new byte[0]);
            return;
        }
        File newest = null;
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.endsWith(".apk") && (newest == null || code(name) > code(newest.getName()))) {
                newest = new File(dir, name);
            }
        }
        if (newest == null) {
            // nothing released: version 0, older than any installed one
            LocalServer.reply(e, "0|0||||");
            return;
        }
        String name = newest.getName();
        String base = name.substring(0, name.length() - 4);
        String url = "http://" + e.getRequestHeaders().getFirst("Host") + "/t0/file/" + name;
        String notes = read(new File(dir, base + ".txt")).trim().replace('|', '/');
        LocalServer.reply(e, code(name) + "|" + newest.length() + "|" + base.substring(base.indexOf('_') + 1)
                + "|" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(newest.lastModified()))
                + "|" + url + "|" + name + "|" + notes);
    }

    private static int code(String name) {
        return number(name.substring(0, Math.max(0, name.indexOf('_'))));
    }

    // ---- cells ----

    /** The value of a "#key value" header line of a cell file, or 0. */
    private static int header(String cell, String key) {
        for (String line : cell.split("\r?\n")) {
            if (line.startsWith("#" + key + " ") || line.startsWith("#" + key + "\t")) {
                return number(line.substring(key.length() + 2));
            }
        }
        return 0;
    }

    private static void cellCheck(HttpExchange e) throws IOException {
        Map<String, String> q = LocalServer.fields(e.getRequestURI().getRawQuery());
        String cell = read(file("cells/" + number(String.valueOf(q.get("wid")))));
        if (cell.isEmpty()) {
            LocalServer.reply(e, "false|This word list is not on the server.");
        } else if (header(cell, "inner") > number(String.valueOf(q.get("ver")))) {
            LocalServer.reply(e, "true|" + header(cell, "inner"));
        } else {
            LocalServer.reply(e, "false|This word list is up to date.");
        }
    }

    private static void cellFile(HttpExchange e) throws IOException {
        Map<String, String> q = LocalServer.fields(e.getRequestURI().getRawQuery());
        File cell = file("cells/" + number(String.valueOf(q.get("wid"))));
        if (cell.isFile()) {
            LocalServer.reply(e, 200, Files.readAllBytes(cell.toPath()));
        } else {
            LocalServer.reply(e, "false|This word list is not on the server.");
        }
    }

    // ---- hot words ----

    /** The hot words newer than the version, each as its fields. */
    private static List<String[]> hotWordsAfter(int version) throws IOException {
        List<String[]> words = new ArrayList<>();
        for (String line : read(file("hotwords.txt")).split("\r?\n")) {
            String[] f = Arrays.copyOf(line.split("\t"), 6);
            if (f[2] != null && number(f[0]) > version) {
                words.add(f);
            }
        }
        return words;
    }

    private static String json(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 32 || c > 126) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void hotWords(HttpExchange e) throws IOException {
        List<String[]> words = hotWordsAfter(number(firstValue(e)));
        if (words.isEmpty()) {
            LocalServer.reply(e, "{\"status\":\"1\",\"errorinfo\":\"There are no new words.\"}");
            return;
        }
        int last = 0;
        StringBuilder list = new StringBuilder();
        for (String[] f : words) {
            last = Math.max(last, number(f[0]));
            list.append(list.length() == 0 ? "" : ",").append("{\"word\":").append(json(f[2]))
                    .append(",\"desc\":").append(json(f[3])).append(",\"time\":").append(json(f[4]))
                    .append(",\"url\":").append(json(f[5])).append('}');
        }
        LocalServer.reply(e, "{\"status\":\"0\",\"lastversion\":\"" + last + "\",\"words\":[" + list + "]}");
    }

    /**
     * Every hot word served so far as one cell file, which the engine installs in place of the older
     * one: guid 1000, inner version the newest.
     */
    private static void hotWordCell(HttpExchange e) throws IOException {
        List<String[]> words = hotWordsAfter(0);
        int last = 0;
        StringBuilder lines = new StringBuilder();
        for (String[] f : words) {
            last = Math.max(last, number(f[0]));
            lines.append(f[1]).append('\t').append(f[2]).append("\n");
        }
        LocalServer.reply(e, "bipt\n#name Hot words\n#guid 1000\n#inner " + last + "\n#ver 1.0." + last
                + "\n" + lines);
    }

    // ---- logs and crash reports ----

    private static void logSettings(HttpExchange e) throws Exception {
        if ("POST".equals(e.getRequestMethod())) {
            SettingsEndpoints.crashReport(e);
        } else {
            LocalServer.reply(e, read(file("logsettings.txt")).trim());
        }
    }

    // ---- word sync ----

    private static void syncCheck(HttpExchange e) throws IOException {
        Map<String, String> q = LocalServer.fields(e.getRequestURI().getRawQuery());
        String wid = String.valueOf(number(String.valueOf(q.get("wid"))));
        String synced = read(file("sync/" + wid + ".ver")).trim();
        if (synced.equals(String.valueOf(number(String.valueOf(q.get("ver")))))) {
            LocalServer.reply(e, "false|Your word lists are in sync with the server.");
        } else {
            LocalServer.reply(e, "true|" + synced);
        }
    }

    /**
     * The multipart part "dy01" holds the engine's encoding of the compressed UTF-8 word lines;
     * they are merged into the stored list (one line per word), which is the answer. A GET answers
     * the stored list.
     */
    private static void syncUpload(HttpExchange e) throws Exception {
        Map<String, String> q = LocalServer.fields(e.getRequestURI().getRawQuery());
        String wid = String.valueOf(number(String.valueOf(q.get("wid"))));
        File dir = file("sync");
        dir.mkdirs();
        File store = new File(dir, wid + ".txt");
        Map<String, String> words = new LinkedHashMap<>();
        for (String line : read(store).split("\r?\n")) {
            addWord(words, line);
        }
        byte[] body = LocalServer.body(e);
        if (body.length > 0) {
            byte[] part = part(body, e.getRequestHeaders().getFirst("Content-Type"), "dy01");
            if (part == null) {
                LocalServer.reply(e, "false|The upload has no word list.");
                return;
            }
            for (String line : new String(inflate(decode(part)), StandardCharsets.UTF_8).split("\r?\n")) {
                addWord(words, line);
            }
            StringBuilder text = new StringBuilder();
            for (String line : words.values()) {
                text.append(line).append("\r\n");
            }
            Files.write(store.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, wid + ".ver").toPath(),
                    String.valueOf(number(String.valueOf(q.get("ver")))).getBytes(StandardCharsets.UTF_8));
        }
        LocalServer.reply(e, read(store));
    }

    /** A word line "code TAB word ..." keyed by its code and word; comments and blanks are skipped. */
    private static void addWord(Map<String, String> words, String line) {
        String[] f = line.split("\t");
        if (!line.startsWith("#") && f.length >= 2 && !f[1].isEmpty()) {
            words.put(f[0] + "\t" + f[1], line);
        }
    }

    private static byte[] part(byte[] body, String type, String name) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("name=\"" + name + "\"");
        int start = at < 0 ? -1 : text.indexOf("\r\n\r\n", at);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    /**
     * Undoes the engine's buffer encoding (PlumEngine.encodeBuffer on the engine stand-in): the XOR
     * stream, then the 4-byte length and 16 random bytes before the data.
     */
    private static byte[] decode(byte[] data) {
        byte[] b = data.clone();
        int s = 0x2F6B1D3A;
        for (int i = 0; i < b.length; i++) {
            s = s * 1103515245 + 12345;
            b[i] ^= (byte) (s >>> 16);
        }
        int length = (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
        return Arrays.copyOfRange(b, 20, 20 + length);
    }

    /** Compressor's format: the size, 4 bytes little-endian, then the zlib stream. */
    private static byte[] inflate(byte[] data) throws Exception {
        int size = (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
        Inflater inflater = new Inflater();
        inflater.setInput(data, 4, data.length - 4);
        byte[] out = new byte[size];
        int n = 0;
        while (n < size && !inflater.finished()) {
            n += inflater.inflate(out, n, size - n);
        }
        inflater.end();
        return Arrays.copyOf(out, n);
    }

    // ---- cloud pinyin ----

    /**
     * Spells the letters of the pinyin ("," "|" or "'" between syllables are skipped) with the
     * table's words, as far as they reach. The answer is ["words",count]: count is what the app
     * checks it against (the query's length, or its comma parts) when the words spell all the
     * letters, otherwise the letters they spell.
     */
    static String cloudReply(String py) {
        if (py == null) {
            return "[]";
        }
        String letters = py.replaceAll("[^a-z]", "");
        int n = letters.length();
        // best[i]: words that spell letters[0..i), or null
        String[] best = new String[n + 1];
        best[0] = "";
        int reach = 0;
        for (int i = 0; i < n; i++) {
            if (best[i] == null) {
                continue;
            }
            for (int t = 0; t < TABLE.length; t += 2) {
                int j = i + TABLE[t].length();
                if (letters.startsWith(TABLE[t], i) && best[j] == null) {
                    best[j] = best[i] + TABLE[t + 1];
                    reach = Math.max(reach, j);
                }
            }
        }
        if (reach == 0) {
            return "[]";
        }
        int count = reach < n ? reach : py.indexOf(',') > 0 || py.indexOf('|') > 0
                ? py.split(",").length : py.length();
        return "[" + json(best[reach]) + "," + count + "]";
    }

    private static void xor(byte[] b, int from, int length) {
        for (int i = from; i < from + length; i++) {
            b[i] ^= (byte) 0xAD;
        }
    }

    /** The bytes XOR-folded into four lanes by position, lane 0 the top byte. */
    private static int checksum(byte[] b, int from, int length) {
        int[] lane = new int[4];
        for (int i = 0; i < length; i++) {
            lane[i & 3] ^= b[from + i] & 0xFF;
        }
        return lane[0] << 24 | lane[1] << 16 | lane[2] << 8 | lane[3];
    }

    private static void serveUdp() {
        byte[] buf = new byte[1024];
        while (true) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                byte[] p = Arrays.copyOf(in.getData(), in.getLength());
                // header: 1, 1, session (4), checksum (4, big-endian), payload length (2, big-endian)
                if (p.length < 12 || p[0] != 1 || p[1] != 1) {
                    continue;
                }
                int length = (p[10] & 0xFF) << 8 | (p[11] & 0xFF);
                int sum = (p[6] & 0xFF) << 24 | (p[7] & 0xFF) << 16 | (p[8] & 0xFF) << 8 | (p[9] & 0xFF);
                if (length != p.length - 12 || sum != checksum(p, 12, length)) {
                    continue;
                }
                xor(p, 12, length);
                String py = null;
                for (String field : new String(p, 12, length, StandardCharsets.UTF_8).split("\t")) {
                    if (field.startsWith("py=")) {
                        py = field.substring(3);
                    }
                }
                byte[] answer = cloudReply(py).getBytes(StandardCharsets.UTF_8);
                byte[] out = new byte[12 + answer.length];
                System.arraycopy(p, 0, out, 0, 6);
                System.arraycopy(answer, 0, out, 12, answer.length);
                xor(out, 12, answer.length);
                int outSum = checksum(out, 12, answer.length);
                for (int i = 0; i < 4; i++) {
                    out[6 + i] = (byte) (outSum >>> (24 - 8 * i));
                }
                out[10] = (byte) (answer.length >> 8);
                out[11] = (byte) answer.length;
                udp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException ex) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }
}
