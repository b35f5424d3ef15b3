/*
 * Runnable that swaps a new, non-null and different bitmap into the owner activity's crop view,
 * recycling the old source bitmap. It re-centres the view when its scale is 1, then counts down
 * the latch so a thread awaiting it can continue.
 */
package com.baidu.padinput;

import android.graphics.Bitmap;

import java.util.concurrent.CountDownLatch;

class BitmapUpdater implements Runnable{
	final BitmapSyncRunnable owner;
	final Bitmap bitmap;
	final CountDownLatch latch;

	BitmapUpdater(BitmapSyncRunnable owner, Bitmap bitmap, CountDownLatch latch){
		this.owner = owner;
		this.bitmap = bitmap;
		this.latch = latch;
	}

	@Override
	public void run() {
        if (bitmap != owner.activity.sourceBitmap && bitmap != null) {
            owner.activity.cropImageView.setImageBitmapResetBase(bitmap, true);
            owner.activity.sourceBitmap.recycle();
            owner.activity.sourceBitmap = bitmap;
        }
        if (owner.activity.cropImageView.getScale() == 1F) {
        	owner.activity.cropImageView.center(true, true);
        }
        latch.countDown();
	}

}
