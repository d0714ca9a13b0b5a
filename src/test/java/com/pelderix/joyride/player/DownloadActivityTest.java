/*
 * Checks the downloads screen's header toggle. After sign-in, show 1's tracks are fetched and
 * three Download rows are stored: tracks 103 and 101 with type 1, track 104 with type 0. The
 * screen opens with the manual toggle checked and lists the two type-1 tracks; clicking the
 * automatic toggle swaps the checks and lists only track 104. waitForTitles advances the main
 * looper in 100 ms steps and compares the titles on screen, in order, with the expected ones.
 */
package com.pelderix.joyride.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Download;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DownloadActivityTest extends AppTestCase {

    @Test
    public void listsManualDownloadsNewestFirstAndHeaderTogglesToAutomatic() throws Exception {
        signIn();
        DataLayer data = app().getDataLayer();
        data.fetchShowTracks(1);
        // The downloads are stored only after track 104 is there, so all three rows refer to
        // tracks already fetched.
        waitFor(() -> data.getTrack(104) != null);
        data.create(download(103, 1));
        data.create(download(101, 1));
        data.create(download(104, 0));

        DownloadActivity activity = start(new Intent(app(), DownloadActivity.class));
        waitForTitles(activity, "Traffic Jam Session", "The Carpool Karaoke Incident");
        ToggleButton manual = activity.findViewById(R.id.header_download_manual);
        ToggleButton auto = activity.findViewById(R.id.header_download_auto);
        assertTrue(manual.isChecked());
        assertFalse(auto.isChecked());

        auto.performClick();
        waitForTitles(activity, "Road Trip Snacks, Ranked");
        assertTrue(auto.isChecked());
        assertFalse(manual.isChecked());
    }

    /**
     * Status is always 1 here, so the two lists differ only by type: type 1 rows show under the
     * manual toggle and type 0 under the automatic one.
     */
    private static Download download(int trackId, int type) {
        Download d = new Download(trackId);
        d.setType(type);
        d.setStatus(1);
        return d;
    }

    private void waitForTitles(DownloadActivity activity, String... expected) throws Exception {
        waitFor(() -> {
            // Each poll moves the main looper 100 ms on, so updates the adapter posts get applied
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<String> titles = new ArrayList<>();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Only attached children are read, so rows not laid out are not counted; a missing
            // recycler counts as no titles.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.item_track_title);
                // Children without a title view are skipped instead of throwing.
                if (title != null) {
                    titles.add(title.getText().toString());
                }
            }
            // The comparison is exact and ordered, so an extra row, a missing row or a swapped
            // order keeps the wait going.
            return titles.equals(Arrays.asList(expected));
        });
    }
}
