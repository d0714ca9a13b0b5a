/*
 * Shows the user's feed, stored as playlist -1, as a list of tracks grouped under sticky headers
 * by how many days before today each was published. onStart and pull-to-refresh ask the data layer
 * to fetch the feed. A PlaylistUpdatedEvent for -1 makes onData reread it and end loading once it
 * is present. Header ids and header titles both come from each track's publish time.
 */
package com.pelderix.joyride.player.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.viewholders.HeaderViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.events.PlaylistUpdatedEvent;
import com.pelderix.joyride.player.viewholders.TrackFeedItemViewHolder;
import com.pelderix.joyride.utils.Util;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.Calendar;

public class FeedFragment extends AbstractRecyclerFragment {

    private Playlist feed;

    private long today;
    private FeedAdapter feedAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyMessage("You have nothing in your feed.\nAdd a few more shows to see your feed.");
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fetch is requested every time the fragment starts.
        dataLayer.fetchMyFeed();
    }

    @Override
    public RecyclerView.Adapter createDataAdapter() {
        feedAdapter = new FeedAdapter();
        return feedAdapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createDividerDecoration() {
        return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
    }

    @Override
    public RecyclerView.ItemDecoration createHeaderDecoration() {
        // Reads feedAdapter, so createDataAdapter must have run first or the decoration gets null.
        return new StickyRecyclerHeadersDecoration(feedAdapter);
    }

    @Override
    protected void onData() {
        // Today's local midnight: at 15:40 the fields are set to 00:00:00.000 of the same date,
        // and that instant is kept for header grouping.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        today = c.getTimeInMillis();
        // the feed is stored as playlist -1
        feed = dataLayer.getPlaylist(-1);
        // While the feed is absent, loading stays on until the update event arrives.
        if (feed != null) {
            setLoading(false);
        }
    }

    @Override
    public boolean isEmpty() {
        return feed == null || feed.getTracks().isEmpty();
    }

    @Override
    public void onRefresh() {
        // Loading shows until the fetch ends in a PlaylistUpdatedEvent for -1.
        setLoading(true);
        dataLayer.fetchMyFeed();
    }

    public void onEventMainThread(PlaylistUpdatedEvent event) {
        // Updates to other playlists are ignored.
        if (event.playlistId == -1) {
            onData();
        }
    }

    public void onEventMainThread(PlayerTrackChangedEvent event) {
        getDataAdapter().notifyDataSetChanged();
    }

    private class FeedAdapter extends RecyclerView.Adapter<BindableViewHolder>
            implements StickyRecyclerHeadersAdapter<HeaderViewHolder> {

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackFeedItemViewHolder(getResources().getString(R.string.label_feed), parent, getSwipeListener(), false);
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            // Only called when feed is set, since the count is 0 while it is null.
            holder.bindItems(feed.getTracks(), position);
        }

        @Override
        public int getItemCount() {
            return feed == null ? 0 : feed.getTracks().size();
        }

        /**
         * Rows with equal header ids share one sticky header, so tracks giving the same
         * Util.daysAgoFrom value against today's midnight are grouped together.
         */
        @Override
        public long getHeaderId(int position) {
            Track t = feed.getTracks().get(position);
            return Util.daysAgoFrom(t.getPublishedAt(), today);
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return new HeaderViewHolder(parent);
        }

        /**
         * The title is formatted from the publish time of the track at the given position.
         */
        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder, int position) {
            Track t = feed.getTracks().get(position);
            headerViewHolder.getHeaderTitle().setText(Util.formatRelativeDateLong(getActivity(), t.getPublishedAt()));
        }
    }
}
