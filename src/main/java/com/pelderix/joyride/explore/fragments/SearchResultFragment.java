/*
 * Displays shows handed in by the caller rather than fetching any itself. setResults stores the
 * list and calls onData, which keeps the loading state on while results is null and turns it off
 * once any list is set, even an empty one. Pull-to-refresh is switched off, and onRefresh does
 * nothing. A ShowUpdatedEvent redraws the rows whose show id matches.
 */
package com.pelderix.joyride.explore.fragments;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.explore.viewholders.ShowPreviewItemViewHolder;

import java.util.List;

public class SearchResultFragment extends AbstractRecyclerFragment {

    private final SearchResultAdapter adapter = new SearchResultAdapter();
    /**
     * Null means no results have been set yet; isEmpty and getItemCount both treat null as empty.
     */
    private List<Show> results;

    @Override
    protected RecyclerView.Adapter createDataAdapter() {
        return adapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createDividerDecoration() {
        return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setRefreshable(false);
        // The label_empty_search text is set here as the empty message.
        setEmptyMessage(getResources().getString(R.string.label_empty_search));
    }

    public void setResults(List<Show> results) {
        this.results = results;

        onData();
    }

    @Override
    public boolean isEmpty() {
        return results == null || results.isEmpty();
    }

    @Override
    protected void onData() {
        // Null results keep loading on. Any list, including an empty one, turns loading off, and
        // isEmpty then reports whether there are rows.
        if(results == null)
            setLoading(true);
        else
            setLoading(false);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Notifies every position whose show id equals the event's showId, so duplicate entries all
     * redraw.
     */
    public void onEvent(ShowUpdatedEvent event) {
        if(results != null) {
            final int size = results.size();
            for(int i = 0; i < size; i++) {
                Show show = results.get(i);
                if(show.getId() == event.showId)
                {
                    getDataAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    private class SearchResultAdapter extends RecyclerView.Adapter<BindableViewHolder> {

        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // "search" is passed to each row, which forwards it to the add button and to the
            // details screen.
            return new ShowPreviewItemViewHolder(parent, "search");
        }

        @Override
        public void onBindViewHolder(BindableViewHolder holder, int position) {
            holder.bindItem(results.get(position));
        }

        @Override
        public int getItemCount() {
            return results == null ? 0 : results.size();
        }
    }
}
