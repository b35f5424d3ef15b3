/*
 * Animates a zoom linearly. Each run scales to startScale plus deltaScale times the elapsed
 * milliseconds, capped at duration, about the focal point, and reposts itself until the elapsed
 * time reaches duration. With start 1, delta 0.002 and duration 500 it ends at exactly 2.
 */
package com.baidu.input.theme;

class ZoomAnimation implements Runnable {
	final float duration;
	final long startTime;
	final float startScale;
	final float deltaScale;
	final float focalX;
	final float focalY;
	final ImageViewTouchBase view;
	
    ZoomAnimation(ImageViewTouchBase v, float d, long t, float s, float ds, float x, float y) {
    	view = v;
        duration = d;
        startTime = t;
        startScale = s;
        deltaScale = ds;
        focalX = x;
        focalY = y;
    }
	
	@Override
	public void run() {
		long now = System.currentTimeMillis();
		float currentMs = Math.min(duration, (float) (now - startTime));
		float target = startScale + (deltaScale * currentMs);
		view.zoomTo(target, focalX, focalY);

		if (currentMs < duration) {
			view.mHandler.post(this);
		}
	}
}
