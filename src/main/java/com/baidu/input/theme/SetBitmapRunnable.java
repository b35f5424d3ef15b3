package com.baidu.input.theme;

import android.graphics.Bitmap;

/**
 * Defers setImageBitmapResetBase with the held bitmap and reset flag until run.
 */
class SetBitmapRunnable implements Runnable {
	final Bitmap bitmap;
	final boolean resetBase;
	final ImageViewTouchBase view;
	
	SetBitmapRunnable(ImageViewTouchBase v, Bitmap b, boolean r) {
		view = v;
		bitmap = b;
		resetBase = r;
	}
	
	@Override
	public void run() {
		view.setImageBitmapResetBase(bitmap, resetBase);
	}
}
