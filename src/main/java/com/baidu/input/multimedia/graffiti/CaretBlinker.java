/*
 * Blinks the graffiti cursor: each run flips showTempStroke, repaints the cursor-sized area at the
 * pen and the same area at the start of the next line, then posts itself again.
 */
package com.baidu.input.multimedia.graffiti;

import android.graphics.Rect;

class CaretBlinker implements Runnable {
    final GraffitiView view;

    CaretBlinker(GraffitiView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Any panel mode other than -1 also marks the layer for redrawing.
        if (view.panelMode != -1) {
            view.layerDirty = true;
        }
        // The bitmap's size defines both repaint areas, so it must exist first.
        if (view.cursorBitmap == null)
            view.ensureCursor();
        view.showTempStroke = !view.showTempStroke;
        view.invalidate(new Rect(view.penX, view.penY,
                view.penX + view.cursorBitmap.getWidth(), view.penY + view.cursorBitmap.getHeight()));
        int bottom = view.penY + view.lineHeight;
        // The next line's area is repainted only while it starts inside the canvas.
        if (bottom <= view.canvasRect.bottom) {
            view.invalidate(new Rect(view.leftStart, bottom,
                    view.leftStart + view.cursorBitmap.getWidth(),
                    bottom + view.cursorBitmap.getHeight()));
        }
        // Re-posting every 800 ms keeps the blink going for as long as this runnable stays queued.
        view.handler.postDelayed(this, 800);
    }
}
