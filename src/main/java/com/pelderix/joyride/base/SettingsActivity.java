/*
 * Settings screen that hosts the preference fragment built from the preferences XML and reacts to
 * preference changes while it exists. Toggling the permanent notification restarts the playback
 * service with the new setting, the listed toggles are logged, and the email opt-in is sent to the
 * user record. The change listener is registered in onCreate and removed in onDestroy.
 */
package com.pelderix.joyride.base;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import butterknife.InjectView;

import com.pelderix.android.BTActivity;
import com.pelderix.android.PreferenceListFragment;
import com.pelderix.joyride.App;
import com.pelderix.joyride.JoyrideService;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.widgets.NavBackBar;
import com.pelderix.joyride.utils.Util;

import java.util.HashMap;

public class SettingsActivity extends BTActivity implements PreferenceListFragment.OnPreferenceAttachedListener, SharedPreferences.OnSharedPreferenceChangeListener {
  @InjectView(R.id.back_bar) protected NavBackBar backBar;

  public static class MainPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);

    getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment settingsFragment = new MainPreferencesFragment();
    // replace swaps out any fragment already in settings_main, so a recreated activity ends with
    // one preferences fragment there.
    ft.replace(R.id.settings_main, settingsFragment);
    ft.commit();

    backBar.setTitle(getResources().getString(R.string.label_settings));
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    if("pref_permanent_notification".equals(key)) {
      final Intent intent = new Intent(this, JoyrideService.class);

      // The extra is sent as either true or false, so the service receives the new setting in both
      // directions; StartupActivity only ever sends true.
      if(sharedPreferences.getBoolean("pref_permanent_notification", false)) {
        intent.putExtra(JoyrideService.EXTRA_SHORTCUT_NOTIFICATION, true);
      } else {
        intent.putExtra(JoyrideService.EXTRA_SHORTCUT_NOTIFICATION, false);
      }
      startService(intent);
    }

    if("pref_open_via_aux".equals(key) || "pref_open_via_bluetooth".equals(key) ||
       "pref_intro_in_car".equals(key) || "pref_intro_outside_car".equals(key) ||
       "pref_permanent_notification".equals(key) || "pref_push_notification".equals(key) ||
       "pref_allow_gps_location".equals(key)
    ) {
      // The logged value reads the key with a default of true, so a removed key logs "true";
      // pref_permanent_notification reaches both this log and the service restart above.
      Util.log(Log.INFO, this.getClass(), "preference_changed", key, String.valueOf(sharedPreferences.getBoolean(key, true)));
    }
    if("pref_email_opt_in".equals(key)) {
      // With no stored value, the opt-in is reported as true; it is sent as the string "true" or
      // "false" under email_opt_in.
      boolean emailOptIn = getSharedPreferences().getBoolean("pref_email_opt_in", true);
      HashMap<String,String> customFields = new HashMap<>();
      customFields.put("email_opt_in", String.valueOf(emailOptIn));
      App.getInstance().getDataLayer().updateUser(customFields);
    }
  }
}
