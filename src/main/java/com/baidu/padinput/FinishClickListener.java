/*
 * Click handler that finishes the keyboard guide activity without setting a result.
 */
package com.baidu.padinput;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
    final SoftKeyboardGuiderActivity activity;

    FinishClickListener(SoftKeyboardGuiderActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }
}
