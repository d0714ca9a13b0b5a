/*
 * Binds NavBackBar's flipper, titleLabel and extraButton fields from the source views and wires
 * the back button's clicks to onBack. reset nulls the three fields but leaves the listener on the
 * back button.
 */
package com.pelderix.joyride.base.widgets;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

public class NavBackBar$$ViewInjector<T extends NavBackBar> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nav_back_flipper, "field 'flipper'");
    target.flipper = finder.castView(view, R.id.nav_back_flipper, "field 'flipper'");
    view = finder.findRequiredView(source, R.id.nav_back_title, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.nav_back_title, "field 'titleLabel'");
    view = finder.findRequiredView(source, R.id.nav_extra_button, "field 'extraButton'");
    target.extraButton = finder.castView(view, R.id.nav_extra_button, "field 'extraButton'");
    // The back button has no field; it is looked up only so the listener can be attached.
    view = finder.findRequiredView(source, R.id.nav_back_button, "method 'onBack'");
    // The debouncing listener ignores further clicks until a re-enable is posted to the main
    // thread, so a rapid double tap reaches onBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBack();
      }
    });
  }

  @Override public void reset(T target) {
    target.flipper = null;
    target.titleLabel = null;
    target.extraButton = null;
  }
}
