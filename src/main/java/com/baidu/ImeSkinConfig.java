package com.baidu;

/**
 * Section [HIN] of a keymap skin: the key hint and candidate bar popups. path names the asset
 * sheet that load reads into skin.
 */
public final class ImeSkinConfig extends AsciiParser {
    public int type;
    public ResourceSheet skin;
    private String path;

    public final void load() {
        if (path != null) {
            skin = ResourceSheet.fromAsset(path);
            skin.reset();
        }
    }

    public final void parsePacket(final int id, final byte[] packet, final int offset) {
        switch (id) {
            case 52:
                type = parseDecimal(packet, offset);
                break;
            case 62:
                path = new String(packet, 0, offset);
                break;
        }
    }
}
