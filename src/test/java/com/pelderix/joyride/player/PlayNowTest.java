/*
 * Follows a push's play-now intent through StartupActivity: a user with one show is signed in, the
 * push intent carries one track as JSON, and the startup screen must finish and start
 * MainActivity. MainActivity is then built from that intent and must play the pushed track, id
 * 201. Pausing and recreating the screen must leave the player paused. Both controllers are kept
 * in fields so close can tear them down after the test.
 */
package com.pelderix.joyride.player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.StartupActivity;
import com.pelderix.joyride.player.BestPlayer.State;
import com.pelderix.joyride.utils.AuthUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** The push's "Play Now" goes through StartupActivity to MainActivity, which plays its track. */
public class PlayNowTest extends AppTestCase {
    /**
     * Kept in fields so close can destroy it even when the test fails partway.
     */
    private ActivityController<?> startup;
    private ActivityController<?> main;

    @After
    public void close() {
        // A field is still null when the test failed before building that screen, so it is
        // skipped.
        for (ActivityController<?> c : new ActivityController<?>[] {startup, main}) if (c != null) c.pause().stop().destroy();
    }

    @Test
    public void playNowPlaysThePushedTrack() throws Exception {
        AuthUtil.loginViaEmail("jo@example.com", "secret", "Jo Driver", null); // a user with a show
        waitFor(AuthUtil::hasEmailAuth);
        subscribe(1);

        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(300000, 0));
        // The media URL points at the test server; the 300 s duration matches the 300000 ms that
        // the media info provider reports.
        JSONObject track = new JSONObject().put("id", 201).put("show_id", 2).put("title", "Puns About Tires")
                .put("media_url", server.getBaseUrl() + "/media/201.wav").put("duration", 300);
        Intent playNow = new Intent(StartupActivity.ACTION_PUSH_PLAY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(StartupActivity.EXTRA_OPENED_VIA, "push_play_now")
                .putExtra(MainActivity.EXTRA_MEDIA_JSON, track.toString());
        startup = Robolectric.buildActivity(StartupActivity.class, playNow).setup();
        // Only once the startup screen finishes is the activity it started read.
        waitFor(() -> startup.get().isFinishing());

        Intent next = nextStartedActivity();
        // The next started activity must be MainActivity, which is then built from that same
        // intent.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> app().getPlayer().getState() == State.PLAYING);
        assertEquals(201, app().getPlayer().getTrack().getId());

        app().getPlayer().pause(); // then the phone is turned: the track stays paused
        main.recreate();
        // The recreated screen keeps the intent with the track, yet the player must stay paused
        // and not start it again.
        assertEquals(State.PAUSED, app().getPlayer().getState());
    }
}
