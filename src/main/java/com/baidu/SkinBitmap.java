/*
 * Holds a skin bitmap with padding and content rectangles read from parsed chunks, and scales the
 * padding size by the shared height ratio.
 */
package com.baidu;

import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;

import com.baidu.input.pub.AppState;

public final class SkinBitmap extends AsciiParser {
	public Bitmap bitmap;
	public Rect paddingRect;
	public Rect contentRect;
	public NinePatch ninePatch;

	public SkinBitmap() {
		paddingRect = new Rect();
		ninePatch = null;
	}

	public final void release() {
		paddingRect = null;
		contentRect = null;
		
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		ninePatch = null;
	}

	/**
	 * Chunks 3 and 26 carry x, y, width and height, which are stored as rectangle edges: [2, 4,
	 * 10, 20] becomes left 2, top 4, right 12, bottom 24. Other ids are ignored.
	 */
	public final void parseChunk(final int id, final byte[] data,
	        final int offset) {
		switch (id) {
		case 3:
			final int[] padding = parseIntList(data, offset, 4);
			paddingRect.left = padding[0];
			paddingRect.top = padding[1];
			paddingRect.right = padding[0]
			        + padding[2];
			paddingRect.bottom = padding[1]
			        + padding[3];
			break;
		case 26:
			final int[] params = parseIntList(data, offset, 4);
			contentRect = new Rect();
			contentRect.left = params[0];
			contentRect.top = params[1];
			contentRect.right = params[0]
			        + params[2];
			contentRect.bottom = params[1]
			        + params[3];
			break;
		}
	}

	/**
	 * Both dimensions are scaled by heightRatio and truncated to int, so a width of 10 at ratio
	 * 1.5 gives 15. Needs paddingRect, which release clears.
	 */
	public final int[] getScaledSize() {
		int[] scaled = {paddingRect.width(), paddingRect.height()};
		if (AppState.heightRatio != 1.0f) {
			scaled[0] *= AppState.heightRatio;
			scaled[1] *= AppState.heightRatio;
		}
		return scaled;
	}
	
}
