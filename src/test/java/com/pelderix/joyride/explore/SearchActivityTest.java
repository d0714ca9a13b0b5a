/*
 * Tests the search screen: the top shows it lists before any query, suggestions in a popup once
 * the text is long enough, typed and voice searches, the clear button, and text watcher
 * bookkeeping across pause and resume. The 1600dp-tall screen qualifier gives room for many rows,
 * and titles reads only the RecyclerView's child views, so it sees only rows that are laid out.
 * search starts the activity and advances the looper 50 ms for the first list, and titles idles
 * the looper before it reads.
 */
package com.pelderix.joyride.explore;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.pelderix.joyride.*;

import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@Config(qualifiers = "w360dp-h1600dp")
public class SearchActivityTest extends AppTestCase {

    @Test
    public void topSearchesThenSuggestionsThenResults() throws Exception {
        // Subscribing to show 1 first lets the test check that the top list leaves out the user's
        // own show.
        subscribe(1);
        SearchActivity search = search();
        waitFor(() -> titles(search).size() == 7); // the top ten but my own show
        assertFalse(titles(search).contains("Morning Commute Laughs"));

        EditText box = search.findViewById(R.id.search_input_box);
        box.setText("ro"); // too short to suggest
        shadowOf(Looper.getMainLooper()).idle();
        // Even after idling no popup exists, so two letters started no suggestions.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow());
        box.setText("road");
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow() != null);
        ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        assertEquals("Open Road Sessions", popup.getListView().getAdapter().getItem(0));
        // Clicking the first suggestion searches for it, and the results then hold just that
        // title.
        popup.performItemClick(0);
        waitFor(() -> titles(search).equals(asList("Open Road Sessions")));
    }

    @Test
    public void typedSearchOfTwoWordsThenClearThenVoice() throws Exception {
        SearchActivity search = search();
        EditText box = search.findViewById(R.id.search_input_box);
        box.setText("drive time");
        // The keyboard's search action submits the two-word query exactly as typed.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(search).equals(asList("Drive Time Talk")));

        // Clearing empties the box and also hides the clear button.
        click(search.findViewById(R.id.search_input_clear));
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.search_input_clear).getVisibility());
        click(search.findViewById(R.id.search_input_voice));
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        // The recognizer returns two candidates, and only the first is used, as both the results
        // and the box text show.
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("bedtime", "bad time"))));
        waitFor(() -> titles(search).equals(asList("Bedtime for Grown-ups")));
        assertEquals("bedtime", box.getText().toString());
    }

    @Test
    public void voiceReplyWhilePausedLeavesTheWatcherOnceAttached() throws Exception {
        // setup runs create, start and resume, so the activity's text watcher is already attached
        // when the baseline is counted.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity search = controller.get();
        EditText box = search.findViewById(R.id.search_input_box);
        int watchers = shadowOf(box).getWatchers().size();
        click(search.findViewById(R.id.search_input_voice));
        Intent asked = shadowOf(search).getNextStartedActivityForResult().intent;
        // The result arrives while the activity is paused; after resume the count must equal the
        // baseline, so no second watcher was attached, and pausing again removes exactly one.
        controller.pause();
        shadowOf(search).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(asList("bedtime"))));
        controller.resume();
        assertEquals(watchers, shadowOf(box).getWatchers().size());
        controller.pause();
        assertEquals(watchers - 1, shadowOf(box).getWatchers().size());
    }

    private SearchActivity search() throws Exception {
        SearchActivity search = start(new Intent(app(), SearchActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list comes 50 ms later
        return search;
    }

    private static List<String> titles(SearchActivity search) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        RecyclerView list = search.findViewById(R.id.recycler);
        // If the recycler is not in the layout yet, list is null and an empty list comes back.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.item_show_title)).getText().toString());
        }
        return out;
    }
}
