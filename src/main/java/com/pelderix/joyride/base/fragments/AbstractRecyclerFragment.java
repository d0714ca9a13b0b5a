/*
 * Base fragment that shows a list in a RecyclerView inside a pull-to-refresh layout, switching
 * between loading, empty and data overlays. Subclasses supply the adapter, onData and onRefresh.
 * onViewCreated installs the adapter, layout manager and optional decorations, onStart attaches an
 * adapter observer, and onResume calls onData. Each adapter change clears the refresh spinner and
 * posts a runnable that picks the overlay from the item count and the loading flag. Error events
 * from the default EventBus, registered from onCreate to onDestroy, stop refreshing and show a
 * toast.
 */
package com.pelderix.joyride.base.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.pelderix.android.BTFragment;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.events.DataErrorEvent;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;

import de.greenrobot.event.EventBus;

public abstract class AbstractRecyclerFragment extends BTFragment implements SwipeRefreshLayout.OnRefreshListener {
  // Members
  protected DataLayer dataLayer;
  /**
   * Starts true so that an empty adapter before the first load shows the loading view rather than
   * the empty view; setLoading(false) switches to the empty view.
   */
  private boolean loading = true;
  /**
   * Created in onViewCreated, so getSwipeListener returns null before the view exists.
   */
  private SwipeLayout.SwipeListener swipeListener;

  // UI Bindings
  @InjectView(R.id.recycler) protected RecyclerView recyclerView;
  @InjectView(R.id.refresher) protected SwipeRefreshLayout refresher;
  @InjectView(R.id.items_empty_view) protected View emptyView;
  @InjectView(R.id.items_loading_view) protected View loadingView;
  @InjectView(R.id.items_empty_text) protected TextView emptyText;

  /**
   * Events
   */
  private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
    // Runs on any notifyDataSetChanged, including the one from setLoading. Check order matters:
    // empty and loading shows the loading view, empty and not loading shows the empty view,
    // otherwise both overlays are hidden so the list shows. The change is posted to the
    // RecyclerView rather than applied inline.
    @Override public void onChanged() {
      refresher.setRefreshing(false);
      if (isEmpty() && isLoading()) {
        recyclerView.post(showLoadingViewRunner);
      } else if (isEmpty()) {
        recyclerView.post(showEmptyViewRunner);
      } else {
        recyclerView.post(showDataViewRunner);
      }
    }
  };
  private final Runnable showDataViewRunner = new Runnable() {
    @Override public void run() {
      emptyView.setVisibility(View.INVISIBLE);
      loadingView.setVisibility(View.INVISIBLE);
    }
  };
  private final Runnable showEmptyViewRunner = new Runnable() {
    @Override public void run() {
      emptyView.setVisibility(View.VISIBLE);
      loadingView.setVisibility(View.INVISIBLE);
    }
  };
  private final Runnable showLoadingViewRunner = new Runnable() {
    @Override public void run() {
      emptyView.setVisibility(View.INVISIBLE);
      loadingView.setVisibility(View.VISIBLE);
    }
  };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_recycler, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Initialize
    dataLayer = App.getInstance().getDataLayer();

    // Setup recyclerView
    recyclerView.setLayoutManager(createLayoutManager());
    // The adapter has to be set here, before onStart, because onStart registers the observer on it
    // directly.
    recyclerView.setAdapter(createDataAdapter());
    // Both decoration hooks return null by default, and null skips adding that decoration.
    RecyclerView.ItemDecoration dividerDecoration = createDividerDecoration();
    if (dividerDecoration != null) {
      recyclerView.addItemDecoration(dividerDecoration);
    }
    RecyclerView.ItemDecoration headerDecoration = createHeaderDecoration();
    if (headerDecoration != null) {
      recyclerView.addItemDecoration(headerDecoration);
    }
    refresher.setOnRefreshListener(this);
    refresher.setColorSchemeColors(getResources().getColor(R.color.royal_blue));
    swipeListener = createSwipeListener();
  }

  @Override public void onStart() {
    super.onStart();
    // The observer is attached only between onStart and onStop, so overlay updates happen only
    // while the fragment is started.
    recyclerView.getAdapter().registerAdapterDataObserver(dataObserver);
  }

  @Override public void onResume() {
    super.onResume();
    // Called on every resume, not only the first, so subclasses get onData each time the fragment
    // returns to the foreground.
    onData();
  }

  @Override public void onStop() {
    recyclerView.getAdapter().unregisterAdapterDataObserver(dataObserver);
    super.onStop();
  }

  // Events
  public void onEventMainThread(DataErrorEvent event) {
    // EventBus delivers this on the main thread, so the refresher can be touched here; only the
    // spinner stops, and the overlays stay as they are.
    refresher.setRefreshing(false);
    showToast(event.message);
  }

  // Public
  public boolean isEmpty() {
    // Needs an adapter, because getDataAdapter returns null until the RecyclerView is injected.
    return getDataAdapter().getItemCount() == 0;
  }

  public boolean isLoading() {
    return loading;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
    // The null check lets setLoading run before the view exists; then only the flag is stored and
    // the overlay updates on the next data change.
    if (getDataAdapter() != null) {
      getDataAdapter().notifyDataSetChanged();
    }
  }

  /**
   * @param refreshable true if {@link com.pelderix.joyride.base.fragments.AbstractRecyclerFragment#onRefresh()}
   * is called on swipe, false if not.
   */
  public void setRefreshable(boolean refreshable) {
    refresher.setEnabled(refreshable);
  }

  // Abstract
  protected abstract RecyclerView.Adapter createDataAdapter();

  protected abstract void onData();

  @Override public abstract void onRefresh();

  // Protected
  protected RecyclerView.LayoutManager createLayoutManager() {
    return new LinearLayoutManager(getActivity());
  }

  protected RecyclerView.ItemDecoration createDividerDecoration() {
    return null;
  }

  protected RecyclerView.ItemDecoration createHeaderDecoration() {
    return null;
  }

  protected SwipeLayout.SwipeListener createSwipeListener() {
    return new ItemSwipeListener();
  }

  public RecyclerView.Adapter getDataAdapter() {
    // Null until the views are injected.
    return recyclerView != null ? recyclerView.getAdapter() : null;
  }

  public SwipeLayout.SwipeListener getSwipeListener() {
    return swipeListener;
  }

  public void setEmptyMessage(CharSequence emptyMessage) {
    emptyText.setText(emptyMessage);
  }

  /**
   * The start of opening or closing locks touches to the swiped item; a finished open, a finished
   * close or a release unlocks them.
   */
  protected class ItemSwipeListener extends SimpleSwipeListener {
    @Override public void onStartOpen(SwipeLayout layout) {
      disableTouchEventElsewhere(layout);
    }

    @Override public void onOpen(SwipeLayout layout) {
      enableTouchEventElsewhere(layout);
    }

    @Override public void onStartClose(SwipeLayout layout) {
      disableTouchEventElsewhere(layout);
    }

    @Override public void onClose(SwipeLayout layout) {
      enableTouchEventElsewhere(layout);
    }

    @Override public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
      super.onUpdate(layout, leftOffset, topOffset);
    }

    /**
     * Lets the parents intercept touch events again and re-enables pull to refresh once the
     * swiped item is released.
     */
    @Override public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
      enableTouchEventElsewhere(layout);
    }

    private void enableTouchEventElsewhere(SwipeLayout layout) {
      layout.getParent().requestDisallowInterceptTouchEvent(false);
      refresher.setEnabled(true);
    }

    /**
     * Keeps the parents from intercepting touch events and disables pull to refresh while the
     * item is being swiped.
     */
    private void disableTouchEventElsewhere(SwipeLayout layout) {
      layout.getParent().requestDisallowInterceptTouchEvent(true);
      refresher.setEnabled(false);
    }
  }
}
