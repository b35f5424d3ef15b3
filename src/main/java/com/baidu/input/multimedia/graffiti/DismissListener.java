/*
 * Dialog button listener that closes its dialog when clicked; which button was pressed does not
 * change the outcome.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final GraffitiView view;

    DismissListener(GraffitiView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
