/*
 * Watches for content changes on behalf of the guide activity. On each change it re-checks
 * isImeDefault, adjusts the state bits and button enablement, and then refreshes the buttons.
 */
package com.baidu.padinput;

import android.database.ContentObserver;
import android.os.Handler;

class ImeStateObserver extends ContentObserver {
    final ImeGuiderActivity activity;

    ImeStateObserver(ImeGuiderActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (activity.isImeDefault()) {
            // When it is the default, bit 0x10 is set and both buttons are disabled.
            activity.currentState |= 0x10;
            activity.pickerButton.setEnabled(false);
            activity.settingsButton.setEnabled(false);
        } else {
            activity.pickerButton.setEnabled(true);
            // When it is not the default, only bit 0 is kept, which clears 0x10. The settings
            // button keeps its previous enablement.
            activity.currentState &= 1;
        }
        activity.updateButtons();
    }
}
