/*
 * Binds ReviewHelpActivity's arrow image and wires a debounced click on the review_help view to
 * onDismiss. reset clears only the arrow field, so the click listener stays attached to its view.
 */
package com.pelderix.joyride.intro;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

public class ReviewHelpActivity$$ViewInjector<T extends ReviewHelpActivity> implements ButterKnife.Injector<T> {
  /**
   * The target is final because the anonymous click listener captures it in order to call
   * onDismiss.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.review_help_arrow, "field 'arrow'");
    target.arrow = finder.castView(view, R.id.review_help_arrow, "field 'arrow'");
    view = finder.findRequiredView(source, R.id.review_help, "method 'onDismiss'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDismiss();
      }
    });
  }

  @Override public void reset(T target) {
    target.arrow = null;
  }
}
