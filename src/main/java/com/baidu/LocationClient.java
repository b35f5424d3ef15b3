package com.baidu;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device: its LocationEngine composes the device's signals, LocationUploader posts
 * them to the location server, and the server's reply (a JSON text with content.point.x/y) goes
 * to every ReceiveCallback; a failed post gives "InternetException" and unchanged or missing
 * signals give null. A request is made once after start; in Background mode every change of the
 * signals also tells the LocationListener2s, which may request again.
 */
public class LocationClient {
    /** Time for the first Wi-Fi scan and fix to come in before the first request. */
    private static final long FIRST_REQUEST_DELAY = 2000;

    /** True while an upload runs (LocationUploader). */
    boolean initialized;
    /** The signals last sent, and the server's reply to them. */
    String lastCity;
    String lastResult;
    String lastAddress;
    Handler updateTask;
    LocationEngine locationEngine;
    /** Results composed while the engine is active (at most 30), sent with the next request. */
    List pending;
    ScanMode requestMode;
    ArrayList listeners;
    private ArrayList callbacks;
    private String provider;
    private boolean started;

    public LocationClient(Context context) {
        updateTask = new NetHandler(this);
        locationEngine = new LocationEngine(context);
        locationEngine.listeners.add(new TextListener(this));
        pending = new ArrayList();
        requestMode = ScanMode.Foreground;
        listeners = new ArrayList();
        callbacks = new ArrayList();
    }

    /** The LocationManager provider whose fixes are used ("gps" or "network"; any other: both). */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /** The ScanMode of that name (case ignored); Foreground when none matches. */
    public void setLocationMode(String mode) {
        requestMode = ScanMode.Foreground;
        for (ScanMode m : ScanMode.values()) {
            if (m.name().equalsIgnoreCase(mode)) {
                requestMode = m;
            }
        }
    }

    /** The engine's scan and refresh timers stop; signals are still read on request. */
    public void pause() {
        locationEngine.paused = true;
    }

    public void resume() {
        locationEngine.paused = false;
        if (started) {
            updateTask.post(new PeriodicTask(locationEngine));
        }
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        locationEngine.start(provider);
        updateTask.postDelayed(new UpdateRunnable(this), FIRST_REQUEST_DELAY);
    }

    public void stop() {
        started = false;
        updateTask.removeCallbacksAndMessages(null);
        locationEngine.stop();
    }

    public void addListener(LocationListener2 listener) {
        listeners.add(listener);
    }

    public void removeListener() {
        listeners.clear();
    }

    public void addCallback(ReceiveCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallbacks() {
        callbacks.clear();
    }

    /** Sends the current signals to the server unless they are what was sent last. */
    public void requestLocation() {
        updateTask.post(new UpdateRunnable(this));
    }

    void notifyListeners(String result) {
        // A callback may remove the callbacks while it is told.
        Object[] all = callbacks.toArray();
        for (Object callback : all) {
            ((ReceiveCallback) callback).onReceive(result);
        }
    }

    /** Posts the signals addr, with the results cached since the last post as "up". */
    void runTask(String addr) {
        String upload = null;
        if (pending.size() > 0) {
            StringBuilder cached = new StringBuilder();
            for (int i = 0; i < pending.size(); i++) {
                if (i > 0) {
                    cached.append('\n');
                }
                cached.append(pending.get(i));
            }
            upload = cached.toString();
            pending.clear();
        }
        new LocationUploader(this, addr, upload).start();
    }
}
