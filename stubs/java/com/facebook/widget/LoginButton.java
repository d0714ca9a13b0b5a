/*
 * Stand-in for the Facebook SDK 3.x (com.facebook): a sign-in service, which can't be reached
 * here. It signs in a local user whose id and token it makes itself; nothing goes over the network.
 */
package com.facebook.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.List;

/**
 * A click opens a session for the local user, calls the status callback with OPENED, then hands
 * the user to the user-info callback. No activity is started and no error happens, so the
 * fragment, permissions, error listener and activity results are not used.
 */
public class LoginButton extends Button {

    public interface UserInfoChangedCallback {
        void onUserInfoFetched(GraphUser user);
    }

    public interface OnErrorListener {
        void onError(FacebookException error);
    }

    private Session.StatusCallback statusCallback;
    private UserInfoChangedCallback userInfoCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                logIn();
            }
        });
    }

    private void logIn() {
        Session session = Session.openLocalSession(getContext());
        if (statusCallback != null) {
            statusCallback.call(session, SessionState.OPENED, null);
        }
        Request.executeBatchAsync(Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override public void onCompleted(GraphUser user, Response response) {
                if (userInfoCallback != null) {
                    userInfoCallback.onUserInfoFetched(user);
                }
            }
        }));
    }

    public void setFragment(Fragment fragment) {
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        statusCallback = callback;
    }

    public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
        userInfoCallback = callback;
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    /** The click completes the sign-in by itself, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
