package com.baidu.input.multimedia.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.padinput.R;

/**
 * Draws the scan frame: a darkened mask around framingRect, a tip line above it, and either the
 * corner nine-patch or a result bitmap inside.
 */
public final class ViewfinderView extends View {

  	private final Paint maskPaint = new Paint();
    private final Paint textPaint = new Paint();
    private Rect framingRect;
    private final int maskColor;
    private final int outerMaskColor;
    private Bitmap resultBitmap;
    private NinePatch cornerPatch;

    /**
     * This constructor is used when the class is built from an XML resource.
     *
     * @param context The Context in which we are running
     * @param attrs   The AttributeSet from the view
     */
    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize these once for performance rather than calling them every time in onDraw().
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(15 * AppState.pixelScale);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        // The mask is lighter here than the one used while a result bitmap is shown.
        maskColor = parseColorString("#60000000");
        outerMaskColor = parseColorString("#b0000000");
        Bitmap corner = BitmapFactory.decodeResource(context.getResources(), R.drawable.qr);
        cornerPatch = new NinePatch(corner, corner.getNinePatchChunk(), null);
    }

    private int parseColorString(String colorString) throws IllegalArgumentException {
        return Color.parseColor(colorString);
    }

    /**
     * Clearing the result bitmap returns to the live frame with the lighter mask.
     */
    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setRect has supplied a frame.
        if (framingRect != null) {
            String tipText = ResourceStrings.extraLabels[48];//"将二维码移入框内,即可扫描 ";
            // Shrinks the text to minWidth divided by the character count, e.g. 480 / 24 = 20. The
            // smaller size stays on textPaint for later draws.
            if (textPaint.measureText(tipText) > AppState.minWidth) {
                textPaint.setTextSize((AppState.minWidth) / tipText.length());
            }
            // Centered on minWidth / 2, with the baseline one text height above the frame.
            canvas.drawText(tipText, AppState.minWidth / 2, framingRect.top - textPaint.getTextSize(), textPaint);

            maskPaint.setColor(resultBitmap != null ? outerMaskColor : maskColor);
            // Four rects cover the areas above, left of, right of and below the frame. The +1
            // keeps the frame's right and bottom edges uncovered. The bottom strip runs down to
            // AppState.screenHeight.
            canvas.drawRect(0, 0, AppState.minWidth, framingRect.top, maskPaint);
            canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1, maskPaint);
            canvas.drawRect(framingRect.right + 1, framingRect.top, AppState.minWidth,
                    framingRect.bottom + 1, maskPaint);
            canvas.drawRect(0, framingRect.bottom + 1, AppState.minWidth,
                    AppState.screenHeight, maskPaint);

            if (resultBitmap != null) {
                // Draw the opaque result bitmap over the scanning rectangle
                maskPaint.setAlpha(0xFF);
                canvas.drawBitmap(resultBitmap, framingRect.left, framingRect.top, maskPaint);
            } else {
                maskPaint.setAlpha(0xFF);
                // Without a result, only the corner frame is drawn over the live preview.
                cornerPatch.draw(canvas, framingRect);
            }
        }
    }

    public void setRect(Rect rect) {
        framingRect = rect;
    }
}
