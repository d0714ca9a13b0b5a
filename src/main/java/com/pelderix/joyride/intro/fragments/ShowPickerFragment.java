/*
 * Shows the intro shows from the asset intro.json in a three-column grid and tracks which of them
 * the user has added. onData parses the asset into shows and seeds added from the data layer.
 * onEvent then keeps added in step with add and remove events. After each change, updateCallback
 * reports 0 or -1 to the parent through callback.
 */
package com.pelderix.joyride.intro.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelderix.joyride.App;
import com.pelderix.joyride.Constants;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.intro.viewholders.ShowIntroViewHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ShowPickerFragment extends AbstractRecyclerFragment {

    /**
     * Reads the shows list at bind time, so it reflects whatever onData last loaded.
     */
    private final RecyclerView.Adapter<BindableViewHolder> adapter = new RecyclerView.Adapter<BindableViewHolder>() {
        @Override
        public BindableViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ShowIntroViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(BindableViewHolder bindableViewHolder, int position) {
            bindableViewHolder.bindItem(shows.get(position));
        }

        @Override
        public int getItemCount() {
            return shows.size();
        }
    };

    private ArrayList<Show> shows = new ArrayList<>();
    /**
     * Show IDs currently added; as a set, a repeated add or remove leaves one entry or none.
     */
    private TreeSet<Integer> added = new TreeSet<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list comes from a fixed asset, so pull-to-refresh is turned off and onRefresh does
        // nothing.
        setRefreshable(false);
    }

    @Override
    protected RecyclerView.Adapter createDataAdapter() {
        return adapter;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), 3);
    }

    @Override
    protected void onData() {
        // Malformed JSON or a read error is ignored, but finally still reports the count and ends
        // loading. Elements that Show.createNonManaged turns into null are skipped.
        try (InputStream in = getActivity().getAssets().open("intro.json")) {
            String json = IOUtils.toString(in);
            JSONArray data = new JSONArray(json);
            // Cleared so that a repeated load does not duplicate entries.
            shows.clear();
            for (int i=0; i<data.length(); i++) {
                Show show = Show.createNonManaged(data.getJSONObject(i));
                if (show != null) {
                    shows.add(show);
                    if (App.getInstance().getDataLayer().isMyShow(show)) {
                        added.add(show.getId());
                    }
                }
            }
        }
        catch (IOException | JSONException e) {}
        finally {
            updateCallback();
            setLoading(false);
        }
    }

    @Override
    public void onRefresh() {

    }

    public void onEvent(ShowUpdatedEvent event) {
        // Rebinding every row makes each toggle re-read its checked state from the data layer.
        getDataAdapter().notifyDataSetChanged();
        if (event.type == ShowUpdatedEvent.Type.ADDED) {
            added.add(event.showId);
        }
        else if (event.type == ShowUpdatedEvent.Type.REMOVED) {
            added.remove(event.showId);
        }
        updateCallback();
    }

    public Set<Integer> getAdded() {
        return added;
    }

    // Reports 0 once at least three shows are picked, -1 otherwise
    protected void updateCallback() {
        // Added shows at or above the constant send 0; below it, -1.
        if (added.size() >= Constants.INTRO_PICK_SHOW_COUNT) {
            callback(0);
        }
        else {
            callback(-1);
        }
    }

}
