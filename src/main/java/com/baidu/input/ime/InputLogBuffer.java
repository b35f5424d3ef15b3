package com.baidu.input.ime;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;

/**
 * The input log kept while usage flag 1795 is on, one session per field. The field record, the
 * editing keys and the committed text go to Uz.bin.tmp, voice events to Ue.bin.tmp, as UTF-8
 * lines "kind,values". start() ends the last session: each tmp file is moved onto its log
 * (Uz.bin.log, Ue.bin.log), and a Uz log past 64 KB first becomes Uz.bin.log2. LogUploader sends
 * and deletes these files.
 */
public final class InputLogBuffer {
    private static final String KEY_TMP = "Uz.bin.tmp";
    private static final String KEY_LOG = "Uz.bin.log";
    private static final String KEY_LOG2 = "Uz.bin.log2";
    private static final String EVENT_TMP = "Ue.bin.tmp";
    private static final String EVENT_LOG = "Ue.bin.log";

    private final StringBuilder keyLines = new StringBuilder();
    private final StringBuilder eventLines = new StringBuilder();

    private static final byte[] join(byte[] a, byte[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static final void append(String name, StringBuilder lines) {
        if (lines.length() > 0) {
            String path = AppState.dataDir + name;
            FileUtil.writeFile(path, join(FileUtil.readFile(path, false),
                    lines.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            lines.setLength(0);
        }
    }

    private static final void moveToLog(String tmp, String log) {
        byte[] data = FileUtil.readFile(AppState.dataDir + tmp, true);
        if (data != null) {
            String path = AppState.dataDir + log;
            FileUtil.writeFile(path, join(FileUtil.readFile(path, false), data));
        }
    }

    public final void start() {
        save(true);
        byte[] log = FileUtil.readFile(AppState.dataDir + KEY_LOG, false);
        if (log != null && log.length > 65536) {
            FileUtil.writeFile(AppState.dataDir + KEY_LOG2, log);
            FileUtil.deleteFile(AppState.dataDir + KEY_LOG);
        }
        moveToLog(KEY_TMP, KEY_LOG);
        moveToLog(EVENT_TMP, EVENT_LOG);
        keyLines.append("s,").append(System.currentTimeMillis()).append('\n');
    }

    /** A field record: its kind, its index in the string cache and its tag. */
    public final void record(int kind, int index, int tag) {
        keyLines.append("r,").append(kind).append(',').append(index).append(',').append(tag)
                .append('\n');
    }

    /** An editing key (8 backspace, 9 tab, 10 enter), with the cursor and an extra value. */
    public final void onKey(int key, int cursor, int extra) {
        keyLines.append("k,").append(key).append(',').append(cursor).append(',').append(extra)
                .append('\n');
    }

    public final void onText(String text) {
        keyLines.append("t,").append(text.replace('\n', ' ')).append('\n');
    }

    public final void sendEvent(String event) {
        eventLines.append("e,").append(event.replace('\n', ' ')).append('\n');
    }

    /**
     * Without force, lines are written only once 2048 chars have gathered.
     */
    public final void save(boolean force) {
        if (force || keyLines.length() >= 2048) {
            append(KEY_TMP, keyLines);
        }
        if (force || eventLines.length() >= 2048) {
            append(EVENT_TMP, eventLines);
        }
    }
}
