/*
 * Carries a bitmap and, when run, calls the crop activity's static helper access$300 with the
 * activity and that bitmap.
 */
package com.baidu.padinput;

import android.graphics.Bitmap;

class RecycleBitmapRunnable implements Runnable {
    final SimpleCropImageActivity activity;
    final Bitmap bitmap;

    RecycleBitmapRunnable(SimpleCropImageActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    public void run() {
        SimpleCropImageActivity.access$300(activity, bitmap);
    }
}
