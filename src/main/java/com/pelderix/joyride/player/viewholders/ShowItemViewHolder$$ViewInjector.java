/*
 * Fills a swipeable show row. The parent injector runs first for the swipe-related views, then
 * four views are stored, and the delete and info buttons get click handlers that call onDelete and
 * onInfo. reset mirrors this by clearing the parent's fields and then these four.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.SwipeableViewHolder$$ViewInjector;

public class ShowItemViewHolder$$ViewInjector<T extends ShowItemViewHolder> extends SwipeableViewHolder$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.item_top, "field 'top'");
    target.top = finder.castView(view, R.id.item_top, "field 'top'");
    view = finder.findRequiredView(source, R.id.item_show_photo, "field 'photo'");
    target.photo = finder.castView(view, R.id.item_show_photo, "field 'photo'");
    view = finder.findRequiredView(source, R.id.item_show_indicator, "field 'indicator'");
    target.indicator = finder.castView(view, R.id.item_show_indicator, "field 'indicator'");
    view = finder.findRequiredView(source, R.id.item_show_title, "field 'title'");
    target.title = finder.castView(view, R.id.item_show_title, "field 'title'");
    // The delete and info buttons are looked up only to attach listeners, so no field holds them
    // and reset has nothing to clear for them. The debouncing listener ignores a second click that
    // arrives straight after the first.
    view = finder.findRequiredView(source, R.id.item_show_delete, "method 'onDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onDelete();
      }
    });
    view = finder.findRequiredView(source, R.id.item_show_info, "method 'onInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onInfo();
      }
    });
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.top = null;
    target.photo = null;
    target.indicator = null;
    target.title = null;
  }
}
