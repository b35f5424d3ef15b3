/*
 * Asks whether to send a crash log passed in the "crashlog" extra, which ImeApplication supplies.
 * With a network, send and cancel buttons are offered; without one, a single button just closes
 * the activity. Sending initializes app state, then starts CrashReportTask. onDestroy ends the
 * process unless a report was started.
 */
package com.baidu.padinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.baidu.CrashReportTask;
import com.baidu.NetworkTask;
import com.baidu.input.pub.AppState;
import com.baidu.input.pub.DeviceInfo;
import com.baidu.input.pub.FileUtil;
import com.baidu.input.pub.ResourceStrings;

public final class FCReportActivity extends Activity implements
		DialogInterface.OnClickListener {
	/**
	 * When true, onDestroy lets the process live on, so the report can finish in the background.
	 */
	private boolean reportSent;
	private String crashLog;

	@Override
	public final void onClick(DialogInterface dialog, int code) {
		if (code == DialogInterface.BUTTON_POSITIVE) {
			DeviceInfo.initProxy(this);
			// Network is checked again after initProxy, because it may have changed since the
			// prompt appeared.
			if (AppState.networkType > 0) {
				ResourceStrings.loadStrings(this, false, false);
				DeviceInfo.initDirectories(this);
				DeviceInfo.initDisplay(getResources());
				DeviceInfo.initAppInfo(this);
				AppState.initEngine(this);
				DeviceInfo.buildUserAgent(this);
				DeviceInfo.detectAppType(this);
				reportSent = true;
				
				NetworkTask.initContext(this);
				(new CrashReportTask(crashLog)).start2();
			}
		}
		finish();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reportSent = false;
		crashLog = getIntent().getStringExtra("crashlog");
		// With no log or an empty log, the activity finishes at once.
		if (crashLog != null && crashLog.length() != 0) {
			DeviceInfo.initProxy(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131165191);
			if (AppState.networkType > 0) {
				builder.setMessage(2131165280);
				builder.setPositiveButton(2131165194, this);
				builder.setNegativeButton(2131165196, this);
			} else {
				builder.setMessage(2131165279);
				builder.setNeutralButton(2131165195, this);
			}
			builder.show();
		} else
			finish();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if (!reportSent)
			System.exit(0);
	}

	@Override
	protected final void onStop() {
		super.onStop();
		// Going to the background counts as declining: the activity finishes, and without a sent
		// report that ends the process.
		if (!isFinishing())
			finish();
	}
}
