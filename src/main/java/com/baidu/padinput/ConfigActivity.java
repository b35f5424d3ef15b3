/*
 * Runs the input method's settings screen: onCreate first loads the shared app state (strings,
 * directories, usage store, display, engine and saved settings), then checks whether this IME is
 * enabled and default. If the "checkimestate" extra is absent or true and the IME is not yet the
 * default, it hands off to ImeGuiderActivity. Otherwise it builds either one preference screen or
 * a header-and-fragment layout; multiPane is fixed in onCreate, and each header callback returns
 * early without it. A one-time prompt, driven by dialogCode and onClick, can offer to export an
 * old data file, and the update check starts only when no prompt is shown. Results of launched
 * activities go back to the preference last clicked in GenPreferenceFragment.
 */
package com.baidu.padinput;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.baidu.NetworkTask;
import com.baidu.SkinManager;
import com.baidu.UpdateChecker;
import com.baidu.UserDataExportTask;
import com.baidu.input.ime.ImeSettings;
import com.baidu.input.pref.BaiduDelPref;
import com.baidu.input.pref.BaiduDnPref;
import com.baidu.input.pref.BaiduUpPref;
import com.baidu.input.pref.PrefManager;
import com.baidu.input.pref.SeekBarPref;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input.pub.UsageStore;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class ConfigActivity extends PreferenceActivity implements
		DialogInterface.OnClickListener {

	/**
	 * Which prompt showDataDialog last raised; 0 means none, and onClick chooses its action from
	 * this value.
	 */
	private int dialogCode;
	private AlertDialog alertDialog;
	private PrefManager prefHelper;
	/**
	 * Decided in onCreate before super.onCreate, so onIsMultiPane gives the framework the same
	 * answer on every call.
	 */
	private boolean multiPane;

	/**
	 * Header list from the last onBuildHeaders, kept so refreshHeaderSummary can rewrite the
	 * account entry in place.
	 */
	private List headers;
	private Header mainHeader;
	private Header settingsHeader;

	/**
	 * Set when the launch intent carries byte extra 11; switchToHeader uses it once and then
	 * clears it.
	 */
	private boolean jumpToSettings;

	/**
	 * True from onCreate until onDestroy.
	 */
	public boolean mIsActived;
	/**
	 * If this is set before the activity stops, onStop keeps the activity; onStart clears it each
	 * time.
	 */
	public boolean mLaunchActivity;

	// Bit 0: this IME is enabled; bit 4: this IME is the default one.
	private final int getImeStatus() {
		// The enabled list is matched by this class's package name, and the default by the full id
		// "<package>/.ImeService". For example, enabled but not default gives 1, and enabled and
		// default gives 17. A null enabled list yields 0 even when the IME is default.
		InputMethodManager imeManager = (InputMethodManager) getSystemService("input_method");
		List inputMethods = imeManager.getEnabledInputMethodList();
		int state = 0;
		if (inputMethods != null) {
			String ourPackageName = getClass().getPackage().getName();
			String curPackageName;
			for (short i = 0; i < inputMethods.size(); ++i) {
				curPackageName = ((InputMethodInfo) inputMethods.get(i))
						.getPackageName();
				if (ourPackageName.equals(curPackageName)) {
					state = 1;
					break;
				}
			}

			curPackageName = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);
			if (curPackageName != null
					&& curPackageName.equals(getPackageName() + "/.ImeService")) {
				state |= (1 << 4);
			}
		}
		return state;
	}

	private final void setupHeaders(List target) {
		// With no hardware keyboard reported, the hard_keyboard entry is removed from the screen
		// or header list.
		final boolean miniScreen = (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS);
		// A null target is the single-pane call from onCreate, which inflates the preference XML
		// directly instead of headers.
		if (target == null) {
			if (!multiPane) {
				addPreferencesFromResource(2130968602);
				if (miniScreen)
					getPreferenceScreen().removePreference(
							findPreference("hard_keyboard"));
			}
			return;
		}

		// The loop breaks right after remove, because calling next() again on this iterator after
		// a structural change would throw ConcurrentModificationException.
		if (target != null && miniScreen)
			for (Iterator iter = target.iterator(); iter.hasNext();) {
				Header header = (Header) iter.next();
				if (header.id == R.id.hard_keyboard) {
					target.remove(header);
					break;
				}
			}
		// Remembers the main and settings headers so switchToHeader can redirect to the settings
		// one.
		Iterator iter = target.iterator();
		while (iter.hasNext()) {
			Header header = (Header) iter.next();
			if (header.id == R.id.preference_headers_main)
				mainHeader = header;
			else if (header.id == R.id.preferences) {
				settingsHeader = header;
			}
		}

		headers = target;
		refreshHeaderSummary();
	}

	private final void setAutoUpdate(boolean yes) {
		// This is the default preference file name, so "AUTOUP" lands beside the other settings;
		// commit writes synchronously.
		SharedPreferences settings = getSharedPreferences(getPackageName()
				+ "_preferences", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("AUTOUP", yes);
			editor.commit();
		}
	}

	private final void showDataDialog() {
		// Reset first so a repeated call shows nothing unless the check below sets a code again.
		dialogCode = 0;

		// The old data file is checked only once.
		if (!AppState.usageStore.isFlagSet(2004)) {
			// The flag is set before checking, so later calls, including the ones made from
			// onClick, skip straight to dialogCode 0.
			AppState.usageStore.setFlag(2004, true);
			ResourceStrings.altLabels = getResources().getStringArray(
					2131230732);

			// The file name comes from the first entry of the array, and the array is kept as
			// ResourceStrings.altLabels while an export may follow.
			File oldFile = new File(AppState.dataDir + ResourceStrings.altLabels[0]);
			if (oldFile.exists()) {
				if (oldFile.length() > 57400) {
					dialogCode = 44;
				}
				if (dialogCode == 0) {
					ResourceStrings.altLabels = null;
				}
			}
		}

		if (dialogCode != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131165191);
			builder.setIcon(2130837630);
			if (dialogCode == 2131165219) {
				builder.setMessage(dialogCode);
				builder.setNeutralButton(2131165195, this);
				builder.setCancelable(false);
			} else {
				// Message text is the infoTexts entry indexed by the code, such as entry 44 for a
				// large old data file.
				builder.setMessage(ResourceStrings.infoTexts[dialogCode]);
				builder.setPositiveButton(2131165192, this);
				builder.setNegativeButton(2131165193, this);
			}

			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	private final void refreshHeaderSummary() {
		// The account is refreshed in both layouts; only multi-pane also rewrites the account
		// header, with the title from getAccountText(true) and the summary from
		// getAccountText(false).
		prefHelper.refreshAccount();
		if (!multiPane || headers == null)
			return;
		Iterator iter = headers.iterator();
		while (iter.hasNext()) {
			Header header = (Header) iter.next();
			if (header.id == R.id.preferences_account) {
				header.summary = prefHelper.getAccountText(false);
				header.title = prefHelper.getAccountText(true);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode,
			Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// A result counts only if it is RESULT_OK and also carries "result" true; a null intent
		// counts as failure.
		boolean success = (data != null) ? data.getBooleanExtra("result", false) : false;
		if ((resultCode != RESULT_OK) || !success)
			return;

		// The target is whichever preference a GenPreferenceFragment recorded last, since that
		// field is static. Request codes 8, 9 and 10 each act only if that preference is of the
		// matching type.
		Preference job = GenPreferenceFragment.getCurClickPref();
		if (job == null)
			return;

		switch (reqCode) {
		case 8:
			if (job instanceof BaiduDnPref)
				((BaiduDnPref) job).excute();
			break;
		case 9:
			if (job instanceof BaiduUpPref)
				((BaiduUpPref) job).excute();
			break;
		case 10:
			if (job instanceof BaiduDelPref)
				((BaiduDelPref) job).excute();
			break;
		}
	}

	@Override
	public void onBuildHeaders(List target) {
		// The framework calls this on creation and again after invalidateHeaders, so setupHeaders
		// and the account summary rerun each time.
		if (!multiPane)
			return;

		loadHeadersFromResource(2131099656, target);
		setupHeaders(target);
	}

	@Override
	public final void onClick(DialogInterface dialog, int code) {
		// Neutral closes the screen. For prompt 44, negative drops the kept labels and positive
		// runs the export. Either way showDataDialog runs again, and since its flag is already set
		// it leaves dialogCode at 0.
		switch (code) {
		case DialogInterface.BUTTON_NEUTRAL:
			finish();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			if (dialogCode == 46) {
				setAutoUpdate(false);
				showDataDialog();
			} else if (dialogCode == 44) {
				ResourceStrings.altLabels = null;
				showDataDialog();
			}
			break;
		case DialogInterface.BUTTON_POSITIVE:
			if (dialogCode == 46) {
				setAutoUpdate(true);
				showDataDialog();
			} else if (dialogCode == 44) {
				(new UserDataExportTask()).run();
				showDataDialog();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		mIsActived = true;

		final Intent intent = getIntent();
		if (intent != null) {
			// Byte extra, default 1; only 11 requests the jump to the settings header.
			byte extraByte = intent.getByteExtra("gexingduanyu", (byte) 1);
			if (11 == extraByte)
				jumpToSettings = true;
		}

		// Strings and directories are loaded before the usage store and engine that build on them.
		ResourceStrings.loadStrings(this, true, true);

		DeviceInfo.initDirectories(this);
		if (AppState.usageStore == null)
			AppState.usageStore = new UsageStore();

		DeviceInfo.initDisplay(getResources());
		DeviceInfo.initAppInfo(this);
		AppState.initEngine(this);
		DeviceInfo.buildUserAgent(this);

		if (!AppState.isSdCardMounted)
			Toast.makeText(this, ResourceStrings.infoTexts[74], Toast.LENGTH_SHORT).show();

		ImeSettings.loadSettings(this, true);
		AppState.engine.setStatus((byte)0, false, false);

		// Headers need API 11 or higher; the two scale values then decide whether the wide layout
		// fits.
		if (AppState.apiLevel >= 11 && AppState.densityScale > 1.5
				&& AppState.pixelScale <= 1.5) {
			multiPane = true;
		}
		// Created only after multiPane is known, since that value is passed in.
		prefHelper = new PrefManager(this, (byte) 0, multiPane, false);

		if (intent != null && intent.getBooleanExtra("checkimestate", true)) {
			int state = getImeStatus();
			switch (state) {
			case 0:
			case 1:
				// Activity requires super.onCreate before returning, even on this early exit.
				// Status 0 or 1 means not default, so the guider gets that status and this screen
				// closes; 16 or 17 fall through.
				super.onCreate(savedInstanceState);
				final Intent guider = new Intent(this, ImeGuiderActivity.class);
				guider.putExtra("state", state);
				startActivity(guider);
				setVisible(false);
				finish();
				return;
			default:
			}
		}

		AppState.configActive = true;

		showDataDialog();
		DeviceInfo.initProxy(this);
		// The update check starts only when no data prompt was raised and the app is not in
		// compact mode.
		if (dialogCode == 0 && !AppState.isCompact) {
			new UpdateChecker(this).start();
		}
		NetworkTask.initContext(this);
		SkinManager.setContext(this);
		// Called late because PreferenceActivity's onCreate asks onIsMultiPane and builds headers,
		// which need multiPane and prefHelper set.
		super.onCreate(savedInstanceState);
		if (!multiPane) {
			// Single pane inflates its preferences only after super.onCreate has set up the list.
			setupHeaders(null);
		} else {
			// The right pane's title (the breadcrumbs) is drawn in the host's dark text colour.
			findViewById(android.R.id.title).setBackgroundColor(0xFFF0F0F6);
		}
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		mIsActived = false;
		AppState.configActive = false;
		// Marks settings as possibly changed for other code reading AppState, and then saves usage
		// data.
		AppState.configDirty = true;
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		AppState.usageStore.save(true);
		System.gc();
	}

	@Override
	public void onHeaderClick(Header header, int position) {
		if (!multiPane)
			return;
		// The account header runs the account action, and the account button launches type 8 then
		// returns to the main header; neither opens a fragment.
		if (prefHelper != null) {
			if (R.id.preferences_account == header.id) {
				prefHelper.clickAccount();
				return;
			}
			if (R.id.account_button == header.id) {
				prefHelper.launchType((byte) 8);
				if (mainHeader != null)
					switchToHeader(mainHeader);
				return;
			}
		}
		super.onHeaderClick(header, position);
	}

	@Override
	public boolean onIsMultiPane() {
		return multiPane;
	}

	@Override
	public final boolean onPreferenceTreeClick(PreferenceScreen screen,
			Preference preference) {
		// In single pane this activity handles clicks itself; in multi-pane each
		// GenPreferenceFragment does.
		if (!multiPane && prefHelper != null) {
			AppState.configDirty = true;
			prefHelper.handlePreferenceClick(screen, preference);
		}

		return super.onPreferenceTreeClick(screen, preference);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if (prefHelper != null) {
			// Multi-pane rebuilds the headers, which rereads the account text; single pane
			// refreshes the account only.
			if (multiPane)
				updateBaiduAccoutforMoreLevel();
			else
				prefHelper.refreshAccount();
		}
		if (!multiPane) {
			// Font info is applied from the first preference on the screen.
			Preference pref = getPreferenceScreen().getPreference(0);
			SeekBarPref.getSubPreferenceFontInfo(pref,
					getResources().getDisplayMetrics().scaledDensity);
		}

	}

	@Override
	protected final void onStart() {
		super.onStart();
		mLaunchActivity = false;
	}

	@Override
	protected final void onStop() {
		super.onStop();
		// Leaving the screen closes it unless mLaunchActivity was set before the stop.
		if (mLaunchActivity)
			mLaunchActivity = false;
		else
			finish();
	}

	@Override
	public void switchToHeader(Header target) {
		if (!multiPane) {
			return;
		}
		byte type = 0;
		// The first switch after a jump request goes to the settings header with type 11.
		// settingsHeader is then cleared, so later passes use PrefManager's mapping from the
		// header id.
		if (jumpToSettings && mainHeader != null) {
			target = settingsHeader;
			jumpToSettings = false;
			type = 11;
			settingsHeader = null;
		} else if (prefHelper != null)
			type = prefHelper.resIdToType(target.id);

		if (target != null) {
			if (target.fragmentArguments == null) {
				target.fragmentArguments = new Bundle();
			}
			// GenPreferenceFragment reads this as "settype", defaulting to 1 if it is missing.
			target.fragmentArguments.putByte("settype", type);
		}
		super.switchToHeader(target);
	}

	public final void updateBaiduAccoutforMoreLevel() {
		if (!multiPane)
			return;
		// Makes the framework call onBuildHeaders again, which refreshes the account header text.
		invalidateHeaders();
	}

}
