/*
 * Forwards telephony cell-location changes to the shared location engine. Null locations are
 * ignored, and any exception the engine throws is printed rather than propagated to the telephony
 * callback.
 */
package com.baidu;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;

class CellLocationListener extends PhoneStateListener {
    final LocationEngine engine;

    public CellLocationListener(LocationEngine locationEngine) {
        this.engine = locationEngine;
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        if (location != null) {
            try {
                this.engine.updateCellLocation(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
