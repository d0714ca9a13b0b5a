/*
 * Shows a prompt asking the user to rate the app, records each showing, and acts on the answer.
 * Every resume raises a stored display count and stores the time, and every stop sends the email
 * opt-in choice while its checkbox is visible. Rate opens the store listing and then starts
 * JoyrideService with the review-help extra, while dislike stores a flag that turns the prompt
 * off. Rate, dislike and close all finish the activity, so the opt-in is sent on the way out.
 */
package com.pelderix.joyride.intro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTActivity;
import com.pelderix.joyride.App;
import com.pelderix.joyride.JoyrideService;
import com.pelderix.joyride.R;
import com.pelderix.joyride.utils.Util;

import java.util.HashMap;

public class ReviewPromptActivity extends BTActivity {

  @InjectView(R.id.review_updates) protected CheckBox updatesBox;

  @Override protected void onCreate(Bundle savedInstanceBundle) {
    super.onCreate(savedInstanceBundle);
    setContentView(R.layout.activity_review_prompt);

    // setStatusBarColor exists only from API 21 (Lollipop), so older versions keep their default
    // status bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Runs on each resume, so returning from another screen counts as another showing: a stored 2
    // becomes 3.
    int count = getSharedPreferences()
            .getInt("pref_review_prompt_count", 0) + 1;
    getSharedPreferences().edit()
            .putInt("pref_review_prompt_count", count)
            .putLong("pref_review_prompt_at", System.currentTimeMillis())
            .apply();
    Util.log(Log.INFO, getClass(), "review_prompt_shown", "count", String.valueOf(count));
  }

  @Override protected void onStop() {
    if (updatesBox.getVisibility() == View.VISIBLE) {
      HashMap<String,String> update = new HashMap<String, String>();
      // updateUser takes string values, so the checkbox state goes as "true" or "false".
      update.put("email_opt_in", String.valueOf(updatesBox.isChecked()));
      App.getInstance().getDataLayer().updateUser(update);
    }
    super.onStop();
  }

  @OnClick(R.id.review_close) public void onClose() {
    finish();
  }

  @OnClick(R.id.review_yes) public void onRate() {
    try {
      // The finally block runs even if the web fallback also finds no activity, so the service
      // start and finish happen before that exception leaves the method.
      try {
        // try native market intent on Android
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.pelderix.joyride")));
      } catch (ActivityNotFoundException anfe) {
        // try Play store web, on Android
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.pelderix.joyride")));
      }
    } finally {
      Util.log(Log.INFO, getClass(), "review_prompt_yes");
      Intent intent = new Intent(this, JoyrideService.class);
      intent.putExtra(JoyrideService.EXTRA_REVIEW_HELP, true);
      startService(intent);
      finish();
    }
  }

  @OnClick(R.id.review_no) public void onDislike() {
    Util.log(Log.INFO, getClass(), "review_prompt_no");
    getSharedPreferences().edit()
            .putBoolean("pref_review_prompt", false)
            .apply();
    finish();
  }
}
