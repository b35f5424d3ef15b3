package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the sign-in and cloud-backup servers, which cannot be had here: a plain account
 * server. It keeps the accounts registered with it (one file each under root/account/users),
 * checks the password as the app sends it, hands out the session fields the app reads
 * (true|session|phone|bduss|ptoken|stoken) and refuses what does not match
 * (false|code|message[|picture token]). The SMS code it "sends" is written to root/account/sms/PHONE,
 * the phone's inbox. Each account's word backups are kept under root/account/backup/NAME/TYPE as the
 * app uploaded them, and served back as they are.
 * Paths: /t5?type=11|13|41|42|43 (sign-in requests), /t6 upload, /t7 download, /t8 delete
 * (;jsessionid=..?type=0|1), /genimage?TOKEN (the picture code).
 */
public final class AccountEndpoints {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String BOUNDARY = "--6261696475696D65";

    private AccountEndpoints() {
    }

    static void register() {
        LocalServer.handle("/t5", AccountEndpoints::signIn);
        LocalServer.handle("/t6", e -> backup(e, 6));
        LocalServer.handle("/t7", e -> backup(e, 7));
        LocalServer.handle("/t8", e -> backup(e, 8));
        LocalServer.handle("/genimage", AccountEndpoints::picture);
    }

    static File dir(String name) {
        File dir = new File(LocalServer.root, "account/" + name);
        dir.mkdirs();
        return dir;
    }

    private static String random(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    private static void save(Properties p, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    private static String read(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The account whose field key holds value, or null. */
    private static Properties find(String key, String value) throws IOException {
        File[] files = dir("users").listFiles();
        for (int i = 0; value != null && files != null && i < files.length; i++) {
            Properties p = load(files[i]);
            if (value.equals(p.getProperty(key))) {
                return p;
            }
        }
        return null;
    }

    /** Opens a session for the account: the reply the app stores. */
    private static String session(Properties account) throws IOException {
        String sid = random(8);
        Properties sessions = load(new File(dir(""), "sessions"));
        sessions.setProperty(sid, account.getProperty("name"));
        save(sessions, new File(dir(""), "sessions"));
        return "true|" + sid + "|" + account.getProperty("phone") + "|" + account.getProperty("bduss")
                + "|" + account.getProperty("ptoken") + "|" + account.getProperty("stoken");
    }

    /** A picture code to type: the refusal that carries its token. */
    private static String askPicture(int code, String message) throws IOException {
        String token = random(6);
        write(new File(dir("captcha"), token), String.valueOf(1000 + RANDOM.nextInt(9000)));
        return "false|" + code + "|" + message + "|" + token;
    }

    /** True when the picture code given matches the one of its token (each is used once). */
    private static boolean pictureMatches(Map<String, String> f) throws IOException {
        String token = f.get("vcodestr");
        if (token == null || token.contains("/") || token.contains("\\")) {
            return false;
        }
        File file = new File(dir("captcha"), token);
        String code = read(file);
        file.delete();
        return code != null && code.equals(f.get("verifycode"));
    }

    private static void signIn(HttpExchange exchange) throws Exception {
        Map<String, String> query = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        Map<String, String> f = LocalServer.fields(new String(LocalServer.body(exchange), StandardCharsets.UTF_8));
        String type = query.get("type");
        String reply;
        if ("41".equals(type)) {
            reply = sendCode(f);
        } else if ("42".equals(type)) {
            reply = registerAccount(f);
        } else if ("13".equals(type)) {
            Properties account = find("1".equals(f.get("isphone")) ? "phone" : "name", f.get("user"));
            if (account == null) {
                reply = "false|1|No such account";
            } else if (!account.getProperty("pass").equals(f.get("pass"))) {
                reply = "false|4|Wrong password";
            } else {
                reply = session(account);
            }
        } else if ("11".equals(type)) {
            Properties account = find("bduss", f.get("bduss"));
            reply = account == null ? "false|1|Please sign in again" : session(account);
        } else if ("43".equals(type)) {
            Properties account = find("bduss", f.get("bduss"));
            if (account == null) {
                reply = "false|1|Not signed in";
            } else {
                // the old tokens and sessions of the account are no longer taken
                account.setProperty("bduss", random(16));
                save(account, new File(dir("users"), account.getProperty("name")));
                Properties sessions = load(new File(dir(""), "sessions"));
                sessions.values().removeIf(account.getProperty("name")::equals);
                save(sessions, new File(dir(""), "sessions"));
                reply = "true|0|Signed out";
            }
        } else {
            reply = "false|-1|Unknown request";
        }
        LocalServer.reply(exchange, reply);
    }

    /** Type 41: a code to the phone; a second code for the same phone needs the picture code. */
    private static String sendCode(Map<String, String> f) throws IOException {
        String phone = f.get("phonenum");
        if (phone == null || !phone.matches("[0-9]{5,15}")) {
            return "false|103|Not a phone number";
        }
        if (find("phone", phone) != null) {
            return "false|130020|This phone already has an account";
        }
        File inbox = new File(dir("sms"), phone);
        if (inbox.exists() && !pictureMatches(f)) {
            return askPicture(257, "Type the code in the picture");
        }
        write(inbox, String.valueOf(100000 + RANDOM.nextInt(900000)));
        return "true|0|Code sent";
    }

    /** Type 42: the account is made when the SMS code matches the one sent to the phone. */
    private static String registerAccount(Map<String, String> f) throws Exception {
        String phone = f.get("phonenum");
        String sent = phone == null || !phone.matches("[0-9]{5,15}") ? null : read(new File(dir("sms"), phone));
        if (sent == null || !sent.equals(f.get("smscode"))) {
            return "false|130004|Wrong SMS code";
        }
        String fields = f.get("fields");
        String name = fields == null ? "" : fields.replaceAll(".*\"username\":\"([^\"]*)\".*", "$1");
        if (name.isEmpty() || fields.equals(name) || !name.matches("[\\p{L}\\p{N}_@-][\\p{L}\\p{N}_.@-]*")) {
            return "false|110002|Not a user name";
        }
        if (new File(dir("users"), name).exists()) {
            return "false|110003|This user name is taken";
        }
        String pass = f.get("passwd");
        if (pass == null || pass.isEmpty()) {
            return "false|4|No password";
        }
        Properties account = new Properties();
        account.setProperty("name", name);
        account.setProperty("phone", phone);
        account.setProperty("pass", pass);
        account.setProperty("bduss", random(16));
        account.setProperty("ptoken", random(8));
        account.setProperty("stoken", random(8));
        save(account, new File(dir("users"), name));
        new File(dir("sms"), phone).delete();
        return session(account);
    }

    /** 6 upload, 7 download, 8 delete the backup of the session's account. */
    private static void backup(HttpExchange exchange, int op) throws Exception {
        Map<String, String> query = LocalServer.fields(exchange.getRequestURI().getRawQuery());
        String name = load(new File(dir(""), "sessions")).getProperty(String.valueOf(query.get("jsessionid")));
        String type = query.get("type");
        if (name == null) {
            LocalServer.reply(exchange, "false|1|Please sign in again");
            return;
        }
        if (!"0".equals(type) && !"1".equals(type)) {
            LocalServer.reply(exchange, "false|-1|Unknown word list");
            return;
        }
        File file = new File(dir("backup/" + name), type);
        if (op == 6) {
            byte[] words = uploaded(LocalServer.body(exchange));
            if (words == null) {
                LocalServer.reply(exchange, "false|2|Nothing was sent");
                return;
            }
            Files.write(file.toPath(), words);
            LocalServer.reply(exchange, "true|0|Saved");
        } else if (!file.exists()) {
            LocalServer.reply(exchange, "false|2|No backup");
        } else if (op == 7) {
            LocalServer.reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            file.delete();
            LocalServer.reply(exchange, "true|0|Backup deleted");
        }
    }

    /**
     * The words of an upload: the multipart file part holds 8 random bytes, a 16-bit length, that
     * many bytes of marker, then the encoded words, which end at the closing boundary.
     */
    static byte[] uploaded(byte[] body) {
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), 0);
        int end = indexOf(body, ("\r\n" + BOUNDARY + "--").getBytes(StandardCharsets.US_ASCII), 0);
        if (start < 0 || end < 0) {
            return null;
        }
        start += 4 + 8;
        if (start + 2 > end) {
            return null;
        }
        start += 2 + (body[start] & 0xff | (body[start + 1] & 0xff) << 8);
        if (start >= end) {
            return null;
        }
        byte[] words = new byte[end - start];
        System.arraycopy(body, start, words, 0, words.length);
        return words;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i + part.length <= data.length; i++) {
            int k = 0;
            while (k < part.length && data[i + k] == part[k]) {
                k++;
            }
            if (k == part.length) {
                return i;
            }
        }
        return -1;
    }

    /** The picture of a token's code: its digits drawn in segments, a grey PNG. */
    private static void picture(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        String token = query == null ? "" : query.split("&")[0];
        String code = token.matches("[0-9a-f]+") ? read(new File(dir("captcha"), token)) : null;
        if (code == null) {
            LocalServer.reply(exchange, 404, new byte[0]);
            return;
        }
        LocalServer.reply(exchange, 200, png(code));
    }

    /** Segments a..g of each digit, bit 0 = a (top), clockwise, g the middle. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static byte[] png(String digits) throws IOException {
        int w = 16 * digits.length() + 4, h = 28;
        byte[] rows = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                rows[y * (w + 1) + 1 + x] = (byte) 0xF0;
            }
        }
        for (int d = 0; d < digits.length(); d++) {
            int s = SEGMENTS[digits.charAt(d) - '0'], x0 = 4 + 16 * d;
            int[][] bars = {{x0, 2, 10, 2}, {x0 + 9, 2, 2, 12}, {x0 + 9, 13, 2, 12}, {x0, 24, 10, 2},
                    {x0, 13, 2, 12}, {x0, 2, 2, 12}, {x0, 13, 10, 2}};
            for (int b = 0; b < 7; b++) {
                for (int y = 0; (s >> b & 1) != 0 && y < bars[b][3]; y++) {
                    for (int x = 0; x < bars[b][2]; x++) {
                        rows[(bars[b][1] + y) * (w + 1) + 1 + bars[b][0] + x] = 0x20;
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, 0, (byte) h, 8, 0, 0, 0, 0});
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
