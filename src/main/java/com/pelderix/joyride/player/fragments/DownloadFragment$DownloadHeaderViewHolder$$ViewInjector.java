/*
 * Binds the auto and manual toggle buttons of the download header holder and sends a click on
 * either one to onToggle with the clicked view; reset nulls both fields.
 */
package com.pelderix.joyride.player.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.R;

public class DownloadFragment$DownloadHeaderViewHolder$$ViewInjector<T extends com.pelderix.joyride.player.fragments.DownloadFragment.DownloadHeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // One required lookup serves both the field and the click listener; ButterKnife throws when
    // the view is missing from the layout.
    view = finder.findRequiredView(source, R.id.header_download_auto, "field 'autoToggle' and method 'onToggle'");
    target.autoToggle = finder.castView(view, R.id.header_download_auto, "field 'autoToggle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        // castParam casts the clicked view to SuperToggleButton, the type of onToggle's first
        // parameter.
        target.onToggle(finder.<SuperToggleButton>castParam(clickedView, "doClick", 0, "onToggle", 0));
      }
    });
    view = finder.findRequiredView(source, R.id.header_download_manual, "field 'manualToggle' and method 'onToggle'");
    target.manualToggle = finder.castView(view, R.id.header_download_manual, "field 'manualToggle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onToggle(finder.<SuperToggleButton>castParam(clickedView, "doClick", 0, "onToggle", 0));
      }
    });
  }

  @Override public void reset(T target) {
    target.autoToggle = null;
    target.manualToggle = null;
  }
}
