/*
 * Checks the feed screen for playlist -1: its rows are grouped by a sticky header decoration that
 * labels each day, and tapping a row plays the feed from that track. The tall screen qualifier
 * lets the first four rows lay out at once. The test moves the default time zone so that the local
 * clock reads about noon, and restoreZone puts the old zone back after each test. feedList starts
 * the screen and waits for the full feed of eight items before rows are read.
 */
package com.pelderix.joyride.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelderix.joyride.*;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

@Config(qualifiers = "w360dp-h1200dp")
public class FeedActivityTest extends AppTestCase {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void feedListsTracksUnderDayHeadersAndTapPlaysFromThatTrack() throws Exception {
        // the device clock shows the time, about noon here: tracks of 0.2, 0.3, 1.3, 2.3 days ago
        // fall on today, today, yesterday and the day before
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Shift is 12 minus the current UTC hour. At 09:xx UTC it is 3 and the zone becomes
        // Etc/GMT-3, which is UTC+3 since Etc names flip the sign, so local time is 12:xx; at
        // 15:xx UTC it is -3 and the zone is Etc/GMT+3. The range -11 to 12 stays within the Etc
        // zones.
        int shift = 12 - (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone(shift == 0 ? "Etc/GMT" : shift > 0 ? "Etc/GMT-" + shift : "Etc/GMT+" + -shift));
        // Each source reports 60 s long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        subscribe(7, 1);

        RecyclerView list = feedList();
        // The cast expects the sticky header decoration at index 1; another decoration there would
        // throw.
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) list.getItemDecorationAt(1);
        List<String> titles = new ArrayList<>(), days = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.item_track_title));
            // The header view is asked for each adapter position, so rows of the same day yield
            // the same header text.
            days.add(text(headers.getHeaderView(list, i), R.id.header_title));
        }
        assertEquals(asList("Are Self-Driving Cars Here Yet?", "Traffic Jam Session", "Fuel Prices, Explained", "The Best Road Trip Ever"), titles);
        assertEquals(asList("Today", "Today", "Yesterday"), days.subList(0, 3));
        // The day before yesterday shows a weekday, a month name and a day number instead of a
        // relative word; the message shows the actual text if it fails.
        assertTrue(days.get(3), days.get(3).matches("\\w+day, \\w+ \\d+.*"));

        // Position 2 is the third row, the yesterday track, whose id the next line expects.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_top).performClick();
        assertEquals(702, app().getPlayer().getTrack().getId());
        assertEquals("My Feed", app().getPlayer().getPlaylistTitle());
        // Read right after the click, before the looper runs the preparation, so the player is
        // still loading.
        assertEquals(BestPlayer.State.LOADING, app().getPlayer().getState());
    }

    private RecyclerView feedList() throws Exception {
        FeedActivity feed = start(new Intent(app(), FeedActivity.class).putExtra(FeedActivity.EXTRA_PLAYLIST_ID, -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list comes 50 ms later
        RecyclerView list = feed.findViewById(R.id.recycler);
        // Requiring more than three children ensures positions 0 to 3 have view holders when the
        // test reads them.
        waitFor(() -> list.getAdapter().getItemCount() == 8 && list.getChildCount() > 3); // the whole feed, not the sync's one track a show
        return list;
    }

    private static String text(View view, int id) {
        // The cast assumes the id names a TextView inside the given view.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
