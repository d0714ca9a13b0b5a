/*
 * Fills PlayerActivity's sliding panel and player flipper from the layout by id and clears both on
 * reset; a missing view makes injection fail with the quoted field description.
 */
package com.pelderix.joyride.base;

import android.view.View;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class PlayerActivity$$ViewInjector<T extends PlayerActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sliding_layout, "field 'slidingLayout'");
    target.slidingLayout = finder.castView(view, R.id.sliding_layout, "field 'slidingLayout'");
    view = finder.findRequiredView(source, R.id.player_flipper, "field 'playerFlipper'");
    target.playerFlipper = finder.castView(view, R.id.player_flipper, "field 'playerFlipper'");
  }

  /**
   * Only nulls the fields; the slide listener set in onStart stays on the layout.
   */
  @Override public void reset(T target) {
    target.slidingLayout = null;
    target.playerFlipper = null;
  }
}
