/*
 * Asks the system input method manager to show the soft keyboard for the search activity's query
 * field, with flags 0 so neither forced nor implicit display is requested.
 */
package com.baidu.padinput;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowInputRunnable implements Runnable {
    final SearchActivity activity;

    ShowInputRunnable(SearchActivity activity) {
        this.activity = activity;
    }

    public void run() {
        final InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activity.queryInput, 0);
    }
}
