/*
 * Binds an intro show row's views from the given source into photo, title and selector. It sends
 * debounced taps on the selector to onSelected, and reset sets all three fields to null.
 */
package com.pelderix.joyride.intro.viewholders;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

public class ShowIntroViewHolder$$ViewInjector<T extends ShowIntroViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_show_photo, "field 'photo'");
    target.photo = finder.castView(view, R.id.item_show_photo, "field 'photo'");
    view = finder.findRequiredView(source, R.id.item_show_title, "field 'title'");
    target.title = finder.castView(view, R.id.item_show_title, "field 'title'");
    // The selector is both a field and a click target, so one lookup serves both and the
    // description names both.
    view = finder.findRequiredView(source, R.id.item_show_selector, "field 'selector' and method 'onSelected'");
    target.selector = finder.castView(view, R.id.item_show_selector, "field 'selector'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSelected();
      }
    });
  }

  @Override public void reset(T target) {
    target.photo = null;
    target.title = null;
    target.selector = null;
  }
}
