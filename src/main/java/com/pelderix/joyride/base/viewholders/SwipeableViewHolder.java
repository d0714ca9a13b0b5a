package com.pelderix.joyride.base.viewholders;

import android.view.ViewGroup;

import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.daimajia.swipe.SwipeLayout;

/**
 * A bindable view holder whose layout contains a {@link SwipeLayout} with the id 'item_swiper';
 * the given listener is added to it.
 */
public abstract class SwipeableViewHolder<T> extends BindableViewHolder<T> {
  // UI Bindings
  @InjectView(R.id.item_swiper) protected SwipeLayout swiper;

  // Constructors

  protected SwipeableViewHolder(ViewGroup parent, int layout, SwipeLayout.SwipeListener listener) {
    super(parent, layout);
    // Runs after the super constructor has injected views, so swiper is already bound here.
    swiper.addSwipeListener(listener);
  }
}
