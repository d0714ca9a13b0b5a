/*
 * Shows the user's feed in the shared player layout: onCreate sets a window without a title bar
 * and the Feed label on the back bar, and onResume adds a FeedFragment to base_content through a
 * runnable posted 50 ms later on the back bar.
 */
package com.pelderix.joyride.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import butterknife.InjectView;

import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity;
import com.pelderix.joyride.base.widgets.NavBackBar;
import com.pelderix.joyride.player.fragments.FeedFragment;

public class FeedActivity extends PlayerActivity {

    public final static String EXTRA_PLAYLIST_ID = "extra_playlist_id";

    @InjectView(R.id.back_bar) protected NavBackBar backBar;

    private Fragment dataFragment;
    private final Runnable addDataFragmentRunner = new Runnable() {

        @Override
        public void run() {
            try {
                // dataFragment is set before the transaction, so even if a commit throws and the
                // exception is swallowed, onResume does not post the runnable again.
                dataFragment = new FeedFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.base_content, dataFragment, "data");
                // Commits allowing state loss, because the delayed runnable may run after the
                // activity has saved its state.
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_player);
        backBar.setTitle(getResources().getString(R.string.label_feed));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // add the data fragment after a 50ms delay
        if (dataFragment == null) {
            backBar.postDelayed(addDataFragmentRunner, 50);
        }
    }
}
