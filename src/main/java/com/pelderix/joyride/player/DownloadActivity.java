/*
 * Shows downloads in the shared player layout: onCreate sets a window without a title bar and puts
 * the Downloads label on the back bar, and onResume adds a DownloadFragment to base_content
 * through a runnable posted 50 ms later on the back bar.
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
import com.pelderix.joyride.player.fragments.DownloadFragment;

public class DownloadActivity extends PlayerActivity {

    @InjectView(R.id.back_bar) protected NavBackBar backBar;

    private Fragment dataFragment;
    private final Runnable addDataFragmentRunner = new Runnable() {

        @Override
        public void run() {
            try {
                // dataFragment is set before the transaction, so even if a commit throws and the
                // exception is swallowed, onResume does not post the runnable again.
                dataFragment = new DownloadFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.base_content, dataFragment, "data");
                // Commits allowing state loss, because the runnable fires after a delay, when the
                // activity may already have saved its state.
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
        backBar.setTitle(getResources().getString(R.string.label_downloads));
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
