/*
 * Shows hot shows in a HotShowsFragment that is added a short time after resuming, under a genre
 * filter panel that starts hidden. The nav buttons go back, shuffle through the fragment, or show
 * and hide the panel. The genre toggle buttons act as a single choice that may be cleared, and the
 * chosen tag is passed to the fragment.
 */
package com.pelderix.joyride.explore;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.pelderix.android.BTActivity;
import com.pelderix.android.SuperToggleButton;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity;
import com.pelderix.joyride.explore.fragments.HotShowsFragment;

import java.util.List;

public class HotShowsActivity extends PlayerActivity {

    @InjectView(R.id.hot_filter)
    protected ViewGroup hotFilters;

    @InjectViews({R.id.hot_comedy, R.id.hot_music, R.id.hot_stories, R.id.hot_talk})
    protected List<SuperToggleButton> toggleButtons;

    private HotShowsFragment dataFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setActivityType(BTActivity.ActivityType.ALWAYS_ON);
        setContentView(R.layout.activity_hot_shows);
        hotFilters.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (dataFragment == null) {
            // The fragment is added 50 ms later through the view's message queue. It is added only
            // once, since the runner sets dataFragment.
            hotFilters.postDelayed(addDataFragmentRunner, 50);
        }
    }

    private final Runnable addDataFragmentRunner = new Runnable() {
        @Override
        public void run() {
            // An IllegalStateException from the transaction is ignored; dataFragment is assigned
            // before the commit.
            try {
                dataFragment = new HotShowsFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.base_content, dataFragment, "hot_shows");
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException ignored) {
            }
        }
    };

    @OnClick(R.id.nav_back_button)
    public void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.nav_shuffle_button)
    public void onShuffle() {
        // The fragment arrives only after the delayed runner, so a shuffle tapped before then does
        // nothing.
        if (dataFragment != null) {
            dataFragment.onShuffle();
        }
    }

    @OnClick(R.id.nav_filter_button)
    public void toggleFilter() {
        if (hotFilters.getVisibility() == View.GONE) {
            hotFilters.setVisibility(View.VISIBLE);
        } else {
            hotFilters.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.hot_comedy, R.id.hot_music, R.id.hot_stories, R.id.hot_talk})
    protected void changeFilter(SuperToggleButton pressed) {
        // Example: tapping music so that it becomes checked gives filter equal to its tag, so
        // music stays checked and the other three are unchecked. Tapping it again to uncheck gives
        // null, which equals no tag, so all four end unchecked and the fragment gets null.
        String filter = null;
        if (pressed.isChecked()) {
            filter = pressed.getTag().toString();
        }
        for (SuperToggleButton btn : toggleButtons) {
            if (btn.getTag().equals(filter)) {
                btn.setChecked(true);
            } else {
                btn.setChecked(false);
            }
        }
        dataFragment.setTag(filter);
    }
}
