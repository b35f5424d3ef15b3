/*
 * Dialog button listener that closes the dialog and then asks the held GraffitiView to update its
 * canvas with both flags set to true.
 */
package com.baidu.input.multimedia.graffiti;

import android.content.DialogInterface;

class SaveConfirmListener implements DialogInterface.OnClickListener {
    final GraffitiView view;

    SaveConfirmListener(GraffitiView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        view.updateCanvas(true, true);
    }
}
