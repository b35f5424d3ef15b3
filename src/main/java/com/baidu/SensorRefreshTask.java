/*
 * Self-rescheduling refresh loop for the location engine. Each run collects signals and composes a
 * result, and on success snapshots the current signal data and delivers the result to every
 * listener. It then reposts itself on the engine's handler after refreshInterval. Once the engine
 * is stopped or paused, the loop ends, because nothing is reposted.
 */
package com.baidu;

class SensorRefreshTask implements Runnable {
    final LocationEngine engine;

    SensorRefreshTask(LocationEngine locationEngine) {
        this.engine = locationEngine;
    }

    @Override
    public void run() {
        if (!this.engine.stopped && !this.engine.paused) {
            // composeResult runs only when collectSignals returns true, and the reported snapshots
            // change only when both succeed.
            if (this.engine.collectSignals() && this.engine.composeResult()) {
                this.engine.reportedWifiData = this.engine.currentWifiData;
                this.engine.reportedCellData = this.engine.currentCellData;
                this.engine.reportedNetworkData = this.engine.currentNetworkData;
                this.engine.reportedLocation = this.engine.lastLocation;
                if (this.engine.listeners != null) {
                    for (int i = 0; i < this.engine.listeners.size(); i++) {
                        ((ResultListener) this.engine.listeners.get(i)).onResult(this.engine.result);
                    }
                    // lastResult is updated only when a listener list exists.
                    this.engine.lastResult = this.engine.result;
                }
            }
            // Reposting happens whether or not this run produced a result.
            this.engine.handler.postDelayed(this.engine.refreshTask, this.engine.refreshInterval);
        }
    }
}
