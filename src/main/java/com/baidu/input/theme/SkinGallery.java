/*
 * Normalises gallery flings. A horizontal velocity beyond the threshold is replaced by a fixed
 * maximum speed in the same direction, while slower flings pass through unchanged. The threshold
 * and maximum are both scaled by AppState.pixelScale, either at construction or through setSpeed.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.baidu.input.pub.AppState;

public class SkinGallery extends Gallery {

	private int flingThreshold = (int) (20 * AppState.pixelScale + 0.5f);
	private float maxFlingSpeed = (500 * AppState.pixelScale);
	
	public SkinGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2,
			final float velocityX, float velocityY) {
		// Example at pixelScale 2: the threshold is 40 and the maximum 1000, so velocities of 41
		// or 900 both fling at 1000, while 30 passes as is.
		if (velocityX > flingThreshold) {
			return super.onFling(e1, e2, maxFlingSpeed, velocityY);
		} else if (velocityX < -flingThreshold) {
			return super.onFling(e1, e2, -maxFlingSpeed, velocityY);
		} else {
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * Both values are given unscaled and are multiplied by AppState.pixelScale here.
	 */
	public void setSpeed(float threshold, int maxSpeed) {
		flingThreshold = (int) (threshold * AppState.pixelScale + 0.5f);
		maxFlingSpeed = maxSpeed * AppState.pixelScale;
	}
}
