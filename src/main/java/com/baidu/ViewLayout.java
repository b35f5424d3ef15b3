/*
 * Describes a list or candidate view layout for a skin: item size, offset, padding, labels, hints,
 * item count, orientation, flags, three sprite ids and a style. A new instance starts as a copy of
 * the current skin's view layout when available, and parsePacket then overrides fields by id.
 * fromLayout instead builds one from a SpriteInfo and screen metrics, and scale resizes the
 * geometry by separate x and y ratios.
 */
package com.baidu;

import java.io.UnsupportedEncodingException;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

public final class ViewLayout extends AsciiParser {

    public int[] size = new int[2];
    public int[] offset = new int[2];
    public int[] padding = new int[4];
    public String[] labels = null;
    public String[] hints = null;
    public int count = 0;
    public int orientation = 0;
    public int flagsL = 0;

    public short backgroundSprite;
    public short itemSprite;
    public short textSprite;

    public byte style;

    public ViewLayout() {
        if (SkinManager.current != null) {
            final ViewLayout other = SkinManager.current.viewLayout;
            if (other != null) {
                this.backgroundSprite = other.backgroundSprite;
                this.itemSprite = other.itemSprite;
                this.textSprite = other.textSprite;
                // The public arrays may have been replaced, so each is checked for null, and
                // values are copied so the two layouts keep separate arrays.
                if (other.size != null) {
                    this.size[0] = other.size[0];
                    this.size[1] = other.size[1];
                }
                if (other.offset != null) {
                    this.offset[0] = other.offset[0];
                    this.offset[1] = other.offset[1];
                }
                // Labels and hints are shared by reference, not copied.
                this.labels = other.labels;
                this.hints = other.hints;
                this.count = other.count;
                this.orientation = other.orientation;
                this.flagsL = other.flagsL;
                if (other.padding != null) {
                    this.padding[0] = other.padding[0];
                    this.padding[1] = other.padding[1];
                    this.padding[2] = other.padding[2];
                    this.padding[3] = other.padding[3];
                }
                this.style = other.style;
            }
        }
    }

    /**
     * Maps the SpriteInfo's right, type and bottom to the background, item and text sprites, and
     * pads top and bottom (indexes 1 and 3) with half the margin. Item count is 5 in portrait and
     * 8 otherwise, so the width is minWidth divided by the count; for example, 800 / 8 = 100.
     * Height is candSize times densityScale, truncated, plus spacing, and the style is 3.
     */
    public static final ViewLayout fromLayout(final SpriteInfo info) {
        final ViewLayout result = new ViewLayout();
        result.backgroundSprite = info.right;
        result.itemSprite = info.type;
        result.textSprite = info.bottom;
        // The shift halves the margin, rounding down; 9 becomes 4, for example.
        result.padding[1] = AppState.margin >> 1;
        result.padding[3] = result.padding[1];

        final float trackHeight = ImeSettings.candSize * AppState.densityScale;

        if (AppState.isPortrait)
            result.count = 5;
        else
            result.count = 8;
        result.size[0] = AppState.minWidth / result.count;
        result.size[1] = (int) (trackHeight) + AppState.spacing;

        result.style = 3;
        return result;
    }

    /**
     * Horizontal values (offset[0], size[0], padding[0], padding[2]) use xRatio and the rest use
     * yRatio; each result is truncated toward zero, so 15 * 1.5 = 22.5 becomes 22.
     */
    public final void scale(final float xRatio, final float yRatio) {
        this.offset[0] = (int) (this.offset[0] * xRatio);
        this.offset[1] = (int) (this.offset[1] * yRatio);
        this.size[0] = (int) (this.size[0] * xRatio);
        this.size[1] = (int) (this.size[1] * yRatio);
        this.padding[0] = (int) (this.padding[0] * xRatio);
        this.padding[1] = (int) (this.padding[1] * yRatio);
        this.padding[2] = (int) (this.padding[2] * xRatio);
        this.padding[3] = (int) (this.padding[3] * yRatio);
    }

    public final void parsePacket(final int id, final byte[] packet, final int offset) {
        switch (id) {
            case 10: {
                this.size = parseIntList(packet, offset, 2);
                break;
            }
            case 11: {
                this.offset = parseIntList(packet, offset, 2);
                break;
            }
            case 13: {
                String strSrc = "";
                try {
                    // The first offset bytes are decoded as UTF-8 and then split into words.
                    strSrc = new String(packet, 0, offset, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                this.labels = splitWords(strSrc);
                break;
            }
            case 46: {
                String strSrc = "";
                try {
                    strSrc = new String(packet, 0, offset, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                this.hints = splitWords(strSrc);
                break;
            }
            case 14: {
                this.count = parseDecimal(packet, offset);
                break;
            }
            case 15: {
                this.orientation = parseDecimal(packet, offset);
                break;
            }
            case 56: {
                this.flagsL = parseDecimal(packet, offset);
                break;
            }
            case 4: {
                this.style = (byte) parseDecimal(packet, offset);
                break;
            }
            case 41: {
                // Casts to short keep only the low 16 bits.
                this.backgroundSprite = (short) parseDecimal(packet, offset);
                break;
            }
            case 52: {
                this.itemSprite = (short) parseDecimal(packet, offset);
                break;
            }
            case 42: {
                this.textSprite = (short) parseDecimal(packet, offset);
                break;
            }
            case 58: {
                // Packet 58 replaces padding with four values, in the order scale treats as
                // horizontal, vertical, horizontal, vertical.
                this.padding = parseIntList(packet, offset, 4);
                break;
            }
            default:

        }
    }

}
