/*
 * Draws a tab bar and turns touch releases into tab clicks on its ThemeActivity. Type 0 shows a
 * menu icon at the left with leftText centred. Other types draw the pressed nine-patch under the
 * left half (type 1) or the right half, with the two texts centred on the quarter and
 * three-quarter points. setTab chooses the type and texts, and clean releases the bitmaps.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.baidu.input.pub.AppState;
import com.baidu.padinput.ThemeActivity;

public class TabImageView extends LinearLayout {

	private Bitmap ninePatchBitmap;
	private NinePatch ninePatch;
	private Bitmap iconBitmap;
	private Paint bitmapPaint;
	private Paint textPaint;
	private int tabType;
	private String leftText;
	private String rightText;
	private ThemeActivity activity;

	public TabImageView(ThemeActivity activity, AttributeSet attrs) {
		super(activity, attrs);

		this.activity = activity;
		ninePatchBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.tab_press);
		ninePatch = new NinePatch(ninePatchBitmap, ninePatchBitmap
				.getNinePatchChunk(), null);
		iconBitmap = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.ic_menu);
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(false);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.SANS_SERIF);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(15 * ThemeActivity.density);

		setBackgroundResource(R.drawable.tab);

	}

	/**
	 * Call only once the view is no longer drawn or touched; in type 0, onDraw and onTouchEvent
	 * read iconBitmap without a null check.
	 */
	public void clean() {
		if (ninePatchBitmap != null) {
			ninePatchBitmap.recycle();
			ninePatchBitmap = null;
		}
		if (iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int vHeight = getHeight();
		int vWidth = getWidth();
		// Top edge of the pressed highlight in the two-half types, one eighth of the height down.
		int step = vHeight >> 3;

		// tab type 0: guide tab with menu icon
		if (tabType == 0) {

			// Subtraction binds before the shift, so this is (vHeight - icon height) / 2; height
			// 48 and icon 32 give 8, placing the icon from 8 to 40.
			step = vHeight - iconBitmap.getHeight() >> 1;
			int left = (int) (10 * ThemeActivity.density);
			int right = left + iconBitmap.getWidth();
			Rect iconRect = new Rect(left, step, right, vHeight - step);

			canvas.drawBitmap(iconBitmap, null, iconRect, null);
			if (leftText != null) {
				// Text is centred on x only after setTab has set CENTER alignment; its baseline
				// sits at two thirds of the height.
				canvas.drawText(leftText, vWidth >> 1, vHeight * 2 / 3,
						textPaint);
			}

		} else {
			Rect ninePathcRect;
			int left, right;
			// Type 1 highlights the left half; any other non-zero type highlights the right half.
			if (tabType == 1) {
				left = 0;
				right = vWidth / 2;
			} else {
				left = vWidth / 2;
				right = vWidth;
			}
			ninePathcRect = new Rect(left, step, right, vHeight);
			if (ninePatchBitmap != null) {
				ninePatch.draw(canvas, ninePathcRect, bitmapPaint);
			}

			if (rightText != null) {
				canvas.drawText(rightText, vWidth * 3 / 4, vHeight * 2 / 3,
						textPaint);

			}

			if (leftText != null) {
				canvas.drawText(leftText, vWidth >> 2, vHeight * 2 / 3,
						textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventX = (int) event.getX();

		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (tabType != 0) {
				// The split point is half of AppState.minWidth, not half of this view's width.
				if (eventX <= (AppState.minWidth / 2)) {
					activity.handleTabClick(1);
				} else {
					activity.handleTabClick(2);
				}
			} else if (eventX <= ((int) (10 * ThemeActivity.density * 2) + iconBitmap
					.getWidth())) {

				activity.handleTabClick(-1);
			}
		}
		// Consumes every event so the view keeps receiving the gesture until ACTION_UP.
		return true;
	}

	public void setTab(int tabtype, String leftText, String rightText) {
		// Nothing is invalidated here, so the change appears at the next redraw.
		this.tabType = tabtype;
		textPaint.setTextAlign(Paint.Align.CENTER);
		this.leftText = leftText;
		this.rightText = rightText;
	}

}
