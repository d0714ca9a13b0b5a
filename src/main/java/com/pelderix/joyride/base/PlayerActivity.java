/*
 * Base for screens that carry a slide-up player panel: the panel is hidden while the shared player
 * is stopped and shown collapsed otherwise, and a flipper swaps between a mini view when collapsed
 * and a navigation view when expanded. Panel state is resynced on each start and after every
 * PlayerStateChangedEvent received while the activity is resumed. Subclasses must provide a layout
 * with both views and have them injected before onStart, which dereferences slidingLayout.
 */
package com.pelderix.joyride.base;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ViewFlipper;

import butterknife.InjectView;

import com.pelderix.android.BTActivity;
import com.pelderix.android.BTFragment;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.events.PlayerStateChangedEvent;
import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.player.fragments.PlayerFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

public abstract class PlayerActivity extends BTActivity {
  /**
   * Child indexes in playerFlipper; they must match the order of its children in the layout.
   */
  private static final int VIEW_MINI = 0;
  private static final int VIEW_NAV = 1;

  @InjectView(R.id.player_flipper) protected ViewFlipper playerFlipper;
  @InjectView(R.id.sliding_layout) protected SlidingUpPanelLayout slidingLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    updatePlayerPane(App.getInstance().getPlayer().getState());
    slidingLayout.setPanelSlideListener(slideListener);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Registered on resume and unregistered on pause, so only the foreground activity reacts to
    // player events.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onPause() {
    EventBus.getDefault().unregister(this);

    super.onPause();
  }

  @Override
  protected void onFragmentCallback(BTFragment fragment, int code, Bundle args) {
    // The player fragment's REQUEST_CLOSE collapses the panel.
    if(code == PlayerFragment.REQUEST_CLOSE) {
      slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
  }

  public void onEventMainThread(PlayerStateChangedEvent event) {
    // Follows the state the player settles in: playing another track passes through STOPPED,
    // whose hide would run on behind the next state.
    slidingLayout.post(new Runnable() {
      @Override
      public void run() {
        updatePlayerPane(App.getInstance().getPlayer().getState());
      }
    });
  }

  private final SlidingUpPanelLayout.PanelSlideListener slideListener = new SlidingUpPanelLayout.PanelSlideListener() {
    @Override
    public void onPanelSlide(View view, float slideOffset) {
    }

    @Override
    public void onPanelCollapsed(View view) {
      playerFlipper.setDisplayedChild(VIEW_MINI);
    }

    @Override
    public void onPanelExpanded(View view) {
      playerFlipper.setDisplayedChild(VIEW_NAV);
    }

    @Override
    public void onPanelAnchored(View view) {

    }

    @Override
    public void onPanelHidden(View view) {

    }
  };

  /**
   * STOPPED always hides the panel; any other state reveals it collapsed only if it is hidden, so
   * a panel the user has expanded stays expanded.
   */
  private void updatePlayerPane(BestPlayer.State state) {
    if (state == BestPlayer.State.STOPPED) {
      slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
      slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
  }
}
