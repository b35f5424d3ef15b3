/*
 * Handles messages for a ThemeListAdapter on the handler's thread. Message 1 closes the activity's
 * progress dialog and refreshes the adapter. Message 2 restores the default skin and redraws the
 * list when the active skin is the adapter's current item and is not already the default. Every
 * message is then passed on to the base Handler.
 */
package com.baidu.input.theme;

import android.os.Handler;
import android.os.Message;

import com.baidu.padinput.R;
import com.baidu.padinput.ThemeActivity;

class ThemeHandler extends Handler {
	final ThemeListAdapter owner;
	
	ThemeHandler(ThemeListAdapter t) {
		owner = t;
	}
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ((ThemeActivity) owner.context).dismissProgress();
                owner.notifyDataSetChanged();
                break;
            case 2:
                String s = owner.context.getString(R.string.defaultSkin);
                // Compares with owner.currentItem.name rather than msg.obj, so the check uses
                // whichever item is current when the message runs.
                if (!owner.activity.mCurrentSkin.equals(s)
                		&& (owner.activity.mCurrentSkin.equals(owner.currentItem.name))) {
                    // 恢复默认皮肤
                    owner.activity.restoreDefSkin();
                    // 刷新皮肤列表
                    owner.listView.invalidateViews();
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }	
}
