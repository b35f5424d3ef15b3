/*
 * Callback that receives a Bitmap once it is ready.
 */
package com.baidu.input.theme;

import android.graphics.Bitmap;

public interface BitmapCallback {
	void onBitmapReady(Bitmap bmp);
}
