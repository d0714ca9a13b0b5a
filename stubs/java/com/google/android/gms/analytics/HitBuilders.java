/*
 * Stand-in for Google Play Services analytics (com.google.android.gms.analytics): an analytics
 * service, which can't be reached here. Hits go to the log; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("hit", "screenview");
            return hit;
        }
    }
}
