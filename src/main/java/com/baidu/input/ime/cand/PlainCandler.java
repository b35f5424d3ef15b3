/*
 * Candidate container with no arrow margins. The whole view rect hits as 4, contentRect is the
 * view inset by a quarter of AppState.margin on each side, nothing extra is drawn, and touchActive
 * is forced on at construction and at every layout.
 */
package com.baidu.input.ime.cand;

import android.graphics.Canvas;

import com.baidu.input.pub.AppState;

/**
 * 
 * 不带翻页箭头的候选容器
 * 
 */
public final class PlainCandler extends TouchCandidateView {

    public PlainCandler() {
        touchActive = true;
    }

  @Override
  protected final byte hitTest(int x, int y) {
    return viewRect.contains(x, y) ? (byte) 4 : (byte) 0;
  }

  @Override
  protected final void updateRects() {
        touchActive = true;
    int halfSpace = AppState.margin >> 2;
    contentRect.set(halfSpace, viewRect.top + halfSpace, AppState.minWidth
            - halfSpace, viewRect.bottom - halfSpace);
    hasScrollBar = false;
  }

  @Override
  protected final void drawContent(Canvas canvas) {
  }
}
