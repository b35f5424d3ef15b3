package com.baidu;

/**
 * Section [MOR] of a keymap skin: the sprites of the composing bar.
 */
public final class BarSkinConfig extends AsciiParser {
    public int backgroundId;
    public int textId;

    public final void parsePacket(final int id, final byte[] packet, final int offset) {
        switch (id) {
            case 41:
                backgroundId = parseDecimal(packet, offset);
                break;
            case 42:
                textId = parseDecimal(packet, offset);
                break;
        }
    }
}
