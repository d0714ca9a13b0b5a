/*
 * Main screen that can start playback as it launches: the intent may carry a track as JSON, which
 * plays at once, or a flag asking to play the user's feed. With the flag set, onStart fetches the
 * feed, and the first PlaylistUpdatedEvent for playlist -1 plays it from the first track and
 * clears the flag. The flag survives recreation through the saved state, and a first back press at
 * the task root only shows an exit hint.
 */
package com.pelderix.joyride.player;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.base.PlayerActivity;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.PlaylistUpdatedEvent;
import com.pelderix.joyride.intro.ReviewPromptActivity;
import com.pelderix.joyride.utils.DialogUtil;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends PlayerActivity {

    public final static String EXTRA_PLAY_FEED = "extra_play_feed";
    public final static String EXTRA_MEDIA_JSON = "extra_media_json";

    /**
     * Counts back presses since the last resume or other key; a second press at the task root
     * falls through to the default back handling.
     */
    private int backPressedCount = 0;
    private boolean autoPlay = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        // A recreated screen (e.g. after rotation) keeps its own state instead of the launch's
        autoPlay = savedInstanceState != null ? savedInstanceState.getBoolean(EXTRA_PLAY_FEED)
                : intent.getBooleanExtra(EXTRA_PLAY_FEED, false);
        // A push's "Play Now" hands over its track as JSON (Track.toString())
        if (savedInstanceState == null && intent.hasExtra(EXTRA_MEDIA_JSON)) {
            try {
                // Malformed JSON is ignored and nothing plays.
                App.getInstance().getPlayer().play(new Track(new JSONObject(intent.getStringExtra(EXTRA_MEDIA_JSON))));
            } catch (JSONException e) {}
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fetch repeats on every start until the feed event has cleared autoPlay.
        if (autoPlay) {
            App.getInstance().getDataLayer().fetchMyFeed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the current flag means a recreated screen does not play the feed again once it
        // has already started it.
        outState.putBoolean(EXTRA_PLAY_FEED, autoPlay);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so that the first back press after returning to the screen shows the hint again.
        backPressedCount = 0;
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_id));
        GoogleAnalytics.getInstance(App.getInstance()).dispatchLocalHits();
        if (DialogUtil.shouldPromptForReview()) {
            Intent review = new Intent(this, ReviewPromptActivity.class);
            startActivity(review);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot() && backPressedCount < 1) {
            backPressedCount++;
            showToast(getString(R.string.hint_exit));
            return true;
        } else {
            // Any other key, or a back press away from the task root, resets the count.
            backPressedCount = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onEventMainThread(PlaylistUpdatedEvent event) {
        // Only playlist -1 counts as the feed here. An empty feed makes play() do nothing, yet
        // autoPlay is still cleared, so the feed is not retried.
        if (autoPlay && event.playlistId == -1) {
            DataLayer dataLayer = App.getInstance().getDataLayer();
            Playlist feed = dataLayer.getPlaylist(-1);
            App.getInstance().getPlayer().play(getString(R.string.label_feed), feed.getTracks(), 0);
            autoPlay = false;
        }
    }
}
