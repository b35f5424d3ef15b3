package com.baidu.input.ime;

import android.graphics.Rect;

/**
 * Plain data holder for one hint entry, with no behaviour.
 */
final class HintItem {
  Rect bounds;
  // the item string
  String text;
  int index;
}
