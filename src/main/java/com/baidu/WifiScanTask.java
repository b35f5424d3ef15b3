/*
 * Self-rescheduling Wi-Fi scan loop for the location engine. Each run starts a scan when Wi-Fi is
 * enabled and reposts itself after wifiScanInterval, and it ends once the engine is stopped or
 * paused.
 */
package com.baidu;

class WifiScanTask implements Runnable {
    final LocationEngine engine;

    WifiScanTask(LocationEngine locationEngine) {
        this.engine = locationEngine;
    }

    @Override
    public void run() {
        if (!this.engine.stopped && !this.engine.paused) {
            try {
                if (this.engine.wifiManager.isWifiEnabled()) {
                    this.engine.wifiManager.startScan();
                }
                // The task reposts even when Wi-Fi is off, so scanning resumes on a later run once
                // Wi-Fi is turned on.
                this.engine.handler.postDelayed(this.engine.wifiScanTask, this.engine.wifiScanInterval);
            } catch (Exception e) {
                e.printStackTrace();
                // After an exception the engine's task reference is cleared and nothing is
                // reposted, which ends the loop.
                this.engine.wifiScanTask = null;
            }
        }
    }
}
