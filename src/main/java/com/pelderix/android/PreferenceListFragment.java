package com.pelderix.android;

import android.preference.PreferenceScreen;

/**
 * Holds the listener for preferences attached to a screen; SettingsActivity implements it.
 */
public class PreferenceListFragment {

    public interface OnPreferenceAttachedListener {
        void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }
}
