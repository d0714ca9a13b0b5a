/*
 * Stand-in for the GCM client library (com.google.android.gcm): a push service, which can't be
 * reached here. The app declares this receiver for GCM's broadcasts, as the library asks.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands each REGISTRATION or RECEIVE broadcast to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
