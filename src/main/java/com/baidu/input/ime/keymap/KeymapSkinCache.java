package com.baidu.input.ime.keymap;

import android.graphics.Bitmap;

/**
 * Skin bitmaps kept for the keyboards; SkinManager.clearCache drops them.
 */
public final class KeymapSkinCache {
    public static Bitmap[] keyBitmaps;
    public static Bitmap popupBitmap;
    public static Bitmap previewBitmap;
}
