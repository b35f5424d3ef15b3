package com.baidu;

import com.baidu.input.pub.ResourceStrings;

/**
 * The sprite and image table every skin slot draws with. It is one file in the ConfigParser
 * format, found like an image (decorateLabel with active set) under the name "sprites" plus
 * suffix 3:
 *
 * [GLO] count = number of sprites, images = number of image files, width = the screen width the
 * sprite sizes are made for (sizeLimit; 0 leaves them unscaled). It must come first.
 * [SPRn] sprite n: the keys of Sprite.readProperty, plus image, pressed_image and hover_image.
 * [IMGn] image file n: path = its name, cut into regions by NinePatchLoader.
 *
 * An image id is file * 100 + region, so 203 is region 3 of [IMG2].
 */
public final class DictCache extends ConfigParser {
    private static final String TABLE = "sprites";

    public int sizeLimit;
    private Sprite[] sprites;
    private String[] imageNames;
    private NinePatchLoader[] images;

    /**
     * loaded stays false when the table is missing or broken, or an image fails to load.
     */
    public final void load() {
        release();
        data = decodeEntry(ResourceStrings.decorateLabel(TABLE, true), (byte) 3);
        parse(data, true);
        if (loaded && images != null) {
            try {
                for (int i = 1; i < images.length; i++) {
                    if (imageNames[i] != null) {
                        images[i] = new NinePatchLoader();
                        images[i].load(imageNames[i]);
                    }
                }
            } catch (Exception e) {
                loaded = false;
            }
        }
    }

    public final void release() {
        if (images != null) {
            for (int i = 1; i < images.length; i++) {
                if (images[i] != null) {
                    images[i].release();
                }
            }
        }
        images = null;
        imageNames = null;
        sprites = null;
    }

    /**
     * Sizes are scaled from the values read, so repeated calls do not compound.
     */
    public final void scale(float factor) {
        if (sprites != null) {
            for (int i = 1; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].scale(factor);
                }
            }
        }
    }

    /**
     * Returns null for id 0 and for ids the table does not define.
     */
    public final Sprite getEntry(int id) {
        return (sprites != null && id > 0 && id < sprites.length) ? sprites[id] : null;
    }

    /**
     * Returns null for id 0 and for ids the table does not define.
     */
    public final SkinBitmap getImage(int id) {
        int file = id / 100;
        int region = id % 100;
        if (images == null || file <= 0 || file >= images.length || images[file] == null
                || region <= 0 || region > images[file].regionCount) {
            return null;
        }
        return images[file].regions[region];
    }

    @Override
    protected final void onSectionKey(int sec) {
        switch (sec) {
        case 0x535052: // SPR
            if (sectionNumber < sprites.length) {
                sprites[sectionNumber] = new Sprite();
            }
            break;
        }
    }

    @Override
    protected final void onKeyValues(int sec, int key, int len) {
        switch (sec) {
        case 0x474C4F: // GLO
            switch (key) {
            case 7:
                sprites = new Sprite[parseDecimal(len) + 1];
                break;
            case 43:
                imageNames = new String[parseDecimal(len) + 1];
                images = new NinePatchLoader[imageNames.length];
                break;
            case 30:
                sizeLimit = parseDecimal(len);
                break;
            }
            break;
        case 0x535052: // SPR
            if (sectionNumber < sprites.length && sprites[sectionNumber] != null) {
                Sprite sprite = sprites[sectionNumber];
                switch (key) {
                case 31:
                    sprite.imageId = parseDecimal(len);
                    break;
                case 28:
                    sprite.pressedImageId = parseDecimal(len);
                    break;
                case 29:
                    sprite.hoverImageId = parseDecimal(len);
                    break;
                default:
                    sprite.readProperty(key, line, len);
                    break;
                }
            }
            break;
        case 0x494D47: // IMG
            if (key == 62 && sectionNumber < imageNames.length) {
                imageNames[sectionNumber] = new String(line, 0, len);
            }
            break;
        }
    }
}
