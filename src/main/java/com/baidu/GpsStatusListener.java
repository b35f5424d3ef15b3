/*
 * Keeps the location engine's satellite bookkeeping current from GPS status events. A
 * GPS_EVENT_STOPPED event clears the engine's last location. A satellite-status event refreshes
 * the engine's reusable GpsStatus, counts the satellites used in the fix and records when that
 * count falls below three. Nothing happens while the engine has no LocationManager.
 */
package com.baidu;

import android.location.GpsSatellite;
import android.location.GpsStatus;

class GpsStatusListener implements GpsStatus.Listener {
    final LocationEngine engine;

    GpsStatusListener(LocationEngine locationEngine) {
        this.engine = locationEngine;
    }

    @Override
    public void onGpsStatusChanged(int nEventId) {
        if (this.engine.locationManager != null) {
            switch (nEventId) {
                // 2 is GpsStatus.GPS_EVENT_STOPPED and 4 is GPS_EVENT_SATELLITE_STATUS; other
                // events are ignored.
                case 2:
                    this.engine.lastLocation = null;
                    break;
                case 4:
                    // The first event allocates the status object; later events pass it back so
                    // getGpsStatus refills it instead of creating a new one.
                    if (this.engine.gpsStatus == null) {
                        this.engine.gpsStatus = this.engine.locationManager.getGpsStatus(null);
                    } else {
                        this.engine.locationManager.getGpsStatus(this.engine.gpsStatus);
                    }
                    int satelliteCount = 0;
                    for (GpsSatellite s : this.engine.gpsStatus.getSatellites()) {
                        if (s.usedInFix()) {
                            satelliteCount++;
                        }
                    }
                    // fixLostTime is stamped only on the transition from three or more satellites
                    // to fewer, for example from 4 to 2 but not from 2 to 1.
                    if (satelliteCount < 3 && this.engine.satelliteCount >= 3) {
                        this.engine.fixLostTime = System.currentTimeMillis();
                    }
                    this.engine.satelliteCount = satelliteCount;
                    break;
            }
        }
    }
}
