/*
 * Shows toasts for messages sent to this handler. For what 1 it briefly shows the bundle's
 * "login_error" text. For what 2 it shows a fixed string resource for longer. Other codes are
 * ignored.
 */
package com.baidu.input.pref;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class BaiduDelHandler extends Handler {

	final BaiduDelPref pref;

	BaiduDelHandler(BaiduDelPref pre) {
		pref = pre;
	}

	public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		switch (msg.what) {
		case 1:
			String title = bundle.getString("login_error");
			Toast toast = Toast.makeText(pref.con, title, Toast.LENGTH_SHORT);
			toast.show();
			break;
		case 2:
			Toast.makeText(pref.con, pref.con.getString(2131165267),
					Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

}
