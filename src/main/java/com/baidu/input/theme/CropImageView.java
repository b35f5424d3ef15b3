/*
 * Shows an image through ImageViewTouchBase and draws CropOverlay rectangles over it that the user
 * drags to move or resize. A touch down picks the first overlay that reports a hit, moves drag it
 * by the change since the previous event, and the view pans so the crop rectangle stays inside its
 * bounds. On release the view zooms so the rectangle fills about 60% of the view, then recenters.
 * Each pan or zoom override gives every overlay the view's new image matrix and has it recompute
 * its screen rectangle, so the overlays follow the image. While the hosting
 * SimpleCropImageActivity reports saving, touches are ignored, so the context must be that
 * activity.
 */
package com.baidu.input.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.padinput.SimpleCropImageActivity;

import java.util.ArrayList;

public class CropImageView extends ImageViewTouchBase {
	
	/**
	 * Holds CropOverlay objects; they are drawn in list order, and on touch down the first one hit
	 * wins.
	 */
	public ArrayList mHighlightViews = new ArrayList();
    CropOverlay activeView = null;
    /**
     * The hit flags of the active overlay, kept for the whole drag and passed to applyDrag.
     */
    int handleMode;
    float lastX;
    float lastY;
    private Context activity;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = context;
    }

    /**
     * For each axis the near edge is preferred: if the rectangle's left is at -20 while getLeft()
     * is 0, panDeltaX is 20 and the right edge is not checked.
     */
    private void keepInside(CropOverlay hv) {
        Rect r = hv.cropRect;

        int panDeltaX1 = Math.max(0, getLeft() - r.left);
        int panDeltaX2 = Math.min(0, getRight() - r.right);

        int panDeltaY1 = Math.max(0, getTop() - r.top);
        int panDeltaY2 = Math.min(0, getBottom() - r.bottom);

        int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
        int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

        if (panDeltaX != 0 || panDeltaY != 0) {
            panBy(panDeltaX, panDeltaY);
        }
    }

    private void zoomToFit(CropOverlay hv) {
        Rect r = hv.cropRect;

        // Get the current width and height of the rectangle
        float w = r.width();
        float h = r.height();

        float threshold = 0.6f;

        // Scale at which the rectangle fills the given share of the view
        float scaleW = getWidth() / w * threshold;
        // Example: a 200 x 200 rectangle in a 600 x 800 view gives 1.8 and 2.4, and the smaller
        // value, 1.8, is used.
        float scaleH = getHeight() / h * threshold;
        float scale = Math.min(scaleW, scaleH);

        // Don't zoom out below the original size
        float d = 1;
        float newScale = Math.max(d, scale * getScale());

        // Zoom to the new scale if necessary
        float diff = Math.abs(newScale - getScale());
        float percent = (diff / newScale);
        // Changes of 10% or less are skipped; in the example, going from scale 1 to 1.8 is a
        // change of 0.8 / 1.8, or 44%, so the zoom happens.
        if (percent > .1) {
            float[] coord = new float[]{hv.imageRect.centerX(), hv.imageRect.centerY()};
            // The image rectangle's center is mapped into view coordinates to serve as the zoom
            // pivot.
            getImageMatrix().mapPoints(coord);
            zoomTo(newScale, coord[0], coord[1], 300F);
        }

        // Runs even when no zoom happened, so the rectangle is always pulled back inside the view.
        keepInside(hv);
    }

    public void add(CropOverlay hv) {
        mHighlightViews.add(hv);
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mHighlightViews.size(); i++) {
            CropOverlay hv = (CropOverlay) mHighlightViews.get(i);
            hv.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mBitmap != null) {
            for (CropOverlay hv : (ArrayList<CropOverlay>) mHighlightViews) {
                // After a layout the image matrix may have changed, so each overlay copies it, and
                // the focused overlay is also zoomed to fit.
                hv.imageMatrix.set(getImageMatrix());
                hv.updateCropRect();

                if (hv.focused) {
                    zoomToFit(hv);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (((SimpleCropImageActivity) activity).mSaving) {
            // Returning false while saving ignores the whole gesture.
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (int i = 0; i < mHighlightViews.size(); i++) {
                    CropOverlay hv = (CropOverlay) mHighlightViews.get(i);
                    int edge = hv.getHitFlags(event.getX(), event.getY());
                    // 1: nothing hit, 32: move the whole rectangle
                    if (edge != 1) {
                        handleMode = edge;
                        activeView = hv;
                        lastX = event.getX();
                        lastY = event.getY();
                        // Hit flag 32 moves the rectangle; any other flag that is not 1 resizes
                        // it.
                        activeView.setMode((edge == 32) ? TouchMode.Move : TouchMode.Grow);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (activeView != null) {
                    zoomToFit(activeView);
                    activeView.setMode(TouchMode.None);
                }
                activeView = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeView != null) {
                    // Deltas are measured from the previous event rather than the touch down
                    // point, so lastX and lastY are updated after every move.
                    activeView.applyDrag(handleMode, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    keepInside(activeView);
                }
                break;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // At scale 1, moves keep the image centered; at other scales it is recentered only
                // on release.
                if (getScale() == 1) {
                    center(true, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                center(true, true);
                break;
        }
        // Every event is consumed, so the view keeps receiving the move and up events of a
        // gesture.
        return true;
    }

    @Override protected void postTranslate(float deltaX, float deltaY) {
        super.postTranslate(deltaX, deltaY);
        for (int i = 0; i < mHighlightViews.size(); i++) {
            CropOverlay hv = (CropOverlay) mHighlightViews.get(i);
            // The same translation is applied to each overlay's matrix instead of copying the view
            // matrix.
            hv.imageMatrix.postTranslate(deltaX, deltaY);
            hv.updateCropRect();
        }
    }

    // Asks our highlight views to update their rectangle too.
    @Override protected void zoomIn() {
        super.zoomIn();
        for (CropOverlay hv : (ArrayList<CropOverlay>) mHighlightViews) {
            hv.imageMatrix.set(getImageMatrix());
            hv.updateCropRect();
        }
    }

    @Override protected void zoomOut() {
        super.zoomOut();
        for (CropOverlay hv : (ArrayList<CropOverlay>) mHighlightViews) {
            hv.imageMatrix.set(getImageMatrix());
            hv.updateCropRect();
        }
    }

    @Override protected void zoomTo(float scale, float centerX, float centerY) {
        super.zoomTo(scale, centerX, centerY);
        for (CropOverlay hv : (ArrayList<CropOverlay>) mHighlightViews) {
            hv.imageMatrix.set(getImageMatrix());
            hv.updateCropRect();
        }
    }
}
