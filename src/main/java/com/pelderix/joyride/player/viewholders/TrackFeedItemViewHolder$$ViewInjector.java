/*
 * Extends the track-row injection. The parent injector fills the inherited views first, then the
 * feed row's photo is looked up by id and stored. reset clears the parent's fields and then photo.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.R;

public class TrackFeedItemViewHolder$$ViewInjector<T extends TrackFeedItemViewHolder> extends TrackItemViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.item_track_photo, "field 'photo'");
    target.photo = finder.castView(view, R.id.item_track_photo, "field 'photo'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.photo = null;
  }
}
