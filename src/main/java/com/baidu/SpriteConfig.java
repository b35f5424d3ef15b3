/*
 * Holds one animation or effect entry parsed from an ASCII config by field id, with sizes, ranges,
 * flags, a duration and a table of trigger pairs. readField dispatches each field to the matching
 * parser, and field 45 builds the trigger table that findTrigger later scans against
 * AppState.keyEnabled. isEnabledForMode chooses the bit of flags that applies to the current input
 * mode.
 */
package com.baidu;

import com.baidu.input.pub.AppState;

public final class SpriteConfig extends AsciiParser {
    public boolean hasTriggers;
    public int[] positionRange;
    public int height;
    public int groupCode;
    public int duration;
    /**
     * Bit 1 enables the entry in normal mode and bit 2 in theme or numeric mode; the default of 1
     * enables it only in normal mode.
     */
    public byte flags;
    public int width;
    public int[] sizeRange;
    public int[] frameFlags;
    private short[] triggerCodes;

    public SpriteConfig() {
        flags = 1;
        triggerCodes = null;
        hasTriggers = false;
    }

    /**
     * Sizes the table at two slots per '_' and stores a value at each '_' or '|' and at the end of
     * the input. For example "3_7|5_9" has two underscores, giving four slots holding 3, 7, 5 and
     * 9. Non-digit characters other than the two separators are skipped.
     */
    private final void parseTriggers(byte[] dataBuffer, int len) {
        int count = 0;
        int i = 0;
        for (i = 0; i < len; i++) {
            if (dataBuffer[i] == '_') {
                count = (byte) (count + 1);
            }
        }
        triggerCodes = new short[count << 1];
        int index = 0;
        short val = 0;
        for (i = 0; i < len; i++) {
            byte b = dataBuffer[i];
            if (b >= 48 && dataBuffer[i] <= 57) {
                val = (short) (val * 10 + (b & 15));
            } else if (b == '_') {
                triggerCodes[index++] = (short) val;
                val = 0;
            } else if (b == '|') {
                triggerCodes[index++] = (short) val;
                val = 0;
            }
        }
        if (val > 0) {
            triggerCodes[index] = (short) val;
        }
    }

    /**
     * Fills any array not set by readField with zeros, using the same lengths that readField
     * parses: 2, 2 and 4.
     */
    public final void ensureArrays() {
        if (sizeRange == null) {
            sizeRange = new int[2];
        }
        if (positionRange == null) {
            positionRange = new int[2];
        }
        if (frameFlags == null) {
            frameFlags = new int[4];
        }
    }

    public void readField(int fieldId, byte[] values, int offset) {
        switch (fieldId) {
        case 41:
            width = parseDecimal(values, offset);
            break;
        case 42:
            height = parseDecimal(values, offset);
            break;
        case 11:
            sizeRange = parseSignedIntList(values, offset, 2);
            break;
        case 5:
            positionRange = parseIntList(values, offset, 2);
            break;
        case 58:
            frameFlags = parseSignedIntList(values, offset, 4);
            break;
        case 61:
            duration = parseDecimal(values, offset);
            break;
        case 64:
            groupCode = decodeChar(values, offset);
            break;
        case 65:
            flags = (byte) parseDecimal(values, offset);
            break;
        case 45:
            parseTriggers(values, offset);
            // parseTriggers always allocates the table, so hasTriggers is true once field 45 has
            // been read.
            hasTriggers = triggerCodes != null;
            break;
        default:
            break;
        }
    }

    /**
     * Returns the second value of the first pair whose first value indexes an enabled entry of
     * AppState.keyEnabled, or 0 when no pair matches. For [3,7,5,9] with only entry 5 enabled, the
     * result is 9. Requires field 45 to have been read, because triggerCodes is otherwise null.
     */
    public final short findTrigger() {
        short triggerValue = 0;
        int len = triggerCodes.length;
        if (len != 2) {
            for (int i = 0; i < len; i += 2) {
                if (AppState.keyEnabled[triggerCodes[i]]) {
                    return triggerCodes[i + 1];
                }
            }
            return triggerValue;
        }
        if (AppState.keyEnabled[triggerCodes[0]]) {
            triggerValue = triggerCodes[1];
        }
        return triggerValue;
    }

    public final boolean isEnabledForMode() {
        boolean enabled = false;
        if (AppState.hasTheme || AppState.isNumeric) {
            if ((flags & 2) > 0) {
                enabled = true;
            }
        } else if ((flags & 1) > 0) {
            enabled = true;
        }
        return enabled;
    }
}
