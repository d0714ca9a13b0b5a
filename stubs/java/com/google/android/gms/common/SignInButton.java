/*
 * Stand-in for Google Play Services' SignInButton (com.google.android.gms.common): part of a
 * sign-in service that isn't served here. A plain button with its word; the app sets the click
 * listener.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Sign in with Google");
    }
}
