/*
 * Routes touch and key input for a candidate strip that may carry a scroll bar, and lays out up to
 * ten candidates. When a theme is present, a touch inside contentRect picks a candidate by x.
 * Anywhere else, hitTestItem classes the point as scroll bar (1) or slot (16) and stores the code
 * in pendingAction. onTouchUp then does one of three things: resets with the pending action,
 * commits the chosen candidate through resetSelection(true, false) plus selectPending, or
 * hit-tests the release point itself.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.AppState;

final public class CandidateBar extends CandidateView2 {
	
	// 1 for the scroll bar, 16 for a slot, 0 otherwise
	private final byte hitTestItem(int touchX, int touchY) {
		byte result = 0;
		// The scroll bar is tested before the slots, and only while a scroll bar exists and there
		// is at least one item.
		if (hasScrollBar && itemCount > 0 && scrollRect.contains(touchX, touchY))
			result = 1;
		else
			if (hitTestSlot(touchX, touchY)) {
				result = 16;
				// With the chooser on and focus on the chooser slot, x selects inside the chooser.
				// Any other slot, or a miss, sets chooserSelection to -1.
				if (chooserEnabled)
					if (focusIndex == chooserSlot)
						selectChooserAt(touchX);
					else
						chooserSelection=-1;
			} else
				chooserSelection = -1;
		return result;
	}

	@Override
	public final byte mapKeyAction(int dir){
		return handleKeyEvent(dir);
		
	}
	
	@Override
	protected final void drawContent(Canvas canvas) {
		if (hasScrollBar)
			drawCursor(canvas);
	}

	@Override
	public final boolean onTouchEvent(int touchX, int touchY, int actionId) {
		boolean result = true;
		highlighted = false;
		if (AppState.hasTheme&&contentRect.contains(touchX, touchY)) {
			selectAtX(touchX);
			restoreSelection();
		} else {
			pendingAction = hitTestItem(touchX, touchY);
			// A point that hits nothing returns false, so the event is not consumed.
			if (pendingAction != 0) {
				if (pendingAction == 16)
					restoreFocus();
				else {
					// A scroll-bar hit only sets highlighted and leaves pendingAction at 0, so
					// onTouchUp hit-tests the release point again.
					highlighted = pendingAction == 1;
					pendingAction = 0;
				}
				selectedIndex = -1;
			} else
				return false;
		}
		return result;
	}

	@Override
	public final boolean onTouchMove(int touchX, int touchY) {
		boolean result = true;
		// Every move clears the chooser selection before the point is re-examined.
		chooserSelection=-1;
		highlighted = false;
		if (AppState.hasTheme&&contentRect.contains(touchX, touchY)) {
			selectAtX(touchX);
			// Only an index in 0..itemCount-1 is remembered; otherwise the pending action is
			// dropped.
			if (selectedIndex >= 0 && selectedIndex < itemCount)
				rememberSelection();
			else
				pendingAction = 0;
		} else {
			pendingAction = hitTestItem(touchX, touchY);
			if (pendingAction != 0) {
				if (pendingAction == 16)
					rememberFocus();
				else {
					highlighted = pendingAction == 1;
					pendingAction = 0;
				}
				selectedIndex = -1;
			} else
				return false;
		}
		return result;
	}

	@Override
	protected final void layoutCandidates() {
		int pos = 0;
		int next = 0;
		// Candidate i receives this mask shifted right by i. For example, a mask of 5 gives 5, 2
		// and 1 for i = 0, 1 and 2.
		int mask = themeInfo.settings.getCurrent().top;
		for (byte i = 0; i < 10; ++i) {
			// Layout stops at the first null or unoccupied entry, which sets atBottom, or when
			// layoutItem returns a negative value. Each item uses five layoutData slots.
			if (candidates[i] == null || !candidates[i].isOccupted()) {
				atBottom = true;
				break;
			}
			next = layoutItem(pos, next, candidates[i], mask >> i, 0);
			if (next >= 0)
				pos = pos + 5;
			else
				break;
		}
		return;
	}
	
	@Override
	public final boolean onTouchUp(int touchX, int touchY) {
		if (pendingAction != 0) {
			// A pending slot action is reset without firing. A selected candidate fires and sets
			// selectPending.
			resetSelection(false, true);
		} else if (selectedIndex >= 0) {
			resetSelection(true, false);
			selectPending = true;
		} else {
			pendingAction = hitTestItem(touchX, touchY);
			resetSelection(false, true);
		}
		return true;
	}
}
