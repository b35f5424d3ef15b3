package com.baidu;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects what the device tells about where it is (the access points of the last Wi-Fi scan, the
 * serving cell, a GPS or network fix) and composes it into one string for the location server:
 * "w:" bssid;bssid;... "|c:" mcc,mnc,lac,cid "|n:" operator,network type "|g:" lat,lng,accuracy,
 * satellites used. Parts the device does not give are left out. Wi-Fi scans and refreshes run on
 * handler timers while the engine is neither stopped nor paused; each refresh whose signals changed
 * is handed to the listeners (ResultListener).
 */
class LocationEngine {
    /** A GPS fix older than the loss of satellites is dropped this long after the loss. */
    private static final long FIX_TIMEOUT = 20000;
    /** At most this many access points, the strongest, go into a result. */
    private static final int MAX_WIFI = 10;

    boolean stopped;
    boolean paused;
    WifiManager wifiManager;
    TelephonyManager telephonyManager;
    LocationManager locationManager;
    Handler handler;
    Runnable wifiScanTask;
    Runnable refreshTask;
    long wifiScanInterval;
    long refreshInterval;
    Location lastLocation;
    Location reportedLocation;
    GpsStatus gpsStatus;
    int satelliteCount;
    long fixLostTime;
    String currentWifiData;
    String currentCellData;
    String currentNetworkData;
    String reportedWifiData;
    String reportedCellData;
    String reportedNetworkData;
    List listeners;
    String result;
    String lastResult;
    private CellLocationListener cellListener;
    private GpsStatusListener gpsListener;
    private LocationUpdateListener updateListener;

    LocationEngine(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();
        wifiScanInterval = 30000;
        refreshInterval = 5000;
        listeners = new ArrayList();
        stopped = true;
    }

    /**
     * Starts listening to the cell, GPS status and the fixes of the given location provider (both
     * GPS and network when it is null or unknown), then starts the timers unless paused.
     */
    void start(String provider) {
        if (!stopped) {
            return;
        }
        stopped = false;
        if (telephonyManager != null) {
            try {
                cellListener = new CellLocationListener(this);
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
            } catch (Exception e) {
                cellListener = null;
            }
        }
        if (locationManager != null) {
            updateListener = new LocationUpdateListener(this);
            try {
                gpsListener = new GpsStatusListener(this);
                locationManager.addGpsStatusListener(gpsListener);
            } catch (Exception e) {
                gpsListener = null;
            }
            boolean known = LocationManager.GPS_PROVIDER.equals(provider)
                    || LocationManager.NETWORK_PROVIDER.equals(provider);
            if (!known || LocationManager.GPS_PROVIDER.equals(provider)) {
                requestUpdates(LocationManager.GPS_PROVIDER);
            }
            if (!known || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                requestUpdates(LocationManager.NETWORK_PROVIDER);
            }
        }
        wifiScanTask = new WifiScanTask(this);
        refreshTask = new SensorRefreshTask(this);
        if (!paused) {
            update();
        }
    }

    private void requestUpdates(String provider) {
        try {
            locationManager.requestLocationUpdates(provider, 1000, 0, updateListener);
        } catch (Exception e) {
        }
    }

    /** Restarts the Wi-Fi scan at once and the next refresh after one interval. */
    void update() {
        if (wifiScanTask != null) {
            handler.removeCallbacks(wifiScanTask);
            handler.post(wifiScanTask);
        }
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, refreshInterval);
    }

    void stop() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        if (cellListener != null) {
            try {
                telephonyManager.listen(cellListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
            }
            cellListener = null;
        }
        if (locationManager != null) {
            try {
                if (gpsListener != null) {
                    locationManager.removeGpsStatusListener(gpsListener);
                }
            } catch (Exception e) {
            }
            try {
                if (updateListener != null) {
                    locationManager.removeUpdates(updateListener);
                }
            } catch (Exception e) {
            }
        }
        gpsListener = null;
        updateListener = null;
    }

    boolean isActive() {
        return !stopped && !paused;
    }

    void updateCellLocation(CellLocation location) {
        String cell = null;
        if (location instanceof GsmCellLocation) {
            GsmCellLocation gsm = (GsmCellLocation) location;
            if (gsm.getCid() >= 0 && gsm.getLac() >= 0) {
                String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
                String mcc = "";
                String mnc = "";
                if (operator != null && operator.length() > 3) {
                    mcc = operator.substring(0, 3);
                    mnc = operator.substring(3);
                }
                cell = mcc + ',' + mnc + ',' + gsm.getLac() + ',' + gsm.getCid();
            }
        } else if (location instanceof CdmaCellLocation) {
            CdmaCellLocation cdma = (CdmaCellLocation) location;
            if (cdma.getBaseStationId() >= 0) {
                cell = "cdma," + cdma.getSystemId() + ',' + cdma.getNetworkId() + ',' + cdma.getBaseStationId();
            }
        }
        currentCellData = cell;
    }

    /** Reads the signals now; true when there is anything to locate by. */
    boolean collectSignals() {
        currentWifiData = null;
        try {
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                List<ScanResult> scans = wifiManager.getScanResults();
                if (scans != null && scans.size() > 0) {
                    ScanResult[] sorted = scans.toArray(new ScanResult[scans.size()]);
                    Arrays.sort(sorted, (a, b) -> b.level - a.level);
                    int count = Math.min(sorted.length, MAX_WIFI);
                    String[] ids = new String[count];
                    for (int i = 0; i < count; i++) {
                        ids[i] = sorted[i].BSSID;
                    }
                    // Sorted by name, so a change of strength alone does not change the data.
                    Arrays.sort(ids);
                    StringBuilder wifi = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        if (i > 0) {
                            wifi.append(';');
                        }
                        wifi.append(ids[i]);
                    }
                    currentWifiData = wifi.toString();
                }
            }
        } catch (Exception e) {
        }
        if (currentCellData == null && telephonyManager != null) {
            try {
                CellLocation cell = telephonyManager.getCellLocation();
                if (cell != null) {
                    updateCellLocation(cell);
                }
            } catch (Exception e) {
            }
        }
        currentNetworkData = null;
        if (telephonyManager != null) {
            try {
                String operator = telephonyManager.getNetworkOperator();
                if (operator != null && operator.length() > 0) {
                    currentNetworkData = operator + ',' + telephonyManager.getNetworkType();
                }
            } catch (Exception e) {
            }
        }
        if (lastLocation != null && fixLostTime > 0 && satelliteCount < 3
                && LocationManager.GPS_PROVIDER.equals(lastLocation.getProvider())
                && lastLocation.getTime() < fixLostTime
                && System.currentTimeMillis() - fixLostTime > FIX_TIMEOUT) {
            lastLocation = null;
        }
        if (lastLocation == null && locationManager != null) {
            lastLocation = lastKnown(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                lastLocation = lastKnown(LocationManager.NETWORK_PROVIDER);
            }
        }
        return currentWifiData != null || currentCellData != null || lastLocation != null;
    }

    private Location lastKnown(String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (Exception e) {
            return null;
        }
    }

    /** Composes result from the current signals; true when they differ from the reported ones. */
    boolean composeResult() {
        StringBuilder text = new StringBuilder();
        if (currentWifiData != null) {
            text.append("w:").append(currentWifiData);
        }
        if (currentCellData != null) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append("c:").append(currentCellData);
        }
        if (currentNetworkData != null) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append("n:").append(currentNetworkData);
        }
        if (lastLocation != null) {
            if (text.length() > 0) {
                text.append('|');
            }
            text.append("g:").append(lastLocation.getLatitude()).append(',').append(lastLocation.getLongitude())
                    .append(',').append(lastLocation.getAccuracy()).append(',').append(satelliteCount);
        }
        if (text.length() == 0) {
            result = null;
            return false;
        }
        result = text.toString();
        return !same(currentWifiData, reportedWifiData) || !same(currentCellData, reportedCellData)
                || !same(currentNetworkData, reportedNetworkData) || lastLocation != reportedLocation;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The composed signals for a request now, or null when the device gives none. */
    String fetchAddress() {
        if (collectSignals()) {
            composeResult();
            return result;
        }
        return null;
    }
}
