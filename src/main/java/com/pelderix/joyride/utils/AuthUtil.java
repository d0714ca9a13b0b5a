/*
 * Logs the app into its backend through Facebook, Google or email, and tracks which of those
 * schemes is active. Facebook counts as active when a cached Facebook session exists, while Google
 * and email count as active through the auth_google and auth_email preference flags. Only the
 * Google and email login callbacks set those flags, and only after saveUser returns a user;
 * resetAllAuth clears them. Each login method builds a POST carrying the device key, sends it
 * through the app backend, and stores the response through the data layer. Facebook and Google
 * failures pass through getErrorHandler, which turns Volley errors into messages for the listener.
 */
package com.pelderix.joyride.utils;

import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.pelderix.data.Backend;
import com.pelderix.data.DataListener;
import com.pelderix.data.ErrorListener;
import com.pelderix.data.RequestBuilder;
import com.pelderix.joyride.App;
import com.pelderix.joyride.data.models.User;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * Class with useful methods related to various authentication schemes.
 */
public class AuthUtil {

    /**
     * Resets all auth backends.
     */
    public static void resetAllAuth() {
        // Closing the cached session and clearing its token is what makes hasFacebookAuth return
        // false afterwards, since no Facebook flag is kept in preferences.
        Session session = Session.openActiveSessionFromCache(App.getInstance());
        if (session != null) { session.closeAndClearTokenInformation(); }

        SharedPreferences prefs = App.getInstance().getSharedPreferences();
        // Each flag is written in its own synchronous commit, so both are stored before this
        // method returns.
        prefs.edit().putBoolean("auth_google", false).commit();
        prefs.edit().putBoolean("auth_email", false).commit();
    }

    /**
     * Are we logged into Facebook locally.
     *
     * @return {boolean}
     */
    public static boolean hasFacebookAuth() {
        Session session = Session.openActiveSessionFromCache(App.getInstance());
        if (session != null) {

            final SharedPreferences prefs = App.getInstance().getSharedPreferences();
            // A missing timestamp reads as 0, so the first call that finds a session always starts
            // a refresh.
            long timestamp = prefs.getLong("pref_facebook_update_at", 0L);

            // Refresh the backend login at most once a day.
            if (timestamp < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
                // The callback runs later, after this method has already returned true, so the
                // caller never waits for the Graph request.
                Request req = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // If we get a user back, relogin to the backend.
                        if (user != null && session.getAccessToken() != null) {
                            // Passing a null listener means the outcome of this background relogin
                            // is dropped, whether it succeeds or fails.
                            AuthUtil.loginViaFacebook(user.getId(), session.getAccessToken(), null);
                            // The timestamp is stored only when the Graph call returned a user and
                            // the session still has a token, so a failed call leaves it old and
                            // the next check tries again. It is written when the login is sent,
                            // not when the backend answers.
                            prefs.edit().putLong("pref_facebook_update_at", System.currentTimeMillis()).apply();
                        }
                    }
                });

                Request.executeBatchAsync(req);
            }
        }

        // The result depends only on a cached session existing, not on its token being valid or on
        // the refresh succeeding.
        return session != null;
    }

    /**
     * Are we logged into Google locally.
     *
     * @return {boolean}
     */
    public static boolean hasGoogleAuth() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences();
        // Set by loginViaGoogle and cleared by resetAllAuth; it reads as false when it was never
        // written.
        return prefs.getBoolean("auth_google", false);
    }

    /**
     * Are we logged into email locally.
     *
     * @return {boolean}
     */
    public static boolean hasEmailAuth() {
        SharedPreferences prefs = App.getInstance().getSharedPreferences();
        return prefs.getBoolean("auth_email", false);
    }

    /**
     * Logs in to the backend with a Facebook id and access token.
     */
    public static void loginViaFacebook(String fbid, String accessToken, final DataListener<User> listener) {
        final Backend backend = App.getInstance().getBackend();
        // With DefaultRetryPolicy(20000, 1, 1f), Volley waits 20 seconds, then retries once with
        // the timeout grown by its own size, to 40 seconds.
        RequestBuilder builder = backend.getRequestBuilder()
            .setPath("/auth/facebook.json", RequestBuilder.Method.POST)
            .setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f))
            .setParam("device_key", App.getInstance().getUniqueId())
            .setParam("fbid", fbid)
            .setParam("token", accessToken)
            .setErrorListener(AuthUtil.getErrorHandler("Unable to login via Facebook, please try again later.", listener))
            .setListener(new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // saveUser receives the raw response, and its result decides between success
                    // and failure below.
                    User user = App.getInstance().getDataLayer().saveUser(response);
                    // The listener hears success only when saveUser returns a user. A null user
                    // fails as a response that cannot be read.
                    if (user == null) {
                        // Because the error is a ParseError, getErrorHandler replaces the Facebook
                        // message given here with its own parse message.
                        AuthUtil.getErrorHandler("Unable to login via Facebook, please try again later.", listener).onErrorResponse(new ParseError());
                    } else if (listener != null) {
                        listener.onSuccess(user);
                    }
                }
            });

        backend.execute(builder);
    }

    /**
     * Logs in to the backend with a Google account email and auth token.
     */
    public static void loginViaGoogle(String email, String authToken, final DataListener<User> listener) {
        // Invalidating only drops the token from the AccountManager cache, so a later token
        // request fetches a fresh one. The same string is still sent to the backend below.
        AccountManager.get(App.getInstance()).invalidateAuthToken("com.google", authToken);

        final Backend backend = App.getInstance().getBackend();
        final SharedPreferences prefs = App.getInstance().getSharedPreferences();
        RequestBuilder builder = backend.getRequestBuilder()
            .setPath("/auth/google.json", RequestBuilder.Method.POST)
            .setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f))
            .setParam("device_key", App.getInstance().getUniqueId())
            .setParam("email", email)
            .setParam("token", authToken)
            .setErrorListener(AuthUtil.getErrorHandler("Unable to login via Google+, please try again later.", listener))
            .setListener(new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    User user = App.getInstance().getDataLayer().saveUser(response);
                    // The Google flag is set only when saveUser returned a user. A null user fails
                    // as a response that cannot be read.
                    if (user == null) {
                        AuthUtil.getErrorHandler("Unable to login via Google+, please try again later.", listener).onErrorResponse(new ParseError());
                    } else {
                        // The flag is written before the listener hears success, so hasGoogleAuth
                        // already returns true inside onSuccess.
                        prefs.edit().putBoolean("auth_google", true).commit();
                        if (listener != null) {
                            listener.onSuccess(user);
                        }
                    }
                }
            });

        backend.execute(builder);
    }
    
    /**
     * Logs in to the backend with email and password.
     */
    public static void loginViaEmail(String email, String password, String fullName, final DataListener<User> listener) {
        final Backend backend = App.getInstance().getBackend();
        final SharedPreferences prefs = App.getInstance().getSharedPreferences();
        // Unlike the other two logins, no retry policy is set here. Errors also reach the listener
        // as the raw Volley error, without the message mapping of getErrorHandler.
        RequestBuilder builder = backend.getRequestBuilder()
            .setPath("/auth/email.json", RequestBuilder.Method.POST)
            .setParam("device_key", App.getInstance().getUniqueId())
            .setParam("email", email)
            .setParam("password", password)
            .setParam("name", fullName)
            .setErrorListener(new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (listener != null) {
                        listener.onFailure(volleyError);
                    }
                }
            })
            .setListener(new com.android.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    User user = App.getInstance().getDataLayer().saveUser(response);
                    // A null user fails as a response that cannot be read, with no email flag.
                    if (user == null) {
                        if (listener != null) {
                            listener.onFailure(new ParseError());
                        }
                    } else {
                        // The email flag is set only for a saved user, so hasEmailAuth stays false
                        // after any failure.
                        prefs.edit().putBoolean("auth_email", true).commit();
                        if (listener != null) {
                            listener.onSuccess(user);
                        }
                    }
                }
            });

        backend.execute(builder);
    }

    /**
     * Creates an error handler.
     *
     * @return {ErrorListener}
     */
    public static com.android.volley.Response.ErrorListener getErrorHandler(final String defaultMessage, final ErrorListener listener) {
        // Each Volley error type checked below gets a fixed message, and any other error, such as
        // a server error, keeps defaultMessage. In Volley a NoConnectionError is a NetworkError,
        // so it takes the network message.
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String message = defaultMessage;
                if (volleyError instanceof NetworkError) {
                    message = "Network dropped. Please make sure you have wifi or cell signal.";
                } else if (volleyError instanceof ParseError) {
                    message = "Sorry, server returned gibberish. Please try again later.";
                } else if (volleyError instanceof TimeoutError) {
                    message = "Sorry, server is overloaded. Please try again later.";
                } else if (volleyError instanceof AuthFailureError) {
                    message = "Sorry, you don't have permission for this action.";
                }

                if (listener != null) {
                    // The original Volley error travels as the cause, so the listener can still
                    // read its type or network response. With a null listener the error is
                    // dropped.
                    listener.onFailure(new RuntimeException(message, volleyError));
                }
            }
        };
    }
}
