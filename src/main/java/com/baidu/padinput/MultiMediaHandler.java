/*
 * Handles messages for the multimedia activity and acts only on what == 2. arg1 carries the
 * outcome: any positive value first dismisses dialog 3. A value of 2 shows a success toast and
 * calls handleLogin. Every other value shows an alert whose text is msg.obj or a default
 * network-failure message.
 */
package com.baidu.padinput;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

class MultiMediaHandler extends Handler {
    final MultiMediaActivity activity;

    MultiMediaHandler(MultiMediaActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 2: {
                // Dialog 3 is dismissed for any positive arg1, so a failure with arg1 of 1 still
                // closes it before the alert opens.
                if (msg.arg1 > 0) {
                    activity.dismissDialog(3);
                }

                if (msg.arg1 == 2) {
                    Toast.makeText(activity,
                            activity.getString(R.string.login_success), Toast.LENGTH_LONG)
                            .show();
                    // The flag is set before handleLogin runs, and the return skips the failure
                    // alert.
                    activity.pendingComplete = true;
                    activity.handleLogin();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(ResourceStrings.infoTexts[27]);
                if (msg.obj != null) {
                    // msg.obj must be a String, or this cast throws.
                    builder.setMessage((String) msg.obj);
                } else {
                    builder
                            .setMessage(R.string.load_user_info_failed_please_check_netowrk);
                }
                builder.setNeutralButton(R.string.action_ok, null);
                // The dialog is kept in the shared AppState field, replacing whatever was stored
                // there.
                AppState.alertDialog = builder.create();
                AppState.alertDialog.show();
                break;
            }
            default:
                break;
        }
    }
}
