/*
 * Shows a blocking notice chosen by the launching intent's action: maintenance text with no
 * button, or an update prompt whose button opens the app's store page. It reuses the startup
 * layout and depends on ButterKnife injection in onCreate for both views.
 */
package com.pelderix.joyride.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTActivity;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;

public class MaintenanceActivity extends BTActivity {
  @InjectView(R.id.startup_notice) protected TextView noticeLabel;
  @InjectView(R.id.startup_update) protected Button updateButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_startup);
    ButterKnife.inject(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Checked on every resume; an action that is neither maintenance nor update closes the screen
    // instead of showing an empty notice.
    if(App.Actions.MAINTENANCE.equals(getIntent().getAction())) {
      noticeLabel.setVisibility(View.VISIBLE);
      noticeLabel.setText("Sorry, our servers are\ndown for maintenance.\n\nWe'll be back shortly!");
      // INVISIBLE rather than GONE keeps the button's space in the layout.
      updateButton.setVisibility(View.INVISIBLE);
    } else if(App.Actions.UPDATE.equals(getIntent().getAction())) {
      noticeLabel.setVisibility(View.VISIBLE);
      noticeLabel.setText("A new version is available.\n\nPlease update to continue.");
      updateButton.setVisibility(View.VISIBLE);
    } else {
      finish();
    }
  }

  @OnClick(R.id.startup_update)
  protected void onUpdateClicked() {
    // Both links use the running app's own package name, so the page opened is this app's listing.
    final String appPackageName = getPackageName();
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      // No store app installed; fall back to the web store page
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }
}
