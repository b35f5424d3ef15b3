/*
 * Click handler that closes the crop activity with a cancelled result and no data intent.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final SimpleCropImageActivity activity;

    CancelClickListener(SimpleCropImageActivity activity) {
        this.activity = activity;
    }

    public void onClick(final View v) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
