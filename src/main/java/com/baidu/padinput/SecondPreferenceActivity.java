/*
 * Hosts a preference screen that PrefManager builds from a byte "settype" extra, with an optional
 * "title" extra. Each preference click is forwarded to PrefManager and remembered. When a screen
 * launched from it returns RESULT_OK with a true "result" extra under request code 8, 9 or 10,
 * excute runs on the remembered preference if it is of the type matched to that code. The activity
 * finishes on stop unless mLaunchActivity was set after onStart. On destroy it flags the config
 * dirty, dismisses the shared dialog and saves usage data.
 */
package com.baidu.padinput;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.baidu.input.pref.BaiduDelPref;
import com.baidu.input.pref.BaiduDnPref;
import com.baidu.input.pref.BaiduUpPref;
import com.baidu.input.pref.PrefManager;
import com.baidu.input.pub.AppState;

/** 设置PadInput Preference Activity*/
public final class SecondPreferenceActivity extends PreferenceActivity {

	private PrefManager prefManager;
	private Preference lastPreference;
	
	public boolean isActived;
	
	public boolean mLaunchActivity;

	@Override
	protected void onActivityResult(int requestCode, int returnCode, Intent data) {
		super.onActivityResult(requestCode, returnCode, data);

		boolean isChange = false;

		if (data != null) {
			isChange = data.getBooleanExtra("result", false);
		}

		// All three checks must hold; a null data intent leaves isChange false and nothing runs.
		if (returnCode == RESULT_OK && isChange && lastPreference != null) {
			switch (requestCode) {
			case 8:
				// Request code and preference type must agree; a preference of another type under
				// this code is ignored.
				if (lastPreference instanceof BaiduDnPref) {
					((BaiduDnPref) lastPreference).excute();
				}
				break;

			case 9:
				if (lastPreference instanceof BaiduUpPref) {
					((BaiduUpPref) lastPreference).excute();
				}
				break;

			case 10:
				if (lastPreference instanceof BaiduDelPref) {
					((BaiduDelPref) lastPreference).excute();
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isActived = true;

		Intent i = getIntent();

		byte key = -1;
		if (null != i) {
			key = i.getByteExtra("settype", (byte) -1);
			if(key < 0){
				this.finish();
			}
			String title = i.getStringExtra("title");
			// An empty or missing title keeps the default activity title.
			if (null != title && title.equals("") != true) {
				this.setTitle(title);
			}

			prefManager = new PrefManager(this, key, false, true);
		} else {
			this.finish();
			return;
		}
	}
	
	@Override
	protected final void onDestroy() {
		isActived = false;
		AppState.configDirty = true;
		super.onDestroy();

		if (AppState.alertDialog != null) {
			AppState.alertDialog.dismiss();
			AppState.alertDialog = null;
		}

		AppState.usageStore.save(false);
		System.gc();
	}

	@Override
	public final boolean onPreferenceTreeClick(final PreferenceScreen p,
			final Preference pref) {
		if (prefManager != null) {
			prefManager.handlePreferenceClick(p, pref);
			lastPreference = pref;
		}
		return super.onPreferenceTreeClick(p, pref);
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Reset on every start, so setting the flag spares only the single stop that follows.
        mLaunchActivity = false;
    }
	
    @Override
    protected void onStop() {
    	super.onStop();
    	// The flag is used up here; a later stop without setting it again finishes the screen.
    	if(mLaunchActivity){
    		mLaunchActivity = false;
    	}else{
    		finish();
    	}
    }
}
