/*
 * Stand-in for the Facebook SDK 3.x (com.facebook): a sign-in service, which can't be reached
 * here. It signs in a local user whose id and token it makes itself; nothing goes over the network.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

/** App activation goes to the log only. */
public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        Log.d("AppEventsLogger", "activateApp " + applicationId);
    }
}
