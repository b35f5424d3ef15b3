/*
 * Turns account messages into UI updates. For what 0 it clears the saved account, refreshes the
 * account preference and the host screen. For what 1 it shows a toast with a fixed string
 * resource. Both cases first cancel the link task and close the progress display.
 */
package com.baidu.input.pref;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.baidu.padinput.AccountActivity;
import com.baidu.padinput.ConfigActivity;

class AccountHandler extends Handler {

	final AccountPref pref;

	AccountHandler(AccountPref p) {
		pref = p;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			AccountActivity.saveAccountInfo(null, null, null, null);
			pref.updatePreferenceAccount();
			pref.cancelLinkTask();
			pref.closeProgress();
			// The preference's context must be a ConfigActivity or this cast throws.
			ConfigActivity ca = (ConfigActivity) pref.getContext();
			ca.updateBaiduAccoutforMoreLevel();
			break;
		case 1:
			pref.cancelLinkTask();
			pref.closeProgress();
			ConfigActivity con = (ConfigActivity) pref.getContext();
			Toast toast = Toast.makeText(con,
					con.getString(2131165232),
					Toast.LENGTH_SHORT);
			toast.show();
			break;
		default:
			break;
		}
	}

}
