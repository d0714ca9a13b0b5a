/*
 * Opens the show details screen for a show and checks its list, which has a header row at position
 * 0 followed by one row per track. The tests cover the header toggles, track info and play
 * buttons, and the title that scrolling brings into the top bar. details starts the screen, lets
 * its delayed list load and waits for the expected row count. row drains the main looper before
 * looking up a bound row, so every lookup sees the latest adapter state. texts reads labels from a
 * row or from the latest dialog.
 */
package com.pelderix.joyride.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.pelderix.joyride.*;
import com.pelderix.joyride.data.DataLayer;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/**
 * A 1600 dp tall screen keeps every row of these short lists laid out. row needs this because only
 * bound rows have a view holder.
 */
@Config(qualifiers = "w360dp-h1600dp")
public class ShowDetailsActivityTest extends AppTestCase {

    @Test
    public void detailsFetchAllTracksShowMarksAndTapPlays() throws Exception {
        // Show 5 gives six rows: the header and all five tracks.
        RecyclerView list = details(5, 6); // the first answer has 3 of 5 tracks, then ?all=true
        assertEquals(asList("Tales from the Interstate", "Ruth Adeyemi"), texts(row(list, 0), R.id.header_show_title, R.id.header_show_credit));
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < 6; i++) titles.addAll(texts(row(list, i), R.id.item_track_title));
        assertEquals(asList("The Hitchhiker's Map", "Snowbound at Mile 212", "The Last Toll Booth", "Lost Luggage", "The Long Way Home"), titles);
        // 0.9 days old is new (under 3 days) and popular (above the show's average listens)
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_track_indicator).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_track_popular).getVisibility());
        // The second track is not new, so its indicator is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.item_track_indicator).getVisibility());

        // Tapping row 3, the third track, starts playback at track 503 with the show's title as
        // the playlist title.
        row(list, 3).findViewById(R.id.item_top).performClick();
        assertEquals(503, app().getPlayer().getTrack().getId());
        assertEquals("Tales from the Interstate", app().getPlayer().getPlaylistTitle());
    }

    @Test
    public void headerTogglesSubscriptionAndAutodownload() throws Exception {
        // Show 2 gives a header and three track rows.
        RecyclerView list = details(2, 4);
        DataLayer data = app().getDataLayer();
        // The first tap subscribes and the second unsubscribes; on is the number of shows expected
        // after each tap.
        for (int on : new int[] {1, 0}) {
            click(row(list, 0).findViewById(R.id.header_show_subscribe));
            assertEquals(on == 1 ? "Adding Dad Jokes Daily to your shows" : "Removing Dad Jokes Daily from your shows", ShadowToast.getTextOfLatestToast());
            // The show count changes only after the server answers, so the test waits instead of
            // asserting at once.
            waitFor(() -> data.getUser().getShowCount() == on); // as the server answered
            assertEquals(on == 1, checked(list, R.id.header_show_subscribe));
        }
        // Autodownload starts on for this show: the first tap turns it off (setting 0) and the
        // second turns it back on (1). The checkbox follows the stored setting.
        for (int on : new int[] {0, 1}) {
            click(row(list, 0).findViewById(R.id.header_show_download));
            assertEquals(on == 0 ? "Automatic downloads turned off" : "New episodes will download automatically", ShadowToast.getTextOfLatestToast());
            assertEquals(on, data.getShowSetting(data.getShow(2)).getAutodownload());
            assertEquals(on == 1, checked(list, R.id.header_show_download));
        }
    }

    @Test
    public void revealedTrackButtonsAndShowInfo() throws Exception {
        RecyclerView list = details(2, 4);
        // Row 2 holds the second track, whose info dialog shows its duration as mm:ss, here 05:20.
        click(row(list, 2).findViewById(R.id.item_track_info));
        assertEquals(asList("Knock Knock, Who Drives?", "Sam Ortiz", "05:20", "Classic material, new passengers."), texts(dialog(),
                R.id.track_info_title, R.id.track_info_credit, R.id.track_info_duration, R.id.track_info_description));
        // The show info button sits in the activity's top bar, outside the list, so it is found
        // from the root view.
        click(list.getRootView().findViewById(R.id.nav_show_info));
        assertEquals(asList("Dad Jokes Daily", "Five groan-worthy minutes a day, guaranteed."), texts(dialog(), R.id.show_info_title, R.id.show_info_description));

        // play in reverse: from the tapped track on to the newer ones
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Tracks report 60 s and prepare at once. Track 202 plays first, and the next button then
        // moves to 201.
        click(row(list, 2).findViewById(R.id.item_track_play_reverse));
        assertEquals(202, app().getPlayer().getTrack().getId());
        click(list.getRootView().findViewById(R.id.player_next));
        assertEquals(201, app().getPlayer().getTrack().getId());
    }

    /** Scrolling fades the show's title into the top bar, also after the screen was paused and resumed. */
    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void scrollingShowsTheTitleAfterPauseAndResume() throws Exception {
        // setup creates, starts and resumes the screen, and the 50 ms idle lets the delayed list
        // arrive.
        ActivityController<ShowDetailsActivity> screen = Robolectric.buildActivity(ShowDetailsActivity.class,
                new Intent(app(), ShowDetailsActivity.class).putExtra("extra_show_id", 5)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        // Pausing and resuming before the scroll checks that the title still follows scrolling
        // after a resume.
        screen.pause().resume();
        row(list, 0); // the rows are laid out
        // On this 400 dp screen, the test expects a 300 px scroll to make the top bar title
        // VISIBLE once the looper drains.
        list.scrollBy(0, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.nav_show_title).getVisibility());
    }

    private RecyclerView details(int showId, int rows) throws Exception {
        ShowDetailsActivity details = start(new Intent(app(), ShowDetailsActivity.class).putExtra("extra_show_id", showId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list comes 50 ms later
        RecyclerView list = details.findViewById(R.id.recycler);
        // Waits for the full count, since for show 5 the first answer holds only some of the
        // tracks.
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Drains pending layout and adapter work first. A position that is not bound on screen
        // gives a null holder and fails here with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean checked(RecyclerView list, int id) {
        // The toggles live in the header row at position 0.
        return ((CompoundButton) row(list, 0).findViewById(id)).isChecked();
    }

    private static View dialog() {
        // Returns the decor view of the most recent dialog, so texts can find ids inside it.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static List<String> texts(View view, int... ids) {
        List<String> out = new ArrayList<>();
        // Each found view is cast to TextView, and a missing id fails with a NullPointerException.
        // Texts come back in the order of ids.
        for (int id : ids) out.add(((TextView) view.findViewById(id)).getText().toString());
        return out;
    }
}
