package com.baidu;

import com.baidu.input.pub.FileUtil;

/**
 * A sheet of sprite configs read from an asset in the ConfigParser format:
 *
 * [GLO] the SpriteInfo keys of the sheet's layout, and the sprite and config ids below.
 * [KEYn] config n (SpriteConfig keys), returned by getSlot(n).
 * [TIPn] trigger config n, returned by getTriggerSlot(n).
 */
public final class ResourceSheet extends ConfigParser {
    public int cellSpriteId;
    public int textSpriteId;
    public int selectedSpriteId;
    public int actionSpriteId;
    public int hintId;
    public int hintSubId;
    public int[] hintIds;
    public int[] hintSubIds;
    public int barId;
    public int barSubId;
    private SpriteInfo layout = new SpriteInfo();
    private SpriteConfig[] slots;
    private SpriteConfig[] triggers;

    /**
     * A missing or broken asset gives a sheet without configs.
     */
    public static final ResourceSheet fromAsset(String path) {
        ResourceSheet sheet = new ResourceSheet();
        byte[] bytes = FileUtil.readAsset(appContext, path);
        if (bytes != null) {
            sheet.slots = new SpriteConfig[sheet.findMaxNumber(bytes, 4932953) + 1];
            sheet.triggers = new SpriteConfig[sheet.findMaxNumber(bytes, 5523792) + 1];
        }
        sheet.parse(bytes, true);
        return sheet;
    }

    /**
     * Gives every config the arrays its readers index.
     */
    public final void reset() {
        ensureAll(slots);
        ensureAll(triggers);
    }

    private static final void ensureAll(SpriteConfig[] configs) {
        if (configs != null) {
            for (int i = 1; i < configs.length; i++) {
                if (configs[i] != null) {
                    configs[i].ensureArrays();
                }
            }
        }
    }

    public final SpriteInfo getCurrent() {
        return layout;
    }

    /**
     * Returns null for 0 and for numbers the sheet does not define.
     */
    public final SpriteConfig getSlot(int index) {
        return (slots != null && index > 0 && index < slots.length) ? slots[index] : null;
    }

    public final SpriteConfig getTriggerSlot(int index) {
        return (triggers != null && index > 0 && index < triggers.length) ? triggers[index] : null;
    }

    public final void scale(float ratio) {
        scale(ratio, ratio, ratio);
    }

    /**
     * Offsets and sizes follow x and y; the layout and the frame paddings follow ratio. Needs
     * reset first.
     */
    public final void scale(float xRatio, float yRatio, float ratio) {
        layout.scale(ratio);
        scaleAll(slots, xRatio, yRatio, ratio);
        scaleAll(triggers, xRatio, yRatio, ratio);
    }

    private static final void scaleAll(SpriteConfig[] configs, float xRatio, float yRatio,
            float ratio) {
        if (configs != null) {
            for (int i = 1; i < configs.length; i++) {
                SpriteConfig c = configs[i];
                if (c != null) {
                    c.sizeRange[0] = (int) (c.sizeRange[0] * xRatio);
                    c.sizeRange[1] = (int) (c.sizeRange[1] * yRatio);
                    c.positionRange[0] = (int) (c.positionRange[0] * xRatio);
                    c.positionRange[1] = (int) (c.positionRange[1] * yRatio);
                    for (int j = 0; j < c.frameFlags.length; j++) {
                        c.frameFlags[j] = (int) (c.frameFlags[j] * ratio);
                    }
                }
            }
        }
    }

    @Override
    protected final void onSectionKey(int sec) {
        switch (sec) {
        case 4932953: // KEY
            if (sectionNumber < slots.length) {
                slots[sectionNumber] = new SpriteConfig();
            }
            break;
        case 5523792: // TIP
            if (sectionNumber < triggers.length) {
                triggers[sectionNumber] = new SpriteConfig();
            }
            break;
        }
    }

    @Override
    protected final void onKeyValues(int sec, int key, int len) {
        switch (sec) {
        case 0x474C4F: // GLO
            switch (key) {
            case 71:
                cellSpriteId = parseDecimal(len);
                break;
            case 72:
                textSpriteId = parseDecimal(len);
                break;
            case 73:
                selectedSpriteId = parseDecimal(len);
                break;
            case 74:
                actionSpriteId = parseDecimal(len);
                break;
            case 77:
                hintId = parseDecimal(len);
                break;
            case 78:
                hintSubId = parseDecimal(len);
                break;
            case 79:
                hintIds = parseIntList(len, 5);
                break;
            case 80:
                hintSubIds = parseIntList(len, 5);
                break;
            case 81:
                barId = parseDecimal(len);
                break;
            case 82:
                barSubId = parseDecimal(len);
                break;
            default:
                layout.readField(key, line, len);
                break;
            }
            break;
        case 4932953: // KEY
            if (sectionNumber < slots.length && slots[sectionNumber] != null) {
                slots[sectionNumber].readField(key, line, len);
            }
            break;
        case 5523792: // TIP
            if (sectionNumber < triggers.length && triggers[sectionNumber] != null) {
                triggers[sectionNumber].readField(key, line, len);
            }
            break;
        }
    }
}
