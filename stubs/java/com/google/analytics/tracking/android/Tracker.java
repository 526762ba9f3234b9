// Stand-in for Google Analytics v3 Tracker: send() only logs the hit, nothing leaves the device.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.d(TAG, "not sent (" + trackingId + "): " + params);
    }
}
