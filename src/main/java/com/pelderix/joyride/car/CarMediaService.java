/*
 * Serves the app's shows and tracks to Android Auto and Android Wear as a media browser, and
 * drives the shared player through a media session. onLoadChildren answers the root at once; for a
 * show, My Feed or Hot Shows it detaches the request, parks it in results under its parent id and
 * asks the data layer to fetch. An event-bus handler on the main thread later sends the converted
 * list. Those handlers also store the loaded list in title and tracks, which play requests index
 * into. A search, or a play request with an empty query, sets autoPlay so that a later loaded list
 * starts playing.
 */
package com.pelderix.joyride.car;

import android.annotation.TargetApi;
import android.media.Rating;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;
import android.util.Log;

import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowList;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.PlayerStateChangedEvent;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.events.PlaylistUpdatedEvent;
import com.pelderix.joyride.events.ShowListUpdatedEvent;
import com.pelderix.joyride.events.ShowUpdatedEvent;
import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.utils.Util;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CarMediaService extends MediaBrowserService {

    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREV = "action_skip";
    public static final String ACTION_RWD = "action_rwd";
    public static final String ACTION_FWD = "action_fwd";

    /** Google apps packages */
    private static final String ANDROID_AUTO_PACKAGE_NAME =
            "com.google.android.projection.gearhead";
    private static final String ANDROID_AUTO_EMULATOR_PACKAGE_NAME =
            "com.google.android.mediasimulator";
    private static final String ANDROID_WEAR_PACKAGE_NAME =
            "com.google.android.wearable.app";

    private DataLayer dataLayer;
    private BestPlayer player;
    private CarDataProvider carDataProvider;
    private MediaSession mediaSession;

    /**
     * Key returned by the latest search; only a show-list event carrying this key is treated as a
     * search result.
     */
    private String queryKey;
    /**
     * Browse requests waiting for their data, by parent id; each is answered only with its own.
     */
    private final Map<String, MediaBrowserService.Result<List<MediaBrowser.MediaItem>>> results =
            new HashMap<String, MediaBrowserService.Result<List<MediaBrowser.MediaItem>>>();
    /**
     * Name and tracks of the list most recently loaded by a feed or show event; "track||<n>" media
     * ids are positions in this list.
     */
    private String title;
    private List<Track> tracks;
    /**
     * When true, the next feed or show list that arrives with no browse request waiting starts
     * playing from its first track, and the flag is then cleared.
     */
    private boolean autoPlay = false;

    @Override
    public void onCreate() {
        super.onCreate();

        EventBus.getDefault().register(this);

        player = App.getInstance().getPlayer();
        dataLayer = App.getInstance().getDataLayer();

        mediaSession = new MediaSession(this, CarMediaService.class.getSimpleName());
        mediaSession.setCallback(this.mediaSessionCallback);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setPlaybackState(currentPlaybackState());

        carDataProvider = new CarDataProvider(this);
    }

    @Override
    public void onDestroy() {
        // Stops playback before the session is released, then unregisters so no event handler runs
        // afterwards.
        App.getInstance().getPlayer().pause();
        mediaSession.release();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public MediaBrowserService.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {

        // A null root refuses the connection, which is what any package other than these three
        // gets.
        BrowserRoot result = null;
        /*
         * Only Android Auto, its emulator and Android Wear may browse this service.
         */
        if (ANDROID_AUTO_PACKAGE_NAME.equals(clientPackageName) ||
                ANDROID_AUTO_EMULATOR_PACKAGE_NAME.equals(clientPackageName) ||
                ANDROID_WEAR_PACKAGE_NAME.equals(clientPackageName)) {

            Util.log(Log.DEBUG, CarMediaService.class, "onGetRoot", "package", clientPackageName);
            result = new MediaBrowserService.BrowserRoot(CarDataProvider.ID_ROOT, null);
        }

        return result;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {

        Util.log(Log.DEBUG, CarMediaService.class, "onLoadChildren", "id", parentId);

        if (CarDataProvider.ID_ROOT.equals(parentId)) {
            // Root
            result.sendResult(carDataProvider.getRootMenu());
        } else if (parentId != null) {

            // Detaching lets the request be answered after this method returns; each branch below
            // either parks it for an event handler or answers it right away.
            result.detach();
            if (parentId.startsWith(CarDataProvider.ID_SHOW)) {
                // For example, "show||42" is parked under "show||42" and show 42 is fetched; the
                // ShowUpdatedEvent handler builds the same key from its showId.
                int id = carDataProvider.parseItemId(parentId);
                results.put(parentId, result);
                dataLayer.fetchShowTracks(id);

            } else if (CarDataProvider.ID_FEED.equals(parentId)) {
                results.put(parentId, result);
                dataLayer.fetchMyFeed();

            } else if (CarDataProvider.ID_BROWSE.equals(parentId)) {
                results.put(parentId, result);
                // The show-list handler answers this request only while it is still waiting in
                // results.
                dataLayer.fetchTopSearches(20);

            } else {
                result.sendResult(new ArrayList<MediaBrowser.MediaItem>());
            }
        }
    }

    private final MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {
        @Override
        public void onSkipToQueueItem(long id) {
        }

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onPlay() {
            App.getInstance().getPlayer().play();
        }

        @Override
        public void onPause() {
            player.pause();
        }

        @Override
        public void onStop() {
            player.stop();
        }

        @Override
        public void onFastForward() {
            // Both the standard and the custom fast-forward jump 30 seconds ahead; rewind goes
            // back 10 seconds.
            player.forward(30, TimeUnit.SECONDS);
        }

        @Override
        public void onRewind() {
            player.rewind(10, TimeUnit.SECONDS);
        }

        @Override
        public void onSkipToNext() {
            player.next();
        }

        @Override
        public void onSkipToPrevious() {
            player.prev();
        }

        @Override
        public void onSetRating(Rating rating) {
            super.onSetRating(rating);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            // "track||3" plays the fourth entry of tracks under the current title, and an id
            // without "||" passes index -1 on unchanged. Before any feed or show list has loaded,
            // tracks is null and the error state is shown instead.
            if (mediaId != null && tracks != null) {
                int index = carDataProvider.parseItemId(mediaId);
                player.play(title, tracks, index);
            } else {
                showError("Sorry, unable to play this media item.");
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Routes the four custom buttons declared in getPlaybackStateBuilder to the same
            // handlers as the standard transport controls.
            if (ACTION_FWD.equals(action)) {
                onFastForward();
            } else if (ACTION_RWD.equals(action)) {
                onRewind();
            } else if (ACTION_NEXT.equals(action)) {
                onSkipToNext();
            } else if (ACTION_PREV.equals(action)) {
                onSkipToPrevious();
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {

            // An empty query plays My Feed: autoPlay is set and the feed handler starts at track 0
            // once the feed loads. A text query only starts a search; the show-list handler takes
            // the first show and fetches its tracks, and the show handler plays them.
            if (TextUtils.isEmpty(query)) {
                autoPlay = true;
                dataLayer.fetchMyFeed();
            } else {
                queryKey = dataLayer.search(query, "car");
            }
        }
    };

    /**
     * Receiver for track change events
     */
    public void onEventMainThread(PlayerTrackChangedEvent event) {
        // Pushes the player's current track to the session, giving the car its title, show name,
        // duration and art.
        Track track = player.getTrack();
        mediaSession.setMetadata(carDataProvider.getTrackMetadata(track));
    }

    /**
     * Receiver for player state change events
     */
    public void onEventMainThread(PlayerStateChangedEvent event) {
        mediaSession.setPlaybackState(currentPlaybackState());
    }

    /**
     * Receiver for My Feed event
     */
    public void onEventMainThread(PlaylistUpdatedEvent event) {

        // playlist id -1 is My Feed
        if (event.playlistId == -1) {

            Playlist playlist = dataLayer.getPlaylist(-1);
            if (playlist != null) {
                // title and tracks are replaced even when the list only answers a browse request,
                // so later play requests index into this list.
                title = getResources().getString(R.string.label_feed);
                tracks = playlist.getTracks();

                MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result =
                        results.remove(CarDataProvider.ID_FEED);
                // A waiting browse request takes the list first; autoPlay then stays set until a
                // later feed or show event arrives with no request waiting.
                if (result != null) {
                    result.sendResult(carDataProvider.convertTrackList(tracks));

                } else if (autoPlay) {
                    player.play(title, tracks, 0);
                    autoPlay = false;
                }
            }
        }
    }

    /**
     * Receiver for Show loaded event
     */
    public void onEventMainThread(ShowUpdatedEvent event) {

        Show show = dataLayer.getShow(event.showId);
        if (show != null) {
            title = show.getTitle();
            // Same flow as the feed handler, keyed "show||<showId>", so a show that nobody browsed
            // can still start playback when autoPlay is set.
            tracks = dataLayer.getShowTracks(event.showId);

            MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result =
                    results.remove(CarDataProvider.ID_SHOW + event.showId);
            if (result != null) {
                result.sendResult(carDataProvider.convertTrackList(tracks));

            } else if (autoPlay) {
                player.play(title, tracks, 0);
                autoPlay = false;
            }
        }

    }

    /**
     * Receiver for ShowList loaded event
     */
    public void onEventMainThread(ShowListUpdatedEvent event) {

        // Before any search has run, queryKey is null and this comparison is false for every key.
        if (event.key.equals(queryKey)) {
            ShowList shows = dataLayer.getSearchResult(queryKey);

            // A missing or empty result starts nothing and leaves autoPlay as it was.
            if (shows != null && shows.getShows().size() > 0) {
                Show show = shows.getShows().first();
                autoPlay = true;
                dataLayer.fetchShowTracks(show.getId());
            }

        } else if ("top:search".equals(event.key) && results.containsKey(CarDataProvider.ID_BROWSE)) {
            // This branch runs only while a Hot Shows request waits, so the remove below returns
            // that request; shows for which isMyShow holds are left out.
            ShowList list = dataLayer.getTopSearches();
            if (list != null) {
                ArrayList<Show> shows = new ArrayList<Show>();
                for (Show s : list.getShows()) {
                    if (!dataLayer.isMyShow(s)) {
                        shows.add(s);
                    }
                }
                results.remove(CarDataProvider.ID_BROWSE).sendResult(carDataProvider.convertShowList(shows));
            }
        }
    }

    /**
     * Declares play, pause, play/pause, fast forward and rewind as standard actions; previous and
     * next reach the car only as custom actions, listed as Prev, Rewind, Fast Forward, Next.
     */
    private PlaybackState.Builder getPlaybackStateBuilder() {
        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder
                .setActions(
                        PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_FAST_FORWARD |
                        PlaybackState.ACTION_REWIND)
                .addCustomAction(ACTION_PREV, "Prev", R.drawable.ic_car_prev)
                .addCustomAction(ACTION_RWD, "Rewind", R.drawable.ic_car_rwd)
                .addCustomAction(ACTION_FWD, "Fast Forward", R.drawable.ic_car_fwd)
                .addCustomAction(ACTION_NEXT, "Next", R.drawable.ic_car_next);

        return stateBuilder;
    }

    private PlaybackState currentPlaybackState() {

        PlaybackState.Builder stateBuilder = getPlaybackStateBuilder();
        long pos = player.getPosition(TimeUnit.MILLISECONDS);

        // Any player state other than playing, paused or stopped is reported as buffering;
        // position is in milliseconds and speed is always 1.0.
        switch (player.getState()) {
            case PLAYING:
                stateBuilder.setState(PlaybackState.STATE_PLAYING, pos, 1.0f);
                break;
            case PAUSED:
                stateBuilder.setState(PlaybackState.STATE_PAUSED, pos, 1.0f);
                break;
            case STOPPED:
                stateBuilder.setState(PlaybackState.STATE_STOPPED, pos, 1.0f);
                break;
            default:
                stateBuilder.setState(PlaybackState.STATE_BUFFERING, pos, 1.0f);
                break;
        }

        return stateBuilder.build();
    }

    /**
     * Pauses the player and reports STATE_ERROR with the message at the current position, keeping
     * the same actions and custom buttons as the normal states.
     */
    private void showError(String errorMsg) {

        player.pause();

        PlaybackState.Builder builder = getPlaybackStateBuilder();

        builder.setState(PlaybackState.STATE_ERROR,
                player.getPosition(TimeUnit.MILLISECONDS),
                1.0f);
        builder.setErrorMessage(errorMsg);

        mediaSession.setPlaybackState(builder.build());
    }
}
