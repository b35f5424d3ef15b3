package com.baidu;

/**
 * Section [MOR] of a keymap skin: the sprites of the composing bar.
 */
public final class BarSkinConfig extends AsciiParser {
    public int backgroundId;
    public int textId;
    /** The more-candidates grid (slot 15): cell border sprites and rows,columns. */
    public int horizontalBorderId;
    public int verticalBorderId;
    public int[] gridSize = {2, 1};

    public final void parsePacket(final int id, final byte[] packet, final int offset) {
        switch (id) {
            case 41:
                backgroundId = parseDecimal(packet, offset);
                break;
            case 42:
                textId = parseDecimal(packet, offset);
                break;
            case 71:
                horizontalBorderId = parseDecimal(packet, offset);
                break;
            case 72:
                verticalBorderId = parseDecimal(packet, offset);
                break;
            case 10:
                gridSize = parseIntList(packet, offset, 2);
                break;
        }
    }
}
