/*
 * Posts a BitmapUpdater for the activity's source bitmap to the activity's handler, and blocks the
 * calling thread until the latch handed to that updater reaches zero. Only then does it run the
 * activity's update task.
 */
package com.baidu.padinput;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

class BitmapSyncRunnable implements Runnable {
    final SimpleCropImageActivity activity;

    BitmapSyncRunnable(SimpleCropImageActivity activity) {
        this.activity = activity;
    }

    public void run() {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final Bitmap sourceBitmap = activity.sourceBitmap;
        activity.handler.post(new BitmapUpdater(this, sourceBitmap, countDownLatch));
        try {
            // An interrupt is rethrown unchecked, so updateTask is skipped if the wait is cut
            // short.
            countDownLatch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        activity.updateTask.run();
    }
}
