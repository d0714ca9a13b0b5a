/*
 * Base FrameLayout whose three constructors all fetch a LayoutInflater and pass it, with the
 * attributes, to the subclass's initializeView. It also has helpers for preferences, toasts and
 * dip/pixel conversion.
 */
package com.pelderix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

public abstract class BTView extends FrameLayout {
    public BTView(Context context) {
        super(context);
        initializeView(context, null);
    }
    
    public BTView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context, attrs);
    }
    
    public BTView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context, attrs);
    }
    
    private void initializeView(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initializeView(inflater, attrs);
    }
    
    /**
     * Runs inside the BTView constructor, before the subclass's field initializers, so values it
     * stores in fields that have initializers are overwritten afterwards.
     */
    protected abstract void initializeView(LayoutInflater inflater, AttributeSet attrs);
    
    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
    }
    
    protected void showToast(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }
    
    protected int dipToPx(int dip) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
        // Rounds up: at density 1.5, 3 dip gives 4.5 and returns 5.
        return (int)Math.ceil(px);
    }
    
    protected int pxToDip(int px) {
        float dip = px / getContext().getResources().getDisplayMetrics().density;
        // Also rounds up: at density 1.5, 5 px gives 3.33 and returns 4, so the two conversions
        // are not exact inverses.
        return (int)Math.ceil(dip);
    }
}
