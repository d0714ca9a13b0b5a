/*
 * Binds the navigation container, header and title views onto a ShowDetailsActivity and routes the
 * back and info buttons to its onBack and onInfo, after the parent injector has bound the views
 * the base activity declares.
 */
package com.pelderix.joyride.player;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity$$ViewInjector;

public class ShowDetailsActivity$$ViewInjector<T extends ShowDetailsActivity> extends PlayerActivity$$ViewInjector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // Parent bindings run first, so the inherited fields are in place before these.
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.nav_show, "field 'nav'");
    target.nav = finder.castView(view, R.id.nav_show, "field 'nav'");
    view = finder.findRequiredView(source, R.id.nav_show_header, "field 'header'");
    target.header = finder.castView(view, R.id.nav_show_header, "field 'header'");
    view = finder.findRequiredView(source, R.id.nav_show_title, "field 'title'");
    target.title = finder.castView(view, R.id.nav_show_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.nav_show_back, "method 'onBack'");
    // DebouncingOnClickListener drops a click that follows another too quickly, so a fast double
    // tap runs onBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onBack();
      }
    });
    view = finder.findRequiredView(source, R.id.nav_show_info, "method 'onInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onInfo();
      }
    });
  }

  @Override public void reset(T target) {
    // Clears the parent's bindings first, then the three view fields.
    super.reset(target);

    target.nav = null;
    target.header = null;
    target.title = null;
  }
}
