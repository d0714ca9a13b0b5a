/*
 * Binds MaintenanceActivity's notice label and update button from the inflated layout and routes
 * update-button clicks to onUpdateClicked through a debouncing listener; reset clears both fields.
 */
package com.pelderix.joyride.base;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

public class MaintenanceActivity$$ViewInjector<T extends MaintenanceActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description if the id is absent, so both views
    // must exist in the layout.
    view = finder.findRequiredView(source, R.id.startup_notice, "field 'noticeLabel'");
    target.noticeLabel = finder.castView(view, R.id.startup_notice, "field 'noticeLabel'");
    view = finder.findRequiredView(source, R.id.startup_update, "field 'updateButton' and method 'onUpdateClicked'");
    target.updateButton = finder.castView(view, R.id.startup_update, "field 'updateButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onUpdateClicked();
      }
    });
  }

  @Override public void reset(T target) {
    target.noticeLabel = null;
    target.updateButton = null;
  }
}
