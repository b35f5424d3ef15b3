/*
 * Keeps an in-memory tally of entered strings in a fixed 10240-byte record buffer, backed by an
 * encoded file in the app's files directory. The constructor runs once through getInstance, loads
 * that file into the buffer and reads the "pks" string list. recordKey then bumps both 16-bit
 * counters of a matching record or, when room allows, appends a new one, and reports the key's
 * 1-based position in that list. saveIfDue writes the buffer back once enough characters have been
 * recorded, and callers can read the raw buffer and its used size or zero each record's second
 * counter.
 */
package com.baidu.input.pub;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public final class StringCache {
    /**
     * Lazily created by getInstance; the Context passed on the first call is the one kept for all
     * later file access.
     */
    private static StringCache instance = null;
    /**
     * Characters of keys recorded since the last load or save; saveIfDue compares it against 1024.
     */
    private int bytesSinceSave;
    // buffer[0] holds the record count; each record is a 4-byte key hash, one byte with the
    // byte length of the UTF-16 key, the key chars (big-endian) and two 16-bit counters.
    private byte[] buffer;
    private Context context;
    /**
     * Scratch space for key chars; its length of 50 is also recordKey's key length limit, which
     * keeps a stored byte length (at most 98) inside a signed byte.
     */
    private char[] charBuffer;
    /**
     * Trimmed entries of the "pks" list; a key's position here, plus one, is what recordKey
     * returns.
     */
    private String[] keys;
    /**
     * Last distinct key recorded, so an immediate repeat of it changes no counters.
     */
    private String lastKey;
    /**
     * Offset just past the last record and the write position for the next one; 1 when the buffer
     * holds only the count byte.
     */
    private int size;

    private StringCache(Context context) {
        this.buffer = null;
        this.size = 0;
        this.charBuffer = new char[50];
        this.context = context;
        this.lastKey = "";
        load();
        loadKeys();
    }

    /**
     * The method is already synchronized on the class, so the inner block takes the same lock
     * again; either way only one instance is built.
     */
    public static synchronized StringCache getInstance(Context context) {
        StringCache stringCache;
        synchronized (StringCache.class) {
            if (instance == null) {
                instance = new StringCache(context);
            }
            stringCache = instance;
        }
        return stringCache;
    }

    /**
     * A null array writes nothing and only makes sure an empty file exists at that path; otherwise
     * the data goes through the engine's encodeBuffer before writing.
     */
    private void writeFile(byte[] data, String file) {
        if (data != null) {
            FileUtil.writeFile(file, AppState.engine.encodeBuffer(data));
            return;
        }
        File tmp = new File(file);
        try {
            tmp.createNewFile();
        } catch (IOException e) {
        }
    }

    // The decoded data starts with a little-endian payload length; the payload begins at offset 20.
    private ByteArrayInputStream openDecoded(String file) {
        ByteArrayInputStream ret = null;
        byte[] data = FileUtil.readFile(file, false);
        if (data != null && data.length >= 4) {
            // Decoding works in place on the array just read, so the header and payload are taken
            // from that same array afterwards.
            AppState.engine.PlEncoder(data, false);
            // Example: leading bytes 0x10, 0x02, 0, 0 give 0x0210 = 528.
            int origLen = ((data[3] & 255) << 24) | ((data[0] & 255) | ((data[1] & 255) << 8)) | ((data[2] & 255) << 16);
            // A length not smaller than the data yields null, which load treats as an empty cache.
            if (origLen < data.length) {
                ret = new ByteArrayInputStream(data, 20, origLen);
            }
        }
        return ret;
    }

    private void load() {
        this.bytesSinceSave = 0;
        // Each load starts from a zeroed buffer, discarding anything recorded before.
        this.buffer = new byte[10240];
        Arrays.fill(this.buffer, (byte) 0);
        // A missing file is created empty, so openDecoded finds fewer than 4 bytes and returns
        // null.
        File fd = new File(this.context.getFilesDir(), ResourceStrings.mainLabels[35]);
        if (!fd.exists()) {
            try {
                fd.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ByteArrayInputStream bais = openDecoded(fd.getAbsolutePath());
        if (bais != null) {
            DataInputStream ds = null;
            // Offset 0 is the count byte, so records start at 1.
            int index = 1;
            try {
                ds = new DataInputStream(new BufferedInputStream(bais, 4096));
                byte count = ds.readByte();
                this.buffer[0] = count;
                for (int i = 0; i < count; i++) {
                    // readUTF mirrors the writeUTF in save; the hash is recomputed here because
                    // the file does not keep it.
                    String key = ds.readUTF();
                    int hash = key.hashCode();
                    char[] chars = this.charBuffer;
                    this.buffer[index] = (byte) (hash >> 24);
                    index++;
                    this.buffer[index] = (byte) (hash >> 16);
                    index++;
                    this.buffer[index] = (byte) (hash >> 8);
                    index++;
                    this.buffer[index] = (byte) hash;
                    index++;
                    byte length = (byte) key.length();
                    Arrays.fill(chars, '\0');
                    key.getChars(0, length, chars, 0);
                    // The stored length is in bytes, twice the char count; "ab" gives 4, and its
                    // whole record takes 4 + 1 + 4 + 4 = 13 bytes.
                    this.buffer[index] = (byte) (length * 2);
                    index++;
                    for (int j = 0; j < length; j++) {
                        this.buffer[index] = (byte) (chars[j] >> 8);
                        index++;
                        this.buffer[index] = (byte) chars[j];
                        index++;
                    }
                    // Both counters are copied as high-byte-first pairs, the order recordKey and
                    // save read them in.
                    short freq = ds.readShort();
                    this.buffer[index] = (byte) (freq >> 8);
                    index++;
                    this.buffer[index] = (byte) freq;
                    index++;
                    short other = ds.readShort();
                    this.buffer[index] = (byte) (other >> 8);
                    index++;
                    this.buffer[index] = (byte) other;
                    index++;
                }
                // size is set only after every record is read; if an exception stops the loop, it
                // keeps the value it had before load.
                this.size = index;
                try {
                    ds.close();
                } catch (IOException e2) {
                }
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (IOException e4) {
                    }
                }
            } catch (IOException e5) {
                e5.printStackTrace();
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (IOException e6) {
                    }
                }
            } catch (Throwable th) {
                if (ds != null) {
                    try {
                        ds.close();
                    } catch (IOException e7) {
                    }
                }
                throw th;
            }
        } else {
            // With no readable file the buffer holds only the zero count byte.
            this.size = 1;
        }
    }

    private final void save() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
        // Walks records from offset 1 up to size, skipping each 4-byte hash, which the file does
        // not store.
        int i = 1;
        DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(baos));
        try {
            ds.writeByte(this.buffer[0]);
            while (i < this.size) {
                i += 4;
                byte length = this.buffer[i];
                i++;
                // "utf-16" without a byte-order mark decodes as big-endian, matching the
                // high-byte-first order the chars were stored in.
                ds.writeUTF(new String(this.buffer, i, length, "utf-16"));
                int i2 = i + length;
                ds.writeShort((short) (((this.buffer[i2] & 255) << 8) + (this.buffer[i2 + 1] & 255)));
                i = i2 + 2;
                ds.writeShort((short) (((this.buffer[i] & 255) << 8) + (this.buffer[i + 1] & 255)));
                i += 2;
            }
        } catch (IOException e2) {
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException e) {
                }
            }
        }
        // Same file name entry that load reads.
        writeFile(baos.toByteArray(), new File(this.context.getFilesDir(), ResourceStrings.mainLabels[35]).getAbsolutePath());
        try {
            baos.close();
        } catch (IOException e4) {
        }
        // Reset only here and in load, so the next save waits for another 1024 recorded chars.
        this.bytesSinceSave = 0;
    }

    private void loadKeys() {
        int i;
        String[] ls = FileUtil.loadStringArray(this.context, "pks");
        // With no list, keys stays null and recordKey returns 0 for every nonblank key.
        if (ls != null && ls.length > 0) {
            int length = ls.length;
            this.keys = new String[length];
            for (i = 0; i < length; i++) {
                // Entries are trimmed so they can match the trimmed key recordKey compares.
                this.keys[i] = ls[i].trim();
            }
        }
    }

    /**
     * Returns -2 for null or blank input, otherwise the 1-based position of the trimmed key in
     * keys, or 0 if absent; the return value does not depend on whether the buffer changed.
     */
    public int recordKey(String key) {
        int i;
        if (key == null) {
            return -2;
        }
        String key2 = key.trim();
        if (key2.length() == 0) {
            return -2;
        }
        int index = 0;
        int hash = key2.hashCode();
        for (i = 0; this.keys != null && i < this.keys.length; i++) {
            if (hash == this.keys[i].hashCode() && key2.equals(this.keys[i])) {
                index = i + 1;
                break;
            }
        }
        // Consecutive repeats return here, before bytesSinceSave and the counters are touched.
        if (key2.equals(this.lastKey)) {
            return index;
        }
        this.lastKey = key2;
        char[] chars = this.charBuffer;
        int length = key2.length();
        // Counted even when the key turns out to be a duplicate or doesn't fit.
        this.bytesSinceSave += length;
        int p = 1;
        boolean replica = false;
        byte b1 = (byte) (hash >> 24);
        byte b2 = (byte) (hash >> 16);
        byte b3 = (byte) (hash >> 8);
        byte b4 = (byte) hash;
        i = 1;
        // Records are matched on their four hash bytes first; the stride buffer[i+4] + 9 covers
        // hash, length byte, chars and the two 2-byte counters.
        while (i < this.size) {
            if (b1 == this.buffer[i] && b2 == this.buffer[i + 1] && b3 == this.buffer[i + 2] && b4 == this.buffer[i + 3]) {
                try {
                    byte[] ibuffer = new byte[this.buffer[i + 4]];
                    System.arraycopy(this.buffer, i + 5, ibuffer, 0, ibuffer.length);
                    String bb = new String(ibuffer, "utf-16");
                    if (bb != null && bb.equals(key2)) {
                        replica = true;
                    }
                } catch (Exception e) {
                }
                // The scan stops at the first hash match even if the text differs; replica then
                // stays false and the key is treated as new.
                p = i;
                break;
            } else {
                i += this.buffer[i + 4] + 9;
            }
        }
        if (replica) {
            // p2 points at the first counter, just past the key chars.
            int p2 = p + this.buffer[p + 4] + 5;
            short freq = (short) (((this.buffer[p2] & 255) << 8) + (this.buffer[p2 + 1] & 255));
            freq = (short) (freq + 1);
            // Each counter saturates: an increment reaching 32000 is not stored, so 31999 stays
            // 31999.
            if (freq < 32000) {
                this.buffer[p2] = (byte) (freq >> 8);
                this.buffer[p2 + 1] = (byte) freq;
            }
            freq = (short) (((this.buffer[p2 + 2] & 255) << 8) + (this.buffer[p2 + 3] & 255));
            freq = (short) (freq + 1);
            if (freq < 32000) {
                this.buffer[p2 + 2] = (byte) (freq >> 8);
                this.buffer[p2 + 3] = (byte) freq;
            }
            return index;
        } else if ((length * 2) + 9 + this.size >= 10240 || length >= this.charBuffer.length || this.buffer[0] == Byte.MAX_VALUE) {
            return index;
        } else {
            // New records go at size, and both counters start at 1.
            p = this.size;
            this.buffer[0] = (byte) (this.buffer[0] + 1);
            this.buffer[p] = b1;
            p++;
            this.buffer[p] = b2;
            p++;
            this.buffer[p] = b3;
            p++;
            this.buffer[p] = b4;
            p++;
            this.buffer[p] = (byte) (length * 2);
            p++;
            Arrays.fill(chars, '\0');
            key2.getChars(0, length, chars, 0);
            for (i = 0; i < length; i++) {
                this.buffer[p] = (byte) (chars[i] >> 8);
                p++;
                this.buffer[p] = (byte) chars[i];
                p++;
            }
            this.buffer[p] = (byte) 0;
            p++;
            this.buffer[p] = (byte) 1;
            p++;
            this.buffer[p] = (byte) 0;
            p++;
            this.buffer[p] = (byte) 1;
            p++;
            this.size = p;
            return index;
        }
    }

    /**
     * Saves only when the flag is true and at least 1024 chars have been recorded since the last
     * save or load.
     */
    public final void saveIfDue(boolean encrypt) {
        if (this.bytesSinceSave >= 1024 && encrypt) {
            save();
        }
    }

    /**
     * Returns the live array, so writes by callers change the cache and what save writes out.
     */
    public final byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * Offset of the end of the used bytes, count byte included.
     */
    public int getSize() {
        return this.size;
    }

    /**
     * Zeroes the second counter of every record, leaving keys and first counters unchanged.
     */
    public void clearFlags() {
        // i tracks each record's length byte, at offset 5 for the first record; the second counter
        // sits at i+length+3 and i+length+4, and the next length byte is length+9 further on.
        int i = 5;
        while (i < this.size) {
            byte length = this.buffer[i];
            this.buffer[(i + length) + 3] = (byte) 0;
            this.buffer[(i + length) + 4] = (byte) 0;
            i += length + 9;
        }
    }
}
