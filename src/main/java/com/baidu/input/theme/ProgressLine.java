/*
 * Draws a progress bar over a track background. It stretches a nine-patch progress image from the
 * left edge to a width proportional to progress/max. setMax limits max to 1..100, and setProgress
 * accepts only values from 0 to max, redrawing after each accepted change. The bar's pixel width
 * is fixed at the first draw.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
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

public class ProgressLine extends View {
	public static final int STROKE_WIDTH = (int)(5 * AppState.pixelScale);
	/**
	 * Static, so it is shared by all instances and holds the track height of the most recently
	 * constructed one.
	 */
	public static int height;
	private Paint backgroundPaint;
	private Paint progressPaint;
	private int max = 0;
	private int fullWidth = -1;
	private Bitmap bitmap;
	private Bitmap trackBitmap;
	private NinePatch patch;
	private int progress;
	private int offsetWidth;
	private float offsetHeight;

	public ProgressLine(Context context, AttributeSet attrs) {
		super(context, attrs);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.DKGRAY);
		backgroundPaint.setStrokeWidth(STROKE_WIDTH);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

		progressPaint = new Paint();
		progressPaint.setColor(Color.GREEN);
		progressPaint.setStrokeWidth(STROKE_WIDTH);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		
		max = 100;
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.download_progress);
		
		trackBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_progress);
		patch = new NinePatch(bitmap, bitmap.getNinePatchChunk(), null);

		setBackgroundResource(R.drawable.bg_progress);
		height = trackBitmap.getHeight();
		offsetWidth = bitmap.getWidth();
		// Vertical offset that centres the progress image in the track: half the height
		// difference, taken by shifting right.
		offsetHeight = (height - bitmap.getHeight()) >> 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		if (fullWidth == -1) {
			// Captured only on the first draw; later size changes do not update it.
			fullWidth = getWidth() - 1;
		}
		// Maps progress to a right edge from 1 to fullWidth. For example, fullWidth 301, max 100
		// and progress 50 give 300*50/100+1 = 151.
		int offset = (fullWidth - 1) * progress / max + 1; 
		// Until the bar is wider than the progress image's own width, only the track shows.
		if(offset > offsetWidth)
		{
			Rect rect = new Rect(1, (int)offsetHeight, offset, 
					(int)(offsetHeight + bitmap.getHeight()));
			canvas.drawBitmap(bitmap, null, rect, null);
			patch.draw(canvas, rect);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMax(int max) {
		// Out-of-range values fall back to 100, which also keeps the division in onDraw from
		// dividing by zero.
		if (max <= 0 || max > 100)
			this.max = 100;
		else
			this.max = max;
	}

	public void setProgress(int progress) {
		// Values outside 0..max are dropped and the previous progress stays. Lowering max later
		// does not clamp a progress that is already stored.
		if(progress < 0 || progress > max)
			return;
		this.progress = progress;
		invalidate();
	}
}
