/*
 * Shows a popup panel for a pending title held in AppState: the title is drawn underlined and
 * centred, any hint text sits above it, and two buttons sit along the bottom. Touches other than
 * release only record which area is under the finger in pressState, and the release then acts on
 * that stored area, so the highlight and the action match the last down or move position.
 * initIconRects reads the button size and margin set by onInitShow and the text size and paint set
 * by loadResource, so both must run before it. setRects supplies the anchor that places the arrow
 * and panel, and an extra area whose touch hides the input.
 */
package com.baidu.input.ime.editor;

import com.baidu.padinput.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.baidu.Sprite;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.ime.cand.CandidateView2;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.padinput.ImeService;

public final class MMControlView extends AbsPopupView {
	// 按钮条目
	private byte pressState;

	private NinePatch pressedButtonPatch;
	private NinePatch normalButtonPatch;

	// 扩展区域
	private Rect extraRect;
	private Rect rightButtonRect;
	private Rect leftButtonRect;

	// 按钮的宽度
	private int buttonWidth;
	// 按钮的高度
	private int buttonHeight;

	// 边界宽度
	private int margin;

	// 字体的颜色
	private int textColor;
	// 字体的高度
	private int textHeight;
	private Paint textPaint;
	private Rect textBounds;

	// 上方锚点区域
	private Rect anchorRect;

	// 左右按钮的文字
	private String leftLabel;
	private String rightLabel;

	public MMControlView(ImeService service) {
		super(service);
		popWin.setAnimationStyle(0);
		pressState = 0;
	}

	protected final int computePanelHeight(int initHeight) {
		return 0;
	}

	/**
	 * Acts on the area recorded by the last findPressIcon call; pressState is not tested again
	 * against the release point.
	 */
	protected final void doAction() {
		switch (pressState) {
		case 1 /* 左边按鈕 */:
			if (AppState.pendingTitle == null) {
				break;
			}
			is.markCommit(true);
			// keyEnabled[30] decides whether surrounding whitespace is trimmed from the title
			// before it is committed.
			String mmOut = AppState.keyEnabled[30] ? AppState.pendingTitle
					.trim() : AppState.pendingTitle;
			eventHandler.commitString(mmOut);
			// Both buttons clear the pending title and flag the candidate chooser as dirty before
			// closing the popup and releasing its resources.
			AppState.clearPending();
			CandidateView2.chooserDirty = true;
			dismiss();
			releaseResource();
			break;
		case 2 /* 右边按钮 */:
			AppState.clearPending();
			CandidateView2.chooserDirty = true;
			dismiss();
			releaseResource();
			break;
		case 3:
			is.hideInput(true);
			break;
		case 4 /* 上方链接按钮 */:
			if (AppState.pendingTitle != null) {
				ActivityLauncher.launchTarget(is, (byte) 30,
						AppState.pendingTitle.trim());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets pressState to 0 for nothing, 1 for the left button, 2 for the right, 3 for the extra
	 * area or 4 for the title. Areas are tested in that order, so where rectangles overlap the
	 * buttons win. The title only counts when it has a width, which initIconRects gives it only
	 * when a title exists and the hint does not start with '是'.
	 */
	protected final void findPressIcon(int x, int y) {
		if (leftButtonRect.contains(x, y)) {
			pressState = 1;
		} else if (rightButtonRect.contains(x, y)) {
			pressState = 2;
		} else if (null != extraRect && extraRect.contains(x, y)) {
			pressState = 3;
		} else if (textBounds.width() > 0 && textBounds.contains(x, y)) {
			pressState = 4;
		} else {
			pressState = 0;
		}
	}

	/**
	 * Lays the panel out below the arrow and anchor. If the panel would overrun the view height,
	 * it is clipped to that height and spread over the whole screen width, and the buttons move to
	 * the edges. Otherwise it is inset by _sideHeight on both sides, and the buttons are centred
	 * on the first and third quarters of the panel.
	 */
	protected final void initIconRects() {
		_ViewW = AppState.screenWidth;
		_ViewH = AppState.keyWidth + AppState.candidateHeight;
		if (2 == AppState.heightMode) {
			_ViewH += AppState.extraHeight;
		}
		panelarea.top = mArrow.getHeight();
		if (null != anchorRect) {
			panelarea.top += anchorRect.bottom;
		}
		// Example: portrait at pixelScale 2 gives a panel 336 pixels tall under the arrow.
		int paHeight = (int) ((AppState.isPortrait ? 168 : 134) * AppState.pixelScale);
		panelarea.bottom = panelarea.top + paHeight;
		boolean flag = false;
		if (panelarea.bottom > _ViewH) {
			panelarea.bottom = _ViewH;
			flag = true;
		}

		if (flag) {
			panelarea.left = 0;
			panelarea.right = AppState.screenWidth;
		} else {
			panelarea.left = _sideHeight;
			panelarea.right = AppState.screenWidth - _sideHeight;
		}

		leftButtonRect = new Rect();
		rightButtonRect = new Rect();
		textBounds = new Rect();
		if (flag) {
			leftButtonRect.left = panelarea.left + margin;
			leftButtonRect.right = leftButtonRect.left + buttonWidth;
		} else {
			leftButtonRect.left = panelarea.left + (panelarea.width() >> 2)
					- (buttonWidth >> 1);
			leftButtonRect.right = leftButtonRect.left + buttonWidth;
		}

		leftButtonRect.bottom = panelarea.bottom - margin;
		leftButtonRect.top = leftButtonRect.bottom - buttonHeight;
		rightButtonRect.set(leftButtonRect);

		if (flag) {
			rightButtonRect.right = panelarea.right - margin;
			rightButtonRect.left = rightButtonRect.right - buttonWidth;
		} else {
			rightButtonRect.left += panelarea.width() >> 1;
			rightButtonRect.right = rightButtonRect.left + buttonWidth;
		}

		// The half width stays 0, so the title is neither drawn nor tappable, when there is no
		// title or the hint starts with '是'.
		int haftWidth = 0;
		if (AppState.pendingHint == null || AppState.pendingHint.charAt(0) != '是') {
			if (AppState.pendingTitle != null) {
				haftWidth = (int) textPaint.measureText(AppState.pendingTitle) >> 1;
			}
		}
		textBounds.left = panelarea.centerX() - haftWidth;
		textBounds.right = panelarea.centerX() + haftWidth;

		if (flag) {
			textBounds.top = panelarea.centerY();
		} else {
			textBounds.top = panelarea.top
					+ ((leftButtonRect.top - panelarea.top) >> 1);
		}
		// The title box starts half a text height above its centre line and is two text heights
		// tall; with textHeight 26 its top is 13 above the centre and its bottom 39 below.
		textBounds.top -= textHeight >> 1;
		textBounds.bottom = textBounds.top + (textHeight << 1);
	}

	protected final void loadResource() {
		// Opaque near-white text, darkened when hasFeature is set.
		textColor = 0xFFFAFAFA;
		if (ImeSettings.hasFeature) {
			textColor = Sprite.darkenColor(textColor);
		}

		// 按钮的背景图片
		Bitmap nBitmap = BitmapFactory.decodeResource(is.getResources(),
				R.drawable.mm_control_normal_button);
		normalButtonPatch = new NinePatch(nBitmap, nBitmap.getNinePatchChunk(),
				null);
		Bitmap pBitmap = BitmapFactory.decodeResource(is.getResources(),
				R.drawable.mm_control_pressed_button);
		pressedButtonPatch = new NinePatch(pBitmap, pBitmap
				.getNinePatchChunk(), null);

		// 文字
		leftLabel = is.getString(R.string.label_mmpopupview_exit);
		rightLabel = is.getString(R.string.label_mmpopupview_reset);

		// 文字大小
		textHeight = (int) (16 * AppState.pixelScale);
		// Example: pixelScale 2 gives 32, which is capped to 26.
		if (textHeight > 26) {
			textHeight = 26;
		}

		textPaint = new Paint();
		textPaint.setTextSize(AppState.fontSize * AppState.pixelScale);
		textPaint.setAntiAlias(true);
		// This later call replaces the size set from fontSize, so the paint ends up at textHeight.
		textPaint.setTextSize(textHeight);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	protected final void onDraw(Canvas canvas) {
		// Nothing is drawn until the view is ready, the background patch exists and the layout has
		// given the panel a height.
		if (!mIsReady || null == mNormalLogoBack || panelarea.height() == 0) {
			return;
		}

		mNormalLogoBack.draw(canvas, panelarea);

		if (null != anchorRect) {
			// The arrow is centred one eighth of the anchor width in from its right edge and
			// overlaps the panel top by one pixel.
			canvas.drawBitmap(mArrow,
					anchorRect.right - (anchorRect.width() >> 3)
							- (mArrow.getWidth() >> 1),
					panelarea.top - mArrow.getHeight() + 1, null);
		}

		if (AppState.pendingTitle == null) {
			return;
		}

		textPaint.setColor(textColor);

		if (textBounds.width() > 0) {
			// The title baseline is half a text height above the box bottom, while the hint below
			// uses the box top as its baseline, so the hint sits above the title.
			float y = textBounds.bottom - (textHeight >> 1) - AppState.pixelOffset;
			textPaint.setUnderlineText(true);
			canvas.drawText(AppState.pendingTitle, panelarea.centerX(), y, textPaint);
		}

		if (AppState.pendingHint != null) {
			float y = textBounds.top - AppState.pixelOffset;
			textPaint.setUnderlineText(false);
			canvas.drawText(AppState.pendingHint, panelarea.centerX(), y, textPaint);
		}

		if (pressState == 1 /* 左边按钮 */) {
			pressedButtonPatch.draw(canvas, leftButtonRect);
		} else {
			normalButtonPatch.draw(canvas, leftButtonRect);
		}

		if (pressState == 2 /* 右边按钮 */) {
			pressedButtonPatch.draw(canvas, rightButtonRect);
		} else {
			normalButtonPatch.draw(canvas, rightButtonRect);
		}

		// Both labels share one baseline, half a text height below the button centre, since the
		// two buttons share the same vertical position.
		float centerY = leftButtonRect.centerY() + (textHeight >> 1) - AppState.pixelOffset;
		canvas.drawText(leftLabel, leftButtonRect.centerX(), centerY, textPaint);
		canvas.drawText(rightLabel, rightButtonRect.centerX(), centerY,
				textPaint);
	}

	protected final void onInitShow() {
		if (AppState.isPortrait) {
			_sideHeight = 286;
		} else {
			_sideHeight = 370;
		}
		_sideHeight *= AppState.pixelScale;
		// Example: portrait at pixelScale 2 on a screen 800 wide gives a content width of 572 and
		// a side inset of (800 - 572) >> 1 = 114.
		_sideHeight = (AppState.screenWidth - _sideHeight) >> 1;
		buttonWidth = (int) (AppState.pixelScale * 104);
		buttonHeight = (int) (AppState.pixelScale * 36);
		margin = (int) (AppState.pixelScale * 10);
	}

	protected final void onReleaseResource() {
		normalButtonPatch = null;
		pressedButtonPatch = null;
		textPaint = null;
		leftLabel = null;
		rightLabel = null;
		leftButtonRect = null;
		rightButtonRect = null;
		anchorRect = null;
		extraRect = null;
	}

	/**
	 * Once ready, every event returns true and triggers a redraw; release runs doAction, and any
	 * other action tests the press position again.
	 */
	public final boolean onTouchEvent(MotionEvent e) {
		if (!mIsReady) {
			return true;
		} else {
			int touchX = (int) e.getX();
			int touchY = (int) e.getY();

			switch (e.getAction()) {
			case MotionEvent.ACTION_UP:
				doAction();
				break;
			default:
				findPressIcon(touchX, touchY);
			}
			postInvalidate();
			return true;
		}
	}

	/**
	 * The first rect anchors the arrow and pushes the panel below its bottom; the second is the
	 * extra area. onReleaseResource clears both, so they must be set again before the next layout.
	 */
	public final void setRects(Rect rect, Rect rect1) {
		anchorRect = rect;
		extraRect = rect1;
	}
}
