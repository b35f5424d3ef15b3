/*
 * Dialog button listener that calls the view's refreshAfterRotate on any click, whichever button
 * index is passed.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class ClearConfirmListener implements DialogInterface.OnClickListener {
    final GraffitiView view;

    ClearConfirmListener(GraffitiView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        view.refreshAfterRotate();
    }
}
