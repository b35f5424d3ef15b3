package com.baidu.input.ime;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

/**
 * How words are typed, kept while usage flag 1796 is on. The keys and function codes of the
 * input in progress gather in a buffer (appendKey, appendCode); a commit writes them out with the
 * committed word (appendWord). Records are UTF-8 lines of tab-separated fields:
 * keymap slot (recordType), source (0 local, 1 cloud), candidate index, word, then the codes
 * typed, in hex and apart by spaces. save appends them to dataDir + mainLabels[36].
 */
public final class ImeRecordCache {
    private static ImeRecordCache instance;

    /** The soft keymap slot the keys come from. */
    public byte recordType;

    private final StringBuilder keys = new StringBuilder();
    private final StringBuilder records = new StringBuilder();

    private ImeRecordCache() {
    }

    public static final ImeRecordCache getInstance() {
        if (instance == null) {
            instance = new ImeRecordCache();
        }
        return instance;
    }

    public final void appendKey(CandidateItem item) {
        if (item.code != 0) {
            appendCode(item.code);
        }
    }

    public final void appendCode(int code) {
        if (keys.length() > 0) {
            keys.append(' ');
        }
        keys.append(Integer.toHexString(code));
    }

    /**
     * finished ends the input: the key buffer is cleared after the record. A word that leaves
     * input to confirm keeps the keys for the next record.
     */
    public final void appendWord(int index, String word, boolean finished, byte source) {
        if (word != null) {
            records.append(recordType).append('\t').append(source).append('\t').append(index)
                    .append('\t').append(word).append('\t').append(keys).append('\n');
        }
        if (finished) {
            clearBuffer();
        }
    }

    public final void clearBuffer() {
        keys.setLength(0);
    }

    /**
     * Without force, records are written only once 4096 chars have gathered.
     */
    public final void save(boolean force) {
        if (records.length() == 0 || (!force && records.length() < 4096)) {
            return;
        }
        String path = AppState.dataDir + ResourceStrings.mainLabels[36];
        byte[] old = FileUtil.readFile(path, false);
        byte[] add = records.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] all = add;
        if (old != null) {
            all = new byte[old.length + add.length];
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(add, 0, all, old.length, add.length);
        }
        FileUtil.writeFile(path, all);
        records.setLength(0);
    }

    /** The records saved so far, or null when there are none. */
    public final byte[] readAll() {
        return FileUtil.readFile(AppState.dataDir + ResourceStrings.mainLabels[36], false);
    }

    /** Drops the saved records, once they were sent. */
    public final void clearFile() {
        FileUtil.deleteFile(AppState.dataDir + ResourceStrings.mainLabels[36]);
    }
}
