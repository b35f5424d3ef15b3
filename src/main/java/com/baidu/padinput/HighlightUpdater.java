/*
 * Runnable that adds a crop overlay through the owning task and redraws the crop view; when the
 * view then holds exactly one highlight, that highlight becomes the activity's focused crop
 * window.
 */
package com.baidu.padinput;

import com.baidu.input.theme.CropOverlay;

class HighlightUpdater implements Runnable{
	final CropThumbnailTask owner;

	HighlightUpdater(CropThumbnailTask owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.addCropOverlay();
		owner.activity.cropImageView.invalidate();
		if (owner.activity.cropImageView.mHighlightViews.size() == 1) {
			owner.activity.cropWindow =  (CropOverlay) owner.activity.cropImageView.mHighlightViews.get(0);
			owner.activity.cropWindow.setFocused(true);
		}
	}
}
