/*
 * Binds NavTopBar's five view fields and attaches debounced click listeners for the overflow,
 * shutdown info, search, explore and downloads views. Each listener calls the matching NavTopBar
 * method. Every lookup is required, so the layout must contain all eight ids. reset clears the
 * five fields only.
 */
package com.pelderix.joyride.base.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;

public class NavTopBar$$ViewInjector<T extends NavTopBar> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.nav_main, "field 'mainButton'");
    target.mainButton = finder.castView(view, R.id.nav_main, "field 'mainButton'");
    // nav_overflow is both a field and a click target, so a single lookup feeds both the cast and
    // the listener. The description string names both for the error message.
    view = finder.findRequiredView(source, R.id.nav_overflow, "field 'overflowButton' and method 'onOverflow'");
    target.overflowButton = finder.castView(view, R.id.nav_overflow, "field 'overflowButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onOverflow();
      }
    });
    view = finder.findRequiredView(source, R.id.nav_shutdown, "field 'shutdown'");
    target.shutdown = finder.castView(view, R.id.nav_shutdown, "field 'shutdown'");
    view = finder.findRequiredView(source, R.id.nav_shutdown_text, "field 'shutdownText'");
    target.shutdownText = finder.castView(view, R.id.nav_shutdown_text, "field 'shutdownText'");
    view = finder.findRequiredView(source, R.id.nav_shutdown_info, "field 'shutdownInfo' and method 'onShutdownInfo'");
    target.shutdownInfo = finder.castView(view, R.id.nav_shutdown_info, "field 'shutdownInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onShutdownInfo();
      }
    });
    // Search, explore and downloads have no fields; their views are fetched only to attach
    // listeners.
    view = finder.findRequiredView(source, R.id.nav_search, "method 'onSearch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSearch();
      }
    });
    view = finder.findRequiredView(source, R.id.nav_explore, "method 'onExplore'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onExplore();
      }
    });
    view = finder.findRequiredView(source, R.id.nav_downloads, "method 'onDownloads'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDownloads();
      }
    });
  }

  /**
   * The fields are nulled, but the views keep listeners that still refer to target.
   */
  @Override public void reset(T target) {
    target.mainButton = null;
    target.overflowButton = null;
    target.shutdown = null;
    target.shutdownText = null;
    target.shutdownInfo = null;
  }
}
