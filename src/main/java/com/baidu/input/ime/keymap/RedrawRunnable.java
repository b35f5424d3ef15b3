/*
 * When run, calls setScrolled(false) on the view's keyMap, then requests a redraw through the
 * view's postInvalidate.
 */
package com.baidu.input.ime.keymap;

class RedrawRunnable implements Runnable {
    final MoreCandidateWordView view;

    RedrawRunnable(MoreCandidateWordView moreCandidateWordView) {
        this.view = moreCandidateWordView;
    }

    @Override
    public final void run() {
        this.view.keyMap.setScrolled(false);
        this.view.postInvalidate();
    }
}
