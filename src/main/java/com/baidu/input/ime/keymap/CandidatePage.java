/*
 * Holds one page of the candidate grid: its page number, the cell rectangles, how many cells are
 * used, their strings, and whether the list ends on this page. clear() resets all of these so the
 * object can be reused.
 */
package com.baidu.input.ime.keymap;

import android.graphics.Rect;

import com.baidu.input.pub.CoreString;

class CandidatePage {
    int index;
    Rect[] cellRects;
    int count;
    CoreString[] cellStrings;
    boolean full;

    public void clear() {
        this.index = -1;
        for (int i = 0; i < this.cellRects.length; i++) {
            this.cellRects[i] = null;
        }
        this.count = 0;
        for (int i = 0; i < this.cellStrings.length; i++) {
            this.cellStrings[i] = null;
        }
        this.full = false;
    }
}
