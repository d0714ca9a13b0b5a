/*
 * Drives playback of show 1's feed through the player's remote surfaces and checks that each one
 * changes the player's state. playFeed starts the service and the player, and each test must call
 * it first because close destroys the service it builds. Notification buttons are clicked on a
 * freshly inflated copy of the last foreground notification, and media keys arrive as
 * ACTION_MEDIA_BUTTON broadcasts. Both helpers drain the main looper so the player has reacted
 * before the next assertion. The LockScreen shadow records what the service publishes to the media
 * session.
 */
package com.pelderix.joyride.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelderix.joyride.*;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.player.BestPlayer.State;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/**
 * Installing LockScreen replaces MediaSession's metadata and playback state setters for every test
 * in this class, so the asserts can read what the lock screen would show.
 */
@Config(shadows = RemoteControlTest.LockScreen.class)
public class RemoteControlTest extends AppTestCase {

    /** What the lock screen reads from the media session behind the remote control client. */
    @Implements(MediaSession.class)
    public static class LockScreen extends ShadowMediaSession {
        /**
         * Static, so values outlive a single session. playFeed resets metadata to null before each
         * run, while state keeps its earlier value until the service publishes again.
         */
        static MediaMetadata metadata;
        static PlaybackState state;

        /**
         * Only the latest value is kept; each call overwrites the one before.
         */
        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState s) {
            state = s;
        }
    }

    /**
     * Set by playFeed and destroyed by close after each test, so every test has to call playFeed.
     */
    private ServiceController<JoyrideService> service;
    private BestPlayer player;
    private List<Track> feed;

    @After
    public void close() {
        service.destroy();
    }

    @Test
    public void notificationLockScreenAndARingingCall() throws Exception {
        playFeed();
        assertEquals(feed.get(0).getTitle(), ((TextView) notification().findViewById(R.id.notif_track)).getText().toString());
        assertEquals(feed.get(0).getTitle(), LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Morning Commute Laughs", LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(PlaybackState.STATE_PLAYING, LockScreen.state.getState());

        // A pause must show in three places: the player's state, the session's state and the
        // notification, which now offers its play button.
        tap(R.id.notif_pause_button);
        assertEquals(State.PAUSED, player.getState());
        assertEquals(PlaybackState.STATE_PAUSED, LockScreen.state.getState());
        assertEquals(View.VISIBLE, notification().findViewById(R.id.notif_play_button).getVisibility());
        tap(R.id.notif_play_button);
        // The test expects forward followed by rewind to leave the 30 min track at 20 s.
        tap(R.id.notif_forward_button);
        tap(R.id.notif_rewind_button);
        assertEquals(20, player.getPosition(TimeUnit.SECONDS));
        tap(R.id.notif_next_button);
        assertEquals(feed.get(1).getTitle(), LockScreen.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));

        // A ringing call is simulated through the telephony shadow, and after the looper drains
        // the player must have paused on its own.
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
        assertEquals(State.PAUSED, player.getState());

        // Robolectric records the service intents the close button sends without delivering them.
        // Each one carrying EXTRA_CLOSE_FOREGROUND is therefore replayed into the running service,
        // here as start id 2 after playFeed's 1.
        tap(R.id.notif_close_button);
        assertEquals(State.STOPPED, player.getState());
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if (i.hasExtra(JoyrideService.EXTRA_CLOSE_FOREGROUND)) service.withIntent(i).startCommand(0, 2);
        }
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void mediaButtonsActOnKeyDown() throws Exception {
        playFeed();
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(State.PAUSED, player.getState());
        press(KeyEvent.KEYCODE_HEADSETHOOK); // as play/pause does
        assertEquals(State.PLAYING, player.getState());
        press(KeyEvent.KEYCODE_MEDIA_STOP); // stop only pauses
        assertEquals(State.PAUSED, player.getState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(State.PLAYING, player.getState());

        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(20, player.getPosition(TimeUnit.SECONDS));
        // A key-up broadcast must change nothing, so the track stays the first one; media buttons
        // act on key down.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)));
        idle();
        assertEquals(feed.get(0).getId(), player.getTrack().getId());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(feed.get(1).getId(), player.getTrack().getId());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(feed.get(0).getId(), player.getTrack().getId());
    }

    /** Starts the service as the launch does, subscribes to show 1 and plays the feed. */
    private void playFeed() throws Exception {
        // Cleared so the title asserts can pass only on metadata that this run publishes.
        LockScreen.metadata = null;
        service = Robolectric.buildService(JoyrideService.class).create().startCommand(0, 1);
        feed = feedOfShow1(); // the device signs in first
        // Every media source reports 1,800,000 ms, which is 30 min, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1800000, 0)); // 30 min, prepared at once
        player = app().getPlayer();
        // Playback starts at index 0 of the feed. waitFor returns once preparation is done and
        // playback has begun.
        player.play("My Feed", feed, 0);
        waitFor(() -> player.getState() == State.PLAYING);
    }

    /** The expanded player notification as the status bar shows it. */
    private View notification() {
        // Each call inflates the last foreground notification's expanded RemoteViews into a new
        // FrameLayout, so the views reflect the notification after its latest update.
        return shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(app(), new FrameLayout(app()));
    }

    private void tap(int button) {
        // Idling afterwards runs whatever the click posted to the main looper before the caller
        // asserts.
        notification().findViewById(button).performClick();
        idle();
    }

    private void press(int keyCode) {
        // Only ACTION_DOWN is sent, because the key-up check shows that ACTION_UP changes nothing.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
    }

    private void idle() {
        // Runs every task queued on the main looper so that broadcasts and posted updates finish.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
