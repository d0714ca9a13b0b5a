package com.pelderix.joyride.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.player.BestPlayer.State;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

public class ListenTest extends AppTestCase {
    private BestPlayer player;
    private DataLayer data;

    @Test
    public void listeningIsReportedToTheServer() throws Exception {
        List<Track> feed = signInWithFeed();
        player.play("My Feed", feed, 0);
        waitFor(() -> player.getState() == State.PLAYING); // prepared at once
        advance(10); // then ten seconds of listening
        player.pause();
        assertEquals(10L, serverListenTime());
        assertEquals(0.01, ((Map<?, ?>) serverUser("progress")).get(101)); // 10 s of 30 min
    }

    /** Pending rows go out once each, oldest first; the latest row of a track stays, for resuming. */
    @Test
    public void pendingReportsGoOutOnceInOrderAndTheLatestStaysForResuming() throws Exception {
        List<Track> feed = signInWithFeed();
        final List<Request<?>> sent = Collections.synchronizedList(new ArrayList<Request<?>>());
        RequestQueue queue = ReflectionHelpers.getField(app().getBackend(), "requestQueue");
        queue.addRequestFinishedListener(request -> {
            if (request.getUrl().endsWith("/listen")) sent.add(request);
        });
        player.play("My Feed", feed, 0);
        waitFor(() -> player.getState() == State.PLAYING);
        advance(10);
        player.pause(); // and at once, before any report is answered:
        player.play();
        player.pause();
        player.play();
        advance(5);
        player.stop();
        Object listened = serverListenTime();
        assertEquals(6, sent.size()); // each row once: play@0, pause@10, play@10, pause@10, play@10, stop@15
        assertEquals(15L, listened); // and in order: 10 s, then 5 s from the last play
        player.play(feed.get(0)); // from the latest row kept for it
        waitFor(() -> player.getState() == State.PLAYING);
        assertEquals(15, player.getPosition(TimeUnit.SECONDS));
    }

    /** Once no report is pending: the seconds of listening the server counted. */
    private Object serverListenTime() throws Exception {
        waitFor(() -> {
            Cursor c = data.getSQLdb().rawQuery("SELECT id FROM listens WHERE updated_at > reported_at", null);
            int pending = c.getCount();
            c.close();
            return pending == 0;
        });
        return serverUser("listenTime");
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Track> signInWithFeed() throws Exception {
        data = app().getDataLayer();
        List<Track> feed = feedOfShow1(); // the device signs in first
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1800000, 0)); // 30 min, prepared at once
        player = app().getPlayer();
        return feed;
    }
}
