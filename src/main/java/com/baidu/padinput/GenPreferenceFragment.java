/*
 * Fragment for one multi-pane header. Its contents and click handling come from a PrefManager
 * built with the "settype" byte that ConfigActivity.switchToHeader places in the arguments. Every
 * click is also stored in a static field, so ConfigActivity.onActivityResult can act on the
 * preference that started the request.
 */
package com.baidu.padinput;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.baidu.input.pref.PrefManager;
import com.baidu.input.pref.SeekBarPref;
import com.baidu.input.pub.AppState;

public class GenPreferenceFragment extends PreferenceFragment {

	private PrefManager prefHelper;
	/**
	 * Static and shared by all instances; the latest click in any fragment overwrites it, and
	 * nothing clears it.
	 */
	private static Preference curClickPref;
	
	public static final Preference getCurClickPref() {
		return curClickPref;
	}
	
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		final Bundle targs = getArguments();
		// Without arguments prefHelper stays null, so clicks are only recorded, not handled.
		if (targs != null) {
			final byte type = targs.getByte("settype", (byte) 1);
			prefHelper = new PrefManager(this, type, true, true);
		}

	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (AppState.alertDialog != null) {
			AppState.alertDialog.dismiss();
			AppState.alertDialog = null;
		}
		AppState.usageStore.save(false);
		System.gc();
	}

	@Override
	public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (prefHelper != null) {
			AppState.configDirty = true;

			prefHelper.handlePreferenceClick(preferenceScreen, preference);
		}
		curClickPref = preference;
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public final void onStart() {
		super.onStart();
		Preference pref = getPreferenceScreen().getPreference(0);
		// The first item may be a category; the font info then comes from that category's first
		// child.
		if (pref != null)
			SeekBarPref.getSubPreferenceFontInfo(
					pref instanceof PreferenceCategory ? ((PreferenceCategory) pref)
							.getPreference(0) : pref, getResources()
							.getDisplayMetrics().scaledDensity);
	}
}
