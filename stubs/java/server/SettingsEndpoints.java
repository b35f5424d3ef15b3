package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's feedback and crash-report servers (the settings screens' feedback form
 * posts to tab_labels[13], the crash report prompt to tab_labels[11]). Each report is kept as a
 * numbered file under the server's folder: feedback/N.txt and crash/N.log.
 */
public final class SettingsEndpoints {
    private SettingsEndpoints() {
    }

    static void register() {
        // The feedback form posts "content=...&phone=...&email=..." as written, not URL-encoded. A
        // report with content is kept and answered with its number; one without gets an empty reply.
        LocalServer.handle("/t13", exchange -> {
            String body = new String(LocalServer.body(exchange), StandardCharsets.UTF_8);
            String content = null;
            StringBuilder kept = new StringBuilder();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    kept.append(pair.substring(0, eq)).append(": ").append(pair.substring(eq + 1)).append('\n');
                    if (pair.startsWith("content=")) {
                        content = pair.substring(eq + 1).trim();
                    }
                }
            }
            if (content == null || content.isEmpty()) {
                LocalServer.reply(exchange, "");
                return;
            }
            kept.append("from: ").append(exchange.getRequestURI().getRawQuery()).append('\n');
            LocalServer.reply(exchange, String.valueOf(keep("feedback", ".txt", kept.toString())));
        });
        // The crash report prompt posts "log=<URL-encoded log>"; the log is kept and its number
        // answered.
    }

    /** A crash report (tab_labels[11], posted): its log is kept as the next crash/N.log. */
    static void crashReport(HttpExchange exchange) throws Exception {
        String log = LocalServer.fields(new String(LocalServer.body(exchange), StandardCharsets.UTF_8)).get("log");
        if (log == null || log.isEmpty()) {
            LocalServer.reply(exchange, 400, new byte[0]);
            return;
        }
        LocalServer.reply(exchange, String.valueOf(keep("crash", ".log", log)));
    }

    /** Writes the text as the next numbered file of the folder and returns its number. */
    private static synchronized int keep(String folder, String suffix, String text) throws Exception {
        File dir = new File(LocalServer.root, folder);
        dir.mkdirs();
        int n = 1;
        while (new File(dir, n + suffix).exists()) {
            n++;
        }
        Files.write(new File(dir, n + suffix).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return n;
    }
}
