/*
 * Stand-in for Google Play Services analytics (com.google.android.gms.analytics): an analytics
 * service, which can't be reached here. Hits go to the log; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("GoogleAnalytics", "screen " + screenName + " " + hit);
    }
}
