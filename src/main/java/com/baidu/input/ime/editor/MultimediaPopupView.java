/*
 * Shows a popup grid of multimedia actions whose labels come from a string array and whose icons
 * are cut from one sprite sheet of six cells; tapping an item starts an activity for it.
 * loadResource must run before onInitShow because the icon size used in the layout comes from the
 * sheet, and onInitShow supplies the sizes initIconRects uses to build one rect per item. Item
 * rects are kept relative to the panel top: findPressIcon subtracts panelarea.top from the touch,
 * and drawPanel adds the top of the drawn area. Touches set _focusIdx, which drawPanel highlights
 * and doAction reads on release.
 */
package com.baidu.input.ime.editor;

import com.baidu.padinput.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.widget.Toast;

import com.baidu.Sprite;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.padinput.CaptureActivity;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.MultiMediaActivity;

public final class MultimediaPopupView extends AbsPopupView {
	/**
	 * 定位<br/>
	 * 图片<br/>
	 * 录音<br/>
	 * 手写<br/>
	 * 涂鸦<br/>
	 * 二维码扫描<br/>
	 */
	public static final int CLICK_INDEX_LOCATE = 0;
	/**
	 * These indexes are positions in the names array and in rects, so the string array must list
	 * the items in this order for labels and actions to match.
	 */
	public static final int CLICK_INDEX_PICTURE = 1;
	public static final int CLICK_INDEX_RECORD = 2;
	public static final int CLICK_INDEX_WRITE = 3;
	public static final int CLICK_INDEX_GRAFFITI = 4;
	public static final int CLICK_INDEX_QRCODE = 5;

	private int horizontalPadding;

	/**
	 * Both column counts are 3, so portrait and landscape use the same grid; columnCount is static
	 * and is overwritten by each onInitShow.
	 */
	private static int wideColumns = 3;
	private static int narrowColumns = 3;
	private static int columnCount = wideColumns;
	private static int rowCount = 2;
	private static int basePadding = 5;
	private static int extraSpacing = 0;
	private int panelHeight;
	private int basePaddingPx;

	private static int marginUnit = 5;
	private int marginPx;

	private static int gapUnit = 3;
	private int gapPx;

	private static int paddingUnit = 16;

	private static int portraitItemWidthUnit = 75;
	private static int portraitItemHeightUnit = 65;
	private static int landscapeItemWidthUnit = 85;
	private static int landscapeItemHeightUnit = 65;

	private int itemWidth;
	private int itemHeight;

	private int panelWidth;

	private int topMargin;
	private int rowTop;
	private int rowSpacing;

	private int itemGap;

	private static int spriteWidth;
	private static int spriteHeight;

	private int iconWidth;
	private int iconHeight;

	// 绘制图片时用到的矩形
	private Rect sourceRect;
	private Rect destRect;

	// 绘制文字时用到的画笔
	private Paint labelPaint;
	private static int labelGapUnit = 2;
	private int labelGap;

	/**
	 * Separator colours: each line fades from the faint variant at both ends to the strong one in
	 * its middle, using gradientStops 0, 0.5 and 1.
	 */
	private final static int darkStrongColor = Color.argb(127, 13, 13, 13);
	private final static int darkFaintColor = Color.argb(10, 13, 13, 13);
	private final static int lightStrongColor = Color.argb(127, 103, 103, 103);
	private final static int lightFaintColor = Color.argb(10, 103, 103, 103);

	private float[] gradientStops = { 0, 0.5f, 1f };
	private Paint shadowPaint;

	private Bitmap iconSheet;

	// 底部栏区域，触摸时关闭弹窗
	private Rect bottomBarRect = null;

	public MultimediaPopupView(ImeService is) {
		super(is);
		shadowPaint = new Paint();
		labelPaint = new Paint();
		sourceRect = new Rect();
		destRect = new Rect();
		CELL_SIZE = 46;
		IMAGE_SIZE = 32;
		FONT_SIZE = 12;
		SIDE_HEIGHT = 15;
		SPLITE_HEIGHT = 4;
	}

	/**
	 * The sheet is six equal cells side by side, so each cell is a sixth of the width and the full
	 * height.
	 */
	private void loadSpriteSize() {
		spriteWidth = iconSheet.getWidth() / 6;
		spriteHeight = iconSheet.getHeight();
	}

	/**
	 * Always reports panelHeight on a single page; in every branch mShowDown is true exactly when
	 * panelHeight is less than initHeight.
	 */
	public int computePanelHeight(int initHeight) {
		int realHeight = panelHeight;
		mOnePage = true;
		if (AppState.isPortrait) {
			mItemNumPerRow = wideColumns;
			if (realHeight < initHeight) {
				mShowDown = true;
			} else {
				mShowDown = false;
			}
		} else {
			mItemNumPerRow = narrowColumns;
			if (mItemNumPerRow == 3) {
				if (realHeight < initHeight) {
					mShowDown = true;
				} else {
					mShowDown = false;
				}
			} else {
				if (realHeight < initHeight) {
					mShowDown = true;
				} else {
					mShowDown = false;
				}
			}
		}
		return realHeight;
	}

	/**
	 * Does nothing unless an item is focused. Every item except QR scanning needs a mounted SD
	 * card, and locating also needs a network. When a check fails, a toast is shown and the popup
	 * closes without launching anything.
	 */
	public void doAction() {
		if (_focusIdx >= 0) {
			if (_focusIdx != CLICK_INDEX_QRCODE) {
				DeviceInfo.initDirectories(is);
				int tipsResID = 0;
				if (!AppState.isSdCardMounted) {
					tipsResID = R.string.ls_tips;
				}
				// The network is only checked when the SD card check passed, so at most one toast
				// is shown.
				if ((tipsResID == 0) && (_focusIdx == CLICK_INDEX_LOCATE)) {
					DeviceInfo.initProxy(is);
					if (AppState.networkType == 0x00) {
						tipsResID = R.string.ln_tips;
					}
				}
				if (tipsResID > 0) {
					Toast.makeText(getContext(), tipsResID, Toast.LENGTH_SHORT)
							.show();
					dismiss();
					return;
				}
			}
			try {
				Intent intent = new Intent();
				// NEW_TASK is needed because the activity is started from the input method service
				// rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				switch (_focusIdx) { // 启动定位
				case CLICK_INDEX_LOCATE:
					// Each item increments its own usage counter and passes a type code;
					// handwriting uses 6 and graffiti 5, so the codes do not follow the index
					// order.
					AppState.usageStore.incrementInt(1836);
					intent.putExtra("type", (byte) 1);
					intent.setClass(is, MultiMediaActivity.class);
					break;
				case CLICK_INDEX_PICTURE: // 启动图片
					AppState.usageStore.incrementInt(1864);
					intent.putExtra("type", (byte) 2);
					intent.setClass(is, MultiMediaActivity.class);
					break;
				case CLICK_INDEX_RECORD: // 启动语音
					AppState.usageStore.incrementInt(1892);
					intent.putExtra("type", (byte) 3);
					intent.setClass(is, MultiMediaActivity.class);
					break;
				case CLICK_INDEX_WRITE: // 启动手写
					AppState.usageStore.incrementInt(1904);
					intent.putExtra("type", (byte) 6);
					intent.setClass(is, MultiMediaActivity.class);
					break;
				case CLICK_INDEX_GRAFFITI: // 启动涂鸦
					AppState.usageStore.incrementInt(1916);
					intent.putExtra("type", (byte) 5);
					intent.setClass(is, MultiMediaActivity.class);
					break;
				case CLICK_INDEX_QRCODE: // 启动二维码扫描
					AppState.usageStore.incrementInt(1928);
					intent.setClass(is, CaptureActivity.class);
					intent.putExtra("key", 48424);
					break;
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				dismiss();
				AppState.pendingType = is.fieldId;
				ImeService.needsRestart = false;
				eventHandler.commitString(String.valueOf('\u3000'));
				is.hideInput(true);
				is.startActivity(intent);

			} catch (Exception e) {
			}
			// Focus is cleared after the launch attempt, whether or not it threw.
			_focusIdx = -1;
		}
	}

	/**
	 * Draws the grid under the arrow; top is the upper edge of the drawn area and is added to each
	 * item rect, which is stored relative to the panel. Each separator is three parallel one-pixel
	 * lines, two dark and one light.
	 */
	public void drawPanel(Canvas canvas, int top) {
		// 画竖线
		Paint paint = new Paint();
		int tempX;
		// One vertical separator for each gap between columns, at the column boundary
		// rects[i].right + itemGap, running from 10 scaled pixels below the top to 10 above the
		// bottom padding.
		for (int i = 0; i < mItemNumPerRow - 1; i++) {
			tempX = rects[i].right + itemGap;
			paint.setShader(new LinearGradient(tempX - 1, top + 10 * AppState.pixelScale,
					tempX - 1, top + panelHeight - basePaddingPx - 10
							* AppState.pixelScale, new int[] { darkFaintColor,
							darkStrongColor, darkFaintColor }, gradientStops,
					Shader.TileMode.MIRROR));
			canvas.drawLine(tempX - 1, top + 10 * AppState.pixelScale, tempX - 1, top
					+ panelHeight - basePaddingPx - 10 * AppState.pixelScale, paint);
			paint.setShader(new LinearGradient(tempX, top + 10 * AppState.pixelScale,
					tempX, top + panelHeight - basePaddingPx - 10 * AppState.pixelScale,
					new int[] { darkFaintColor, darkStrongColor,
							darkFaintColor }, gradientStops,
					Shader.TileMode.MIRROR));
			canvas.drawLine(tempX, top + 10 * AppState.pixelScale, tempX, top
					+ panelHeight - basePaddingPx - 10 * AppState.pixelScale, paint);
			paint.setShader(new LinearGradient(tempX + 1, top + 10 * AppState.pixelScale,
					tempX + 1, top + panelHeight - basePaddingPx - 10
							* AppState.pixelScale, new int[] { lightFaintColor,
							lightStrongColor, lightFaintColor }, gradientStops,
					Shader.TileMode.MIRROR));
			canvas.drawLine(tempX + 1, top + 10 * AppState.pixelScale, tempX + 1, top
					+ panelHeight - basePaddingPx - 10 * AppState.pixelScale, paint);
		}

		// 画横线
		paint.setShader(new LinearGradient(panelarea.left + 2 * AppState.pixelScale, top
				+ itemHeight - 1, panelarea.right - 2 * AppState.pixelScale, top
				+ itemHeight - 1, new int[] { darkFaintColor, darkStrongColor,
				darkFaintColor }, gradientStops, Shader.TileMode.MIRROR));
		// One horizontal separator between the two rows, itemHeight below the top and inset 2
		// scaled pixels from each side of the panel.
		canvas.drawLine(panelarea.left + 2 * AppState.pixelScale, top + itemHeight - 1,
				panelarea.right - 2 * AppState.pixelScale, top + itemHeight - 1, paint);
		paint.setShader(new LinearGradient(panelarea.left + 2 * AppState.pixelScale, top
				+ itemHeight, panelarea.right - 2 * AppState.pixelScale, top
				+ itemHeight, new int[] { darkFaintColor, darkStrongColor,
				darkFaintColor }, gradientStops, Shader.TileMode.MIRROR));
		canvas.drawLine(panelarea.left + 2 * AppState.pixelScale, top + itemHeight,
				panelarea.right - 2 * AppState.pixelScale, top + itemHeight, paint);
		paint.setShader(new LinearGradient(panelarea.left + 2 * AppState.pixelScale, top
				+ itemHeight + 1, panelarea.right - 2 * AppState.pixelScale, top
				+ itemHeight + 1, new int[] { lightFaintColor,
				lightStrongColor, lightFaintColor }, gradientStops,
				Shader.TileMode.MIRROR));
		canvas.drawLine(panelarea.left + 2 * AppState.pixelScale, top + itemHeight + 1,
				panelarea.right - 2 * AppState.pixelScale, top + itemHeight + 1, paint);

		// 画图标
		for (int i = 0; i < _countIxon; i++) {
			// Picks the sprite cell for each item: items 0, 1 and 5 use their own cell, item 2
			// uses cell 4, and items 3 and 4 use cells 2 and 3.
			if (i == 0 || i == 1 || i == 5) {
				sourceRect.set(iconWidth * i, 0, iconWidth * (i + 1),
						iconHeight);
			} else if (i == 2) {
				sourceRect.set(iconWidth * 4, 0, iconWidth * 5, iconHeight);
			} else if (i == 3 || i == 4) {
				sourceRect.set((i - 1) * iconWidth, 0, iconWidth * i,
						iconHeight);
			}
			if (i == _focusIdx) {
				// The highlight grows past the item rect by gapPx minus 2 above and gapPx below,
				// and sideways by two thirds of itemGap in portrait or half of it in landscape,
				// plus 2 pixelOffset on each side.
				Rect pressRect = new Rect(rects[i].left, rects[i].top + top,
						rects[i].right, rects[i].bottom + top);
				pressRect.top -= gapPx - 2;
				pressRect.bottom += gapPx;
				if (AppState.isPortrait) {
					pressRect.left -= (itemGap) * 2 / 3 + 2 * AppState.pixelOffset;
					pressRect.right += (itemGap) * 2 / 3 + 2 * AppState.pixelOffset;
				} else {
					pressRect.left -= (itemGap >> 1) + 2 * AppState.pixelOffset;
					pressRect.right += (itemGap >> 1) + 2 * AppState.pixelOffset;
				}
				mLogoItemPressed.draw(canvas, pressRect);
			}
			// 计算字的距离
			Paint.FontMetrics fm = labelPaint.getFontMetrics();
			// Icon, gap and one label line are centred as a block in the item rect; for example, a
			// rect height of 100, labelGap 6, label 20 and icon 48 leave (100 - 74) >> 1 = 13
			// above the icon.
			int tempHeight = (int) Math.ceil(fm.descent - fm.ascent) + 2;
			// labelGap为文字和图片之间的距离
			int allHeight = labelGap + tempHeight + iconHeight;
			// 竖方向
			int Y = (rects[i].height() - allHeight) >> 1;
			// 横方向
			int X = rects[i].centerX() - (iconWidth >> 1);
			Y += rects[i].top + top;
			// An alpha of 204 out of 255 draws the icons at about 80 percent opacity when
			// hasFeature is set.
			if (ImeSettings.hasFeature) {
				shadowPaint.setAlpha(204);
			} else {
				shadowPaint.setAlpha(255);
			}
			destRect.set(X, Y, X + iconWidth, Y + iconHeight);
			canvas.drawBitmap(iconSheet, sourceRect, destRect, shadowPaint);
			// An empty name leaves the icon unlabelled; otherwise the label is centred on the
			// rect, with its baseline half a label height below the gap under the icon.
			if (names[i].length() > 0) {
				canvas.drawText(names[i], rects[i].centerX(), labelGap
						+ destRect.bottom + (tempHeight >> 1), labelPaint);
			}
		}

		// The rect the popup was opened from, moved into this view's coordinates; touches there
		// close the popup. It is rebuilt on every draw and stays null until the first draw.
		bottomBarRect = new Rect();
		bottomBarRect.top = AppState.displayRect.top + (AppState.screenHeight - AppState.viewHeight - barH)
				- AppState.extraHeight;
		bottomBarRect.bottom = bottomBarRect.top + AppState.displayRect.height();
		bottomBarRect.left = AppState.displayRect.left;
		bottomBarRect.right = AppState.displayRect.right;
	}

	/**
	 * Converts the touch to a y relative to the panel, then takes the first rect containing it; -1
	 * means no item.
	 */
	public void findPressIcon(int x, int y) {
		_focusIdx = -1;
		y -= panelarea.top;
		for (int i = 0; i < _countIxon; i++) {
			if (rects[i].contains(x, y)) {
				_focusIdx = i;
				break;
			}
		}
	}

	/**
	 * Lays items out left to right, each icon centred in a column itemWidth wide, because itemGap
	 * is half the spare width. Example: itemWidth 150 and iconWidth 64 give itemGap 43, so
	 * successive icons start 64 + 86 = 150 apart. After index mItemNumPerRow - 1, set in
	 * computePanelHeight, the layout wraps once to a second row.
	 */
	public void initIconRects() {
		rects = new Rect[_countIxon];
		int rim_top = topMargin;
		// The first row spans topMargin to itemHeight - topMargin; the second starts at rowTop +
		// itemHeight and has the same height.
		int rim_bott = rim_top + rowSpacing;
		int rim_left = panelarea.left + horizontalPadding + itemGap;
		int rim_right;

		for (int i = 0; i < rects.length; i++) {
			rim_right = rim_left + iconWidth;
			rects[i] = new Rect(rim_left, rim_top, rim_right, rim_bott);
			rim_left = rim_right + (itemGap << 1);
			if (i == mItemNumPerRow - 1) {
				rim_left = panelarea.left + horizontalPadding + itemGap;
				rim_top = rowTop + itemHeight;
				rim_bott = rowSpacing + rim_top;
			}
		}
	}

	public void loadResource() {
		names = is.getResources()
				.getStringArray(R.array.multi_media_item_names);
		// The item count follows the length of the string array.
		_countIxon = names.length;
		iconSheet = BitmapFactory.decodeResource(getResources(),
				R.drawable.action_bar_camera);
		loadSpriteSize();
	}

	protected final void onDraw(Canvas canvas) {
		drawPanel(canvas, drawArrow(canvas).top);
	}

	public void onInitShow() {
		marginPx = (int) (marginUnit * AppState.pixelScale);
		gapPx = (int) (gapUnit * AppState.pixelScale);
		// Aspect ratio as long side over short side, so it is at least 1 in both orientations; it
		// picks one of three scaling tiers: 16:9 or wider, 5:3 or wider, or narrower.
		float pixelSquare = Math.max(AppState.screenHeight, AppState.screenWidth) * 1.0F / Math
				.min(AppState.screenHeight, AppState.screenWidth);
		if (!AppState.isPortrait) {
			itemWidth = (int) (landscapeItemWidthUnit * AppState.pixelScale);
			itemHeight = (int) (landscapeItemHeightUnit * AppState.pixelScale);
			columnCount = narrowColumns;
			// Example: pixelScale 2 on a 16:9 screen gives itemWidth 170 * 9 / 5 = 306, itemHeight
			// 130 * 7 / 9 = 101, marginPx 10 * 4 / 9 = 4 and gapPx 6 * 4 / 9 = 2.
			if (pixelSquare >= 16 / 9f) {
				itemWidth = itemWidth * 9 / 5;
				itemHeight = itemHeight * 7 / 9;
				marginPx = marginPx * 4 / 9;
				gapPx = gapPx * 4 / 9;
			} else if (pixelSquare >= 5 / 3f) {
				itemWidth = itemWidth * 7 / 4;
				itemHeight = itemHeight * 7 / 8;
				marginPx = marginPx * 4 / 8;
				gapPx = gapPx * 4 / 8;
			} else {
				itemWidth = itemWidth * 4 / 3;
				itemHeight = itemHeight * 4 / 5;
				marginPx = marginPx * 3 / 8;
				gapPx = gapPx * 3 / 8;
			}
		} else {
			itemWidth = (int) (portraitItemWidthUnit * AppState.pixelScale);
			itemHeight = (int) (portraitItemHeightUnit * AppState.pixelScale);
			// In portrait only the height, margin and gap shrink; itemWidth keeps its scaled base
			// value.
			if (pixelSquare >= 16 / 9f) {
				itemHeight = itemHeight * 8 / 9;
				marginPx = marginPx * 3 / 9;
				gapPx = gapPx * 3 / 9;
			} else if (pixelSquare >= 5 / 3f) {
				itemHeight = itemHeight * 7 / 8;
				marginPx = marginPx * 4 / 8;
				gapPx = gapPx * 4 / 8;
			} else {
				itemHeight = itemHeight * 4 / 5;
				marginPx = marginPx * 3 / 8;
				gapPx = gapPx * 3 / 8;
			}
			columnCount = wideColumns;
		}

		basePaddingPx = (int) (basePadding * AppState.pixelScale);
		labelGap = (int) (labelGapUnit * AppState.pixelScale);
		horizontalPadding = (int) (paddingUnit * AppState.pixelScale);

		// Example: itemWidth 150, three columns, padding 32: panelWidth = 450 + 64 = 514, centred
		// in screenWidth.
		panelWidth = itemWidth * columnCount + (horizontalPadding << 1);
		// Two rows plus a bottom padding of basePadding + extraSpacing scaled units;
		// computePanelHeight reports this value.
		panelHeight = itemHeight * rowCount
				+ (int) ((basePadding + extraSpacing) * AppState.pixelScale);

		// The icon size is the sprite cell size from loadResource, so loadResource must have run
		// first.
		iconHeight = spriteHeight;
		iconWidth = spriteWidth;
		topMargin = marginPx;
		rowTop = gapPx;

		// itemGap is half the spare width beside an icon; rowSpacing is the item height minus a
		// top margin at each end.
		itemGap = (itemWidth - iconWidth) >> 1;
		rowSpacing = itemHeight - (topMargin << 1);

		// The panel is centred horizontally with equal left and right insets.
		panelarea.left = (AppState.screenWidth - panelWidth) >> 1;
		panelarea.right = AppState.screenWidth - panelarea.left;

		// This replaces the labelGap set above, so labels sit 3 scaled units under their icons.
		labelGap = (int) (3 * AppState.pixelScale);

		int color = 0xFFFFFFFF;
		if (ImeSettings.hasFeature) {
			color = Sprite.darkenColor(color);
		}
		labelPaint.setColor(color);
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(_fontSize);
		labelPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void onReleaseResource() {
		iconSheet = null;
	}

	/**
	 * Touches inside bottomBarRect close the popup and return false. All other touches are shifted
	 * down by barH into panel coordinates, handled, redrawn and return true.
	 */
	public final boolean onTouchEvent(MotionEvent motionevent) {
		if (!mIsReady) {
			return true;
		}
		int motion_x = (int) motionevent.getX();
		int motion_y = (int) motionevent.getY();
		int motion_a = motionevent.getAction();
		boolean pressInside = true;

		if (bottomBarRect != null && bottomBarRect.contains(motion_x, motion_y)) {
			dismiss();
			pressInside = false;
		} else {
			motion_y += barH;
			switch (motion_a) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
				onTouchPanel(motion_a, motion_x, motion_y);
				break;
			default:
				break;
			}
			invalidate();
		}
		return pressInside;
	}

	/**
	 * 收集多媒体图标的点击事件<br/>
	 * 
	 * @param action
	 *            事件方式
	 * @param x
	 *            x坐标
	 * @param y
	 *            y坐标
	 */
	public final void onTouchPanel(int action, int x, int y) {
		// Focus is cleared on every event, so moving off all items drops the highlight. A release
		// outside panelarea closes the popup; a release inside tests the item again at the release
		// point and acts on it, and doAction does nothing when no item is hit.
		_focusIdx = -1;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (panelarea.contains(x, y)) {
				findPressIcon(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (panelarea.contains(x, y)) {
				findPressIcon(x, y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (panelarea.contains(x, y)) {
				findPressIcon(x, y);
				doAction();
			} else {
				dismiss();
			}
			break;
		default:
			break;
		}
	}
}
