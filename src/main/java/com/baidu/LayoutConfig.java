/*
 * Keeps a skin's layout settings read from ASCII packets keyed by id. A new instance starts as a
 * copy of the current skin's layout, when one exists, so packets only override what they carry.
 * Each parsePacket call fills one field (size, offsets, sprite or count numbers, or a flag byte),
 * and unknown ids are ignored.
 */
package com.baidu;

import android.graphics.Rect;

public final class LayoutConfig extends AsciiParser {

    public Rect bounds = new Rect();

    public int[] offsets = new int[2];
    public int backgroundSprite;
    public int valueB;
    public short keyCount;
    public short extraKeyCount;
    public int valueC;
    public byte flagByte;
    public int valueG;

    public LayoutConfig() {
        if (SkinManager.current != null) {
            final LayoutConfig other = SkinManager.current.layout;
            if (other != null) {
                this.backgroundSprite = other.backgroundSprite;
                this.valueB = other.valueB;
                this.valueC = other.valueC;
                this.keyCount = other.keyCount;
                this.extraKeyCount = other.extraKeyCount;
                // set copies the coordinates, so the two layouts never share a Rect.
                this.bounds.set(other.bounds);
                this.valueG = other.valueG;
                // Offsets are copied element by element into this instance's own array; packet 70
                // later replaces that array outright.
                this.offsets[0] = other.offsets[0];
                this.offsets[1] = other.offsets[1];
                this.flagByte = other.flagByte;
            }
        }
    }

    public final void parsePacket(final int id, final byte[] packet, final int offset) {
        switch (id) {
            case 5: {
                final int[] size = parseIntList(packet, offset, 2);
                // Packet 5 carries only width and height, so the rectangle is anchored at the
                // origin; for example, 320, 240 gives 0, 0, 320, 240.
                this.bounds.top = this.bounds.left = 0;
                this.bounds.right = size[0];
                this.bounds.bottom = size[1];
                break;
            }
            case 41: {
                this.backgroundSprite = parseDecimal(packet, offset);
                break;
            }
            case 42: {
                this.valueB = parseDecimal(packet, offset);
                break;
            }
            case 44: {
                // The narrowing casts here and for keyCount and flagByte keep only the low 16 or 8
                // bits, so out-of-range values wrap.
                this.extraKeyCount = (short) parseDecimal(packet, offset);
                break;
            }
            case 63: {
                this.valueG = parseDecimal(packet, offset);
                break;
            }
            case 57: {
                this.flagByte = (byte) parseDecimal(packet, offset);
                break;
            }
            case 70: {
                // The array is replaced by the parser result rather than copied into.
                this.offsets = parseIntList(packet, offset, 2);
                break;
            }
            case 6: {
                this.valueC = parseDecimal(packet, offset);
                break;
            }
            case 7: {
                this.keyCount = (short) parseDecimal(packet, offset);
                break;
            }
            default:

                break;
        }
    }

}
