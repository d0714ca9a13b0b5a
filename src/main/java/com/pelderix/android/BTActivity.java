/*
 * Base activity that connects every subclass to shared app services. After setContentView it
 * injects annotated views with ButterKnife. Each lifecycle callback is forwarded to the
 * LifeCycleManager taken from App.getInstance() in onCreate, so onCreate must run before anything
 * that touches that manager. onStart sends a screen view named after the subclass when the
 * application supplies a tracker. Back presses go first to visible fragments and their child back
 * stacks, and startingChild records whether this activity launched another one since it last
 * resumed.
 */
package com.pelderix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.pelderix.joyride.App;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

/**
 * Main application activity that should be the parent of all activities for
 * satisfying the BTApplication requirements.
 */
@SuppressLint("Registered")
public class BTActivity extends FragmentActivity {
    /**
     * Only NORMAL changes behaviour here: onBackPressed calls onUserLeaveHint for it when the
     * activity's fragment back stack is empty.
     */
    public enum ActivityType {
        NORMAL, ALWAYS_ON, TEMPORARY
    }
    
    private LifeCycleManager lifeCycleManager;
    private ActivityType type = ActivityType.NORMAL;
    /**
     * Set true by startActivity and startActivityForResult and cleared in onResume, so it is true
     * only between launching another activity and coming back to the front.
     */
    private boolean startingChild = false;
    private Tracker tracker;
    
    protected void setActivityType(ActivityType t) {
        type = t;
    }
    
    public ActivityType getActivityType() {
        return type;
    }
    
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Injection must follow super.setContentView, since the annotated views exist only once
        // the content hierarchy is in place.
        ButterKnife.inject(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ButterKnife.inject(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ButterKnife.inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifeCycleManager = App.getInstance().getLifeCycleManager();
        // lifeCycleManager is assigned only here, and every later lifecycle call and isForeground
        // depend on it.
        lifeCycleManager.onCreate(this);
    }
    
    @Override
    protected void onStart() {
        onStart(true);
        
        // The application object must be a BTApplication or this cast throws ClassCastException; a
        // null tracker just skips the screen view.
        BTApplication application = (BTApplication)getApplication();
        Tracker t = application.getTracker();
        if (t != null) {
            onTracker(t);
        }
    }
    
    /**
     * Subclasses can pass false to keep the default window animation; with true the transition is
     * suppressed by passing 0, 0.
     */
    protected void onStart(boolean overridePendingTransition) {
        super.onStart();
        lifeCycleManager.onStart(this);
        // Hardware volume keys then adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (overridePendingTransition) {
            overridePendingTransition(0, 0);
        }
    }
    
    protected void onTracker(Tracker t) {
        t.setScreenName(getClass().getSimpleName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        startingChild = false;
        lifeCycleManager.onResume(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        lifeCycleManager.onUserLeaveHint(this);
    }
    
    @Override
    protected void onPause() {
        // On the way down the manager is told before super runs, the reverse of onCreate, onStart
        // and onResume.
        lifeCycleManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifeCycleManager.onStop(this);
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        lifeCycleManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> list = fragmentManager.getFragments();
        if (list != null) {
            // The first visible fragment that either consumes the press as a BTFragment or has a
            // child back stack to pop ends the handling; a BTFragment returning false still has
            // its child stack checked.
            for (Fragment frag : list) {
                if (frag != null && frag.isVisible()) {
                    if (frag instanceof BTFragment) {
                        BTFragment btFrag = (BTFragment)frag;
                        if (btFrag.onBackPressed()) {
                            return;
                        }
                    }
                    
                    FragmentManager childFm = frag.getChildFragmentManager();
                    if (childFm.getBackStackEntryCount() > 0) {
                        childFm.popBackStack();
                        return;
                    }
                }
            }
        }
        // With an empty activity back stack, super.onBackPressed normally finishes this activity,
        // so a NORMAL activity reports it as a user leave hint first.
        if (fragmentManager.getBackStackEntryCount() == 0 && type == ActivityType.NORMAL) {
            onUserLeaveHint();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        startingChild = true;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        startingChild = true;
        super.startActivityForResult(intent, requestCode, options);
    }
    
    public boolean isStartingChildActivity() {
        return startingChild;
    }
    
    public boolean isForeground() {
        return lifeCycleManager.isCurrent(this);
    }
    
    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
    
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Without this, getIntent would keep returning the intent that first created the activity.
        setIntent(newIntent);
    }
    
    
    protected void onFragmentCallback(BTFragment fragment, int code, Bundle data) {
        // to be implemented by subclasses
    }
    
    protected boolean showKeyboard(View view) {
        boolean result = false;
        if (view != null) {
            result = view.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is toggled whether or not focus was granted; the return value reports
            // only the requestFocus result.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        return result;
    }
    
    protected void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
    
    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
