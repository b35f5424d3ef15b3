/*
 * Holds one drawn path with its colour and width, and computes a padded bounding box for it at
 * construction. The exact path bounds go into rawBounds. bounds widens them by twice the stroke
 * width on every side. It is clamped to 0 at the left and top, to AppState.minWidth on the right
 * and to the given view rectangle's bottom.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.baidu.input.pub.AppState;

public class GraffitiStroke {
    protected Path path;
    protected int color;
    protected float strokeWidth;
    protected RectF bounds;
    protected RectF rawBounds;
    protected Rect viewBounds;

    public GraffitiStroke(Path path, int color, float strokeWidth,
                          Rect viewBounds) {
        this.path = path;
        this.color = color;
        this.strokeWidth = strokeWidth;
        // viewBounds must be assigned before calculateBounds runs, because the bottom clamp reads
        // it.
        this.viewBounds = viewBounds;
        calculateBounds();
    }

    private void calculateBounds() {
        rawBounds = new RectF();
        path.computeBounds(rawBounds, true);
        bounds = new RectF(rawBounds);

        // Example: width 3 gives offset 6, so a path spanning x 10 to 50 gets bounds 4 to 56
        // unless a clamp applies.
        float offset = strokeWidth * 2;

        if (bounds.left - offset >= 0) {
            bounds.left -= offset;
        } else {
            bounds.left = 0;
        }
        if (bounds.right + offset < AppState.minWidth) {
            bounds.right += offset;
        } else {
            bounds.right = AppState.minWidth;
        }
        if (bounds.top - offset >= 0) {
            bounds.top -= offset;
        } else {
            bounds.top = 0;
        }
        if (bounds.bottom + offset < viewBounds.bottom) {
            bounds.bottom += offset;
        } else {
            bounds.bottom = viewBounds.bottom;
        }
    }

    public Path getPath() {
        return path;
    }

    public int getColor() {
        return color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public RectF getBounds() {
        return bounds;
    }
}
