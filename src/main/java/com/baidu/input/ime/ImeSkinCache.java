package com.baidu.input.ime;

import android.graphics.Bitmap;

/**
 * Skin bitmap kept for the input views; SkinManager.clearCache drops it.
 */
public final class ImeSkinCache {
    public static Bitmap skinImage;
}
