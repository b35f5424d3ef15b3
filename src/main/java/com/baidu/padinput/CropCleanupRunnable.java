/*
 * Clears the activity's crop image view, then recycles the given bitmap to free its pixels, so
 * that bitmap must not be drawn afterwards.
 */
package com.baidu.padinput;

import android.graphics.Bitmap;

class CropCleanupRunnable implements Runnable {
    final SimpleCropImageActivity activity;
    final Bitmap bitmap;

    CropCleanupRunnable(SimpleCropImageActivity activity, Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }

    public void run() {
        activity.cropImageView.clear();
        bitmap.recycle();
    }
}
