/*
 * Holds a table of key entries filled through the ConfigParser callbacks and answers code lookups
 * against it. A key-7 value in section 4672591 must come first: it sets the entry count, allocates
 * the array and resets the cursor to -1. After that, each 4932953 section start creates the next
 * entry, and that section's values are parsed into it. Lookups scan up to the count and most stop
 * early at a null slot. applyKeyMap pushes the hint characters of changed entries to the shared
 * engine.
 */
package com.baidu;

import com.baidu.input.pub.AppState;

public final class KeyTable extends ConfigParser {
    public KeyPainter[] entries;
    private int count;
    private int index;
    public short currentIndex;

    /**
     * Visits every entry whose primaryCode matches, and the last match wins; 0 means no match. A
     * non-zero ascFlag picks code type 5, otherwise a non-zero symbolFlag picks type 6, otherwise
     * type 2. A flag value of exactly 2 falls back to type 2 when the chosen code has any bit set
     * in 0xFF0000.
     */
    public final int getValue(int primaryCode, final byte ascFlag, final byte symbolFlag) {
        byte i = 0;
        int keyCode = 0;
        while ((i < count) && (entries[i] != null)) {
            if (entries[i].primaryCode == primaryCode) {
                if (ascFlag != 0) {
                    keyCode = entries[i].getCodeByType((byte) 5);
                    if ((ascFlag == 2) && ((keyCode & 0xFF0000) != 0)) {
                        keyCode = entries[i].getCodeByType((byte) 2);
                    }
                } else if (symbolFlag != 0) {
                    keyCode = entries[i].getCodeByType((byte) 6);
                    if ((symbolFlag == 2) && ((keyCode & 0xFF0000) != 0)) {
                        keyCode = entries[i].getCodeByType((byte) 2);
                    }
                } else {
                    keyCode = entries[i].getCodeByType((byte)2);
                }
            }
            i++;
        }
        return keyCode;
    }

    /**
     * After this call hasEntries reports false until loaded is set again.
     */
    public final void reset() {
        loaded = false;
        entries = null;
    }
    
    @Override
    protected final void onSectionKey(final int section) {
        switch (section) {
            case 4932953:
                index++;
                entries[index] = new KeyPainter();
                entries[index].primaryCode = sectionNumber;
                break;
            default:
                return;
        }
    }

    @Override
    protected final void onKeyValues(final int section, final int key,
            final int len) {
        switch (section) {
            case 4672591:
                if (key == 7) {
                    count = parseDigits(line, len);
                    entries = new KeyPainter[count];
                    index = -1;
                }
                return;
            case 4932953:
                if (index < count) {
                    entries[index].parseField(key, line, len);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Code 39 is returned unchanged. Otherwise the first entry whose defaultCode matches supplies
     * its type-7 code, and 0 means no entry matched.
     */
    public final int getAttr(final int primaryCode) {
        if (primaryCode == 39) {
            return 39;
        }
        int i = 0;
        while ((i < count) && (entries[i] != null)) {
            if (entries[i].defaultCode == primaryCode) {
                return entries[i].getCodeByType((byte) 7);
            }
            i++;
        }
        return 0;
    }

    public final boolean hasEntries() {
        return (loaded) && (count > 0);
    }
    
    /**
     * Each byte adds its low four bits as the next decimal digit, so the ASCII bytes '4','2' give
     * 4*10+2 = 42.
     */
    protected final int parseDigits(final byte[] data, final int fieldEnd) {
        int result = 0;
        byte digit = 0;
        byte dataIndex = 0;
        while (dataIndex < fieldEnd) {
            byte b = data[dataIndex];
            digit = (byte) (b & 0xF);
            result *= 10;
            result += digit;
            dataIndex++;
        }
        
        return result;
    }

    /**
     * Stores the index of the first match in currentIndex, or resets currentIndex to 0 when
     * nothing matches.
     */
    public final KeyPainter findEntry(final int targetKey) {
        short i = 0;
        while (i < count) {
            if (entries[i].primaryCode == targetKey) {
                currentIndex = i;
                return entries[i];
            }
            i++;
        }
        currentIndex = 0;
        return null;
    }

    public final void applyKeyMap() {
        byte i = 0;
        int a_HintCode = 0;
        int c_HintCode = 0;
        while (i < count) {
            if ((entries[i] != null) && (entries[i].dirty)) {
                a_HintCode = entries[i].hintCode;
                // Only dirty entries are handled. A hint outside 1..127, or equal to 39, is
                // cleared and nothing is registered for it. A lowercase hint is stored as
                // uppercase before the five codes are mapped to it, so 'b' (98) becomes 'B' (66).
                if ((a_HintCode <= 0) || (a_HintCode >= 128)) {
                    entries[i].hintCode = 0;
                } else if (a_HintCode == 39) {
                    entries[i].hintCode = 0;
                } else {
                    if ((a_HintCode >= 'a') && (a_HintCode <= 'z')) {
                        c_HintCode = a_HintCode - ('a' - 'A');
                        entries[i].hintCode = c_HintCode;
                        a_HintCode = c_HintCode;
                    }
                    
                    AppState.engine.PlSetKeyMap(a_HintCode, (char) entries[i].defaultCode);
                    AppState.engine.PlSetKeyMap(a_HintCode, (char) entries[i].primaryCode2);
                    AppState.engine.PlSetKeyMap(a_HintCode, (char) entries[i].downCode);
                    AppState.engine.PlSetKeyMap(a_HintCode, (char) entries[i].leftCode);
                    AppState.engine.PlSetKeyMap(a_HintCode, (char) entries[i].upCode);
                }
            }
            i++;
        }
    }
    
}
