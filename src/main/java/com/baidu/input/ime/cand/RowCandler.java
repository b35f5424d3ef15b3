/*
 * Candidate strip laid out in one row. When AppState.hasTheme is set, a touch inside contentRect
 * picks a candidate by x; any other touch goes to resolveHit, which reports the scroll bar, an
 * icon slot or nothing. Down and move record the choice, and the up either sets selectPending for
 * CandidateView.update to submit or resets the selection.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.AppState;

/**
 * 显示横版候选
 */
public final class RowCandler extends CandidateView2 {

  public RowCandler(boolean visible) {
  }

  // 判断点击位置：1 为滚动条，16 为图标区，0 为其他
  private final byte resolveHit(int x, int y) {
    int r;
    if (hasScrollBar && itemCount > 0 && scrollRect.contains(x, y)) {
      r = 1;
    } else if (hitTestSlot(x, y)) {
      // With the chooser on, a hit on the chooser slot picks an entry by x; any other hit, or a
      // miss, clears chooserSelection.
      if (chooserEnabled) {
        if (focusIndex == chooserSlot) {
          selectChooserAt(x);
        } else {
          chooserSelection = -1;
        }
      }
      r = 16;
    } else {
      chooserSelection = -1;
      r = 0;
    }
    return (byte) r;
  }

  @Override
  public final byte mapKeyAction(int keyCode) {
      return handleKeyEvent(keyCode);
  }

  @Override
  protected final void drawContent(Canvas canvas) {
    if (this.hasScrollBar) {
        drawCursor(canvas);
      }
  }

  @Override
  public final boolean onTouchEvent(int x, int y, int historyCount) {
    highlighted = false;
    if (AppState.hasTheme && contentRect.contains(x, y)) {
        selectAtX(x);
      restoreSelection();
    } else {
      pendingAction = resolveHit(x, y);
      // A scroll bar hit only lights the bar and drops the action, while an icon hit keeps 16 for
      // update; either one clears the candidate selection.
      if (pendingAction != 0) {
        if (pendingAction == 16)
          restoreFocus();
        else {
          highlighted = pendingAction == 1;
          pendingAction = 0;
        }
        selectedIndex = -1;
      }
    }
    return true;
  }

  @Override
  public final boolean onTouchMove(int x, int y) {
    chooserSelection = -1;
    highlighted = false;
    if (AppState.hasTheme && contentRect.contains(x, y)) {
      selectAtX(x);
        if (selectedIndex >= 0 && selectedIndex < itemCount) {
            rememberSelection();
        } else {
            pendingAction = 0;
        }
    } else {
      pendingAction = resolveHit(x, y);
      // Returns false only when nothing was hit, which lets CandidateView pass the down to the
      // list.
      if (pendingAction == 0)
        return false;
      if (pendingAction == 16)
        rememberFocus();
      else {
        highlighted = (pendingAction == 1);
        pendingAction = 0;
      }
      selectedIndex = -1;
    }
    return true;
  }

  @Override
  protected final void layoutCandidates() {
    int width = 0;
    int lastX = 0;
    // At most 10 items are laid out. An empty or unoccupied entry sets atBottom because the last
    // candidate is on this page, while a negative return from layoutItem ends the row without
    // setting it.
    for (int i = 0; i < 10; i++) {
      if (candidates[i] == null || !candidates[i].isOccupted()) {
        atBottom = true;
        break;
      }
      lastX = layoutItem(width, lastX, candidates[i], 0, 0);
      if (lastX < 0) {
        break;
      }
      width += 5;
    }
  }

  @Override
  public final boolean onTouchUp(int x, int y) {
    // A pending action is dropped with a reset. A selection is committed through selectPending
    // after the input is flushed, and otherwise the up point is classified once more before the
    // reset.
    if (pendingAction != 0) {
      resetSelection(false, true);
    } else if (selectedIndex >= 0) {
      resetSelection(true, false);
      candData.flushInput();
      selectPending = true;
    }else {
      pendingAction = resolveHit(x, y);
      resetSelection(false, true);
    }
    return true;
  }

}
