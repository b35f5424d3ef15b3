/*
 * Keeps a small cyclic list of key codes with a current position and an optional pending key that
 * overrides it, all held as static state shared by every caller. The keys field stays null until
 * loadKeys runs, so loadKeys must run before any method that reads the list. loadKeys rebuilds the
 * list from five slot bytes per orientation in AppState.usageStore, and saveKeys writes it back in
 * the same layout, so the two round-trip. The navigation methods move currentIndex, and mapKey
 * toggles a code between the two variants of its group. getOtherKey, getPreferredKey and pickKey
 * read keys[1 - currentIndex], so they need at least two keys and a position of 0 or 1.
 */
package com.baidu.input.ime.keymap;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

import java.util.ArrayList;

public class KeymapCycle {

    /**
     * Position in keys. loadKeys resets it to 0, and the wrapping moves keep it in
     * 0..keys.length-1, but moveToKey can leave it at keys.length.
     */
    private static int currentIndex = 0;
    /**
     * getKeys returns this same array, not a copy, so writes made through it change the cycle
     * directly.
     */
    private static byte[] keys;
    /**
     * Zero means no pending key. Any other value overrides keys[currentIndex] in getActiveKey and
     * blocks the variant toggle in selectIndex.
     */
    private static byte pendingKey = 0;

    public static final byte loadKey(int id) {
        // Block base is 148 in landscape and 140 in portrait, matching saveKeyState. For example,
        // id 0x23 in landscape reads byte 149.
        int offset = AppState.isPortrait == false ? 148 : 140;
        byte key;
        switch (id) {
            case 0x11:
            case 0x12:
                key = 5;
                break;

            case 0x21:
                key = 0;
                break;

            case 0x22:
            case 0x24:
            case 0x25:
                // These three ids return 1 at once, without reading the store.
                return 1;

            case 0x23:
                key = 1;
                break;

            default:
                key = -1;
                break;
        }
        // Only ids that picked a block index read the store; any other id gets the constant 2.
        if (key != -1) {
            key = AppState.usageStore.getByte(offset + key);
        } else {
            key = 2;
        }
        return key;
    }

    public static int getIndex() {
        return currentIndex;
    }

    public static void setPendingKey(byte pendingKey) {
        KeymapCycle.pendingKey = pendingKey;
    }

    public static final void clearPendingKey() {
        pendingKey = (byte) 0;
    }

    // Moves to the key's position; ends at keys.length when the key is absent.
    public static void moveToKey(byte key) {
        int index = 0;
        for (int i = 0; i < keys.length && keys[i] != key; i++) {
            index++;
        }
        currentIndex = index;
    }

    public static byte getActiveKey() {
        return pendingKey != (byte) 0x00 ? pendingKey : keys[currentIndex];
    }

    /**
     * Swaps a code with its partner in the same group: 0x02/0x03, 0x04/0x06 and 0x0c/0x0d. 0x0b
     * maps to 0x0a and 0x0a falls to the default 0x0b, so applying it twice returns these codes
     * unchanged. 0x01 and 0x0f map to themselves, and any other code becomes 0x0b.
     */
    public static byte mapKey(byte originalKey) {
        switch (originalKey) {
            case 0x01:
                return 0x01;

            case 0x0b:
                return 0x0a;

            case 0x02:
                return 0x03;

            case 0x03:
                return 0x02;

            case 0x04:
                return 0x06;

            case 0x06:
                return 0x04;

            case 0x0c:
                return 0x0d;

            case 0x0d:
                return 0x0c;

            case 0x0f:
                return 0x0f;

            default:
                return 0x0b;
        }
    }

    public static byte keyAt(int index) {
        return keys[index];
    }

    /**
     * Reads the slot opposite the current one in a two-slot list: position 0 reads keys[1] and
     * position 1 reads keys[0]. Any other position is out of range.
     */
    public static byte getOtherKey() {
        return KeymapCycle.keys[(1 - currentIndex)];
    }

    public static boolean containsKey(byte toFind) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == toFind) return true;
        }
        return false;
    }

    /**
     * Takes the first slot holding the key or its partner, makes that slot current, and stores the
     * partner of what the slot held. For example, a slot holding 0x02 ends up as 0x03 whether key
     * is 0x02 or 0x03. When no slot matches, nothing changes.
     */
    public static void selectKey(byte key) {
        int index = 0;
        for (byte mapKey : keys) {
            if ((mapKey == key) || (KeymapCycle.mapKey(mapKey) == key)) {
                currentIndex = index;
                keys[currentIndex] = KeymapCycle.mapKey(mapKey);
                break;
            }
            index++;
        }
    }

    /**
     * Choosing the slot that is already current toggles its variant through mapKey. This does not
     * happen for 0x01 and 0x0f, which have no partner, or while a pending key is set. Choosing
     * another slot only moves to it.
     */
    public static void selectIndex(int index) {
        if (index == currentIndex && keys[index] != 0x01 && keys[index] != 0x0f && pendingKey == (byte) 0x00) {
            keys[index] = KeymapCycle.mapKey(keys[index]);
        }
        currentIndex = index;
    }

    /**
     * Moves to the first slot holding the key, unless the current slot already holds it, which
     * keeps the position when a code appears twice. An absent key leaves the position unchanged.
     */
    public static final void selectKeyIndex(byte key) {
        if (keys[currentIndex] != key) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == key) {
                    currentIndex = i;
                    break;
                }
            }
        }
    }

    public static byte getPendingKey() {
        return pendingKey;
    }

    public static byte getCurrentKey() {
        return keys[currentIndex];
    }

    /**
     * Prefers a 0x04 or 0x06 code in the current slot, then one in the other slot, and returns -1
     * when neither slot holds one.
     */
    public static byte getPreferredKey() {
        return isModifierKey(getCurrentKey()) ? getCurrentKey() : isModifierKey(getOtherKey()) ? getOtherKey() : (byte) -1;
    }

    /**
     * Adding length - 1 before the modulo steps back one with wraparound and keeps the value
     * non-negative: with three keys, index 0 goes to 2. An empty list makes the modulo divide by
     * zero.
     */
    public static byte previousKey() {
        currentIndex += keys.length - 1;
        currentIndex %= keys.length;
        clearPendingKey();
        return keys[currentIndex];
    }

    /**
     * Steps forward with wraparound: with three keys, index 2 goes to 0. Like previousKey, it
     * clears the pending key.
     */
    public static byte nextKey() {
        currentIndex++;
        currentIndex %= keys.length;
        clearPendingKey();
        return keys[currentIndex];
    }

    public static void setCurrentKey(byte key) {
        keys[currentIndex] = key;
    }

    public static int getKeyCount() {
        return keys.length;
    }

    /**
     * Only the first match is replaced, and it becomes current. With no match, neither the list
     * nor the position changes.
     */
    public static void replaceKey(byte from, byte to) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == from) {
                keys[i] = to;
                currentIndex = i;
                break;
            }
        }
    }

    /**
     * Labels are indexed by keyGroup, so keymapLabels needs entries for groups 0 to 5.
     */
    public static String getKeyLabel(byte key) {
        return ResourceStrings.keymapLabels[keyGroup(key)];
    }

    /**
     * Group numbers match the slot indexes that loadKeys passes to keyCodeFor, which lets saveKeys
     * use them as slot offsets. Both variants of a pair share a group, and unknown codes fall into
     * group 0 with 0x0a and 0x0b.
     */
    public static int keyGroup(byte key) {
        switch (key) {
            case 0x01:
                return 4;
            case 0x0f:
                return 5;
            case 0x02:
            case 0x03:
                return 3;
            case 0x04:
            case 0x06:
                return 1;
            case 0x0c:
            case 0x0d:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Uses the gesture's key if either of the two slots holds it. Otherwise it falls back to the
     * current key, then the other key, skipping 0x04, 0x06 and 0x0f, and gives -1 if both are
     * skipped. For example, gesture 0x22 gives 1. With keys {0x04, 0x02} at position 0, 1 is
     * absent and 0x04 is skipped, so 0x02 is returned.
     */
    public static byte pickKey(byte gesture, byte variant) {
        byte key = KeymapCycle.keyFor(gesture, variant, true);
        if ((key != KeymapCycle.getCurrentKey()) && (key != KeymapCycle.getOtherKey())) {
            if (isSelectable(KeymapCycle.getCurrentKey())) {
                key = KeymapCycle.getCurrentKey();
            } else if (isSelectable(KeymapCycle.getOtherKey())) {
                key = KeymapCycle.getOtherKey();
            } else {
                key = -1;
            }
        }
        return key;
    }

    /**
     * Only gesture 0x12 depends on leftHanded. For 0x31, index 1 or ImeSettings.force9Key gives
     * 0x08, and anything else gives 0x09. Unknown gestures give 11.
     */
    public static byte keyFor(int gesture, int index, boolean leftHanded) {
        byte processed;
        switch (gesture) {
            case 0x11:
                processed = index == 1 ? (byte) 4 : (byte) 6;
                break;
            case 0x12:
                if (index == 1) {
                    processed = leftHanded ? (byte) 4 : (byte) 5;
                } else {
                    processed = leftHanded ? (byte) 6 : (byte) 7;
                }
                break;
            case 0x21:
                processed = index == 1 ? (byte) 10 : (byte) 11;
                break;
            case 0x22:
                processed = (byte) 1;
                break;
            case 0x23:
                processed = index == 1 ? (byte) 2 : (byte) 3;
                break;
            case 0x24:
                processed = (byte) 13;
                break;
            case 0x25:
                processed = (byte) 12;
                break;
            case 0x31:
                processed = (byte) (!ImeSettings.force9Key && index != 1 ? 0x09 : 0x08);
                break;
            case 0x35:
                processed = (byte) 16;
                break;
            default:
                processed = (byte) 11;
                break;
        }
        return processed;
    }

    /**
     * Writes only at zoom level 1, and unknown actions write nothing. For example, in landscape
     * action 0x24 stores keycode at byte 152.
     */
    public static void saveKeyState(byte keycode, int action) {
        if (AppState.zoomLevel == 1) {
            int offset = AppState.isPortrait ? 140 : 148;
            byte value = -1;
            switch (action) {
                case 0x21:
                    value = 0;
                    break;
                case 0x12:
                case 0x11:
                    value = 5;
                    break;
                case 0x24:
                    value = 4;
                    break;
                case 0x22:
                    value = 2;
                    break;
                case 0x23:
                    value = 1;
                    break;
                case 0x25:
                    value = 3;
                    break;
            }
            if (value != -1) {
                AppState.usageStore.setByte(offset + value, keycode);
            }
        }
    }

    /**
     * These are the codes that saveKeys stores with bit 0x01 clear, in slots 3, 0, 1 and 2.
     */
    public static boolean isSecondaryKey(byte key) {
        return (key == 0x02 || key == 0x0a || key == 0x04 || key == 0x0c);
    }

    public static byte[] getKeys() {
        return KeymapCycle.keys;
    }

    /**
     * Each of five slot bytes (base 134 in landscape, 128 in portrait) marks the slot active with
     * bit 0x10. Bit 0x01 picks the variant. For example, byte 0x11 in slot 1 yields 0x06.
     */
    public static final void loadKeys() {
        ArrayList activekeys = new ArrayList();
        int keyLen = 0;
        int usageOffset = AppState.isPortrait == false ? 134 : 128;

        for (int i = 0; i < 1 * 5; i++) {
            if ((AppState.usageStore.getByte(i + usageOffset) & (byte) 0x10) == (byte) 0x10) {
                activekeys.add(KeymapCycle.keyCodeFor(i, (byte) (AppState.usageStore.getByte(i + usageOffset) & (byte) 0x01)));
                keyLen++;
            }
        }
        // Codes were collected in slot order, so before the swap below they are sorted by
        // keyGroup.
        currentIndex = 0;
        KeymapCycle.keys = new byte[keyLen];
        for (int i = 0; i < keys.length; i++) {
            KeymapCycle.keys[i] = ((Byte) activekeys.get(i)).byteValue();
        }

        // The byte after the five slots is the order flag written by saveKeys. A value of 1 puts
        // back a first key whose group is higher than the second's, and this swap needs at least
        // two active slots.
        if (AppState.usageStore.getByte(usageOffset + 1 * 5) == 0x01) {
            byte tmp = KeymapCycle.keys[0];
            KeymapCycle.keys[0] = keys[1];
            KeymapCycle.keys[1] = tmp;
        }
    }

    /**
     * Clears the active bit 0x10 from every slot but keeps the variant bit, so inactive slots
     * remember their last variant; then it marks the slot of each key. Round trip: keys {0x02,
     * 0x04} have groups 3 and 1, so the flag becomes 1 and slots 1 and 3 get 0x10. loadKeys then
     * reads {0x04, 0x02} and swaps it back to {0x02, 0x04}.
     */
    public static void saveKeys() {
        int usageOffset = AppState.isPortrait == false ? 134 : 128;

        for (int i = 0; i < 1 * 5; i++) {
            byte value = AppState.usageStore.getByte(usageOffset + i);
            AppState.usageStore.setByte(usageOffset + i, value & (byte) 0x01);
        }

        // Compares only the first two keys, so the list needs at least two entries.
        if (keyGroup(keys[0]) > keyGroup(keys[1])) {
            AppState.usageStore.setByte(usageOffset + 1 * 5, 1);
        } else {
            AppState.usageStore.setByte(usageOffset + 1 * 5, 0);
        }

        for (byte key : keys) {
            int offset = keyGroup(key);
            // Codes with the variant bit clear are written as 0x10 and their partners as 0x11, the
            // inverse of keyCodeFor. Codes outside both lists leave their slot cleared.
            switch (key) {
                case 0x01:
                case 0x02:
                case 0x04:
                case 0x0a:
                case 0x0c:
                case 0x0f:
                    AppState.usageStore.setByte(offset + usageOffset, 0x10);
                    break;

                case 0x06:
                case 0x0d:
                case 0x03:
                case 0x0b:
                    AppState.usageStore.setByte(offset + usageOffset, 0x11);
                    break;
            }
        }
    }

    /**
     * The slot index picks the group and tilt bit 0x01 picks the variant: slot 2 gives 0x0d with
     * tilt 1 and 0x0c with tilt 0. Slots 4 and 5 ignore tilt, and any other slot gives 0x0b.
     */
    public static byte keyCodeFor(int key, byte tilt) {
        int group;
        switch (key) {
            case 0:
                if (tilt == (byte) 0x01) {
                    group = 0x0b;
                } else {
                    group = 0x0a;
                }
                break;
            case 1:
                if (tilt == (byte) 0x01) {
                    group = 0x06;
                } else {
                    group = 0x04;
                }
                break;
            case 2:
                if (tilt == (byte) 0x01) {
                    group = 0x0d;
                } else {
                    group = 0x0c;
                }
                break;
            case 3:
                if (tilt == (byte) 0x01) {
                    group = 0x03;
                } else {
                    group = 0x02;
                }
                break;
            case 4:
                group = 0x01;
                break;
            case 5:
                group = 0x0f;
                break;
            default:
                group = 0x0b;
        }
        return (byte) group;
    }


    /**
     * pickKey never falls back to these three codes.
     */
    private static boolean isSelectable(byte key) {
        switch (key) {
            case 0x04:
            case 0x0f:
            case 0x06:
                return false;
            default:
                return true;
        }
    }

    /**
     * getPreferredKey accepts only these two codes.
     */
    private static boolean isModifierKey(byte key) {
        switch (key) {
            case 0x04:
            case 0x06:
                return true;
            default:
                return false;
        }
    }

    /**
     * These are the variants that saveKeys stores with bit 0x01 set, the partners of the codes
     * isSecondaryKey accepts. 0x01 and 0x0f are in neither set.
     */
    public static boolean isThirdGroup(byte key) {
        switch (key) {
            case 0x03:
            case 0x0b:
            case 0x06:
            case 0x0d:
                return true;
        }
        return false;
    }
}
