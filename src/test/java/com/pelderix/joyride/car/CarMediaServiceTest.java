/*
 * Tests CarMediaService as the media browser used by Android Auto and Wear. Each test connects as
 * a given package, browses its tree and drives playback through the session callback. The Session
 * shadow captures the callback, playback state and metadata in static fields, so a test can act as
 * the car and read what was published. signInWithShow1() must run first: it creates the service
 * and registers its binder so that MediaBrowser binds to it. @After disconnects and destroys both.
 */
package com.pelderix.joyride.car;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.events.PlaylistUpdatedEvent;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.player.BestPlayer.State;

import de.greenrobot.event.EventBus;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@Config(shadows = CarMediaServiceTest.Session.class)
public class CarMediaServiceTest extends AppTestCase {

    /** The system's media session service: it passes the car's commands on and shows what is published. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Static, so the latest session's values replace earlier ones; tests read and call them
         * directly.
         */
        static MediaSession.Callback car;
        static PlaybackState state;
        static MediaMetadata metadata;

        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler handler) {
            // Storing the callback is what lets the test issue onPlay, onPause and the custom
            // actions as the car would.
            car = c;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState s) {
            state = s;
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
        }
    }

    /**
     * Created in signInWithShow1, read by close().
     */
    private ServiceController<CarMediaService> service;
    private MediaBrowser browser;
    private BestPlayer player;

    @After
    public void close() {
        browser.disconnect();
        service.destroy();
    }

    @Test
    public void autoBrowsesMyFeedPlaysAndControlsIt() throws Exception {
        signInWithShow1();
        // The Android Auto package is given a root.
        assertTrue(connect("com.google.android.projection.gearhead"));
        // The root lists My Feed, the browse node and the subscribed show 1, in that order.
        assertEquals(Arrays.asList("__FEED__", "__BROWSE__", "show||1"), ids(browse(browser.getRoot())));
        List<MediaItem> feed = browse("__FEED__");
        // Playing the second feed item should play track 102.
        Session.car.onPlayFromMediaId(feed.get(1).getMediaId(), null);
        waitFor(() -> player.getState() == State.PLAYING);
        assertEquals(102, player.getTrack().getId());
        assertEquals(feed.get(1).getDescription().getTitle(), Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The artist field carries the show's title.
        assertEquals("Morning Commute Laughs", Session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(PlaybackState.STATE_PLAYING, Session.state.getState());

        Session.car.onCustomAction(CarMediaService.ACTION_NEXT, null);
        // Next moves to 103 straight away.
        assertEquals(103, player.getTrack().getId());
        Session.car.onCustomAction(CarMediaService.ACTION_PREV, null);
        waitFor(() -> player.getState() == State.PLAYING && player.getTrack().getId() == 102);
        Session.car.onCustomAction(CarMediaService.ACTION_FWD, null);
        // Each skip is followed by an idle so the state it posts is published before the next
        // command.
        idle();
        Session.car.onCustomAction(CarMediaService.ACTION_RWD, null);
        idle();
        // After one forward and one rewind, the published position is 20000 ms.
        assertEquals(20000, Session.state.getPosition());
        Session.car.onPause();
        assertEquals(PlaybackState.STATE_PAUSED, Session.state.getState());
        Session.car.onStop();
        assertEquals(PlaybackState.STATE_STOPPED, Session.state.getState());
        Session.car.onPlay();
        waitFor(() -> Session.state.getState() == PlaybackState.STATE_PLAYING);
    }

    @Test
    public void rootOnlyForAutoAndWearHotShowsLeaveOutMineAndSearchPlays() throws Exception {
        signInWithShow1();
        // An unknown package gets no root, so the connection fails.
        assertFalse(connect("com.example.otherplayer"));
        assertTrue(connect("com.google.android.wearable.app"));
        Session.car.onPlayFromMediaId("track||0", null); // nothing browsed yet
        // Playing an id before anything was browsed publishes an error state.
        assertEquals(PlaybackState.STATE_ERROR, Session.state.getState());
        List<String> hot = ids(browse("__BROWSE__"));
        assertTrue(hot.contains("show||5"));
        // Hot shows leave out show 1, which the user already follows.
        assertFalse(hot.contains("show||1"));

        List<MediaItem> tracks = browse("show||5");
        assertEquals("The Hitchhiker's Map", tracks.get(0).getDescription().getTitle()); // newest first
        // The third item of show 5 is track 503.
        Session.car.onPlayFromMediaId(tracks.get(2).getMediaId(), null);
        waitFor(() -> player.getState() == State.PLAYING && player.getTrack().getId() == 503);
        Session.car.onPlayFromSearch("", null); // My Feed
        waitFor(() -> player.getState() == State.PLAYING && player.getTrack().getId() == 101);
        Session.car.onPlayFromSearch("interstate", null);
        // The query "interstate" should resolve to track 501.
        waitFor(() -> player.getState() == State.PLAYING && player.getTrack().getId() == 501);
    }

    /** Two nodes browsed at once each get their own children, whatever other list updates come first. */
    @Test
    public void eachPendingBrowseGetsItsOwnChildren() throws Exception {
        signInWithShow1();
        feedOfShow1();
        assertTrue(connect("com.google.android.projection.gearhead"));
        // Results are keyed by parent id, so a node that got the wrong children shows up under the
        // wrong key.
        Map<String, List<MediaItem>> loaded = new HashMap<>();
        for (String id : new String[] {"show||5", "__BROWSE__"}) {
            browser.subscribe(id, new MediaBrowser.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                    loaded.put(parentId, children);
                }
            });
        }
        idle(); // both requests wait for the server
        // Both updates are posted while the two browses are still pending.
        EventBus.getDefault().post(new PlaylistUpdatedEvent(-1)); // my feed is refreshed
        EventBus.getDefault().post(new ShowListUpdatedEvent("my_shows")); // and my shows
        waitFor(() -> loaded.size() == 2);
        // The show node still gets its own tracks, newest first.
        assertEquals("The Hitchhiker's Map", loaded.get("show||5").get(0).getDescription().getTitle());
        assertTrue(ids(loaded.get("__BROWSE__")).contains("show||5"));
    }

    /** Subscribes to show 1 and creates the car service, as the system does when a car binds to it. */
    private void signInWithShow1() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1800000, 0)); // 30 min, prepared at once
        subscribe(1); // the device signs in first
        player = app().getPlayer();
        service = Robolectric.buildService(CarMediaService.class).create();
        // Registers the service's binder for its component, so the MediaBrowser bind below reaches
        // this instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), CarMediaService.class),
                service.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
    }

    /** Connects as the app of that package would; true when the service offers it a root. */
    private boolean connect(final String pkg) throws Exception {
        // Uid 40123 is mapped to pkg, so the service's package check sees the caller as that app.
        ShadowBinder.setCallingUid(40123);
        shadowOf(app().getPackageManager()).setPackagesForUid(40123, pkg);
        // 0 means still waiting, 1 connected, -1 failed.
        final int[] answer = {0};
        // The context wrapper reports pkg as its package name, so the browser identifies itself as
        // that app.
        browser = new MediaBrowser(new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        }, new ComponentName(app(), CarMediaService.class), new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                answer[0] = 1;
            }

            @Override
            public void onConnectionFailed() {
                answer[0] = -1;
            }
        }, null);
        browser.connect();
        waitFor(() -> answer[0] != 0);
        return answer[0] == 1;
    }

    private List<MediaItem> browse(String parentId) throws Exception {
        final List<MediaItem> loaded = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                loaded.addAll(children);
            }
        });
        // Waits until the first non-empty load arrives.
        waitFor(() -> !loaded.isEmpty());
        // Unsubscribes so that later browses of the same id don't add to this list.
        browser.unsubscribe(parentId);
        return loaded;
    }

    private static List<String> ids(List<MediaItem> items) {
        return items.stream().map(MediaItem::getMediaId).collect(Collectors.toList());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
