/*
 * Shows one of two pages chosen by the intent's key byte. UETYPE_USER_EXP shows a text asset with
 * a checkbox bound to usage flag 2060; UETYPE_FRESH_WORD shows a full-screen list of entries read
 * from the data directory under a title bar with a refresh icon; any other value finishes at once.
 * The refresh icon or the fromsetting extra starts a WordListRequest. toUI handles results by task
 * id, installs the cell file when taskId 4 succeeds, and passes outcomes to UserExperienceHandler
 * as messages, with the dialog text in messageText. Tapping an entry launches target 30 with that
 * entry's fourth string.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.ServerConfigTask;
import com.baidu.WordListRequest;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.TripleTextAdapter;

public final class UserExperienceActivity extends Activity implements
		DialogInterface.OnClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener,
		ListUiCallback {
	public static final byte UETYPE_USER_EXP = 1;
	public static final byte UETYPE_ERROR = 0;
	public static final byte UETYPE_FRESH_WORD = 3;

	protected static final int MSG_UPDATE_LIST = 1;
	protected static final int MSG_SHOW_DIALOG = 2;
	protected static final int MSG_EGGS_SHARE_RESOURCE = 3;

	private byte pageType;
	/**
	 * Flat list of strings read from the data file, four per entry: the first three are displayed,
	 * and the fourth is the launch argument used by onItemClick.
	 */
	private String[] items;
	private ListView listView;

	/**
	 * Third element of a positive taskId 3 reply. When it is set, a successful install sends
	 * MSG_UPDATE_LIST instead of a count dialog.
	 */
	private String extraParam;

	/**
	 * Assigned before each MSG_SHOW_DIALOG message is sent.
	 */
	String messageText;
	boolean stopped;
	ImageView iconView;
	/**
	 * Set by the first refresh, so further taps start no second request.
	 */
	boolean clicked = false;
	private NetworkTask task;
	private AnimationSet spinAnimation;
	private Handler handler = new UserExperienceHandler(this);
	/**
	 * Static so it survives the launch in onItemClick; the next onStop consumes it instead of
	 * finishing the page.
	 */
	private static boolean shareSent;

	/**
	 * Returns true when at least one entry was loaded, and also when the file could not be read,
	 * which leaves the list without an adapter. Only a readable file with fewer than four strings
	 * returns false, which makes onCreate finish.
	 */
	final boolean loadItems() {
		boolean memError = false;
		byte[] fresh = FileUtil.readFile(AppState.dataDir + com.baidu.input.pub.ResourceStrings.mainLabels[40], false);
		if (fresh == null)
			memError = true;
		else {
			items = FileUtil.splitStrings(fresh);
			// four strings per entry
			int entries = (items != null ? items.length : 0) / 4;
			if (entries > 0) {
				String[] common = new String[entries];
				String[] specific = new String[entries];
				String[] supplement = new String[entries];
				try {
					for (int i = 0, k = 0; i < entries; ++i, k += 4) {
						common[i] = items[k];
						specific[i] = items[k + 1];
						supplement[i] = items[k + 2];
					}
				} catch (Exception e) {
				}
				TripleTextAdapter adapter = new TripleTextAdapter(this, common,
						specific, supplement);
				listView.setAdapter(adapter);
				return true;
			}
		}
		return memError;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		// Each toggle writes the flag and saves the store at once.
		AppState.usageStore.setFlag(2060, checked);
		AppState.usageStore.save(true);
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		if (id >= 0) {
			if (DialogInterface.BUTTON_NEGATIVE == id)
				finish();
		} else {
			switch (id) {
			// The positive button stores "2" under YUNSHURU in the preferences file named after
			// the package plus "_preferences".
			case DialogInterface.BUTTON_POSITIVE:
				SharedPreferences.Editor editor = getSharedPreferences(
						getPackageName() + "_preferences",
						Context.MODE_PRIVATE).edit();
				editor.putString("YUNSHURU", "2");
				editor.commit();
				break;
			}
		}
		// On any page except the fresh-word page, any dialog click closes the activity.
		if (pageType != UETYPE_FRESH_WORD)
			finish();
	}

	@Override
	public void onClick(View v) {
		if (!clicked) {
			iconView.startAnimation(spinAnimation);
			clicked = true;
			task = new WordListRequest(this, (byte) 3, 0, 0);
			task.start2();
		}
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// A missing key defaults to UETYPE_ERROR, which only sets a translucent theme and then
		// finishes.
		pageType = getIntent().getByteExtra("key", UETYPE_ERROR);
		// Theme and window features are set before super.onCreate and before any content view, as
		// Android requires.
		if (pageType == UETYPE_USER_EXP)
			setTheme(android.R.style.Theme);
		else if (pageType == UETYPE_FRESH_WORD) {
			com.baidu.input.pub.ResourceStrings.loadStrings(this, true, false);
			com.baidu.input.pub.DeviceInfo.initDirectories(this);
			if (AppState.usageStore == null)
				AppState.usageStore = new com.baidu.input.pub.UsageStore();
			com.baidu.input.pub.DeviceInfo.initDisplay(getResources());
            com.baidu.input.pub.DeviceInfo.initAppInfo(this);
            // Cleared on each fresh-word creation, so a stale launch flag from an earlier instance
            // cannot keep this page open past its first stop.
            shareSent = false;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else
			setTheme(android.R.style.Theme_Translucent);

		super.onCreate(bundle);

		switch (pageType) {
		case UETYPE_USER_EXP:
			byte[] ueTxtData = FileUtil.readAsset(this, "zh/ue");
			String uePageText = "";
			if (ueTxtData != null) {
				try {
					// The asset is read as UTF-16LE text; a failed read or decode leaves the page
					// text empty.
					uePageText = new String(ueTxtData, "UTF-16LE");
				} catch (Exception e) {
				}
			}
			String[] strings = FileUtil.loadStringArray(this, "ue2");
			setTitle(strings[0]);
			LinearLayout frame = new LinearLayout(this);
			frame.setOrientation(LinearLayout.VERTICAL);
			TextView textView = new TextView(this);
			textView.setText(uePageText);
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(strings[1]);
			checkBox.setChecked(AppState.usageStore
					.isFlagSet(2060));
			checkBox.setOnCheckedChangeListener(this);
			frame.addView(textView);
			frame.addView(checkBox);
			ScrollView sv = new ScrollView(this);
			sv.addView(frame);
			setContentView(sv);
			break;

		case UETYPE_FRESH_WORD:
			Animation rotator = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.checkupdate_indicator);
			rotator.setInterpolator(this, android.R.anim.linear_interpolator);
			// The cast needs the animation resource to be a set.
			spinAnimation = (AnimationSet) rotator;

			LinearLayout container = new LinearLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setBackgroundResource(R.drawable.dialog_background);

			RelativeLayout title = new RelativeLayout(this);
			// Sizes scale with AppState.pixelScale; for example, at 1.5 the 50-unit title is 75 pixels
			// tall.
			title.setPadding(0, 0, (int) (7 * AppState.pixelScale), 0);
            TextView titleText = new TextView(this);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            titleText.setText(R.string.historynew);
            titleText.setTextColor(Color.WHITE);
            titleText.setTextSize(18);
            RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            title.addView(titleText, lp);
			iconView = new ImageView(this);
			iconView.setImageResource(R.drawable.dialog_operate);
			iconView.setOnClickListener(this);
			lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			title.addView(iconView, lp);

			RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			titleLp.height = (int) (50 * AppState.pixelScale);
			container.addView(title, titleLp);

			listView = new ListView(this);
			listView.setBackgroundColor(0xfff5f5f5);
			LinearLayout.LayoutParams listLp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			container.addView(listView, listLp);
			// loadItems runs after listView exists, because it installs the adapter on it.
			if (loadItems()) {
				listView.setDividerHeight(0);
				listView.setOnItemClickListener(this);
				setContentView(container);

				// When opened from settings, the page starts the same request as a tap on the
				// icon, at once.
				boolean fromsetting = getIntent().getBooleanExtra("fromsetting", false);
				if(fromsetting){
					iconView.startAnimation(spinAnimation);
					clicked = true;
					task = new WordListRequest(this, (byte) 3, 0, 0);
					task.start2();
				}

			} else
				finish();
			break;

		default:
			finish();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (AppState.alertDialog != null) {
			AppState.alertDialog.dismiss();
			AppState.alertDialog = null;
		}
		// Drops any queued handler messages so that none are handled after destroy.
		handler.removeCallbacksAndMessages(null);

	}

	@Override
	public final void onItemClick(AdapterView adapterview, View view,
			int index, long id) {
		try {
			// Example: index 2 reads items[11], the fourth string of the third entry; an
			// out-of-range index is caught and ignored.
			int where = index * 4 + 3;
			StringBuilder builder = new StringBuilder();
			builder.append(items[where]);
			if (AppState.deviceId != null) {
				builder.append('&');
				builder.append(AppState.deviceId);
			}
			// Marks the coming stop as caused by this launch, so onStop keeps the page open.
			shareSent = true;
			ActivityLauncher.launchTarget(this, (byte) 30,
					builder.toString());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
		// Any running request is cancelled on every stop; the fresh-word page also finishes unless
		// the stop follows its own launch from onItemClick.
		if (task != null) {
			task.setCancelled(true);
			task = null;
		}
		if (pageType == UETYPE_FRESH_WORD && !isFinishing()) {
			if (shareSent)
				shareSent = false;
			else
				finish();
		}
	}

	@Override
	public void toUI(int taskID, String[] params) {
		// error covers both null and empty params; taskID 47 ignores it.
		boolean error = params == null || params.length == 0;
		Message msg = Message.obtain();
		if (taskID == 47) {
			msg.what = MSG_EGGS_SHARE_RESOURCE;
			handler.sendMessage(msg);
		} else if (taskID == 3) {
			if (error) {
				msg.what = MSG_SHOW_DIALOG;
				msg.arg1 = 27;
				messageText = com.baidu.input.pub.ResourceStrings.infoTexts[50];
				handler.sendMessage(msg);
			} else {
				boolean yes = params[0].equals("true");
				if (yes) {
					if (params.length > 2)
						extraParam = params[2];
					else
						extraParam = null;
					task = new ServerConfigTask(this);
					task.start2();
				} else {
					msg.what = MSG_SHOW_DIALOG;
					msg.arg1 = 49;
					// With entries on screen, the server text result[1] is shown; with an empty
					// list, infoTexts[86] is shown instead.
					if ((listView != null && listView.getCount() > 0))
						messageText = params[1];
					else
						messageText = com.baidu.input.pub.ResourceStrings.infoTexts[86];
					handler.sendMessage(msg);
				}
			}
		} else if (taskID == 4) {
			// error is tested first, so params[0] is read only when params is non-empty.
			if (error || !params[0].equals("true")) {
				msg.what = MSG_SHOW_DIALOG;
				msg.arg1 = 27;
				messageText = com.baidu.input.pub.ResourceStrings.infoTexts[50];
				handler.sendMessage(msg);
			} else {
				String emoji = AppState.dataDir + com.baidu.input.pub.ResourceStrings.mainLabels[20];
				// high byte and low 24 bits of the result are checked separately
				int result = AppState.engine.installCell(emoji);
				// Example: for 0x01000003 the high byte is 1 and count is 3, so a dialog built
				// from that count is shown.
				int count = result & 0xFFFFFF;
				if ((result >> 24) > 0 && count > 0) {
					if (extraParam == null) {
						String text = com.baidu.input.pub.ResourceStrings.formatEntry((byte) 0,
								(byte) 51, count);
						msg.what = MSG_SHOW_DIALOG;
						msg.arg1 = 49;
						messageText = text + "。";
						handler.sendMessage(msg);
					} else
						handler.sendEmptyMessage(MSG_UPDATE_LIST);
				} else {
					msg.what = MSG_SHOW_DIALOG;
					msg.arg1 = 49;
					if ((listView != null && listView.getCount() > 0))
						messageText = com.baidu.input.pub.ResourceStrings.infoTexts[58];
					else
						messageText = com.baidu.input.pub.ResourceStrings.infoTexts[86];
					handler.sendMessage(msg);
				}
				// Cleared after each install attempt, so a later request starts without it.
				extraParam = null;
			}
		}
	}
}
