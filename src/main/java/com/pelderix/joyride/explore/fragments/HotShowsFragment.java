/*
 * Shows a ranked list of top shows for an optional tag, and redraws rows when a show's data
 * changes. onStart and onRefresh ask dataLayer to fetch the top shows for the current tag. A
 * ShowListUpdatedEvent, handled on the main thread, then runs onData, which reads the list the
 * data layer holds back into showList. The anonymous adapter reads showList for both its count and
 * its row bindings. setTag swaps the tag and list and then refreshes, while onShuffle builds a
 * play queue from the best track of each show.
 */
package com.pelderix.joyride.explore.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowList;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.explore.viewholders.ShowRankedItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public class HotShowsFragment extends AbstractRecyclerFragment {

    private ShowList showList;
    /**
     * Stays null until setTag is called, and is passed as is to fetchTopShows and getTopShows.
     */
    private String tag = null;

    private final RecyclerView.Adapter<BindableViewHolder> adapter = new RecyclerView.Adapter<BindableViewHolder>() {
        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShowRankedItemViewHolder(parent, "explore");
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            // The holder gets the whole list plus the position; ShowRankedItemViewHolder uses that
            // index to number each title.
            holder.bindItems(showList.getShows(), position);
        }

        @Override
        public int getItemCount() {
            // showList is null before the first data arrives, so the list shows zero rows instead
            // of failing.
            return showList == null ? 0 : showList.getShows().size();
        }
    };

    @Override
    protected RecyclerView.Adapter createDataAdapter() {
        return adapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createDividerDecoration() {
        return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
    }

    @Override
    public void onStart() {
        super.onStart();

        dataLayer.fetchTopShows(tag);
    }

    @Override
    protected void onData() {
        // Loading is cleared only when the list has rows, so an empty result leaves the loading
        // state on.
        showList = dataLayer.getTopShows(tag);

        if(!isEmpty())
            setLoading(false);
    }

    public void setTag(String tag) {
        this.tag = tag;
        // Takes whatever list the data layer already holds for the new tag, then onRefresh turns
        // loading on and starts a fresh fetch.
        showList = App.getInstance().getDataLayer().getTopShows(tag);

        onRefresh();
    }

    @Override
    public boolean isEmpty() {
        return showList == null || showList.getShows().isEmpty();
    }

    @Override
    public void onRefresh() {
        setLoading(true);
        dataLayer.fetchTopShows(tag);
    }

    public void onEventMainThread(ShowListUpdatedEvent event) {
        onData();
    }

    /**
     * Compares each row's show id with the event's id and notifies each matching position, so a
     * show listed twice redraws both rows.
     */
    public void onEvent(ShowUpdatedEvent event) {
        if(showList != null) {
            for (int i = 0; i < showList.getShows().size(); i++) {

                Show show = showList.getShows().get(i);

                if (show.getId() == event.showId) {
                    getDataAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Builds the queue from each show's best track and skips shows that have none. For example, 5
     * shows of which 2 have no best track give a queue of 3, which is shuffled and played from
     * index 0 under "hot_shuffle". If the queue is empty, only the error toast is shown.
     */
    public void onShuffle() {
        ArrayList<Track> shuffleList = new ArrayList<>();

        if(showList != null && !showList.getShows().isEmpty()) {
            for (Show s : showList.getShows()) {
                Track best = App.getInstance().getDataLayer().getBestTrack(s);
                if (best != null) {
                    shuffleList.add(best);
                }
            }
        }

        if(!shuffleList.isEmpty()) {
            showToast(getActivity().getString(R.string.hint_shuffle));
            Collections.shuffle(shuffleList);
            App.getInstance().getPlayer().play("hot_shuffle", shuffleList, 0);
        }else {
            showToast(getActivity().getString(R.string.error_shuffle));
        }
    }
}
