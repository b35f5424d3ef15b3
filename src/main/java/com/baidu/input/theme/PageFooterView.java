/*
 * Draws a horizontal row of page-indicator items. Every item except the selected one uses
 * normalBitmap; the selected one uses a square bitmap in skin mode, or the icon for its own index
 * in guide mode. The row's start offset is computed once in updateOffset for skin mode. In guide
 * mode it is recomputed on each draw, because it depends on whether item 0 is selected.
 * setSelection stores the index and triggers a redraw.
 */
package com.baidu.input.theme;

import com.baidu.padinput.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import com.baidu.input.pub.AppState;

public class PageFooterView extends View {

	public static final int MODE_GUIDE = 0;
	public static final int MODE_SKIN = 1;
	private int count;
	private Bitmap normalBitmap;
	private Bitmap selectedBitmap;
	private int startOffset;
	private int width;
	private int selectedIndex = 0;
	private int spacing;
	private int itemHeight;
	private int mode;
	private int totalSpacing;
	/**
	 * In guide mode the selected item is drawn with the icon at its index, so a selected index
	 * must stay below five.
	 */
	private int[] iconIds = {
			R.drawable.logo_title_0,
			R.drawable.logo_title_1,
			R.drawable.logo_title_2,
			R.drawable.logo_title_3,
			R.drawable.logo_title_4			
	};
	/**
	 * Builds a footer view with the given number of items.
	 * @param context       Context.
	 * @param count         Item count.
	 * @param widthView		view width
	 * @param mode          MODE_GUIDE or MODE_SKIN
	 */
	public PageFooterView(Context context, int count, int widthView, int mode) {
		super(context, null);

		this.mode = mode;
		this.count = count;
		this.width = widthView;
		normalBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.item_long);
		// Skin mode takes its item height from the square bitmap, while guide mode decodes the
		// first icon only to read its height.
		if (mode == MODE_SKIN) {
			selectedBitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.item_square);
			// Spacing scales with AppState.pixelScale. For example, 15 at scale 2 gives 30 pixels.
			spacing = (int)(15 * AppState.pixelScale);
			itemHeight = selectedBitmap.getHeight();
		} else {
			spacing = (int)(25 * AppState.pixelScale);
			itemHeight = BitmapFactory.decodeResource(getResources(), 
					iconIds[0]).getHeight();
			
		}
		updateOffset();
	}
	
	private void updateOffset()
	{
		if(mode == MODE_SKIN)
		{
			// Span from the first item's left edge: count-1 spacings plus one bitmap width. For
			// example, spacing 30, count 4 and bitmap width 20 give 110, and with width 400
			// startOffset becomes 145.
			int itemwidth = spacing * (count - 1) + normalBitmap.getWidth();
			startOffset = (int) ((width - itemwidth) / 2f);
		} else {
			totalSpacing = spacing * (count - 1);
		}
	}
	
	public int getCount() {
		return count;
	}

	public int getViewHeight() {
		return Math.max(normalBitmap.getHeight(), itemHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mode == MODE_GUIDE)
		{
			if(selectedIndex == 0)
				startOffset = (width - totalSpacing) / 2 - itemHeight / 2;
			else
				startOffset = (width - totalSpacing) / 2 - normalBitmap.getWidth() / 2;
		}
		canvas.translate(startOffset, 0);
		for (int index = 0; index < count; index++) {
			if (selectedIndex == index) {
				if (mode == MODE_GUIDE) {
					// The icon is decoded again on every draw of the selected item in guide mode.
					selectedBitmap = BitmapFactory.decodeResource(getResources(), 
						iconIds[index]);
				}
				canvas.drawBitmap(selectedBitmap, 0, 0, null);
				// Moves the origin to the next item; the step is spacing plus half of itemHeight
				// minus half of normalBitmap's width.
				canvas.translate(itemHeight / 2 - normalBitmap.getWidth() / 2 
								 + spacing, 0);
			} else {
				canvas.drawBitmap(normalBitmap, 0, 
						(itemHeight - normalBitmap.getWidth()) / 2, null);
				canvas.translate(normalBitmap.getWidth() / 2 - itemHeight / 2 
						+ spacing, 0);
			}
		}
	
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored: the width is the constructor value and the
		// height is the taller of normalBitmap and itemHeight.
		setMeasuredDimension(width, Math.max(normalBitmap.getHeight(), itemHeight));
	}

	public void setSelection(int index) {
		selectedIndex = index;
		invalidate();
	}
}
