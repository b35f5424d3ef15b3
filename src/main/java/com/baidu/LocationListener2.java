package com.baidu;

/**
 * Told by a LocationClient in Background mode that the device's signals changed, so a new
 * location may be requested.
 */
public interface LocationListener2 {
    void onLocationChanged();
}
