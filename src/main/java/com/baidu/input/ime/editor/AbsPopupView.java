/*
 * Base View for a popup panel shown in a PopupWindow, with an arrow pointing at an anchor
 * rectangle. The constructor creates the window, decodes two nine-patch backgrounds and calls
 * loadResource. show has two outcomes. If keyEnabled[4] is set, it only clears the candidate
 * chooser. Otherwise it scales the size constants by densityScale, asks subclasses for the panel
 * height and icon rects, positions panelarea and the arrow bitmap, and shows a window of minWidth
 * by screenHeight. draw records barH, which drawArrow uses to shift the panel into the clipped
 * canvas. dismiss hides the window, resets the key handler and refreshes the candidate view.
 */
package com.baidu.input.ime.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.baidu.input.ime.KeyHandler;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;
import com.baidu.padinput.R;

public abstract class AbsPopupView extends View {

	protected static final int BOTTOM_MISSING = 20;
	protected static final int TOP_MISSING = 40;
	public static final int MENU_SIDE_SIZE = 8;
	public static final int ITEM_NUM_PERROW_MIN = 6;
	public static final int ITEM_NUM_PERROW_MIN_MULTIMEDIA = 3;
	public static final int ITEM_NUM_PERROW_LAND_MAX = 6;
	public static final int ITEM_NUM_PERROW_LAND_MULTIMEDIA = 4;
	protected static final int XOFFSET = 2;

	/**
	 * These are unscaled sizes. show multiplies CELL_SIZE, IMAGE_SIZE, FONT_SIZE, SIDE_HEIGHT and
	 * BAR_HEIGHT by densityScale into the underscored fields, while SPLITE_HEIGHT is used unscaled
	 * in the arrow offsets.
	 */
	protected int SPLITE_HEIGHT;
	protected int SIDE_HEIGHT;
	protected int BAR_HEIGHT;
	protected int CELL_SIZE;
	protected int FONT_SIZE;
	protected int IMAGE_SIZE;
	/**
	 * true means the down arrow is drawn above the panel top. false means the up arrow is drawn
	 * near the panel bottom, and the panel is placed above the anchor.
	 */
	protected boolean mShowDown = true;
	protected boolean mOnePage = true;
	protected int _ViewW;
	protected int _ViewH;
	protected int _barHeight;
	protected int _cellSize;
	protected int _countIxon;		
	protected int _focusIdx;
	protected int _fontSize;
	protected int _imgSize;
	protected int _sideHeight;
	protected ImeService is;
	protected KeyHandler eventHandler;
	protected int barH;

	protected int mItemNumPerRow;
	protected Rect[] rects;
	/**
	 * show sets only top and bottom of panelarea.
	 */
	protected Rect panelarea;
	protected PopupWindow popWin;
	protected boolean mIsReady;
	protected Bitmap mArrow;
	
	protected NinePatch mNormalLogoBack;
	protected NinePatch mLogoItemPressed;
	protected String[] names;

	protected abstract void initIconRects();
	protected abstract void onReleaseResource();

	public AbsPopupView(ImeService imeService) {
		super(imeService);
		is = imeService;
		eventHandler = imeService.keymapController;
		panelarea = new Rect();
		popWin = new PopupWindow(this);
		// The transparent background and toast animation are applied only on API level 8 or
		// higher.
		if (AppState.apiLevel >= 8) {
			popWin.setBackgroundDrawable(new ColorDrawable(0));
			popWin.setAnimationStyle(android.R.style.Animation_Toast);
		}
		Context eHand = getContext();
		try {
			Bitmap image = BitmapFactory.decodeResource(eHand.getResources(), R.drawable.application_panel_frame_press);
			mLogoItemPressed = new NinePatch(image, image.getNinePatchChunk(), null);

			image = BitmapFactory.decodeResource(eHand.getResources(), R.drawable.application_panel_back);
			mNormalLogoBack = new NinePatch(image, image.getNinePatchChunk(), null);
		} catch (Exception e) {
		}
		
		// This runs inside the superclass constructor, before any subclass field initialisers or
		// constructor bodies.
		loadResource();
	}

	abstract protected int computePanelHeight(int y1);

	abstract protected void doAction();

	@Override
	final public void draw(Canvas vs) {
		// barH is how far the clip height falls short of screenHeight. screenHeight 300 with a 260 px
		// clip gives 40, and drawArrow then draws the panel 40 px higher.
		int dismissY= vs.getClipBounds().height();
		barH = AppState.screenHeight - dismissY;
		super.draw(vs);
	}

	protected final Rect drawArrow(Canvas canvas) {
		Rect temp = new Rect();
		temp.set(panelarea);
		// Moves the panel up by barH so it lands inside the shorter clip area.
		temp.top -= barH;
		temp.bottom -= barH;
		mNormalLogoBack.draw(canvas, temp);

		// Keeps the arrow inside the panel, inset by 8 * densityScale on each side. With density 2
		// the inset is 16 px.
		int offset = (int) (MENU_SIDE_SIZE * AppState.densityScale);
		if (arrowX < panelarea.left + offset)
			arrowX = panelarea.left + offset;
		else {
			if (arrowX + mArrow.getWidth() > panelarea.right - offset)
				arrowX = panelarea.right - offset - mArrow.getWidth();
		}

		if (mShowDown) {
			// The down arrow sits just above the panel top, overlapping it by 1 px.
			int y = temp.top - mArrow.getHeight() + 1;
			canvas.drawBitmap(mArrow, arrowX, y, null);
		} else {
			int y = temp.bottom - SPLITE_HEIGHT - 6;
			canvas.drawBitmap(mArrow, arrowX, y, null);
		}

		return temp;
	}

	abstract protected void findPressIcon(int x, int y);

	public final boolean isShowing() {
		return popWin == null ? false : popWin.isShowing();
	}

	abstract protected void loadResource();

	abstract protected void onInitShow();

	public final void releaseResource() {
		mArrow = null;

		mNormalLogoBack = null;
		mLogoItemPressed = null;

		onReleaseResource();
	}

	public void dismiss() {
		mIsReady = false;
		// When alt is held, function key 61 is sent before the handler is reset.
		if (eventHandler.altPressed)
			eventHandler.onFunctionKey(61);
		if (popWin != null)
			popWin.dismiss();
		if (eventHandler != null)
			eventHandler.reset();

		if (is != null && is.keyState.active) {
			is.candidateView.candler.clearChooserSelection();
			CandidateView2.chooserDirty = true;
			is.candidateView.update();
		}
	}

	private int arrowX;

	public final void show(View v) {
		// In this mode no popup is shown; the chooser selection is cleared and the candidate view
		// redrawn instead.
		if (AppState.keyEnabled[4]) {
			is.candidateView.candler.clearChooserSelection();
			CandidateView2.chooserDirty = true;
			is.candidateView.update();
		} else {
			_cellSize = (int) (CELL_SIZE * AppState.densityScale);
			_imgSize = (int) (IMAGE_SIZE * AppState.densityScale);
			_fontSize = (int) (FONT_SIZE * AppState.densityScale);
			_sideHeight = (int) (SIDE_HEIGHT * AppState.densityScale);

			onInitShow();

			_barHeight = (int) (BAR_HEIGHT * AppState.densityScale);

			// correctY is screenHeight minus keyWidth. Split mode also subtracts candidateHeight,
			// and marginTop gains it as well.
			int correctY = AppState.screenHeight - AppState.keyWidth;
			Rect anchor = AppState.displayRect;
			int topBegin = anchor.bottom;
			int bottomBegin = anchor.top;
			int marginTop;
			if (AppState.isSplit) {
				correctY -= AppState.candidateHeight;
				marginTop = AppState.candidateHeight - topBegin + AppState.keyWidth;
			} else {
				marginTop = AppState.keyWidth - topBegin;
			}

			arrowX = anchor.centerX();
			int top = this.computePanelHeight(marginTop);
			int y;
			if (mShowDown) {
				mArrow = BitmapFactory.decodeResource(is.getResources(),
						R.drawable.application_bottom_panel_arrow_down);
				// Example: topBegin 100, correctY 500 and an arrow height of 20 give y = 619.
				y = topBegin + correctY + mArrow.getHeight() - 1;
			} else {
				mArrow = BitmapFactory.decodeResource(is.getResources(),
						R.drawable.application_top_panel_arrow_up);
				y = bottomBegin + correctY - top - mArrow.getHeight()
						+ SPLITE_HEIGHT + 6;
			}
			// Centers the arrow on the anchor's center x.
			arrowX -= (mArrow.getWidth() >> 1);

			panelarea.top = y;
			panelarea.bottom = y + top;
			_ViewW = AppState.minWidth;
			_ViewH = AppState.screenHeight;
			initIconRects();
			// The popup is placed at the bottom-left and resized to minWidth by screenHeight.
			// panelarea is drawn inside that area.
			popWin.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			popWin.update(0, 0, _ViewW, _ViewH);
			// No icon is focused at first, and mIsReady is set only once the window is shown.
			_focusIdx = -1;
			postInvalidate();
			mIsReady = true;
		}
	}
}
