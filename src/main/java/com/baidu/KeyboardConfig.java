/*
 * Holds keyboard-level skin settings read from ASCII packets: a mode number, a bounds rectangle
 * and a resource path. A new instance starts as a copy of the current skin's keyboard config, when
 * there is one, so packets only override what they carry. load() then reads a resource sheet from
 * the path, and applyMode() pushes the mode's column count and orientation flag into AppState.
 */
package com.baidu;

import android.graphics.Rect;

import com.baidu.input.pub.AppState;

public final class KeyboardConfig extends AsciiParser {

    public int mode = 0;

    public Rect bounds = new Rect();

    private String path;

    public ResourceSheet settings;

    public KeyboardConfig() {
        if (SkinManager.current != null) {
            final KeyboardConfig other = SkinManager.current.keyboardConfig;
            if (other != null) {
                this.mode = other.mode;
                // Bounds go into a new Rect, so later packet parsing leaves the other instance's
                // rectangle untouched.
                this.bounds = new Rect(other.bounds);
                this.path = other.path;
            }
        }
    }

    public final void load() {
        if (this.path != null) {
            // This runs only when a path was set by packet 62 or copied from the current skin.
            this.settings = ResourceSheet.fromAsset(this.path);
            this.settings.reset();
        }
        // bounds is public and may have been replaced with null; in that case it is rebuilt as an
        // empty rectangle.
        if (this.bounds == null) {
            this.bounds = new Rect();
        }
    }

    public final void parsePacket(final int id, final byte[] packet, final int offset) {

        switch (id) {
            case 4: {
                this.mode = parseDecimal(packet, offset);
                break;
            }

            case 25: {
                // Packet 25 lists x, y, width and height; for example, 10, 20, 100, 50 gives left
                // 10, top 20, right 110 and bottom 70.
                final int[] size = parseIntList(packet, offset, 4);
                this.bounds.left = size[0];
                this.bounds.top = size[1];
                this.bounds.right = size[0] + size[2];
                this.bounds.bottom = size[1] + size[3];
                break;
            }

            case 62: {
                // The path is built from the first offset bytes of the packet, using the platform
                // default charset.
                this.path = new String(packet, 0, offset);
                break;
            }
        }

    }

    public final boolean applyMode() {
        int colCount = 0;
        boolean isPortrait = false;
        boolean result = true;

        // Modes 1 and 3 give one column and modes 2 and 4 give two; 3 and 4 also set colEnabled;
        // any other mode gives zero columns and false.
        switch (this.mode) {
            case 1:
                colCount = 1;
                break;
            case 2:
                colCount = 2;
                break;
            case 3:
                colCount = 1;
                isPortrait = true;
                break;
            case 4:
                colCount = 2;
                isPortrait = true;
                break;
            default:

                break;
        }
        AppState.columnCount = (byte) colCount;
        AppState.colEnabled = isPortrait;
        // The method returns false only for the two-column modes.
        if (colCount == 2) {
            result = false;
        }
        return result;
    }

}
