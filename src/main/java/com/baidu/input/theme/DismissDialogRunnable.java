/*
 * Unregisters the holder from its activity's lifecycle callbacks, then dismisses the progress
 * dialog only while it still has a window.
 */
package com.baidu.input.theme;

class DismissDialogRunnable implements Runnable {
	final BackgroundTask holder;
	
	DismissDialogRunnable(BackgroundTask h) {
		holder = h;
	}
	
	@Override
	public void run() {
		holder.activity.removeLifeCycleListener(holder);
		if (holder.progressDialog.getWindow() != null) holder.progressDialog.dismiss();
	}
}
