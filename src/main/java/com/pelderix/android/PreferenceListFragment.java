package com.pelderix.android;

import android.app.ListFragment;
import android.preference.PreferenceScreen;

/**
 * A list fragment of preferences. Only its listener is used: SettingsActivity implements it.
 */
public class PreferenceListFragment extends ListFragment {

    public interface OnPreferenceAttachedListener {
        void onPreferenceAttached(PreferenceScreen root, int xmlId);
    }
}
