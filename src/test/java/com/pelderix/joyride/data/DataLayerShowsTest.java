/*
 * Exercises the data layer's show lists: subscriptions, top shows per genre, search results and
 * tracks per show. Each test calls DataLayer methods that answer asynchronously, then polls with
 * waitFor until the cached lists reach the expected size or content before it asserts their order.
 * The subscription test counts ShowUpdatedEvent posts through a registered Answers subscriber, so
 * each add is awaited before the next one starts.
 */
package com.pelderix.joyride.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.pelderix.joyride.*;
import com.pelderix.joyride.data.models.*;
import com.pelderix.joyride.events.ShowUpdatedEvent;

import de.greenrobot.event.EventBus;

import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DataLayerShowsTest extends AppTestCase {

    @Test
    public void myShowsListTheNewestSubscriptionFirstAndEachOnce() throws Exception {
        DataLayer data = app().getDataLayer();
        data.getMyShows(); // read first, as every add button does
        Answers answers = new Answers();
        EventBus.getDefault().register(answers);
        // Show 3 is added twice, and the loop waits for one ShowUpdatedEvent per call, the
        // repeated add included.
        for (int id : new int[] {3, 1, 3}) {
            data.addShow(id, "test");
            // The target count is fixed before waiting, which also gives the lambda an effectively
            // final value to compare against.
            int n = answers.count + 1;
            waitFor(() -> answers.count == n);
        }
        // Unregistering keeps this subscriber from receiving events from later code.
        EventBus.getDefault().unregister(answers);
        assertEquals(asList(1, 3), showIds(data.getMyShows())); // adding 3 again neither repeats nor moves it

        // No event counter is registered any more, so removal is awaited by polling the list
        // itself until only show 3 is left.
        data.removeShow(data.getShow(1));
        waitFor(() -> showIds(data.getMyShows()).equals(asList(3)));
    }

    @Test
    public void topShowsPerGenreAndSearchResultsAreKeptApart() throws Exception {
        DataLayer data = app().getDataLayer();
        data.fetchTopShows(null);
        data.fetchTopShows("comedy");
        String drive = data.search("drive", "test");
        // All three requests run at once, and waiting on all three sizes together (8, 2 and 4)
        // shows that none of them overwrote another's cached list.
        waitFor(() -> data.getTopShows(null).getShows().size() == 8 && data.getTopShows("comedy").getShows().size() == 2
                && data.getSearchResult(drive).getShows().size() == 4);
        assertEquals(asList(3, 5, 7, 1, 8, 6, 4, 2), showIds(data.getTopShows(null)));
        assertEquals(asList(1, 2), showIds(data.getTopShows("comedy")));
        assertEquals(asList(1, 5, 6, 7), showIds(data.getSearchResult(drive))); // "drive to work", "taxi drivers", "drive home", "Drive Time"
    }

    @Test
    public void tracksByShowAreThatShowsOnlyNewestFirst() throws Exception {
        DataLayer data = app().getDataLayer();
        // a push stored one of the older episodes before the show's were fetched
        Robolectric.buildService(JoyrideService.class, new Intent().putExtra(JoyrideService.EXTRA_UPDATE_MEDIA,
                "{\"id\":703,\"show_id\":7,\"title\":\"The Best Road Trip Ever\"}")).create().startCommand(0, 1);
        data.fetchShow(7); // 3 of 4 tracks, then ?all=true
        data.fetchShowTracks(1);
        // The wait needs 4 tracks for each show; for show 7 these include 703, already stored by
        // the push and counted only once.
        waitFor(() -> data.getShowTrackCount(7) == 4 && data.getShowTrackCount(1) == 4);
        List<Integer> ids = new ArrayList<>();
        for (Track t : data.getShowTracks(7)) ids.add(t.getId());
        // The list is compared in full, so this checks both the order and that none of show 1's
        // tracks got in.
        assertEquals(asList(701, 702, 703, 704), ids);
    }

    /**
     * EventBus in this style delivers to public methods named onEvent, so both the class and the
     * method are public.
     */
    public static class Answers {
        int count;

        public void onEvent(ShowUpdatedEvent event) {
            count++;
        }
    }

    /**
     * Flattens a ShowList into its show ids in list order, so assertions check both membership and
     * order.
     */
    private static List<Integer> showIds(ShowList list) {
        List<Integer> ids = new ArrayList<>();
        for (Show s : list.getShows()) ids.add(s.getId());
        return ids;
    }
}
