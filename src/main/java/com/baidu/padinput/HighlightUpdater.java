package com.baidu.padinput;

/**
 * After the overlay is added and the view redrawn, a single highlight becomes the focused crop
 * overlay.
 */
class HighlightUpdater implements Runnable{
	final CropThumbnailTask owner;

	HighlightUpdater(CropThumbnailTask owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.addCropOverlay();
		owner.activity.cropView.invalidate();
		if (owner.activity.cropView.mHighlightViews.size() == 1) {
			owner.activity.cropOverlay =  owner.activity.cropView.mHighlightViews.get(0);
			owner.activity.cropOverlay.setFocused(true);
		}
	}
}
