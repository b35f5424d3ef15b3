/*
 * Runs a wrapped task and then hands dismissTask to the given handler. The constructor registers
 * the object with the activity. As a result, the progress dialog hides when the activity stops and
 * shows again when it starts. On destroy, dismissTask runs at once.
 */
package com.baidu.input.theme;

import android.app.ProgressDialog;
import android.os.Handler;

class BackgroundTask extends EmptyActivityListener implements Runnable {
	final MonitoredActivity activity;
	final ProgressDialog progressDialog;
	private final Runnable task;
	private final Handler handler;

	public BackgroundTask(MonitoredActivity activity, Runnable task,
			ProgressDialog progressBar, Handler handler) {
		this.activity = activity;
		this.progressDialog = progressBar;
		this.task = task;
		this.activity.addLifeCycleListener(this);
		this.handler = handler;
	}

	@Override
	public void onActivityDestroyed(MonitoredActivity activity) {
		// Clean up right away and cancel the pending dismiss.
		dismissTask.run();
		// Drops a post still queued by run, so dismissTask does not run a second time.
		handler.removeCallbacks(dismissTask);
	}

	@Override
	public void onActivityStopped(MonitoredActivity activity) {
		progressDialog.hide();
	}

	@Override
	public void onActivityStarted(MonitoredActivity activity) {
		progressDialog.show();
	}

	@Override
	public void run() {
		try {
			task.run();
		} finally {
			// Posted from finally, so it is queued whether the task returns or throws.
			handler.post(dismissTask);
		}
	}

	private final Runnable dismissTask = new DismissDialogRunnable(this);
}
