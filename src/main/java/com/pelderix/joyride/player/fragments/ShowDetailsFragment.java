/*
 * Lists one show's header followed by its tracks in a RecyclerView and reloads from the data layer
 * as fetches complete. onStart asks the data layer to fetch the show. onData copies the show and
 * its tracks from local data and ends loading once the show exists; it runs again on a matching
 * ShowUpdatedEvent and after any DataErrorEvent. setShowId must be called before the fragment
 * starts. The other setters supply optional header text, a title label and a scroll listener that
 * is applied in onResume.
 */
package com.pelderix.joyride.player.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.fragments.AbstractRecyclerFragment;
import com.pelderix.joyride.base.viewholders.BindableViewHolder;
import com.pelderix.joyride.base.widgets.DividerItemDecoration;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowSetting;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.DataErrorEvent;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.player.viewholders.ShowHeaderViewHolder;
import com.pelderix.joyride.player.viewholders.TrackItemViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ShowDetailsFragment extends AbstractRecyclerFragment {

  public static final int VIEW_TYPE_SHOW_INFO = 1;
  public static final int VIEW_TYPE_TRACK = 2;

  private int showId;
  private Show show;
  private TextView titleLabel;
  private RecyclerView.OnScrollListener scrollListener;

  private String via = null;
  /**
   * Starts empty so the adapter can size the list before the first load.
   */
  private List<Track> tracks = new ArrayList<>();

  /**
   * Position 0 is always the show header, and positions 1..n map to tracks[0..n-1]. With three
   * tracks the count is 4, and position 2 binds tracks[1].
   */
  private final RecyclerView.Adapter<BindableViewHolder> dataAdapter = new RecyclerView.Adapter<BindableViewHolder>() {
    @Override
    public BindableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      if (viewType == VIEW_TYPE_SHOW_INFO) {
        return new ShowHeaderViewHolder(parent, via);
      } else {
        return new TrackItemViewHolder(show.getTitle(), parent, getSwipeListener());
      }
    }

    @Override
    public void onBindViewHolder(BindableViewHolder holder, int position) {
      if (position == 0) {
        holder.bindItem(show);
      } else {
        holder.bindItems(tracks, position - 1);
      }
    }

    @Override
    public int getItemCount() {
      // There are zero rows until the show loads, so no holder is created while show is null.
      return show != null ? tracks.size() + 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
      return position == 0 ? VIEW_TYPE_SHOW_INFO : VIEW_TYPE_TRACK;
    }
  };

  @Override
  public RecyclerView.Adapter createDataAdapter() {
    return dataAdapter;
  }

  @Override
  protected RecyclerView.ItemDecoration createDividerDecoration() {
    return new DividerItemDecoration(getResources().getDrawable(R.drawable.divider));
  }

  @Override
  public void onStart() {
    super.onStart();
    dataLayer.fetchShow(showId);
  }

  @Override
  protected void onData() {
    // Reads only local data. If the show is still missing, the fragment stays loading and waits
    // for the next event.
    show = dataLayer.getShow(showId);
    if (show != null) {
      tracks = dataLayer.getShowTracks(showId);
      setLoading(false);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Each resume with a loaded show records the current time as the last view of that show.
    if (show != null) {
      ShowSetting setting = dataLayer.getShowSetting(show);
      setting.setLastViewedAt(System.currentTimeMillis());
      dataLayer.update(setting);

      if (titleLabel != null) {
        titleLabel.setText(show.getTitle());
      }

      // The scroll listener is attached only once a show is present.
      recyclerView.setOnScrollListener(scrollListener);
    }
  }

  @Override
  public void onRefresh() {
    setLoading(true);
    // A refresh re-fetches only the tracks, not the show itself.
    dataLayer.fetchShowTracks(showId);
  }

  public void setShowId(int showId) {
    this.showId = showId;
  }

  public void setVia(String via) {
    this.via = via;
  }

  public void setTitleLabel(TextView label) {
    this.titleLabel = label;
  }

  public void setOnScrollListener(RecyclerView.OnScrollListener listener) {
    this.scrollListener = listener;
  }

  public Show getShow() {
    return show;
  }

  public void onEventMainThread(ShowUpdatedEvent event) {
    if (event.showId == showId) {
      onData();
    }
  }

  @Override
  public void onEventMainThread(DataErrorEvent event) {
    super.onEventMainThread(event);
    onData();
  }

  public void onEventMainThread(PlayerTrackChangedEvent event) {
    // Rebinds every row, header included, without reloading any data.
    getDataAdapter().notifyDataSetChanged();
  }

}
