/*
 * Stand-in for the Facebook SDK 3.x (com.facebook): a sign-in service, which can't be reached
 * here. It signs in a local user whose id and token it makes itself; nothing goes over the network.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;
import java.util.UUID;

/** A session of the local user, kept in the app's preferences until its token is cleared. */
public class Session {
    private static final String PREFS = "com.facebook.Session";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private final SharedPreferences prefs;
    final String userId;
    private final String accessToken;

    private Session(SharedPreferences prefs) {
        this.prefs = prefs;
        this.userId = prefs.getString("user_id", null);
        this.accessToken = prefs.getString("access_token", null);
    }

    /** The session the login button opened and stored, or null. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
        return session.accessToken == null ? null : session;
    }

    /** Opens and stores a session with a new token for the local user, made once. */
    public static Session openLocalSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", String.valueOf(1000000000L + new Random().nextInt(Integer.MAX_VALUE)));
        prefs.edit().putString("user_id", userId).putString("access_token", UUID.randomUUID().toString()).commit();
        return new Session(prefs);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        prefs.edit().remove("access_token").commit();
    }
}
