/*
 * Sets ShowInfoDialog's three labels from the views with these ids in the inflated dialog view,
 * then nulls them on reset so the fragment keeps no views.
 */
package com.pelderix.joyride.player.widgets;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class ShowInfoDialog$$ViewInjector<T extends ShowInfoDialog> implements ButterKnife.Injector<T> {
  /**
   * source is the view passed to ButterKnife.inject, so the ids are looked up inside
   * dialog_show_info rather than in the activity.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.show_info_title, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.show_info_title, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.show_info_credit, "field 'creditLabel'");
    target.creditLabel = finder.castView(view, R.id.show_info_credit, "field 'creditLabel'");
    view = finder.findRequiredView(source, R.id.show_info_description, "field 'descriptionLabel'");
    target.descriptionLabel = finder.castView(view, R.id.show_info_description, "field 'descriptionLabel'");
  }

  @Override public void reset(T target) {
    target.titleLabel = null;
    target.creditLabel = null;
    target.descriptionLabel = null;
  }
}
