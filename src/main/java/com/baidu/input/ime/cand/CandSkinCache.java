package com.baidu.input.ime.cand;

import android.graphics.Bitmap;

/**
 * Skin bitmaps kept for the candidate bar; SkinManager.clearCache drops them.
 */
public final class CandSkinCache {
    public static Bitmap background;
    public static Bitmap itemBackground;
    public static Bitmap itemPressed;
}
