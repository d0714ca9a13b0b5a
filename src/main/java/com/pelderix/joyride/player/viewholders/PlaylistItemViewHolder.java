/*
 * Renders one playlist row. The constructor inflates item_playlist and makes the whole row
 * clickable, bind writes the item's title and colors it by whether it matches the player's current
 * playlist, and a click opens FeedActivity for that playlist's id.
 */
package com.pelderix.joyride.player.viewholders;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.player.FeedActivity;
import com.pelderix.joyride.utils.Util;

/**
 * A {@link com.pelderix.joyride.base.viewholders.BindableViewHolder} that
 * shows the title of a playlist and opens it when clicked.
 */
public class PlaylistItemViewHolder extends BindableViewHolder<Playlist> implements View.OnClickListener {

    @InjectView(R.id.item_playlist_title)
    protected TextView titleLabel;

    public PlaylistItemViewHolder(ViewGroup root) {
        super(root, R.layout.item_playlist);

        // Registering on itemView means a tap anywhere in the row reaches onClick, not just a tap
        // on the title.
        itemView.setOnClickListener(this);
    }

    @Override
    protected void bind() {
        String title = getItem().getTitle();
        titleLabel.setText(title);

        // The null check keeps a missing title from matching. For example, a title of "Morning"
        // while the player reports "Morning" gives crayola_blue, and any other title or a null one
        // gives gray_dark.
        if (title != null && title.equals(App.getInstance().getPlayer().getPlaylistTitle())) {
            titleLabel.setTextColor(getContext().getResources().getColor(R.color.crayola_blue));
        } else {
            titleLabel.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
        }
    }

    @Override
    public void onClick(View view) {
        Util.log(Log.DEBUG, getContext().getClass(), "start FeedActivity");
        Intent intent = new Intent(getContext(), FeedActivity.class);
        intent.putExtra(FeedActivity.EXTRA_PLAYLIST_ID, getItem().getId());
        getContext().startActivity(intent);
    }
}
