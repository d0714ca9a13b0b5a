/*
 * Base fragment that binds annotated views with ButterKnife once its view exists and sends a
 * screen view named after the subclass on each start when the application has a tracker. It also
 * offers keyboard, toast and preference helpers. Results travel upward through callback to a
 * parent BTFragment and to the hosting BTActivity. onBackPressed lets a fragment consume the back
 * presses that BTActivity routes to visible fragments.
 */
package com.pelderix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.pelderix.joyride.App;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Main application fragment that should be the parent of all fragments implemented
 * within an application.
 */
public abstract class BTFragment extends Fragment {
    /**
     * Suggested codes for callback; nothing in the base classes interprets them.
     */
    public static final int CALLBACK_OK = 0;
    public static final int CALLBACK_CANCEL = -1;
    
    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds against the fragment's own view, since a fragment has no content view of its own
        // to search.
        ButterKnife.inject(this, view);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // Assumes an attached activity whose application is a BTApplication; otherwise
        // getActivity() is null or the cast throws.
        BTApplication application = (BTApplication)getActivity().getApplication();
        Tracker t = application.getTracker();
        if (t != null) {
            onTracker(t);
        }
    }
    
    protected void onTracker(Tracker t) {
        t.setScreenName(getClass().getSimpleName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    protected void onFragmentCallback(BTFragment fragment, int code, Bundle data) {
        // to be implemented by subclasses
    }

    public ToolTipManager getToolTipManager() {
        return App.getInstance().getToolTipManager();
    }

    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
    }

    protected boolean showKeyboard(View view) {
        boolean result = true;
        // Returns false without touching the keyboard when there is no view or it refuses focus;
        // unlike BTActivity it asks with SHOW_IMPLICIT instead of toggling.
        if (view == null || !view.requestFocus()) {
            result = false;
        } else {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        return result;
    }

    protected void hideKeyboard() {
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    protected void showToast(CharSequence message) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }
    
    protected void callback(int code, Bundle data) {
        // Skipped when not added; otherwise a parent BTFragment is told first and then the
        // BTActivity host, so both can receive the same call.
        if (isAdded()) {
            if (getParentFragment() != null && getParentFragment() instanceof BTFragment) {
                BTFragment fragment = (BTFragment)getParentFragment();
                fragment.onFragmentCallback(this, code, data);
            }
            if (getActivity() != null && getActivity() instanceof BTActivity) {
                BTActivity parent = (BTActivity)getActivity();
                parent.onFragmentCallback(this, code, data);
            }
        }
    }
    
    protected void callback(int code) {
        callback(code, null);
    }
    
    /**
     * Return true to consume the press; BTActivity then stops without popping any back stack.
     */
    public boolean onBackPressed() {
        return false;
    }
}
