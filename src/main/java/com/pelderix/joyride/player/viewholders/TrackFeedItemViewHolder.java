/*
 * A track row for the feed layout that adds the show's thumbnail and shows or hides the published
 * date according to showDate.
 */
package com.pelderix.joyride.player.viewholders;

import android.view.View;
import android.view.ViewGroup;

import butterknife.InjectView;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Track;
import com.daimajia.swipe.SwipeLayout;

public class TrackFeedItemViewHolder extends TrackItemViewHolder {

    @InjectView(R.id.item_track_photo)
    protected SuperImageView photo;

    private final boolean showDate;

    public TrackFeedItemViewHolder(String playlistTitle, ViewGroup root,
                                   SwipeLayout.SwipeListener listener, boolean showDate) {
        super(playlistTitle, root, R.layout.item_track_feed, listener);
        // Fixed at construction, so one holder shows or hides the date for every track it binds.
        this.showDate = showDate;
    }

    @Override
    protected void bind() {
        // The parent bind runs first so that the lines below override what it set; here indicator
        // always ends up GONE.
        super.bind();

        Track track = getItem();
        // For a track without a show, photo is left untouched.
        if (track.getShow() != null) {
            photo.setRemoteImageUrl(track.getShow().getImageThumbUrl());
        }

        indicator.setVisibility(View.GONE);

        // Show the published date only when requested
        if (!showDate) {
            publishedGroup.setVisibility(View.GONE);
        } else {
            publishedGroup.setVisibility(View.VISIBLE);
        }
    }
}
