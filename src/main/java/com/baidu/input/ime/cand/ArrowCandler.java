/*
 * Candidate container that keeps a square margin at each end of its content for page arrows.
 * updateRects narrows contentRect by its own height on both sides. hitTest reports the left margin
 * as 2, the right as 3 and the middle as 4, and drawContent draws the two arrows only while
 * showIndexNumbers is on.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.SkinManager;
import com.baidu.Sprite;
import com.baidu.input.pub.AppState;

/**
 *
 * 两侧带翻页箭头的候选容器
 * 
 */
public final class ArrowCandler extends TouchCandidateView {

    public ArrowCandler() {
        touchActive = false;
    }

  // 画十条逐渐变长的竖线，组成一个箭头
  private final void drawArrow(Canvas canvas, int step, int x, int top) {
    // Each of the ten columns is two pixels longer than the last (1, 3, ..., 19) and moves by
    // step. So step 1 gives a left-pointing arrow with its tip at x, and step -1 gives a
    // right-pointing one.
    byte count = 0;
    int bottom = top + 1;
    while (count < 10) {
      canvas.drawLine(x, top, x, bottom, paint);
      x += step;
      top--;
      count++;
      bottom++;
    }
  }

  @Override
  protected final byte hitTest(int x, int y) {
    return showIndexNumbers && viewRect.contains(x, y) ?
            (x < contentRect.left ?
                    (byte) 2 : (x > contentRect.right ?
                            (byte) 3 : (byte) 4)) :
            (byte) 0;
  }

  @Override
  protected final void updateRects() {
    int halfSpace = AppState.margin >> 2;
    contentRect.set(halfSpace,
                  viewRect.top + halfSpace,
                  AppState.minWidth - halfSpace,
                  viewRect.bottom - halfSpace);
    // With view rows 0 to 60 and margin 20, the inset is 5 and the height is 50, so the content
    // starts at x 55 after this cut.
    cursorIndex = contentRect.height();
    contentRect.left += cursorIndex;
    contentRect.right -= cursorIndex;
    hasScrollBar = false;
  }

  @Override
  protected final void drawContent(Canvas canvas) {
    if (showIndexNumbers) {
      tempRect.set(contentRect);
      int py = tempRect.centerY();
      short iconIndex = themeInfo.settings.getCurrent().bottom;
      Sprite sp = SkinManager.dictCache.getEntry(iconIndex);
      if (pendingAction2 == 2) {
        paint.setColor(sp.pressedColor);
      } else {
        paint.setColor(sp.normalColor);
        // Half alpha marks an arrow with no page to go to: placeCandidate sets atTop on the first
        // page and atBottom on the last.
        if (atTop)
          paint.setAlpha(128);
      }
      // (height - 10) >> 1 centres the ten-column arrow in a square as wide as the content is
      // tall; a height of 50 places it 20 pixels in.
      drawArrow(canvas, 1, viewRect.left + (tempRect.height() - 10 >> 1), py);

      if (pendingAction2 == 3) {
        paint.setColor(sp.pressedColor);
      } else {
        paint.setColor(sp.normalColor);
        if (atBottom)
          paint.setAlpha(128);
      }
      drawArrow(canvas, -1, viewRect.right - (tempRect.height() - 10 >> 1), py);
    }
  }
}
