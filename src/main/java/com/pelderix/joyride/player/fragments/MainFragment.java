/*
 * Builds the home list: fixed playlist entries, which hold only the feed, followed by the user's
 * shows. Playlist rows and show rows use separate holders and header ids, so each group gets its
 * own sticky header. onStart requests a sync when the last one is over an hour old, and
 * pull-to-refresh always requests one. Show list updates, show removals and player track changes
 * reload the shows through onData.
 */
package com.pelderix.joyride.player.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelderix.joyride.Constants;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.viewholders.HeaderViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowList;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.player.viewholders.PlaylistItemViewHolder;
import com.pelderix.joyride.player.viewholders.ShowItemViewHolder;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends AbstractRecyclerFragment {

    private List<Playlist> playlists;

    private ShowList showList;

    private MainListAdapter mainAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The playlist rows are built here, before any data arrives, so they appear even with no
        // shows.
        playlists = new ArrayList<Playlist>();
        // the feed is the first entry
        Playlist myFeed = new Playlist();
        // -1 is the id FeedFragment loads the feed from.
        myFeed.setId(-1);
        myFeed.setTitle(getResources().getString(R.string.label_feed));
        playlists.add(myFeed);
        // empty message
        setEmptyMessage(getResources().getString(R.string.label_empty_shows));
    }

    @Override
    public RecyclerView.Adapter createDataAdapter() {
        mainAdapter = new MainListAdapter();
        return mainAdapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createDividerDecoration() {
        return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
    }

    @Override
    public RecyclerView.ItemDecoration createHeaderDecoration() {
        return new StickyRecyclerHeadersDecoration(mainAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A missing preference reads as 0, making the elapsed time below the full current epoch
        // time.
        long lastSyncAt = getSharedPreferences().getLong(Constants.PREF_LAST_SYNC_AT, 0);
        // Compares the milliseconds elapsed since the last sync with Constants.ONE_HOUR.
        if (System.currentTimeMillis() - lastSyncAt > Constants.ONE_HOUR) {
            dataLayer.fetchSync(true);
        }
    }

    @Override
    protected void onData() {
        // Reads my shows from the data layer and ends loading even when the result is empty.
        showList = dataLayer.getMyShows();
        setLoading(false);
    }

    @Override
    public boolean isEmpty() {
        return showList == null || showList.getShows().isEmpty();
    }

    public void onEventMainThread(ShowListUpdatedEvent event) {
        // Only the MY_SHOWS list matters here.
        if (ShowList.MY_SHOWS.equals(event.key)) {
            onData();
        }
    }

    public void onEventMainThread(ShowUpdatedEvent event) {
        // Only removals reload; other show updates leave the list as is.
        if (event.type == ShowUpdatedEvent.Type.REMOVED) {
            onData();
        }
    }

    public void onEventMainThread(PlayerTrackChangedEvent event) {
        onData();
    }

    @Override
    public void onRefresh() {
        // Loading is turned on only when shows are already listed; a sync is requested either way.
        if (!isEmpty()) {
            setLoading(true);
        }
        dataLayer.fetchSync(true);
    }

    private class MainListAdapter extends RecyclerView.Adapter<BindableViewHolder>
            implements StickyRecyclerHeadersAdapter<HeaderViewHolder> {

        private static final int VIEW_TYPE_PLAYLIST = 0;
        private static final int VIEW_TYPE_SHOW = 1;

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == VIEW_TYPE_PLAYLIST
                    ? new PlaylistItemViewHolder(parent)
                    : new ShowItemViewHolder(parent, getSwipeListener());
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            // With one playlist, position 0 binds the feed and position 1 binds shows index 0.
            if (position < playlists.size()) {
                Playlist playlist = playlists.get(position);
                holder.bindItem(playlist);
            } else {
                Show show = showList.getShows().get(position - playlists.size());
                holder.bindItem(show);
            }
        }

        @Override
        public int getItemCount() {
            // Each part counts as 0 while it is null.
            int showListSize = showList == null ? 0 : showList.getShows().size();
            return showListSize + (playlists == null ? 0 : playlists.size());
        }

        @Override
        public int getItemViewType(int position) {
            return position < playlists.size() ? VIEW_TYPE_PLAYLIST : VIEW_TYPE_SHOW;
        }

        @Override
        public long getHeaderId(int position) {
            // Playlist rows get header id -1 and show rows 0, so the list has two sticky headers:
            // one above the playlists and one above the shows.
            return position < (playlists == null ? 0 : playlists.size()) ? -1 : 0;
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            // The title is set once when the holder is created; onBindHeaderViewHolder leaves it
            // unchanged.
            HeaderViewHolder holder = new HeaderViewHolder(parent);
            holder.getHeaderTitle().setText(R.string.label_my_shows);
            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder, int position) {
        }
    }
}
