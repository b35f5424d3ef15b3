package com.baidu;

import java.io.UnsupportedEncodingException;

/**
 * Section [INP] of a keymap skin: what its list key (function 1/7) and its panel key
 * (function 9) open.
 */
public final class NowMap extends AsciiParser {
    public String listText;
    public String panelText;

    public final void parsePacket(final int id, final byte[] packet, final int offset) {
        try {
            switch (id) {
                case 53:
                    listText = new String(packet, 0, offset, "UTF-8");
                    break;
                case 54:
                    panelText = new String(packet, 0, offset, "UTF-8");
                    break;
            }
        } catch (UnsupportedEncodingException e) {
        }
    }
}
