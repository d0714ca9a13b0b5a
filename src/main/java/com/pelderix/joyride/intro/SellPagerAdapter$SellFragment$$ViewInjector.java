/*
 * Binds SellFragment's sellImage field to the image view with id intro_sell_image in the inflated
 * layout, and sets the field back to null on reset.
 */
package com.pelderix.joyride.intro;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class SellPagerAdapter$SellFragment$$ViewInjector<T extends SellPagerAdapter.SellFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.intro_sell_image, "field 'sellImage'");
    target.sellImage = finder.castView(view, R.id.intro_sell_image, "field 'sellImage'");
  }

  @Override public void reset(T target) {
    target.sellImage = null;
  }
}
