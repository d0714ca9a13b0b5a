/*
 * Reads a show id from the starting intent, ends the activity when that id is not positive, and on
 * the first resume posts a delayed task that puts a ShowDetailsFragment into show_content. The
 * activity gives the fragment a scroll listener that sums vertical scrolling and cross-fades the
 * header and title. onPause detaches that listener and later resumes reattach it. The info button
 * opens a ShowInfoDialog once the fragment returns a show.
 */
package com.pelderix.joyride.player;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity;
import com.pelderix.joyride.player.fragments.ShowDetailsFragment;
import com.pelderix.joyride.player.widgets.ShowInfoDialog;
import com.pelderix.joyride.utils.Util;

public class ShowDetailsActivity extends PlayerActivity {

    public static final String EXTRA_SHOW_ID = "extra_show_id";
    public static final String EXTRA_VIA = "extra_via";

    @InjectView(R.id.nav_show)
    protected ViewGroup nav;

    @InjectView(R.id.nav_show_title)
    protected TextView title;

    @InjectView(R.id.nav_show_header)
    protected TextView header;

    private ShowDetailsFragment fragment;

    private int showId;

    private int scrollY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_details);

        scrollY = 0;
        // A missing extra reads as 0, so an absent or non-positive id closes the activity.
        showId = getIntent().getIntExtra(EXTRA_SHOW_ID, 0);
        if (showId <= 0) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adds the content fragment only once per activity; later resumes keep the existing one
        // and hand it back the scroll listener that onPause took.
        if (fragment == null) {
            nav.postDelayed(addDataFragmentRunner, 50);
        } else {
            fragment.setOnScrollListener(scrollListener);
        }
    }

    @Override
    protected void onPause() {
        if (fragment != null) {
            // Detached while paused so scroll callbacks stop changing the header and title.
            fragment.setOnScrollListener(null);
        }
        super.onPause();
    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // scrollY is a running sum of dy since onCreate, not a position read from the list.
            scrollY += dy;
            // If 100dp converts to 300px, range is 150: at scrollY 75 headerAlpha is 0.5 and the
            // header shows at half opacity; at 225 titleAlpha is 0.5 and the title shows instead.
            // At exactly 150 both are 0, neither branch runs, and the views keep their last state.
            final float range = Util.dipToPixel(ShowDetailsActivity.this, 100) / 2.f;
            final float headerAlpha = (range - scrollY) / range;
            final float titleAlpha = (scrollY - range) / range;
            title.post(new Runnable() {
                @Override
                public void run() {
                    if (headerAlpha > 0) {
                        title.setVisibility(View.GONE);
                        header.setVisibility(View.VISIBLE);
                        // headerAlpha rises above 1 once scrollY goes negative, so it is capped.
                        header.setAlpha(headerAlpha > 1 ? 1 : headerAlpha);
                    } else if (titleAlpha > 0) {
                        header.setVisibility(View.GONE);
                        title.setVisibility(View.VISIBLE);
                        title.setAlpha(titleAlpha > 1 ? 1 : titleAlpha);
                    }
                }
            });
        }
    };

    private Runnable addDataFragmentRunner = new Runnable() {
        @Override
        public void run() {
            try {
                fragment = new ShowDetailsFragment();
                fragment.setShowId(showId);
                // The via value is passed as given; an absent extra gives null.
                fragment.setVia(getIntent().getStringExtra(EXTRA_VIA));
                fragment.setTitleLabel(title);
                fragment.setOnScrollListener(scrollListener);
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.replace(R.id.show_content, fragment, "content");
                // commitAllowingStateLoss lets the commit go through after the activity state has
                // been saved; an IllegalStateException from this block is caught below and
                // dropped.
                t.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                // ignored
            }
        }
    };

    @OnClick(R.id.nav_show_back)
    public void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.nav_show_info)
    public void onInfo() {
        // Does nothing until the fragment exists and returns a show.
        if (fragment != null && fragment.getShow() != null) {
            // The dialog goes through the platform fragment manager, not the support one that
            // holds the content fragment.
            FragmentManager fm = getFragmentManager();
            ShowInfoDialog dialog = new ShowInfoDialog();
            dialog.setShow(fragment.getShow());
            dialog.show(fm, "show_info");
        }
    }
}
