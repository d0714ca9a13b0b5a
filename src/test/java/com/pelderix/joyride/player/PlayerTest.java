/*
 * Drives BestPlayer both through MainActivity's player panel and by direct calls. signInWithFeed
 * fetches show 1's feed, makes every media source 30 min long and prepared 1 s after opening, and
 * records each MediaPlayer the app creates so tests can inspect the newest one's shadow. Time
 * moves only through advance, which idles the main looper by whole seconds; click and tap idle it
 * by zero so posted work runs without time passing. panel steps the sliding layout frame by frame
 * until it stops dragging, and wakeLockHeldLater runs the long-delayed executor tasks early before
 * reading the latest wake lock. close destroys any screen a test built.
 */
package com.pelderix.joyride.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelderix.joyride.*;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.PlaylistUpdatedEvent;
import com.pelderix.joyride.player.BestPlayer.State;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

public class PlayerTest extends AppTestCase {
    /**
     * Filled in creation order by the create listener, so index 0 is the first player of the test
     * and the last index the newest.
     */
    private final List<MediaPlayer> mediaPlayers = new ArrayList<>();
    /**
     * Set by startMain; null in tests that only call the player.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity main;
    private BestPlayer player;
    /**
     * Counts feed playlist updates delivered after the test registers with the event bus.
     */
    private int feedUpdates;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy();
    }

    @Test
    public void panelPlaysFeedPausesSkipsSeeksAndSteps() throws Exception {
        List<Track> feed = signInWithFeed();
        startMain(new Intent().putExtra(MainActivity.EXTRA_PLAY_FEED, true));
        // With the 1 s preparation delay the player is still loading here.
        waitFor(() -> player.getState() == State.LOADING);
        assertEquals("Loading…", label(R.id.player_mini_status));
        assertFalse(main.findViewById(R.id.player_mini_play).isEnabled());
        // One second matches the 1000 ms preparation delay, so the stream is ready after it.
        advance(1); // the stream is prepared
        assertEquals("Streaming", label(R.id.player_track_status));
        assertEquals(feed.get(0).getTitle(), label(R.id.player_track_title));

        click(R.id.player_mini_play);
        assertEquals("Paused", label(R.id.player_mini_status));
        // Pausing from the mini bar must not open the panel.
        assertEquals(PanelState.COLLAPSED, panel());
        click(R.id.player_mini_play);
        click(R.id.player_forward);
        click(R.id.player_mini_rewind);
        // Only zero-length idles pass between these clicks, so the 20 s comes from the forward and
        // rewind steps alone, not from play time.
        assertEquals(20, position());
        SeekBar scrubber = main.findViewById(R.id.player_scrubber);
        // A tap at the middle of a 30 min track lands near 900 s; the check is only that it is
        // past 300 s, and that progress equals the position in seconds.
        tap(scrubber, scrubber.getWidth() / 2f);
        long scrubbed = position();
        assertEquals(scrubber.getProgress(), scrubbed);
        assertTrue(scrubbed > 300);

        ((SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout)).setPanelState(PanelState.EXPANDED);
        click(R.id.player_next);
        advance(1);
        assertEquals(feed.get(1).getTitle(), label(R.id.player_track_title));
        assertEquals(PanelState.EXPANDED, panel()); // not dropped on the way through STOPPED
        click(R.id.player_prev);
        advance(1);
        // Going back to the first track resumes at the scrubbed position, so the position is kept
        // per track.
        assertEquals(scrubbed, position()); // back on the first, where it was left
    }

    /** Turning the phone keeps what plays: the recreated screen doesn't start the feed over. */
    @Test
    public void rotationDoesNotReplayTheFeed() throws Exception {
        List<Track> feed = signInWithFeed();
        startMain(new Intent().putExtra(MainActivity.EXTRA_PLAY_FEED, true));
        waitFor(() -> player.getState() == State.LOADING);
        advance(1);
        player.next(); // the second track, then the phone is turned
        screen.recreate();
        // Registered after the recreate, so only feed updates that follow it are counted.
        EventBus.getDefault().register(this);
        // A fresh feed arrives after the recreate, and the player must still be on the second
        // track rather than starting the feed over.
        app().getDataLayer().fetchMyFeed();
        waitFor(() -> feedUpdates > 0);
        assertEquals(feed.get(1).getId(), player.getTrack().getId());
    }

    /**
     * EventBus finds this method by its name and calls it on the main thread for each posted
     * event.
     */
    public void onEventMainThread(PlaylistUpdatedEvent event) {
        if (event.playlistId == -1) feedUpdates++;
    }

    /** Tracks run into the next, the playlist's ends stop; focus loss pauses, gain resumes what it paused. */
    @Test
    public void stateChanges() throws Exception {
        List<Track> feed = signInWithFeed();
        player.play("My Feed", feed, 2);
        // One second to prepare, 1800 s for the 30 min track, and one more so the end is passed.
        advance(1 + 1800 + 1); // prepared, played to its end, and a second to spare
        assertEquals(feed.get(3).getId(), player.getTrack().getId());
        advance(1 + 1800 + 1);
        // Running past index 3 reaches the playlist's end, which stops the player instead of
        // wrapping.
        assertEquals(State.STOPPED, player.getState());
        player.play("My Feed", feed, 0);
        // Stepping back from index 0 stops the player.
        player.prev();
        assertEquals(State.STOPPED, player.getState());

        player.play();
        advance(1);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The listener of the last focus request is called directly to simulate the system's focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, player.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PLAYING, player.getState());
        player.pause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Focus was lost while paused by the user, so regaining it must not resume play.
        assertEquals(State.PAUSED, player.getState());
    }

    @Test
    public void badTrackTimeoutAndOfflineShowTheirDialogs() throws Exception {
        List<Track> feed = signInWithFeed();
        // Setting this URL as a data source throws the given IOException, so the first track
        // cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(feed.get(0).getMediaRemoteUrl()), new IOException("unsupported"));
        startMain(new Intent());
        player.play("My Feed", feed, 0);
        // A zero-length idle runs posted work, here the error handling and the dialog.
        advance(0);
        assertEquals(State.STOPPED, player.getState());
        assertEquals("Can't play episode", dialogTitle());
        // The failed MediaPlayer must have been released, which its shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayers.get(0)).getState());
        assertFalse(wakeLockHeldLater());

        player.play("My Feed", feed, 1); // still loading when the device gives up on it
        // The newest player gets a device timeout error while still preparing.
        shadowOf(mediaPlayers.get(mediaPlayers.size() - 1))
                .invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        advance(0);
        assertEquals(State.STOPPED, player.getState());
        assertEquals("Taking too long", dialogTitle());

        // An IO error while streaming gives the same dialog as a timeout and not the bad episode
        // one.
        player.play("My Feed", feed, 2); // the network drops while it streams: no bad episode
        shadowOf(mediaPlayers.get(mediaPlayers.size() - 1))
                .invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        advance(0);
        assertEquals(State.STOPPED, player.getState());
        assertEquals("Taking too long", dialogTitle());

        // With no active network the player refuses to stream and shows the no-connection dialog.
        goOffline();
        player.play("My Feed", feed, 2);
        advance(0);
        assertEquals(State.STOPPED, player.getState());
        assertEquals("No connection", dialogTitle());
    }

    /** Play and forward pressed while the track loads wait for it; the wake lock lasts while it plays. */
    @Test
    public void loadingTrackWaitsAndWakeLockLastsWhilePlaying() throws Exception {
        List<Track> feed = signInWithFeed();
        player.play("My Feed", feed, 0);
        shadowOf(mediaPlayers.get(0)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE); // as a device does
        player.play();
        player.forward(30, TimeUnit.SECONDS);
        advance(1);
        // The play and forward calls made while loading were held until preparation and did not
        // fail or move to another track.
        assertEquals(State.PLAYING, player.getState());
        assertEquals(feed.get(0).getId(), player.getTrack().getId());

        player.pause();
        player.play("My Feed", feed, 1);
        advance(1);
        // The next track plays, so the wake lock is still held even after its delayed release
        // tasks have run.
        assertTrue(wakeLockHeldLater());
        player.stop();
        // Stopping lets the release run, so the lock is no longer held.
        assertFalse(wakeLockHeldLater());
    }

    /** TrackUtil.getAudioUrl: the downloaded file (even offline), else the cached url, else the remote one. */
    @Test
    public void playsDownloadedFileElseCachedElseRemoteUrl() throws Exception {
        signInWithFeed();
        // Only track 201's download points at this existing file; track 202's name adds a suffix
        // for a file never created.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        for (int id : new int[] {201, 202}) { // done, and done but the file is gone
            Download d = new Download(id);
            d.setDownloadId(id);
            d.setStatus(3);
            d.setFilename(file.getPath() + (id == 202 ? ".gone" : ""));
            app().getDataLayer().create(d);
        }
        startMain(new Intent());
        assertEquals(PanelState.HIDDEN, panel()); // nothing plays: no mini bar

        // A cached URL of only spaces counts as absent, so the remote URL is used.
        assertEquals(DataSource.toDataSource("http://cdn/203"), play(203, "http://cdn/203", "  "));
        // Track 202's file is missing, so its cached URL is used.
        assertEquals(DataSource.toDataSource("http://cache/202"), play(202, "http://cdn/202", "http://cache/202"));
        assertEquals("Streaming", label(R.id.player_track_status));
        goOffline();
        // Offline, the downloaded file still plays, and its status reads Playing, not Streaming.
        assertEquals(DataSource.toDataSource(file.getPath()), play(201, "http://cdn/201", "http://cache/201"));
        assertEquals("Playing", label(R.id.player_track_status));
        // Once something plays, the mini bar shows in the collapsed panel.
        assertEquals(PanelState.COLLAPSED, panel());
    }

    /** Plays a track as a push hands it over; returns what the player was given. */
    private DataSource play(int id, String remote, String cached) throws Exception {
        // The track carries only id, title and the two URLs, as a push would hand it over.
        player.play(new Track(new JSONObject().put("id", id).put("title", "Track " + id)
                .put("media_url", remote).put("media_cached_url", cached)));
        advance(1);
        assertEquals(State.PLAYING, player.getState());
        return shadowOf(mediaPlayers.get(mediaPlayers.size() - 1)).getDataSource();
    }

    private List<Track> signInWithFeed() throws Exception {
        List<Track> feed = feedOfShow1(); // the device signs in first
        // the device: every source lasts 30 minutes and is prepared a second after it is opened
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1800000, 1000));
        // Records every MediaPlayer the app makes, for the shadows that tests read later.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> mediaPlayers.add(mp));
        player = app().getPlayer();
        return feed;
    }

    /** Whether the player's wake lock is held once its 15 s delayed release has had its turn. */
    private boolean wakeLockHeldLater() {
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) App.getScheduledExecutorService();
        // The queue is copied to an array first, so tasks can be removed while it is walked.
        for (Runnable task : executor.getQueue().toArray(new Runnable[0])) {
            // Tasks due in over 10 s are taken as the 15 s release; removing each before running
            // it means it runs once, now, on the test thread.
            if (((Delayed) task).getDelay(TimeUnit.SECONDS) > 10 && executor.remove(task)) {
                task.run();
            }
        }
        // Reads the last wake lock made, which is the player's in these tests.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private void startMain(Intent intent) {
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = screen.get();
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private long position() {
        return player.getPosition(TimeUnit.SECONDS);
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Zero-length idle runs what the click posted, so labels and state are updated before
        // assertions.
        advance(0);
    }

    /** A finger tapping the scrubber at x. */
    private void tap(SeekBar bar, float x) {
        // Down and up at the same x, 100 ms apart, make one tap and not a drag.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 1, 0));
        advance(0);
    }

    /** The panel's state once its slide has run, frame by frame as a phone's screen draws it. */
    private PanelState panel() {
        SlidingUpPanelLayout layout = main.findViewById(R.id.sliding_layout);
        do {
            // Each 16 ms step is about one 60 fps frame; computeScroll moves the slide on, and the
            // do-while runs at least one frame even when the panel is already settled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        } while (layout.getPanelState() == PanelState.DRAGGING);
        return layout.getPanelState();
    }

    private String label(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String dialogTitle() {
        // The title of the last alert dialog shown, so a test only sees the newest error.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }
}
