/*
 * A candidate view whose content fills viewRect with no scroll bar and whose touch handlers all
 * return false. It lays out up to ten candidates, using the current settings' left value as a
 * margin. selectAtX maps a touch x into layout units and copies the first candidate whose bounds
 * strictly contain it into AppState.lastCommitted.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.AppState;

/**
 * Candidate view without touch handling or scroll bar.
 */
final public class CandidateFixedView extends CandidateView2 {

	@Override
	public final byte mapKeyAction(int dir){
		return handleKeyEvent(dir);
	}

	@Override
	protected final void updateRects() {
		// The content area is the whole view, so no scroll-bar space is reserved.
		contentRect.set(viewRect);
		hasScrollBar = false;
	}

	@Override
	protected final void drawContent(Canvas canvas) {
	}

	@Override
	public final boolean onTouchEvent(int touchX, int touchY, int actionId) {
		return false;
	}

	@Override
	public final boolean onTouchMove(int touchX, int touchY) {
		return false;
	}

	@Override
	protected final void layoutCandidates() {
		short margin = themeInfo.settings.getCurrent().left;
		int pos = 0;
		int next = 0;
		for (byte i = 0; i < 10; ++i) {
			if (candidates[i] == null || !candidates[i].isOccupted()) {
				atBottom = true;
				break;
			}

			// No per-item mask is used; the margin goes in as the last argument.
			next = layoutItem(pos, next, candidates[i], 0, margin);
			if (next >= 0)
				pos = pos + 5;
			else
				break;
		}
		return;
	}

	@Override
	public final boolean onTouchUp(int touchX, int touchY) {
		return false;
	}

	@Override
	public final boolean selectAtX(int touchX) {
		boolean result = false;
		int widthCell = themeInfo.settings.getCurrent().left;
		// Example: touchX 21 with widthCell 10 gives (10) * 10 + 8 = 108.
		int realX = (touchX >> 1) * widthCell + 8;
		// The search runs only when realX is left of limitLeft, or when at least 320 ms have
		// passed since touchTime on the low 24 bits of the clock. touchTime is cleared on both
		// paths.
		if (realX < this.limitLeft
				|| (System.currentTimeMillis() & 0xffffffL) - this.touchTime >= 320L) {
			this.touchTime = 0;
			int pos = 0;
			for (short index = 0; index < this.itemCount; ++index) {
				// Bounds are exclusive, so a point exactly on an item edge matches nothing. The
				// first match wins and is copied into AppState.lastCommitted.
				if (layoutData[0 + pos] < realX
						&& realX < layoutData[1 + pos]
						&& index < this.itemCount) {
					this.needsRedraw = true;
					AppState.lastCommitted.copy(candidates[index]);
					return true;
				}
				pos = pos + 5;
			}
			return result;
		}
		this.touchTime = 0;
		return result;
	}
}
