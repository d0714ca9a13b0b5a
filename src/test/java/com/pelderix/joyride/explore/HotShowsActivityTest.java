/*
 * Drives the hot shows screen through Robolectric: ranking and genre filtering, the add and remove
 * toggle with its confirmation dialog, redrawing a row changed while off screen, and shuffle
 * playback. hotList starts the activity, advances the main looper 50 ms and waits for eight rows.
 * row idles the looper before looking up a view holder so that pending layout has run, and text
 * and addState read views from that holder. The tests rely on the rows the server returns, such as
 * eight hot shows and two in the talk genre.
 */
package com.pelderix.joyride.explore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.pelderix.joyride.*;
import com.pelderix.joyride.data.models.Track;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.*;

public class HotShowsActivityTest extends AppTestCase {

    @Test
    public void hotShowsAreRankedAndGenreTogglesRefetch() throws Exception {
        RecyclerView list = hotList();
        assertEquals("1. Open Road Sessions", text(list, 0, R.id.item_show_title));
        assertEquals("music", text(list, 0, R.id.item_show_tag));
        assertEquals("1", text(list, 0, R.id.item_show_rank)); // up one since yesterday
        assertEquals("2. Tales from the Interstate", text(list, 1, R.id.item_show_title));

        // Opens the filter and then picks the talk genre; the wait for two rows covers the refetch
        // that follows.
        click(list.getRootView().findViewById(R.id.nav_filter_button));
        click(list.getRootView().findViewById(R.id.hot_talk));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("1. Drive Time Talk", text(list, 0, R.id.item_show_title));
        assertEquals("2. The Mechanic's Hour", text(list, 1, R.id.item_show_title));
    }

    @Test
    public void addButtonSubscribesAndRemoveAsksFirst() throws Exception {
        RecyclerView list = hotList();
        // The first tap on an unsubscribed row adds the show without asking; waiting on the user's
        // show count makes the check below run after the server answered.
        click(row(list, 0).findViewById(R.id.add_group));
        waitFor(() -> app().getDataLayer().getUser().getShowCount() == 1); // as the server answered
        assertEquals(R.drawable.round_check_dark, addState(list));
        // The negative button goes first: the second pass still gets the same removal question, so
        // cancelling kept the subscription, and only the positive button drops the count to 0.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            click(row(list, 0).findViewById(R.id.add_group));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Remove Open Road Sessions from your shows?", shadowOf(confirm).getMessage());
            click(confirm.getButton(button));
        }
        waitFor(() -> app().getDataLayer().getUser().getShowCount() == 0);
        assertEquals(R.drawable.round_add, addState(list));
    }

    @Test
    public void aShowChangedWhileScrolledAwayIsRedrawn() throws Exception {
        RecyclerView list = hotList();
        // Scrolling one pixel past the first row's height takes that row fully off screen before
        // the change arrives.
        int height = row(list, 0).getHeight() + 1;
        list.scrollBy(0, height);
        // subscribed elsewhere (say on its details screen) while its row is off screen
        app().getDataLayer().addShow(3, "details");
        waitFor(() -> app().getDataLayer().getUser().getShowCount() == 1);
        list.scrollBy(0, -height);
        assertEquals(R.drawable.round_check_dark, addState(list));
    }

    @Test
    public void shuffleQueuesTheBestTrackOfEachListedShow() throws Exception {
        RecyclerView list = hotList();
        // Every media source reports a 60000 ms duration with no preparation delay, so the shadow
        // player can prepare each queued track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(list.getRootView().findViewById(R.id.nav_shuffle_button));
        assertEquals("Shuffling hot shows", ShadowToast.getTextOfLatestToast());
        Set<Integer> shows = new HashSet<>();
        // Eight next presses, one per listed show: each current track must be its show's best
        // track, and the set must end with eight distinct show ids.
        for (int i = 0; i < 8; i++) {
            Track track = app().getPlayer().getTrack();
            assertEquals(app().getDataLayer().getBestTrack(app().getDataLayer().getShow(track.getShowId())).getId(), track.getId());
            shows.add(track.getShowId());
            click(list.getRootView().findViewById(R.id.player_next));
        }
        assertEquals(8, shows.size());
    }

    private RecyclerView hotList() throws Exception {
        HotShowsActivity hot = start(new Intent(app(), HotShowsActivity.class));
        // A hot list of eight rows is what every test here starts from.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list comes 50 ms later
        RecyclerView list = hot.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 8);
        return list;
    }

    /**
     * Idling first lets pending adapter updates lay out; findViewHolderForAdapterPosition returns
     * null for a row that is not laid out, so callers ask only for rows on screen.
     */
    private static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the add_state image was created from, which tells the add icon from
     * the check icon; it always reads row 0.
     */
    private static int addState(RecyclerView list) {
        return shadowOf(((ImageView) row(list, 0).findViewById(R.id.add_state)).getDrawable()).getCreatedFromResId();
    }
}
