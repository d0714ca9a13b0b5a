/*
 * Checks the main screen's list: child 0 is the feed playlist and the other rows are the user's
 * shows under a "My Shows" sticky header. The first test covers a show's info dialog, opening a
 * show's details and opening the feed. The second removes a show through a confirm dialog,
 * cancelling once before confirming, then removes the other show on the server and refreshes until
 * only the feed row is left. titles idles the main looper and reads the playlist title from child
 * 0 and show titles from every other child.
 */
package com.pelderix.joyride.player;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelderix.joyride.*;
import com.pelderix.joyride.player.fragments.MainFragment;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import io.realm.Realm;

import java.net.*;
import java.util.*;

import org.junit.Test;
import org.robolectric.shadows.*;

public class MainActivityTest extends AppTestCase {

    @Test
    public void mainScreenListsFeedAndMyShowsFromSync() throws Exception {
        subscribe(3, 1);
        Realm.deleteRealmFile(app(), "joyride.realm"); // nothing cached: the rows can only come from the sync
        // Waits until three rows are on screen: the feed and two shows.
        RecyclerView list = mainList(3);
        assertEquals(asList("My Feed", "Morning Commute Laughs", "Open Road Sessions"), titles(list));
        // The header asked for belongs to position 1, the first show row.
        View header = ((StickyRecyclerHeadersDecoration) list.getItemDecorationAt(1)).getHeaderView(list, 1);
        assertEquals("My Shows", ((TextView) header.findViewById(R.id.header_title)).getText());

        click(list.getChildAt(2).findViewById(R.id.item_show_info)); // revealed by a swipe
        assertEquals("Lena Park", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.show_info_credit)).getText().toString());
        list.getChildAt(2).findViewById(R.id.item_top).performClick();
        // The second show row opens show details with show id 3.
        assertEquals(3, nextStartedActivity().getIntExtra(ShowDetailsActivity.EXTRA_SHOW_ID, 0));
        list.getChildAt(0).performClick();
        // The feed row opens FeedActivity with playlist id -1; the default 0 would show a missing
        // extra.
        assertEquals(-1, nextStartedActivity().getIntExtra(FeedActivity.EXTRA_PLAYLIST_ID, 0));
    }

    @Test
    public void removingAShowAsksFirstAndPullToRefreshFollowsTheServer() throws Exception {
        subscribe(3, 1);
        RecyclerView list = mainList(3);
        // The same row is tried twice: the negative button must leave three rows, which the loop's
        // first check on its second pass confirms, and the positive button then removes the show.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertEquals(3, titles(list).size());
            click(list.getChildAt(1).findViewById(R.id.item_show_delete));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Remove Morning Commute Laughs from your shows?", shadowOf(confirm).getMessage());
            click(confirm.getButton(button));
        }
        waitFor(() -> titles(list).equals(asList("My Feed", "Open Road Sessions")));
        assertEquals(1, app().getDataLayer().getUser().getShowCount()); // as the server answered

        // the other show is removed on the site, then the list is pulled down
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/shows/3/subscription").openConnection();
        c.setRequestMethod("DELETE");
        assertEquals(200, c.getResponseCode());
        // what the refresher calls when a pull's spinner animation ends (frames the host doesn't draw)
        ((MainFragment) ((MainActivity) list.getContext()).getSupportFragmentManager().findFragmentById(R.id.main_fragment)).onRefresh();
        View empty = list.getRootView().findViewById(R.id.items_empty_view);
        // The empty view shows once no shows are left, while the feed row is still listed.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(asList("My Feed"), titles(list));
    }

    private RecyclerView mainList(int rows) throws Exception {
        RecyclerView list = start(new Intent(app(), MainActivity.class)).findViewById(R.id.recycler);
        // titles idles the looper on each poll, so the wait also lets the list update.
        waitFor(() -> titles(list).size() == rows);
        return list;
    }

    private static List<String> titles(RecyclerView list) {
        // Idling first applies adapter changes already posted before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child 0 is read as the playlist row and every other child as a show row, so this
            // only holds while the list is scrolled to its top.
            out.add(((TextView) list.getChildAt(i).findViewById(i == 0 ? R.id.item_playlist_title : R.id.item_show_title)).getText().toString());
        }
        return out;
    }
}
