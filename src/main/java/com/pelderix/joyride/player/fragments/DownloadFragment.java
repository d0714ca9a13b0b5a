/*
 * Lists downloaded tracks of one mode, automatic or manual, below a header row that holds two
 * toggles. Adapter position 0 is always the header, and each track row sits one position after its
 * list index. Tapping a toggle sets type, rechecks the toggles and reloads through onData, which
 * also rebuilds trackIds. A download update for a track outside that set triggers a reload.
 */
package com.pelderix.joyride.player.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.DownloadUpdatedEvent;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.player.viewholders.TrackFeedItemViewHolder;

import java.util.HashSet;
import java.util.List;

public class DownloadFragment extends AbstractRecyclerFragment {

    private static final int VIEW_TYPE_TOGGLE = 0;
    private static final int VIEW_TYPE_TRACK = 1;

    private final RecyclerView.Adapter<BindableViewHolder> downloadTrackAdapter = new RecyclerView.Adapter<BindableViewHolder>() {
        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == VIEW_TYPE_TOGGLE
                    ? new DownloadHeaderViewHolder(parent)
                    : new TrackFeedItemViewHolder(getString(R.string.label_downloads), parent, getSwipeListener(), true);
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            // Track rows are shifted by the header: position 3 binds tracks index 2.
            if (position > 0) {
                holder.bindItems(tracks, position - 1);
            } else {
                // The header gets the current mode; its bind() reads the fragment's type field
                // directly.
                holder.bindItem(type);
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the header; tracks must be loaded by onData before the list asks
            // for this count.
            return tracks.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? VIEW_TYPE_TOGGLE : VIEW_TYPE_TRACK;
        }
    };

    private List<Track> tracks;

    /**
     * Ids of the tracks currently listed, rebuilt on each onData.
     */
    private HashSet<Integer> trackIds = new HashSet<>();

    // 0 = automatic downloads, 1 = manual downloads
    private int type = 1;

    @Override
    public RecyclerView.Adapter createDataAdapter() {
        return downloadTrackAdapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createDividerDecoration() {
        return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onData() {
        // Reloads the tracks of the current mode only.
        tracks = App.getInstance().getDataLayer().getDownloadTracks(type);
        trackIds.clear();
        for (Track t : tracks) {
            trackIds.add(t.getId());
        }
        // Any type other than 1 gets the automatic-mode empty message.
        if (type == 1) {
            setEmptyMessage(getResources().getString(R.string.label_empty_downloads_manual));
        } else {
            setEmptyMessage(getResources().getString(R.string.label_empty_downloads_auto));
        }
        setLoading(false);
    }

    @Override
    public boolean isEmpty() {
        return tracks == null || tracks.isEmpty();
    }

    @Override
    public void onRefresh() {
        onData();
    }

    public void onEventMainThread(DownloadUpdatedEvent event) {
        // Updates for tracks already listed don't reload; only a download of a track not shown yet
        // does.
        if (!trackIds.contains(event.download.getTrackId())) {
            onData();
        }
    }

    public void onEventMainThread(PlayerTrackChangedEvent event) {
        // Rebinds every row when the player's track changes.
        getDataAdapter().notifyDataSetChanged();
    }

    class DownloadHeaderViewHolder extends BindableViewHolder<Integer> {

        @InjectView(R.id.header_download_auto)
        protected SuperToggleButton autoToggle;

        @InjectView(R.id.header_download_manual)
        protected SuperToggleButton manualToggle;

        public DownloadHeaderViewHolder(ViewGroup parent) {
            super(parent, R.layout.header_download);
        }

        @Override
        protected void bind() {
            // Exactly one toggle ends up checked; any type other than 0 checks manual.
            if (type == 0) {
                autoToggle.setChecked(true);
                manualToggle.setChecked(false);
            } else {
                autoToggle.setChecked(false);
                manualToggle.setChecked(true);
            }
        }

        @OnClick({R.id.header_download_auto, R.id.header_download_manual})
        protected void onToggle(SuperToggleButton b) {
            // Compared by identity; any button other than autoToggle selects manual mode.
            if (b == autoToggle) {
                type = 0;
            } else {
                type = 1;
            }
            // The header is rechecked before the list reloads for the new mode.
            bind();
            onData();
        }
    }
}
