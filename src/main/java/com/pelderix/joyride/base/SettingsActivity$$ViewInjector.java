/*
 * Binds SettingsActivity's back bar from the layout by its id and clears it on reset; injection
 * fails if the view is missing.
 */
package com.pelderix.joyride.base;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.widgets.NavBackBar;

public class SettingsActivity$$ViewInjector<T extends SettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.back_bar, "field 'backBar'");
    target.backBar = finder.castView(view, R.id.back_bar, "field 'backBar'");
  }

  @Override public void reset(T target) {
    target.backBar = null;
  }
}
