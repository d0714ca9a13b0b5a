/*
 * Binds HeaderViewHolder's headerTitle field to the header_title view found in the source, cast to
 * the field's type, and clears it again on reset; a missing view makes the lookup fail.
 */
package com.pelderix.joyride.base.viewholders;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

// Generated code from Butter Knife. Do not modify!
public class HeaderViewHolder$$ViewInjector<T extends com.pelderix.joyride.base.viewholders.HeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_title, "field 'headerTitle'");
    target.headerTitle = finder.castView(view, R.id.header_title, "field 'headerTitle'");
  }

  @Override public void reset(T target) {
    target.headerTitle = null;
  }
}
