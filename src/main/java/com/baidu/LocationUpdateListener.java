/*
 * Mirrors location-provider callbacks into the engine's lastLocation field. A non-null new fix
 * replaces it, and it is cleared when the provider is disabled or reports it is out of service.
 */
package com.baidu;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class LocationUpdateListener implements LocationListener {
    final LocationEngine engine;

    LocationUpdateListener(LocationEngine locationEngine) {
        this.engine = locationEngine;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.engine.lastLocation = location;
        }
    }

    @Override
    public void onProviderDisabled(String str) {
        this.engine.lastLocation = null;
    }

    @Override
    public void onProviderEnabled(String str) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status 0 is LocationProvider.OUT_OF_SERVICE; a temporarily unavailable or available
        // status keeps the last fix.
        switch (status) {
            case 0:
                this.engine.lastLocation = null;
                break;
        }
    }
}
