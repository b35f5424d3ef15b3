/*
 * Callbacks for a MonitoredActivity's destroy, stop, start and pause events, each given the
 * activity concerned.
 */
package com.baidu.input.theme;

public interface MonitoredActivityListener {

	public void onActivityDestroyed(MonitoredActivity activity);

	public void onActivityStopped(MonitoredActivity activity);

	public void onActivityStarted(MonitoredActivity activity);

	public void onActivityPaused(MonitoredActivity activity);

}
