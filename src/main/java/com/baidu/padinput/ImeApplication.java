/*
 * Installs itself as the default handler for uncaught exceptions. On a crash it writes the stack
 * trace into a string, starts FCReportActivity with it as the "crashlog" extra, and ends the
 * process. currentActivity is only stored and returned here.
 */
package com.baidu.padinput;

import android.app.Application;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ImeApplication extends Application implements
		Thread.UncaughtExceptionHandler {
	private String currentActivity;

	public final String getCurrentActivity() {
		return currentActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public final void setCurrentActivity(String current) {
		currentActivity = current;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ex.printStackTrace(printWriter);
		Intent crashLog = new Intent(ImeApplication.this,
				FCReportActivity.class);
		crashLog.putExtra("crashlog", stringWriter.toString());
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		crashLog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(crashLog);
		System.exit(0);
	}
}
