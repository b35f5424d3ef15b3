/*
 * Guides the user through two steps, enabling this IME in system settings and then choosing it as
 * default. Each time the window regains focus, getImeFlags recomputes the state, so which step
 * button is active follows what the user did outside the app. The finish button becomes usable
 * only when both steps are done, and the back key is swallowed. If the user leaves without acting
 * and a step is still open, onStop posts a notification that reopens ConfigActivity.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.CacheBuildTask;
import com.baidu.input.ime.editor.KeymapChooser;
import com.baidu.input.ime.keymap.KeymapCycle;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

import java.util.List;

public final class ImeGuiderActivity extends Activity implements
		View.OnClickListener {
	Button settingsButton;
	Button pickerButton;
	private Button finishButton;
	/**
	 * Bit 0 means enabled and bit 4 means default; it starts from the "state" extra and is
	 * recomputed on focus.
	 */
	int currentState;
	/**
	 * Set by any handled click or configuration change, so onStop does not treat the stop as
	 * abandoning the guide; cleared on focus.
	 */
	private boolean actionTaken;
	private boolean pickerClicked;
	private boolean settingsClicked;
	private ContentObserver settingsObserver;
	/**
	 * Strings from the "guide" array; entries 0 to 6 are used for labels, toasts and the
	 * notification text.
	 */
	private String[] labels;

	private final void updateLayout() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		float ratio = (float) dm.heightPixels / dm.widthPixels;
		// Integer division: the result is below 1 only when height is less than width, so
		// landscape gets 32dp side padding and portrait gets 12dp.
		if (dm.heightPixels / dm.widthPixels < 1) {
			View fnRoot = findViewById(R.id.ime_guider_main_layout);
			fnRoot.setPadding((int) (32 * dm.density),
					(int) (20 * dm.density), (int) (32 * dm.density), 0);
		} else {
			View fnRoot = findViewById(R.id.ime_guider_main_layout);
			fnRoot.setPadding((int) (12 * dm.density),
					(int) (20 * dm.density), (int) (12 * dm.density), 0);
		}

		// Step buttons are 3/8 of the shorter side; for 800x1280 that is 800*3 = 2400, and 2400 >>
		// 3 gives 300 pixels.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				Math.min(dm.widthPixels, dm.heightPixels) * 3 >> 3,
				(int) (36 * dm.density));
		lp.setMargins(0, (int) (6 * dm.density), (int) (17 * dm.density), 0);
		settingsButton.setLayoutParams(lp);
		pickerButton.setLayoutParams(lp);
		lp = new LinearLayout.LayoutParams((int) (182 * dm.density),
				(int) (40 * dm.density));
		// The finish button's top margin grows with the aspect ratio; for example 1280/800 = 1.6
		// gives 50dp, 1.7 or more gives 72dp, and otherwise 16dp.
		lp.setMargins(0, ratio >= 1.7 ? (int) (72 * dm.density)
				: ratio >= 1.6 ? (int) (50 * dm.density) : (int) (16 * dm.density),
				0, 0);
		finishButton.setLayoutParams(lp);
	}

	// Bit 0: this IME is enabled; bit 4: this IME is the default one.
	private final int getImeFlags() {
		InputMethodManager imeManager = (InputMethodManager) getSystemService("input_method");
		List inputMethods = imeManager.getEnabledInputMethodList();
		int state = 0;
		if (inputMethods != null) {
			String ourPackageName = getClass().getPackage().getName();
			String curPackageName;
			int i;
			for (i = 0; i < inputMethods.size(); ++i) {
				curPackageName = ((InputMethodInfo) inputMethods.get(i))
						.getPackageName();
				if (ourPackageName.equals(curPackageName)) {
					state = 1;
					break;
				}
			}

			// Bit 4 can be set only when the enabled list is non-null.
			if (isImeDefault())
				state |= 16;
		}
		return state;
	}

	final boolean isImeDefault() {
		// Default means the system's default input method id equals "<package>/.ImeService".
		String defaultInputMethodId = Settings.Secure.getString(getContentResolver(), "default_input_method");
		if (defaultInputMethodId != null
				&& defaultInputMethodId.equals(getPackageName() + "/.ImeService"))
			return true;
		return false;
	}

	private final void updateVisibility() {
		// A step's check mark shows only if its button was clicked and is still enabled; the
		// instruction link shows once both buttons are disabled.
		int visibility = ((settingsClicked & settingsButton.isEnabled()) ? View.VISIBLE
				: View.INVISIBLE);
		findViewById(R.id.pick_ime_check).setVisibility(visibility);

		visibility = ((pickerClicked & pickerButton.isEnabled()) ? View.VISIBLE
				: View.INVISIBLE);
		findViewById(R.id.select_ime_check).setVisibility(visibility);

		visibility = ((!settingsButton.isEnabled()) & !pickerButton.isEnabled()) ? View.VISIBLE
				: View.INVISIBLE;
		findViewById(R.id.settings_instruction).setVisibility(visibility);
	}

	final void updateButtons() {
		// Enabled buttons get the light colour and disabled ones the grey colour. A disabled
		// picker reads labels[3] once the IME is default, and keeps labels[1] while it waits for
		// the settings step.
		if (settingsButton.isEnabled()) {
			settingsButton.setTextColor(0xffe1e1e2);
			settingsButton.setText(labels[0]);
		} else {
			settingsButton.setTextColor(0xff7c7f7f);
			settingsButton.setText(labels[2]);
		}
		if (pickerButton.isEnabled()) {
			pickerButton.setTextColor(0xffe1e1e2);
			pickerButton.setText(labels[1]);
		} else if ((currentState & 16) != 0) {
			pickerButton.setTextColor(0xff7c7f7f);
			pickerButton.setText(labels[3]);
		} else {
			pickerButton.setTextColor(0xff7c7f7f);
			pickerButton.setText(labels[1]);
		}

		// Finish is usable only when neither step remains.
		if (!settingsButton.isEnabled() && !pickerButton.isEnabled()) {
			finishButton.setTextColor(0xffe1e1e2);
			finishButton.setEnabled(true);
		} else {
			finishButton.setTextColor(0xff7c7f7f);
			finishButton.setEnabled(false);
		}
	}

	@Override
	public final void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.ime_setting_btn:
			settingsClicked = true;
			actionTaken = true;
			try {
				Intent intent = new Intent();
				intent.setAction("android.settings.INPUT_METHOD_SETTINGS");
				startActivity(intent);
				Toast.makeText(this, labels[5], Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
			}
			break;
		case R.id.ime_picker_btn:
			actionTaken = true;
			pickerClicked = true;
			try {
				InputMethodManager localInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				localInputManager.showInputMethodPicker();
				Toast.makeText(this, labels[4], Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
			}
			break;
		case R.id.settings_instruction:
			KeymapCycle.loadKeys();
			KeymapChooser.getKeymapChooser(this).show(paramView, 1);
			break;
		case R.id.set_complete_btn:
			// Flag 2000 is one-shot: the first finish clears it and launches target 28, and later
			// finishes only close.
			if (AppState.usageStore.isFlagSet(2000)) {
				AppState.usageStore.setFlag(2000,
						false);
				ActivityLauncher.launchTarget(this, (byte) 28, null);
			}
			actionTaken = true;
			finish();
			break;
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration conf) {
		// Counted as an action so a stop around the configuration change does not post the
		// notification.
		actionTaken = true;
		super.onConfigurationChanged(conf);
		updateLayout();
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The activity closes at once if the shared labels were never loaded.
		if (ResourceStrings.mainLabels == null) {
			finish();
			return;
		}
		new CacheBuildTask(null, (byte) 0, this).start();
		requestWindowFeature(1);
		setContentView(2130968583);
		DeviceInfo.initDisplay(getResources());

		pickerClicked = false;
		settingsClicked = false;
		actionTaken = false;

		settingsButton = (Button) findViewById(R.id.ime_setting_btn);
		pickerButton = (Button) findViewById(R.id.ime_picker_btn);
		finishButton = (Button) findViewById(R.id.set_complete_btn);
		updateLayout();
		settingsButton.setOnClickListener(this);
		pickerButton.setOnClickListener(this);
		TextView settingsBtn = (TextView) findViewById(R.id.settings_instruction);
		settingsBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		settingsBtn.setOnClickListener(this);
		finishButton.setOnClickListener(this);

		// Watches all secure settings, including nested URIs; onDestroy unregisters it.
		settingsObserver = new ImeStateObserver(this, new Handler());
		getContentResolver().registerContentObserver(
				Settings.Secure.CONTENT_URI, true, settingsObserver);

		currentState = getIntent().getIntExtra("state", 0);
		// Status 0 (not enabled) disables the picker and 1 (enabled, not default) disables
		// settings; any other value leaves both on until focus recomputes.
		switch (currentState) {
		case 0:
			pickerButton.setEnabled(false);
			break;
		case 1:
			settingsButton.setEnabled(false);
		}

		// Loaded last; updateButtons reads these only when focus arrives after onCreate.
		labels = FileUtil.loadStringArray(this, "guide");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (settingsObserver != null)
			getContentResolver().unregisterContentObserver(settingsObserver);
		labels = null;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the guide can be left only through finish or by leaving the app.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onStop() {
		super.onStop();
		if (!isFinishing() && !actionTaken) {
			// A notification is posted only while a step remains; the same 48424 serves as request
			// code and notification id, so a repeat replaces the old one. The activity finishes
			// either way.
			if (settingsButton.isEnabled() || pickerButton.isEnabled()) {
				Intent con = new Intent(this, ConfigActivity.class);
				con.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				PendingIntent pIntent = PendingIntent.getActivity(this, 48424,
						con, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification noti = new Notification(2130837630,
						labels[6],
						System.currentTimeMillis());
				noti.setLatestEventInfo(this, AppState.channel,
						labels[6], pIntent);
				noti.flags = Notification.FLAG_AUTO_CANCEL;
				NotificationManager noticeManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				noticeManager.notify(48424, noti);
			}
			finish();
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			currentState = getImeFlags();
			// Not enabled allows only settings, enabled but not default allows only the picker,
			// and both done disables both. The click flags are used by updateVisibility first and
			// cleared after, so a check mark appears only on the first focus after its click.
			if ((currentState & 1) == 0) {
				settingsButton.setEnabled(true);
				pickerButton.setEnabled(false);
			} else if ((currentState & 16) == 0) {
				settingsButton.setEnabled(false);
				pickerButton.setEnabled(true);
			} else {
				settingsButton.setEnabled(false);
				pickerButton.setEnabled(false);
			}
			updateVisibility();
			updateButtons();

			pickerClicked = false;
			settingsClicked = false;
			actionTaken = false;
		}
	}
}
