/*
 * Stand-in for Google Play Services analytics (com.google.android.gms.analytics): an analytics
 * service, which can't be reached here. Hits go to the log; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The tracker's configuration resource is not read: the hits only go to the log. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void dispatchLocalHits() {
        Log.d("GoogleAnalytics", "dispatchLocalHits");
    }
}
