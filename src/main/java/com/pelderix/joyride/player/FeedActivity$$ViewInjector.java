/*
 * Binds the required back_bar view into the activity's backBar field after the parent
 * PlayerActivity bindings, and clears it on reset; a missing view fails naming the field.
 */
package com.pelderix.joyride.player;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class FeedActivity$$ViewInjector<T extends com.pelderix.joyride.player.FeedActivity> extends com.pelderix.joyride.base.PlayerActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.back_bar, "field 'backBar'");
    target.backBar = finder.castView(view, R.id.back_bar, "field 'backBar'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.backBar = null;
  }
}
