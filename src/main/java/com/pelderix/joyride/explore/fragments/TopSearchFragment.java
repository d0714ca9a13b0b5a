/*
 * Lists the most searched shows under one sticky header, leaving out shows that dataLayer.isMyShow
 * reports as the user's own. onStart passes 10 to fetchTopSearches. Every ShowListUpdatedEvent,
 * handled on the main thread, then runs onData, which rebuilds topSearches from
 * dataLayer.getTopSearches(). The adapter is created in createDataAdapter and handed to
 * StickyRecyclerHeadersDecoration in createHeaderDecoration, so createDataAdapter must run first
 * or the decoration gets a null adapter. Refresh is disabled and onRefresh does nothing.
 */
package com.pelderix.joyride.explore.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.viewholders.HeaderViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowList;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.explore.viewholders.ShowPreviewItemViewHolder;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.List;

public class TopSearchFragment extends AbstractRecyclerFragment {

    /**
     * Never null: onData clears and refills this same list in place, so the adapter always reads
     * the current contents.
     */
    private List<Show> topSearches = new ArrayList<>();

    private TopSearchAdapter adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setRefreshable(false);
        // Loading is turned off right away, so the list shows at once, empty until data arrives.
        setLoading(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        dataLayer.fetchTopSearches(10);
    }

    @Override
    protected RecyclerView.Adapter createDataAdapter() {

        adapter = new TopSearchAdapter();

        return adapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createDividerDecoration() {
        return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
    }

    @Override
    public RecyclerView.ItemDecoration createHeaderDecoration() {
        return new StickyRecyclerHeadersDecoration(adapter);
    }

    @Override
    protected void onData() {
        ShowList fetched = dataLayer.getTopSearches();

        topSearches.clear();
        // Keeps only shows the user doesn't already have; for example, 10 fetched with 3 owned
        // leaves 7 rows.
        for(Show show : fetched.getShows()) {
            if(!dataLayer.isMyShow(show)) {
                topSearches.add(show);
            }
        }

        setLoading(false);
    }

    @Override
    public boolean isEmpty() {
        // Always false, so this list is never reported as empty, even when it has zero rows.
        return false;
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Runs on any ShowListUpdatedEvent, not only ones caused by this fragment's own fetch.
     */
    public void onEventMainThread(ShowListUpdatedEvent event) {
        onData();
    }

    private class TopSearchAdapter extends RecyclerView.Adapter<BindableViewHolder> implements StickyRecyclerHeadersAdapter<HeaderViewHolder> {

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShowPreviewItemViewHolder(parent, "top_search");
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bindItem(topSearches.get(position));
        }

        @Override
        public int getItemCount() {
            return topSearches.size();
        }

        @Override
        public long getHeaderId(int position) {
            // Every position returns header id 0, so all rows share a single sticky header.
            return 0;
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return new HeaderViewHolder(parent);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder headerViewHolder, int position) {
            // The header always shows the fixed label_top_searches text, whatever the position.
            headerViewHolder.getHeaderTitle().setText(getResources().getString(R.string.label_top_searches));
        }
    }
}
