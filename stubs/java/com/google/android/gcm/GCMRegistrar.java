/*
 * Stand-in for the GCM client library (com.google.android.gcm): a push service, which can't be
 * reached here. Registration makes a local id and delivers it to the app the way GCM does; no
 * messages arrive unless something broadcasts the RECEIVE intent.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /** The kept registration id, or "" until registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    /** Makes and keeps a registration id and broadcasts it to the app's GCMBroadcastReceiver. */
    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        prefs(context).edit().putString("registration_id", registrationId).commit();
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("registration_id", registrationId);
        context.sendBroadcast(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
