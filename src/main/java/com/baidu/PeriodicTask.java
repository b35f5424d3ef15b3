/*
 * Runnable that triggers one engine update, and only while the engine is neither stopped nor
 * paused; it does not reschedule itself.
 */
package com.baidu;

class PeriodicTask implements Runnable {
    final LocationEngine engine;

    PeriodicTask(LocationEngine locationEngine) {
        this.engine = locationEngine;
    }

    @Override
    public void run() {
        if (!this.engine.stopped && !this.engine.paused) {
            this.engine.update();
        }
    }
}
