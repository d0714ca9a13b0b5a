/*
 * Looks up the playlist row's title TextView by id, requiring it to exist, and stores it in the
 * holder's titleLabel. reset drops that reference so the holder no longer keeps the view.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelderix.joyride.R;

public class PlaylistItemViewHolder$$ViewInjector<T extends PlaylistItemViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_playlist_title, "field 'titleLabel'");
    target.titleLabel = finder.castView(view, R.id.item_playlist_title, "field 'titleLabel'");
  }

  @Override public void reset(T target) {
    target.titleLabel = null;
  }
}
