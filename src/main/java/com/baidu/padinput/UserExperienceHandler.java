/*
 * Handles replies for the user experience activity. Every message first stops the icon animation
 * and clears the clicked flag. Unless the activity is stopped, what 1 reloads the items, and what
 * 2 shows an alert titled infoTexts[arg1] that carries the activity's message text.
 */
package com.baidu.padinput;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.baidu.input.pub.AppState;
import com.baidu.input.pub.ResourceStrings;

class UserExperienceHandler extends Handler {
    final UserExperienceActivity activity;

    UserExperienceHandler(UserExperienceActivity activity) {
        this.activity = activity;
    }

    public void handleMessage(Message msg) {
        activity.iconView.clearAnimation();
        activity.clicked = false;

        // The reset above runs even after stop, so the animation and the clicked flag never stay
        // set.
        if (activity.stopped) {
            return;
        }

        switch (msg.what) {
            case 1:
                activity.loadItems();
                break;
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(ResourceStrings.infoTexts[msg.arg1]);
                builder.setMessage(activity.messageText);
                // The activity itself is the button listener, so it must implement
                // DialogInterface.OnClickListener.
                builder.setNeutralButton(R.string.ok, activity);
                AppState.alertDialog = builder.create();
                AppState.alertDialog.show();
        }
    }
}
