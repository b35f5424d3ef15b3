package server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the speech server (tab_labels[29], /echo), which cannot be had here; it does no real
 * speech recognition. VoiceEchoThread posts each part of an utterance as multipart form data: the
 * fields identity, idx (1-based, negative for the last part), product, global_key and content, the
 * 16-bit little-endian PCM the voice front end stand-in hands back. The answer, in the reply format
 * VoiceEchoThread.parseResult reads, holds the text of that part: the audio is cut in frames of 80
 * samples, a frame is voiced when its mean absolute sample is 600 or more, and every 10 voiced
 * frames give one letter telling how loud they were ('a' below 1000, 'b' below 2000, ...); the
 * client joins the parts in order, and the last part of an utterance ends with a comma. The
 * second candidate is the same text in capitals. A request without global_key, idx or content is
 * answered with err_no -3001.
 */
final class VoiceEndpoints {
    private VoiceEndpoints() {
    }

    static void register() {
        LocalServer.handle("/echo", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = parts(LocalServer.body(exchange),
                    type == null ? "" : type.substring(type.indexOf("boundary=") + 9));
            byte[] key = parts.get("global_key");
            byte[] idx = parts.get("idx");
            byte[] content = parts.get("content");
            if (key == null || idx == null || content == null) {
                LocalServer.reply(exchange, "{\"result\":{\"err_no\":-3001}}");
                return;
            }
            String sn = new String(key, StandardCharsets.UTF_8);
            int part = Integer.parseInt(new String(idx, StandardCharsets.UTF_8).trim());
            String text = text(content) + (part < 0 ? "，" : "");
            LocalServer.reply(exchange, "{\"result\":{\"err_no\":0,\"sn\":\"" + sn + "\",\"idx\":" + part
                    + "},\"content\":{\"item\":[\"" + text + "\",\"" + text.toUpperCase() + "\"]}}");
        });
    }

    /** One letter per 10 voiced frames, by their loudness. */
    private static String text(byte[] pcm) {
        StringBuilder text = new StringBuilder();
        long sum = 0;
        int count = 0;
        // frames of 80 samples; a quiet frame is left out
        for (int f = 0; f + 160 <= pcm.length; f += 160) {
            long frame = 0;
            for (int i = f; i < f + 160; i += 2) {
                frame += Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
            }
            if (frame / 80 < 600) {
                continue;
            }
            sum += frame;
            if (++count == 10) {
                text.append((char) ('a' + Math.min(25, sum / 800 / 1000)));
                sum = 0;
                count = 0;
            }
        }
        return text.toString();
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = find(body, mark, 0);
        while (at >= 0) {
            int head = at + mark.length + 2;
            int next = find(body, mark, head);
            int blank = find(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (next < 0 || blank < 0 || blank > next) {
                break;
            }
            String headers = new String(body, head, blank - head, StandardCharsets.ISO_8859_1);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                String field = headers.substring(name + 6, headers.indexOf('"', name + 6));
                int from = blank + 4;
                byte[] value = new byte[Math.max(0, next - 2 - from)];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(field, value);
            }
            at = next;
        }
        return parts;
    }

    private static int find(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i + what.length <= data.length; i++) {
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
