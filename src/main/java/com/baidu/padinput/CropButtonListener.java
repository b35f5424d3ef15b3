/*
 * Click handler that passes the crop button press on to the crop activity's applyCrop method.
 */
package com.baidu.padinput;

import android.view.View;

class CropButtonListener implements View.OnClickListener {
    final SimpleCropImageActivity activity;

    CropButtonListener(SimpleCropImageActivity activity) {
        this.activity = activity;
    }

    public void onClick(final View v) {
        activity.applyCrop();
    }
}
