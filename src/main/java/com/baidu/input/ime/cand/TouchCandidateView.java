/*
 * Abstract base for touch-driven candidate strips, where subclasses give hitTest for points
 * outside the candidate content. setSkin builds its own KeyboardConfig in mode 4, copies bounds
 * and settings from the given one, and derives text size and item padding from candSize and
 * densityScale. Touch down and move follow the same pattern as CandidateBar. The difference is
 * that a non-slot hit is kept in pendingAction2 instead of becoming a highlight. resetSelection
 * clears pendingAction2 after the superclass reset.
 */
package com.baidu.input.ime.cand;

import android.graphics.Rect;

import com.baidu.KeyboardConfig;
import com.baidu.SkinManager;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pub.AppState;

/**
 * Candidate view that handles touch input; subclasses supply the hit test
 * for the area outside the candidate content.
 */
abstract public class TouchCandidateView extends CandidateView2 {
	/**
	 * Holds the latest nonzero hit code other than 16; it is cleared at each touch start, each
	 * move and each reset.
	 */
	protected byte pendingAction2;
	protected boolean touchActive;
	protected int cursorIndex;

	abstract protected byte hitTest(int x, int y);

	protected TouchCandidateView() {
		drawSlots = false;
	}

	@Override
	public final byte mapKeyAction(int dir){
		return handleKeyEvent(dir);
		
	}

	@Override
	public final void setSkin(KeyboardConfig setting) {
		themeInfo = new KeyboardConfig();
		themeInfo.mode = 4;
		themeInfo.bounds = new Rect();
		
		// With a null setting, id stays 0, the bounds stay empty and loadColors is skipped, but a
		// background is still fetched for id 0.
		short id = 0;
		if(setting!=null) {
			themeInfo.bounds.set(setting.bounds);
			themeInfo.settings = setting.settings;
			id = themeInfo.settings.getCurrent().right;
		}
		mainBackground = SkinManager.dictCache.getEntry(id);

		// Example: candSize 20 with densityScale 1.5 gives 30; itemPadding then adds
		// AppState.spacing.
		textSize = (short) (ImeSettings.candSize * AppState.densityScale);
		if (setting!=null)
			loadColors();
		itemPadding = (short) (textSize + AppState.spacing);
	}

	@Override
	public final void resetSelection(boolean fireEvent, boolean repaint) {
		super.resetSelection(fireEvent, repaint);
		pendingAction2 = 0;
	}

	@Override
	public final boolean onTouchEvent(int touchX, int touchY, int actionId) {
		pendingAction2 = 0;
		// Unlike CandidateBar, touch-down always returns true, even when nothing is hit.
		if (AppState.hasTheme && contentRect.contains(touchX, touchY)) {
			selectAtX(touchX);
			restoreSelection();
		} else {
			pendingAction = hitTest(touchX, touchY);
			if (pendingAction != 0) {
				if (pendingAction == 16)
					restoreFocus();
				else {
					pendingAction2 = pendingAction;
					pendingAction = 0;
				}
				selectedIndex = -1;
			}
		}
		return true;
	}

	@Override
	public final boolean onTouchMove(int touchX, int touchY) {
		pendingAction2 = 0;
		if (AppState.hasTheme && contentRect.contains(touchX, touchY)) {
			selectAtX(touchX);
			if (selectedIndex >= 0 && selectedIndex < itemCount)
				rememberSelection();
			else
				pendingAction = 0;
		} else {
			pendingAction = hitTest(touchX, touchY);
			if (pendingAction != 0) {
				if (pendingAction == 16)
					rememberFocus();
				else {
					pendingAction2 = pendingAction;
					pendingAction = 0;
				}
				selectedIndex = -1;
			} else
				return false;
		}
		return true;
	}

	@Override
	protected final void layoutCandidates() {
		int pos = 0;
		int next = 0;
		for (byte i = 0; i < 10; ++i) {
			if (candidates[i] == null || !candidates[i].isOccupted()) {
				atBottom = true;
				break;
			}

			next = layoutItem(pos, next, candidates[i], 0, 0);
			if (next >= 0)
				pos = pos + 5;
			else
				break;
		}
		return;
	}

	@Override
	public final boolean updateViewRect(int topOffset) {
		// Sets global column state, then sizes the view to one row. Example: textSize 30 and
		// margin 6 put bottom at topOffset + 36. The method always returns true.
		AppState.columnCount = 2;
		AppState.colEnabled = true;
		int cHeight = textSize + AppState.margin;
		viewRect.left = 0;
		viewRect.top = topOffset;
		viewRect.right = AppState.minWidth;
		viewRect.bottom = cHeight + topOffset;
		return true;
	}

	@Override
	public final boolean onTouchUp(int touchX, int touchY) {
		if (pendingAction != 0) {
			resetSelection(false, true);
		} else
			if (selectedIndex >= 0) {
				resetSelection(true, false);
				selectPending = true;
			} else {
				// With nothing pending and nothing selected, the subclass hit test on the release
				// point decides the action.
				pendingAction = hitTest(touchX, touchY);
				resetSelection(false, true);
			}
		return true;
	}
}
