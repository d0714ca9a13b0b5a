/*
 * Sets TrackInfoDialog's five labels from the views with these ids in the view handed to
 * ButterKnife.inject, and nulls them again on reset.
 */
package com.pelderix.joyride.player.widgets;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class TrackInfoDialog$$ViewInjector<T extends TrackInfoDialog> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each field takes two calls. findRequiredView fails with the quoted field name if the id is
    // missing from dialog_track_info, and castView turns the found view into the field's TextView
    // type.
    view = finder.findRequiredView(source, R.id.track_info_title, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.track_info_title, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.track_info_credit, "field 'creditLabel'");
    target.creditLabel = finder.castView(view, R.id.track_info_credit, "field 'creditLabel'");
    view = finder.findRequiredView(source, R.id.track_info_duration, "field 'durationLabel'");
    target.durationLabel = finder.castView(view, R.id.track_info_duration, "field 'durationLabel'");
    view = finder.findRequiredView(source, R.id.track_info_date, "field 'dateLabel'");
    target.dateLabel = finder.castView(view, R.id.track_info_date, "field 'dateLabel'");
    view = finder.findRequiredView(source, R.id.track_info_description, "field 'descriptionLabel'");
    target.descriptionLabel = finder.castView(view, R.id.track_info_description, "field 'descriptionLabel'");
  }

  /**
   * Releasing the views lets them be collected while the fragment lives on.
   */
  @Override public void reset(T target) {
    target.titleLabel = null;
    target.creditLabel = null;
    target.durationLabel = null;
    target.dateLabel = null;
    target.descriptionLabel = null;
  }
}
