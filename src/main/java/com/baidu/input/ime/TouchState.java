/*
 * Stores the coordinates and action of a single-pointer touch event, and subclasses may override
 * handleTouch to cover more pointers.
 */
package com.baidu.input.ime;

import android.view.MotionEvent;

/** 触屏状态*/
public class TouchState {
  /** 触屏事件的坐标*/
  public int x, y;
  /** 是否为多点触控中的后续触点*/
  public boolean moved;
  /** 触屏动作*/
  public int action;
  
  public int pointerIndex;
  
  /** 状态重置*/
  public final void reset() {
    pointerIndex = x = y = action = 0;
    moved = false;
  }

  public void handleTouch(MotionEvent event) {
    action = event.getAction();
    x = (int) event.getX();
    y = (int) event.getY();
    moved = false;
    // A single pointer is always reported as 1, while reset sets the index to 0.
    pointerIndex = 1;
  }
}
