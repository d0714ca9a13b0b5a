/*
 * Binds ReviewPromptActivity's checkbox field and its three button handlers to views of the
 * inflated layout, and unbinds the field again. inject looks up each view by id in source, casts
 * the checkbox into updatesBox, and wraps each handler in a debouncing click listener so a quick
 * repeat tap is dropped. reset clears only updatesBox, so the click listeners stay attached to
 * their views.
 */
package com.pelderix.joyride.intro;

import android.view.View;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class ReviewPromptActivity$$ViewInjector<T extends ReviewPromptActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.review_updates, "field 'updatesBox'");
    target.updatesBox = finder.castView(view, R.id.review_updates, "field 'updatesBox'");
    // The close, yes and no buttons each call one activity method with no arguments, and the
    // clicked view passed in is ignored.
    view = finder.findRequiredView(source, R.id.review_close, "method 'onClose'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClose();
        }
      });
    view = finder.findRequiredView(source, R.id.review_yes, "method 'onRate'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onRate();
        }
      });
    view = finder.findRequiredView(source, R.id.review_no, "method 'onDislike'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDislike();
        }
      });
  }

  @Override public void reset(T target) {
    target.updatesBox = null;
  }
}
