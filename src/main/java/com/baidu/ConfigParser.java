/*
 * Parses INI-style configuration bytes into callbacks for subclasses, resolving key names against
 * a shared table loaded once from the "params" asset. parse splits the data into sections at each
 * '[' that starts a line and hands each range to parseSection. parseSection reads the three-byte
 * tag and the numeric suffix, calls onSectionKey, then calls onKeyValues for each key=value line.
 * During onKeyValues the value bytes sit in line, so parseIntList, parseDecimal and parseHex can
 * decode them. setContext must run before the first instance is built, because the constructor
 * loads the table through appContext.
 */
package com.baidu;

import android.content.Context;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

/*
 * ini file config parser
 */
public abstract class ConfigParser {
    /**
     * Application context shared by all parsers; set by setContext and used for asset reads.
     */
    protected static Context appContext;
    /**
     * Bytes being parsed; parse may drop the reference afterwards.
     */
    protected byte[] data;
    /**
     * Numeric suffix of the current section header, e.g. 12 for "[abc12]"; parse sets it to -1
     * before scanning.
     */
    protected int sectionNumber;
    protected boolean loaded;//tag for load finished
    /**
     * Raw bytes of the params asset; entryOffsets and entryLengths index into it.
     */
    public static byte[] paramData;
    /**
     * Scratch buffer of at most 64 bytes holding the current key, then the current value; valid
     * only during onKeyValues.
     */
    protected byte[] line;
    /**
     * Entry table built by loadParams and shared by all instances.
     */
    private static byte entryCount;
    private static byte[] entryLengths;
    private static int[] entryOffsets;

    /**
     * The table is loaded only once, by whichever instance is built first; appContext must already
     * be set.
     */
    protected ConfigParser() {
        if (paramData == null) {
            loadParams(appContext);
        }
        loaded = false;
    }

    /**
     * Returns the 1-based index of the entry that equals data[0..len), or 0 when none matches; a
     * length check runs before the byte comparison.
     */
    public static final int findEntry(byte[] data, int len) {
        for (int i = 0; i < entryCount; i++) {
            if (len == entryLengths[i]) {
                boolean found = true;
                int tmpOffset = entryOffsets[i];
                for (int j = 0, off = tmpOffset; j < len; j++, off++) {
                    if (data[j] != paramData[off]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i + 1;
                }
            }
        }
        return 0;
    }

    /**
     * Keeps the application context rather than c itself; a null argument leaves the previous
     * value in place.
     */
    public static final void setContext(Context c) {
        if (c != null) {
            appContext = c.getApplicationContext();
        }
    }

    /**
     * Builds the name with appendSuffix and reads it from assets when AppState.isSymbol is set,
     * and from a file otherwise.
     */
    public static final byte[] decodeEntry(String filename, byte seed) {
        return AppState.isSymbol ?
                FileUtil.readAsset(appContext,
                        ResourceStrings.appendSuffix(filename, seed)) :
                FileUtil.readFile(
                        ResourceStrings.appendSuffix(filename, seed), false);
    }

    /**
     * Splits the asset into CR LF terminated entries. For "ab\r\ncd\r\n", the lengths are 2 and 2
     * and the offsets are 0 and 4, giving a count of 2.
     */
    public static final void loadParams(Context c) {
        paramData = FileUtil.readAsset(c, "params");
        int dataLength = paramData.length;

        entryLengths = new byte[101];
        entryOffsets = new int[101];

        short offset = 0;
        byte entryLen = 0;
        short entryNo = 0;

        boolean isUTF8 = false;
        // Skips a UTF-8 byte order mark so the first entry starts after it.
        if ((paramData[0] & 0xff) == 0xef && (paramData[1] & 0xff) == 0xbb
                && (paramData[2] & 0xff) == 0xbf) {
            isUTF8 = true;
            offset = 3;
        }

        // each entry ends with \r\n; record its length and where the next one starts
        for (; offset < dataLength; offset++) {
            // On CR, offset + 2 skips the LF; offset++ here plus the loop increment move past both
            // bytes.
            if (paramData[offset] == 13) {
                entryLengths[entryNo] = entryLen;
                entryOffsets[++entryNo] = offset + 2;
                offset++;
                entryLen = 0;
            } else {
                entryLen++;
            }
        }
        // entryOffsets[0] is otherwise left at 0, so it must move past the mark.
        if (isUTF8) {//utf8 BOM
            entryOffsets[0] = 3;
        }
        // Only CR-terminated entries are counted; a final entry with no CR LF is dropped.
        entryCount = (byte) entryNo;
    }

    /**
     * called for each section header
     *
     * @param sec the three-byte tag of the section
     */
    protected abstract void onSectionKey(int sec);

    /**
     * start is the byte after '[' and end is the next header's '[' or the end of the data.
     */
    protected final void parseSection(int start, int end) {//pair of file data
        if (start + 5 <= end) {
            // Packs the first three bytes into the tag passed to onSectionKey and onKeyValues.
            int sec = (data[start + 0] << 16) | (data[start + 1] << 8) | data[start + 2];
            sectionNumber = 0;
            int p;
            // Digits up to ']' build sectionNumber; other bytes are skipped.
            for (p = start + 3; p < end; p++) {
                if (data[p] == ']') {
                    break;
                }else if (data[p] >= '0' && data[p] <= '9') {
                    sectionNumber = (sectionNumber * 10) + (data[p] & 0xF);
                }
            }
            onSectionKey(sec);
            // Steps past ']' and then an optional CR and LF, so keys begin on the next line.
            p++;
            //sometimes we meet \r\n not \n
            if (data[p] == '\r') {
                p++;
            }
            if (data[p] == '\n') {
                p++;
            }
            line = new byte[64];
            int lineLen = 0;
            int key = 0;
            boolean readingKey = true;

            for (int i = p; i < end; i++) {
                // The last byte in the range also closes a line, so a final line with no newline
                // is still handled.
                if (data[i] == '\n' || i + 1 >= end) {
                    if (i + 1 >= end) {
                        if (readingKey) {
                            key = 0;
                        } else if (data[i] > 32 || data[i] < 0) {
                            if (lineLen < 64) {
                                line[lineLen++] = data[i];
                            }
                        }
                    }
                    // Lines with an unknown key (0) or an empty value produce no callback.
                    if (key > 0 && lineLen > 0) {
                        onKeyValues(sec, key, lineLen);
                    }
                    key = 0;
                    lineLen = 0;
                    readingKey = true;
                } else {
                    // Only the first '=' ends the key; later ones become part of the value.
                    if (data[i] == '=' && readingKey) {
                        key = findEntry(line, lineLen);
                        lineLen = 0;
                        readingKey = false;
                    } else {
                        if (readingKey) {
                            // Key bytes at or below space are dropped, so " a b =" resolves as
                            // "ab".
                            if (data[i] > 32 && lineLen < 64) {
                                line[lineLen++] = data[i];
                            }
                        } else {
                            // Leading spaces in a value are dropped and inner ones are kept.
                            // Negative bytes, such as UTF-8 multibyte bytes, count as content.
                            if (data[i] == 32) {
                                if (lineLen > 0 && lineLen < 64) {
                                    line[lineLen++] = data[i];
                                }
                            } else if (data[i] > 32 || data[i] < 0) {
                                if (lineLen < 64) {
                                    line[lineLen++] = data[i];
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * comes when key/values found
     *
     * @param sec        section tag
     * @param key        subhead key
     * @param lineLength length of the value held in line
     */
    protected abstract void onKeyValues(int sec, int key, int lineLength);

    /**
     * Any exception stops parsing and leaves loaded false. line is cleared in either case.
     */
    public final void parse(final byte[] data, final boolean unhookData) {
        try {
            this.data = data;
            int end = data.length;
            int start = 0;
            sectionNumber = -1;
            for (int i = 0; i < end; i++) {
                if (data[i] == '[') {
                    // A '[' counts as a header only at the start of the data or after a byte at or
                    // below '\n'. Bytes before the first header are also passed to parseSection.
                    if (i == 0 || data[i - 1] <= '\n') {
                        if (i > start) {
                            parseSection(start, i);
                        }
                        start = i + 1;
                    }
                }

            }
            if (end > start) {
                parseSection(start, end);
            }
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }
        line = null;
        if (unhookData) {
            this.data = null;
        }
    }

    /**
     * Scans raw data for headers whose three-byte tag equals k and returns the largest suffix.
     * With "[abc3]" and "[abc7]" it returns 7, and 0 if no header matches.
     */
    protected final int findMaxNumber(byte[] data, int k) {
        int offset = 0;
        int result = 0, count = 0, number = 0, key = 0;
        boolean reading = false;
        for (; offset < data.length; offset++) {
            int p = data[offset];
            if (reading) {
                if (p >= '0' && p <= '9') {
                    number = number * 10 + (p & 0xF);
                } else if (p == ']') {
                    if (k == key && number > result) {
                        result = number;
                    }
                    reading = false;
                } else {
                    if (count < 3) {
                        key = (key << 8) + p;
                        count++;
                    }
                    // Once three tag bytes are read and they differ from k, the rest of that
                    // header is ignored.
                    if (count >= 3 && k != key) {
                        reading = false;
                    }
                }
            } else if (p == '[') {
                if (offset == 0 || data[offset - 1] == '\n') {
                    reading = true;
                    count = 0;
                    key = 0;
                    number = 0;
                }
            }
        }
        return result;
    }

    /**
     * Splits line[0..stop) at commas into at most maxCount ints, so there may be no more than
     * maxCount - 1 commas. "12,-3,4" gives 12, -3, 4, and unused slots stay 0.
     */
    protected final int[] parseIntList(int stop, int maxCount) {
        int[] dw = new int[maxCount];
        boolean minus = false;
        int val = 0;
        int idx = 0;
        for (int i = 0; i < stop; i++) {
            // A '-' anywhere in a field negates the whole field.
            if (line[i] == '-') {
                minus = true;
            }
            if (line[i] == ',') {
                if (minus) {
                    val = -val;
                    minus = false;
                }
                dw[idx++] = val;
                val = 0;
            } else {
                if ('0' <= line[i] && line[i] <= '9') {
                    val = val * 10 + line[i] - '0';
                }
            }
        }
        if (minus) {
            val = -val;
        }
        dw[idx] = val;
        return dw;
    }

    /**
     * Reads decimal digits and skips other bytes, so "1a2" gives 12.
     */
    protected final int parseDecimal(int stop) {
        int val = 0;
        byte idx = 0;
        for (int i = 0; i < stop; i++, idx = (byte) i) {
            if ('0' <= line[idx] && line[idx] <= '9') {
                val = val * 10 + (line[idx] & 0xF);
            }
        }
        return val;
    }

    /**
     * Reads leading hex digits and stops at the first other byte. For 'A', 0x9 + (0x41 & 0xF) =
     * 10.
     */
    protected final int parseHex(int stop) {
        int val = 0;
        byte idx = 0;
        for (int i = 0; i < stop; i++, idx = (byte) i) {
            if (line[idx] >= 'A' && line[idx] <= 'F') {
                val = (val << 4) + 0x9 + (line[idx] & 0xF);
            } else if (line[idx] >= 'a' && line[idx] <= 'f') {
                val = (val << 4) + 0x9 + (line[idx] & 0xF);
            } else if (line[idx] >= '0' && line[idx] <= '9') {
                val = (val << 4) + (line[idx] & 0xF);
            } else {
                break;
            }
        }
        // For "80FF00", 0x0080FF00 has a zero top byte, so the result is 0xFF80FF00.
        if ((val & 0xFF000000) == 0) {//forgot "ff" alpha
            val |= 0xFF000000;
        }
        return val;
    }

}
