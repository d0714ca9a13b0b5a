/*
 * Launches the app: on start it registers for auth events and media-button input, works out how
 * the app was opened, starts the playback and sync services, and asks the app to authenticate with
 * that origin and any one-time credit attached. When an AuthSuccessEvent arrives on the main
 * thread, it records startup stats, syncs listens and hands off to the login screen or
 * MainActivity, then finishes itself. The startup intent's extras travel on to MainActivity, so
 * onStart edits them before that handoff.
 */
package com.pelderix.joyride;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;

import com.pelderix.android.BTActivity;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.events.AuthSuccessEvent;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.sync.SyncService;
import com.pelderix.joyride.utils.DialogUtil;
import com.pelderix.joyride.utils.Util;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BTActivity {
  public static final String ACTION_PUSH_PLAY = "com.pelderix.joyride.action.PUSH_PLAY";
  public static final String ACTION_PUSH_OPEN = "com.pelderix.joyride.action.PUSH_OPEN";

  public static final String EXTRA_AUTO_PLAY = "extra_auto_play";
  public static final String EXTRA_OPENED_VIA = "extra_opened_via";

  private String via;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_startup);
    setActivityType(ActivityType.TEMPORARY);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Registered before remoteAuth is called at the end of this method, so a success event posted
    // in reply reaches onEventMainThread; onStop unregisters it.
    EventBus.getDefault().register(this);

    ComponentName headsetComponent = new ComponentName(getPackageName(), JoyrideReceiver.class.getName());
    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    audioManager.registerMediaButtonEventReceiver(headsetComponent);

    HashMap<String,String> remoteAuthExtras = new HashMap<>();

    String action = getIntent().getAction();
    via = getIntent().getStringExtra(EXTRA_OPENED_VIA);
    if(via == null && Intent.ACTION_MAIN.equals(action)) {
      via = "main";
    }
    // Writing via back into the intent makes it part of the extras MainActivity receives through
    // putExtras in startNextActivity.
    if (via != null) {
      getIntent().putExtra(EXTRA_OPENED_VIA, via);
      remoteAuthExtras.put("opened_via", via);
    }

    Intent intent = new Intent(this, JoyrideService.class);

    if(getIntent().hasExtra(EXTRA_AUTO_PLAY)) {
      intent.putExtra(EXTRA_AUTO_PLAY, getIntent().getBooleanExtra(EXTRA_AUTO_PLAY, false));
      // A missing media id falls back to 0, both here and in the stored-track check below.
      intent.putExtra(JoyrideService.EXTRA_MEDIA_ID, getIntent().getIntExtra(JoyrideService.EXTRA_MEDIA_ID, 0));
      // With neither that track nor the feed stored, the service plays nothing: MainActivity
      // fetches the feed and plays it
      DataLayer dataLayer = App.getInstance().getDataLayer();
      if(getIntent().getBooleanExtra(EXTRA_AUTO_PLAY, false) && dataLayer.getPlaylist(-1) == null
          && dataLayer.getTrack(getIntent().getIntExtra(JoyrideService.EXTRA_MEDIA_ID, 0)) == null) {
        getIntent().putExtra(MainActivity.EXTRA_PLAY_FEED, true);
      }
      // Removed after being copied to the service intent, so the auto-play request is not
      // forwarded to MainActivity with the other extras.
      getIntent().removeExtra(EXTRA_AUTO_PLAY);
    }
    if(getSharedPreferences().getBoolean("pref_permanent_notification", false)) {
      intent.putExtra(JoyrideService.EXTRA_SHORTCUT_NOTIFICATION, true);
    }

    startService(intent);

    Intent syncIntent = new Intent(this, SyncService.class);
    startService(syncIntent);

    // The credit lookup runs before remoteAuth so that any value it finds is sent in the same
    // extras map.
    setSkyviCredit(remoteAuthExtras);
    App.getInstance().remoteAuth(remoteAuthExtras);
  }

  @Override
  protected void onStop() {
    super.onStop();

    EventBus.getDefault().unregister(this);
  }

  /**
   * startNextActivity finishes this activity, so a successful auth ends startup here.
   */
  public void onEventMainThread(AuthSuccessEvent event) {
    updateStartupStats();
    App.getInstance().getDataLayer().syncListens();
    startNextActivity();
  }

  /**
   * Reads identity.json only until the key is found: its value then goes into authExtras and
   * skyvi_credit_used is stored, so later starts skip the file. A missing file, a read error or
   * bad JSON adds nothing and leaves the flag unset, so the next start tries again.
   */
  protected void setSkyviCredit(HashMap<String,String> authExtras) {
    if(!getSharedPreferences().getBoolean("skyvi_credit_used", false)) {
      try {
        File identityFile = Util.getPermanentExternalFile("Data", "BlueTornado", "identity.json");
        if(identityFile.exists()) {
          String identityJSONStr = FileUtils.readFileToString(identityFile);
          JSONObject identity = new JSONObject(identityJSONStr);
          if(identity.has("Skyvi")) {
            authExtras.put("skyvi_credit", identity.optString("Skyvi"));
            // commit writes synchronously, so the flag is saved before remoteAuth sends the
            // extras.
            getSharedPreferences().edit().putBoolean("skyvi_credit_used", true).commit();
          }
        }
      } catch (IOException | JSONException e) { }
    }
  }

  protected void startNextActivity() {
    // Both branches end in finish(), so this temporary activity does not stay behind the next
    // screen.
    if(DialogUtil.shouldPromptForIntro()) {
      DialogUtil.showLoginScreen(this);
    } else {
      Intent intent = new Intent(this, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
      // Copies every extra of the startup intent, including opened_via and any EXTRA_PLAY_FEED set
      // in onStart.
      intent.putExtras(getIntent());
      startActivity(intent);
    }
    finish();
  }

  protected void updateStartupStats() {
    final SharedPreferences.Editor editor = getSharedPreferences().edit();
    long lastStartupAt = getSharedPreferences().getLong("pref_last_startup_at", 0);
    // Replaces the stored time unless it is within 2 ms of now; with nothing stored, the default 0
    // is always older, so the first startup writes it.
    if(lastStartupAt < System.currentTimeMillis() - 2) {
      editor.putLong("pref_last_startup_at", System.currentTimeMillis());
    }
    // The count starts at 0 when absent, so the first successful startup stores 1; both writes
    // share one editor and are saved asynchronously by apply.
    editor.putInt("pref_startup_count", getSharedPreferences().getInt("pref_startup_count", 0) + 1);
    editor.apply();
  }
}
