/*
 * Dialog button listener that calls the view's switchOrientation on any click, whichever button
 * index is passed in.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final GraffitiView view;

    ExitConfirmListener(GraffitiView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        view.switchOrientation();
    }
}
