/*
 * Binds SwipeableViewHolder's swiper field to the item_swiper view, cast to its type, and nulls it
 * on reset; the holder's constructor relies on this having run inside super before it adds its
 * listener.
 */
package com.pelderix.joyride.base.viewholders;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

// Generated code from Butter Knife. Do not modify!
public class SwipeableViewHolder$$ViewInjector<T extends com.pelderix.joyride.base.viewholders.SwipeableViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_swiper, "field 'swiper'");
    target.swiper = finder.castView(view, R.id.item_swiper, "field 'swiper'");
  }

  @Override public void reset(T target) {
    target.swiper = null;
  }
}
