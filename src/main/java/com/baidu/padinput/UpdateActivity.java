/*
 * Runs an update check on a hidden activity as a state machine. onCreate picks a mode from the
 * intent's type extra or from the stored state code. Background tasks report through the two toUI
 * methods, which set the byte state and post this Runnable; run() then shows an alert or a
 * progress dialog, or starts the next task. Every alert runs with state 1, so its OK button moves
 * to state 2 and finishes; Cancel on the progress dialog cancels both tasks and finishes.
 * onDestroy nulls handler, so later results post nothing.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.baidu.CacheBuildTask;
import com.baidu.ListUiCallback;
import com.baidu.NetworkTask;
import com.baidu.ServerConfigTask;
import com.baidu.SkinUpload;
import com.baidu.UiCallback;
import com.baidu.UpdateDownloadTask;
import com.baidu.WordListRequest;
import com.baidu.input.pub.ActivityLauncher;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.CellInfo;

public final class UpdateActivity extends Activity implements DialogInterface.OnClickListener,
		UiCallback, ListUiCallback, Runnable {
	// current step of the update flow; run() acts on it
	private byte state;
	/**
	 * Third element of a positive taskId 3 reply. When it is set, a successful non-silent install
	 * in state 14 launches target 29 instead of showing the count alert; it is cleared after each
	 * state 14.
	 */
	private String extraInfo;
	private String updateUrl;
	private String message;
	private CacheBuildTask secondTask;

	/**
	 * Taken from the first engine cell whose server_guid lies in range. Both stay 0 when no cell
	 * matches, and serverGuid then falls back to the engine core info.
	 */
	private int innerVersion = 0;
	private int serverGuid = 0;
	private boolean checkRequested;
	private boolean silent;
	private boolean forceUpdate;
	private boolean standalone;
	private boolean recentlyUpdated = true;

	/**
	 * Loaded from the "cikur" string array; states 28, 26 and 27 show entries 9, 10 and 11.
	 */
	private String[] uiStrings;

	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;
	private Handler handler;
	private NetworkTask task;
	private boolean progressChanged;
	private int progress;
	/**
	 * Set true after state 23 starts the download, and false whenever a new progress dialog is
	 * shown or cancelled; taskId 40 reports are ignored while it is false.
	 */
	private boolean progressShowing = false;
	private boolean progressInit;
	private String errorText;
	private com.baidu.input.pub.UsageStore settings;

	private boolean autoUpdate = false;

	/**
	 * Reached from the progress dialog's Cancel button through onClick; cancels whichever task is
	 * running and closes the activity.
	 */
	public final void cancelProgressDialog() {
		progressShowing = false;
		if (task != null) {
			task.setCancelled(true);
			task = null;
		}
		if (secondTask != null) {
			secondTask.cancel();
			secondTask = null;
		}
		finish();
	}

	private void startUpdateCheck() {
		if (checkRequested) {
			CellInfo[] cellInfo = new CellInfo[256];
			for (int i = 0; i < 256; ++i)
				cellInfo[i] = new CellInfo();
			int count;
			synchronized (AppState.engine) {
				count = AppState.engine.PlCellGetinfo(cellInfo);
			}
			for (int i = 0; i < count; ++i) {
				// Bounds are exclusive: 100001 to 109999 match, 110000 does not, and the first
				// match wins.
				if (cellInfo[i].server_guid > 100000
						&& cellInfo[i].server_guid < 110000) {
					innerVersion = cellInfo[i].inner_ver;
					serverGuid = cellInfo[i].server_guid;
					break;
				}
			}
			if (serverGuid == 0)
				serverGuid = AppState.engine.PlGetCoreInfo()[0];
			// more than 30 days since the stored time
			recentlyUpdated = System.currentTimeMillis()
					- AppState.usageStore.readLong((short) 2062) > 30l * 24 * 60 * 60 * 1000;
			// The state chosen here decides how toUI handles result 31: state 21 leads to
			// WordListRequest mode 5, any other state to mode 3. autoUpdate without force or silent
			// skips the check and posts state 2, which just closes the activity.
			if (forceUpdate)
				state = 11;
			else if (silent)
				state = 21;
			else if (autoUpdate) {
				state = 2;
				handler.post(this);
				return;
			}
			showProgress();
			task = new WordListRequest(this, (byte) 31, innerVersion,
					serverGuid);
			task.start2();
		} else if (forceUpdate) {
			state = 11;
			showProgress();
			task = new WordListRequest(this, (byte) 3, 0, 0);
			task.start2();
		}
	}

	/**
	 * id indexes infoTexts for the title, and a zero label omits that button. The dialog cannot be
	 * cancelled with Back, so only its buttons, routed to onClick, close it.
	 */
	private void showAlert(byte id, String extra, int leftLabel, int rightLabel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(com.baidu.input.pub.ResourceStrings.infoTexts[id]);
		builder.setMessage(extra);
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(false);
		if (leftLabel != 0)
			builder.setNegativeButton(leftLabel, this);
		if (rightLabel != 0)
			builder.setNeutralButton(rightLabel, this);
		alertDialog = builder.create();
		alertDialog.show();
	}

	private void showProgress() {
		boolean progressInitialize;
		// A dialog that is already showing is reused and a new one is built only when none is
		// visible; only a new dialog is shown, and showing it resets progressShowing.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					this.getString(R.string.dlg_cancel), this);
			progressDialog.setIcon(R.drawable.icon);
			progressInitialize = true;
		} else {
			progressInitialize = false;
		}
		if (progressInit) {
			progressInit = false;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setIndeterminate(false);
			progress = 0;
			progressDialog.setProgress(progress);
		}
		progressDialog
				.setTitle(com.baidu.input.pub.ResourceStrings.infoTexts[52]);
		progressDialog.setMessage(com.baidu.input.pub.ResourceStrings
				.getInfoWithFooter((byte) 28));
		if (progressInitialize) {
			progressShowing = false;
			progressDialog.show();
		}
		if (progressChanged) {
			progressChanged = false;
			progressDialog.setProgress(progress);
		}
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		// Cancel on a visible progress dialog takes precedence over any state; otherwise only
		// state 1, an OK on an alert, reacts.
		if (progressDialog != null && progressDialog.isShowing()
				&& (id == DialogInterface.BUTTON_NEGATIVE)) {
			cancelProgressDialog();
			return;
		}
		switch (state) {
		case 1:
			state = 2;
			handler.post(this);
			break;
		}
	}

	@Override
	protected final void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Any intent without this exact key value finishes at once.
		if (intent.getIntExtra("key", 0) != 48424) {
			finish();
			return;
		}
		// The activity window stays hidden, so the user sees only its dialogs.
		setVisible(false);
		com.baidu.input.pub.ResourceStrings.loadStrings(this, true, true);
		com.baidu.input.pub.DeviceInfo.initDirectories(this);
		if (AppState.usageStore == null)
			AppState.usageStore = new com.baidu.input.pub.UsageStore();
		settings = AppState.usageStore;
		com.baidu.input.pub.DeviceInfo.initDisplay(getResources());
        com.baidu.input.pub.DeviceInfo.initAppInfo(this);
		AppState.initEngine(this);
		com.baidu.input.pub.DeviceInfo.buildUserAgent(this);
		handler = new Handler();
		uiStrings = com.baidu.input.pub.FileUtil.loadStringArray(this, "cikur");
		// Type 1 forces an update, 12 requests a cell check and 15 runs the standalone cache
		// build; any other value, including a missing extra, falls back to the stored state code.
		// For example, code 9 sets both silent and forceUpdate, and startUpdateCheck then picks
		// state 11 because force is tested first; code 7 leads to state 21.
		byte updateType = -1;
		if (getIntent() != null)
			updateType = getIntent().getByteExtra("type", (byte) -1);
		if (updateType == 1)
			forceUpdate = true;
		else if (updateType == 12)
			checkRequested = true;
		else if (updateType == 15)
			standalone = true;
		else {
			switch (settings.getStateCode()) {
			case 7:
				checkRequested = true;
				silent = true;
				autoUpdate = true;
				break;
			case 9:
				checkRequested = true;
				silent = true;
				forceUpdate = true;
				autoUpdate = true;
				break;
			default:
				checkRequested = true;
				forceUpdate = true;
				autoUpdate = true;
				break;
			}
		}
		if (standalone) {
			showProgress();
			secondTask = new CacheBuildTask(this, (byte) 0,
					this);
			secondTask.start();
		} else {
			NetworkTask.initContext(this);
			com.baidu.input.pub.DeviceInfo.initProxy(this);
			// With networkType <= 0 only an info alert appears. Its OK button moves state 1 to 2,
			// which closes the activity.
			if (AppState.networkType <= 0) {
				state = 1;
				showAlert((byte) 52,
						com.baidu.input.pub.ResourceStrings.infoTexts[50], 0,
						R.string.ok);
			} else
				startUpdateCheck();
		}
	}

	@Override
	public final void onDestroy() {
		if (settings != null) {
			settings.save(true);
		}
		settings = null;
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// With handler null, later toUI calls skip posting run().
		handler = null;
		message = null;
		updateUrl = null;
		super.onDestroy();
	}

	@Override
	public final void run() {
		switch (state) {
		case 12:
			state = 1;
			showAlert((byte) 52, message, 0,
					R.string.ok);
			break;
		case 25:
			showProgress();
			break;
		// progressShowing is set after showProgress, because a freshly shown dialog resets it to
		// false.
		case 23:
			progressInit = true;
			progressChanged = true;
			showProgress();
			task = new UpdateDownloadTask(this, this, updateUrl);
			task.setReportProgress(true);
			task.start2();
			progressShowing = true;
			break;
		case 2:
			if (progressDialog != null)
				progressDialog.dismiss();
			finish();
			break;
		// States 26 to 29 each close the progress dialog and show their text as a final alert.
		case 26:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			state = 1;
			showAlert((byte) 52, uiStrings[10],
					0, R.string.ok);
			break;
		case 27:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			state = 1;
			showAlert((byte) 52, uiStrings[11],
					0, R.string.ok);
			break;
		case 28:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			state = 1;
			showAlert((byte) 52, uiStrings[9],
					0, R.string.ok);
			break;
		case 29:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			state = 1;
			showAlert((byte) 52, errorText, 0,
					R.string.ok);
			break;
		case 13:
			task = new ServerConfigTask(this);
			task.start2();
			break;
		// State 1 set by toUI shows infoTexts[50] rather than message, and stays 1 so OK finishes.
		case 1:
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			showAlert((byte) 52,
					com.baidu.input.pub.ResourceStrings.infoTexts[50], 0,
					R.string.ok);
			break;
		case 14:
			String emoji = AppState.dataDir + com.baidu.input.pub.ResourceStrings.mainLabels[20];
			// high byte and low 24 bits of the result are checked separately
			int result = AppState.engine.installCell(emoji);
			if (silent) {
				state = 21;
				showProgress();
				task = new WordListRequest(this, (byte) 5, 0, 0);
				task.start2();
			} else {
				// Example: 0x01000005 gives high byte 1 and count 5, a success. A high byte of
				// 0x80 or more shifts to a negative value and counts as failure.
				int count = result & 0xFFFFFF;
				if ((result >> 24) > 0 && count > 0) {
					if (extraInfo == null) {
						String host = com.baidu.input.pub.ResourceStrings.formatEntry((byte) 0, 
								(byte) 51, count);
						state = 1;
						showAlert((byte) 49, host + "。", 0,
								R.string.ok);
					} else
						ActivityLauncher.launchTarget(this,
								(byte) 29, null);
				} else {
					state = 1;
					showAlert((byte) 49, 
							com.baidu.input.pub.ResourceStrings.infoTexts[58], 0, R.string.ok);
				}
			}
			extraInfo = null;
			break;
		case 24:
			finish();
			String url = AppState.dataDir + com.baidu.input.pub.ResourceStrings.mainLabels[13];
			ActivityLauncher.launchTarget(this, (byte) 8, 
					url);
			break;
		case 22:
			state = 1;
			showAlert((byte) 52, message, 0,
					R.string.ok);
			break;
		}
	}

	@Override
	public final void toUI(int taskId, String[] result) {
		// do/while(false) lets each case break out to the shared post at the end; a null or empty
		// result skips all cases with state 1.
		do {
			if (result == null || result.length == 0) {
				message = getString(R.string.network_fail_link_failed);
				state = 1;
				break;
			}
			switch (taskId) {
			case 31:
				if (result[0].equals("true")) {
					task = new SkinUpload(this, innerVersion,
							serverGuid, recentlyUpdated);
					task.start2();
				} else {
					// Once a new request starts here, state stays 11 or 21, which run() has no
					// case for, so the post at the end changes nothing on screen.
					if (autoUpdate) {
						if (state == 21) {
							task = new WordListRequest(this,
									(byte) 5, 0, 0);
							task.start2();
						} else {
							task = new WordListRequest(this,
									(byte) 3, 0, 0);
							task.start2();
						}
					} else {
						// Without autoUpdate, a reply that is not "true" needs at least two
						// elements, since result[1] becomes errorText.
						state = 29;
						errorText = result[1];
					}
				}
				break;
			case 32:
				if (autoUpdate) {
					if (state == 21) {
						task = new WordListRequest(this,
								(byte) 5, 0, 0);
						task.start2();
					} else {
						task = new WordListRequest(this,
								(byte) 3, 0, 0);
						task.start2();
					}
				} else {
					state = 28;
				}
				break;
			case 3:
				String hasNewVersion = result[0];
				// A newer version leads to state 13, whose run() starts the server config task;
				// result[2] is optional.
				if (hasNewVersion.equals("true")) {
					if (result.length > 2)
						extraInfo = result[2];
					else
						extraInfo = null;
					state = 13;
				} else {
					state = 12;
					message = result[1];
				}
				break;
			case 4:
				if (result[0].equals("true")) {
					state = 14;
				} else {
					message = result[1];
					state = 12;
				}
				break;
			case 5:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				// result[0] must parse as an int, or parseInt throws. A reply of fewer than five
				// elements fails, since result[4] becomes the download URL.
				if (result.length < 5) {
					state = 1;
					break;
				}
				int vin = Integer.parseInt(result[0]);
				// Example: a server version "120" against versionCode 110 goes to the download in
				// state 23; an equal or lower value shows infoTexts[58].
				if (vin > AppState.versionCode) {
					state = 23;
					message = com.baidu.input.pub.ResourceStrings.buildSummary(result, this);
					updateUrl = result[4];
				} else {
					state = 22;
					message = com.baidu.input.pub.ResourceStrings.infoTexts[58];
				}
				break;
			case 6:
				state = 24;
				break;
			case 40:
				if (progressShowing) {
					state = 25;
					if (result != null) {
						if (result[0] != null) {
							// result[0] is the value for the 0–100 bar; a non-numeric string
							// throws from Integer.valueOf.
							progress = Integer.valueOf(result[0]);
							progressChanged = true;
						}
					}
				} else
					return;
				break;
			default:
				break;
			}
		} while (false);
		if (handler != null) {
			// A run still queued would read the same latest state, so it is replaced.
			handler.removeCallbacks(this);
			handler.post(this);
		}
	}

	@Override
	public void toUI(int id, int percent) {
		// The id argument is ignored. A percent of 0 or below shows uiStrings[11] through state
		// 27, and anything above shows uiStrings[10] through state 26.
		if (percent <= 0)
			state = 27;
		else
			state = 26;

		if (handler != null)
			handler.post(this);
	}
}
