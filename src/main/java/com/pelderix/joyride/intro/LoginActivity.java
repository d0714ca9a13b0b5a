/*
 * Entry screen of the intro flow. It either shows an account fragment, shows a show-picker
 * fragment, or goes straight to MainActivity. onCreate asks DialogUtil whether to prompt: if so,
 * it clears auth and shows the account fragment, which reports back through onUserLogin; if not,
 * it passes the stored user to onUserLogin directly. A user below INTRO_MIN_SHOW_COUNT shows gets
 * the picker, whose CALLBACK_PICKER ends the intro with autoplay on. Any other user ends it at
 * once with autoplay off. introCompleted forwards this activity's extras to MainActivity and then
 * finishes.
 */
package com.pelderix.joyride.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.pelderix.android.BTActivity;
import com.pelderix.android.BTApplication;
import com.pelderix.android.BTFragment;
import com.pelderix.joyride.App;
import com.pelderix.joyride.Constants;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.User;
import com.pelderix.joyride.intro.fragments.LoginAccountFragment;
import com.pelderix.joyride.intro.fragments.LoginPickerFragment;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.AuthUtil;
import com.pelderix.joyride.utils.DialogUtil;
import com.facebook.AppEventsLogger;

public class LoginActivity extends BTActivity implements BTApplication.OnLoginListener<User> {

  /**
   * Extra key for a via value. This class never reads it, but introCompleted copies all incoming
   * extras, so it still reaches MainActivity when set.
   */
  public static final String EXTRA_VIA = "extra_login_via";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Android requires window features to be requested before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_login);
    setActivityType(ActivityType.TEMPORARY);

    if (DialogUtil.shouldPromptForLogin()) {
      showAccountFragment();
    } else {
      User user = App.getInstance().getDataLayer().getUser();
      onUserLogin(user);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_id));
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public void onUserLogin(User user) {
    // For example, with a threshold of 3, a user with 2 shows is sent to the picker and a user
    // with 3 goes straight to the main screen.
    if (user.getShowCount() < Constants.INTRO_MIN_SHOW_COUNT) {
      showPickerFragment();
    } else {
      introCompleted(false);
    }
  }

  @Override
  protected void onFragmentCallback(BTFragment fragment, int code, Bundle data) {
    // Only CALLBACK_PICKER finishes the intro, and it does so with autoplay on. Every other code is
    // ignored.
    if (code == LoginPickerFragment.CALLBACK_PICKER) {
      introCompleted(true);
    }
  }

  private void introCompleted(boolean autoPlay) {
    Intent mainIntent = new Intent(this, MainActivity.class);
    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
    // Copies every extra from the launching intent. EXTRA_PLAY_FEED is put afterwards, so it
    // overrides any incoming value under that key.
    mainIntent.putExtras(getIntent());
    mainIntent.putExtra(MainActivity.EXTRA_PLAY_FEED, autoPlay);
    startActivity(mainIntent);
    // Finishing removes this screen, so back from MainActivity does not return to login.
    finish();
  }

  protected void showAccountFragment() {
    // Clears any stored auth so the account fragment starts from a logged-out state.
    AuthUtil.resetAllAuth();
    LoginAccountFragment loginFragment = new LoginAccountFragment();
    loginFragment.setOnLoginListener(this);
    showNextFragment(loginFragment, false);
  }

  protected void showPickerFragment() {
    LoginPickerFragment pickerFragment = new LoginPickerFragment();
    showNextFragment(pickerFragment, false);
  }

  protected void showNextFragment(BTFragment fragment, boolean backEnabled) {
    // Skips the transaction once the activity is finishing, for example after introCompleted has
    // already run.
    if(!isFinishing()) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      if (backEnabled) {
        // Both callers here pass false, so these fragments replace one another without back-stack
        // entries.
        transaction.addToBackStack("search");
      }
      transaction.replace(R.id.login_content, fragment);
      // Commits even after state has been saved; the change may then be lost if the activity is
      // restored.
      transaction.commitAllowingStateLoss();
    }
  }
}
