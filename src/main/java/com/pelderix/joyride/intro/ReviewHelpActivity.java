/*
 * A help overlay that plays the arrow's frame animation while visible. It closes itself three
 * seconds after each resume, or at once when the review_help view is tapped. onResume schedules
 * the close on the app's shared scheduler and onPause cancels it, so time spent paused does not
 * count toward the three seconds.
 */
package com.pelderix.joyride.intro;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTActivity;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ReviewHelpActivity extends BTActivity {

  @InjectView(R.id.review_help_arrow)
  protected ImageView arrow;

  private Future<?> closeTask;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_review_help);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // setStatusBarColor exists only from Lollipop on, so older devices keep their default status
      // bar.
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();


    // The cast requires the arrow's drawable in the layout to be an AnimationDrawable; any other
    // drawable throws here on every resume.
    AnimationDrawable arrowAnimation = (AnimationDrawable) arrow.getDrawable();
    arrowAnimation.start();

    // The future is kept so that onPause can cancel this close if the screen leaves the foreground
    // first.
    closeTask = App.getScheduledExecutorService().schedule(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    }, 3, TimeUnit.SECONDS);
  }

  @Override
  protected void onPause() {
    // cancel(false) does not interrupt a close that is already running. closeTask is always set
    // here because onResume runs before onPause.
    super.onPause();
    // The next resume schedules its own close.
    closeTask.cancel(false);
  }

  @OnClick(R.id.review_help)
  public void onDismiss() {
    finish();
  }
}
