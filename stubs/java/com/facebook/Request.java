/*
 * Stand-in for the Facebook SDK 3.x (com.facebook): a sign-in service, which can't be reached
 * here. It signs in a local user whose id and token it makes itself; nothing goes over the network.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

/** A me-request hands its session's user to its callback on the main thread. */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public static void executeBatchAsync(Request... requests) {
        Handler main = new Handler(Looper.getMainLooper());
        for (final Request request : requests) {
            main.post(new Runnable() {
                @Override public void run() {
                    GraphUser user = request.session == null ? null : new GraphUser() {
                        @Override public String getId() {
                            return request.session.userId;
                        }
                    };
                    request.callback.onCompleted(user, new Response());
                }
            });
        }
    }
}
