/*
 * Implements each MonitoredActivityListener callback as an empty method, so a subclass overrides
 * only the callbacks it needs.
 */
package com.baidu.input.theme;

public class EmptyActivityListener implements MonitoredActivityListener {
	@Override
	public void onActivityDestroyed(MonitoredActivity activity) {
	}

	@Override
	public void onActivityPaused(MonitoredActivity activity) {
	}

	@Override
	public void onActivityStarted(MonitoredActivity activity) {
	}

	@Override
	public void onActivityStopped(MonitoredActivity activity) {
	}	
}
