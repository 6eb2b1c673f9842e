/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation is not
 * served. Trackers it makes send no hit anywhere: each hit is written to the log (tag "GAv4").
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A tracker for the property with this tracking code; null when there is no code.
     */
    public Tracker newTracker(String trackingId) {
        if (trackingId == null || trackingId.length() == 0) {
            return null;
        }
        return new Tracker(trackingId);
    }
}
