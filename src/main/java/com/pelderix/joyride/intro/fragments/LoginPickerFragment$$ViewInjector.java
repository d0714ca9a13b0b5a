/*
 * Binds the login picker fragment's views from the given source. It stores the required continue
 * group in nextGroup and sends debounced clicks on the next button to onLoginPickerFinished; reset
 * clears only that field.
 */
package com.pelderix.joyride.intro.fragments;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

public class LoginPickerFragment$$ViewInjector<T extends LoginPickerFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.login_picker_continue, "field 'nextGroup'");
    target.nextGroup = finder.castView(view, R.id.login_picker_continue, "field 'nextGroup'");
    // A lookup fails when the id is absent, and the quoted description names the member in that
    // failure.
    view = finder.findRequiredView(source, R.id.login_picker_next, "method 'onLoginPickerFinished'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onLoginPickerFinished();
      }
    });
  }

  @Override public void reset(T target) {
    target.nextGroup = null;
  }
}
