/*
 * Reports multi-pointer events as plain down and up actions with the coordinates of the pointer
 * that changed.
 */
package com.baidu.input.ime;

import android.view.MotionEvent;

public final class MultiTouchState extends TouchState {
  @Override
  public final void handleTouch(MotionEvent event) {
    action = event.getAction();
    // Bits 8 to 15 hold the pointer index, and the low byte is the action itself.
    pointerIndex = (action & 0xFF00) >> 8;
    switch (action &= 255) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        action = MotionEvent.ACTION_DOWN;
        // moved marks a secondary pointer; on up it stays set only while more than one pointer
        // remains.
        moved = pointerIndex > 0;
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        action = MotionEvent.ACTION_UP;
        if (moved)
          moved = event.getPointerCount() > 1;
        break;
    }
    if (pointerIndex == 0) {
      x = (int) event.getX();
      y = (int) event.getY();
    } else {
      x = (int) event.getX(pointerIndex);
      y = (int) event.getY(pointerIndex);
    }
    // Stored one-based, so the first pointer reports 1, as in TouchState.
    pointerIndex++;
  }
}
