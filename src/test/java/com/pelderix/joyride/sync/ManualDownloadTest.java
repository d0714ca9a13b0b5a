/*
 * Tests the manual download button on show 1's track rows, from the tap to a stored file and back
 * again. A tap makes the app start SyncService. startedService picks that intent out of the
 * recorded service starts, and runService builds a fresh SyncService to handle it. The
 * DownloadManager shadow plays the device, with the tests setting a request's status, size or file
 * and broadcasting completion themselves. In DataLayer rows, status 1 follows the enqueue, 3 a
 * finished file and -1 a failed download, as the assertions show.
 */
package com.pelderix.joyride.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.player.ShowDetailsActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A 1200 dp tall screen keeps the header and all four track rows laid out, which row relies on
 * because it searches only child views.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class ManualDownloadTest extends AppTestCase {
    private DataLayer data;

    @Before
    public void device() {
        // Enqueuing the unrelated request below takes the first DownloadManager id, so the app's
        // own downloads get ids from 1 on.
        data = app().getDataLayer();
        // Robolectric numbers downloads from 0, a device's DownloadManager from 1
        ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other.mp3")));
    }

    @Test
    public void downloadButtonEnqueuesThenCompleteStoresFileAndConfirmedDeleteRemovesIt() throws Exception {
        View row = row(openShow(), "Traffic Jam Session");
        row.findViewById(R.id.round_download_button).performClick();
        // The tap only starts a service; running that service is what enqueues the download.
        runService(startedService());

        Download d = data.getDownload(data.getTrack(101));
        // Status 1 follows the enqueue, and type 1 marks the download as manual.
        assertEquals(1, d.getStatus());
        assertEquals(1, d.getType());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm().getRequest(d.getDownloadId()));
        // Manual downloads show a notification and may use mobile data or Wi-Fi.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE, request.getNotificationVisibility());
        assertEquals(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI,
                request.getAllowedNetworkTypes());

        // the device fetches the file, then announces the finished download
        File file = new File(request.getDestination().getPath());
        // Copies the file from the request's URI to its destination path, as the device would.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The app learns of completion only from this broadcast, which starts SyncService again.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.getDownloadId()));
        runService(startedService());
        // A finished download has status 3 and the destination path stored as its filename.
        assertEquals(3, data.getDownload(data.getTrack(101)).getStatus());
        assertEquals(file.getPath(), data.getDownload(data.getTrack(101)).getFilename());
        // The row updates asynchronously, and its button label then starts with Delete.
        waitFor(() -> text(row, R.id.button_download).startsWith("Delete"));

        row.findViewById(R.id.round_download_button).performClick();
        confirm("Delete download");
        runService(startedService());
        // Deleting removes the DataLayer row, the file and the DownloadManager request.
        assertNull(data.getDownload(data.getTrack(101)));
        assertFalse(file.exists());
        assertNull(dm().getRequest(d.getDownloadId()));
    }

    /** A progress check stores the download's total size, not the bytes so far. */
    @Test
    public void progressShowsOnRowWithTotalSizeStoredAndConfirmedCancelStopsDownload() throws Exception {
        View row = row(openShow(), "Traffic Jam Session");
        row.findViewById(R.id.round_download_button).performClick();
        runService(startedService());
        Download d = data.getDownload(data.getTrack(101));
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm().getRequest(d.getDownloadId()));
        // Progress comes from the running request: 5,000,000 of 20,000,000 bytes is 25%.
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(20_000_000);
        request.setBytesSoFar(5_000_000);

        // Polled because the app checks progress on its own schedule.
        waitFor(() -> "25%".equals(text(row, R.id.round_download_progress)));
        assertEquals(20_000_000, DatabaseUtils.longForQuery(data.getSQLdb(),
                "SELECT total_bytes FROM downloads WHERE track_id = 101", null));

        row.findViewById(R.id.round_download_button).performClick();
        confirm("Cancel download");
        runService(startedService());
        assertNull(dm().getRequest(d.getDownloadId()));
        assertNull(data.getDownload(data.getTrack(101)));
    }

    @Test
    public void rowButtonsFollowDownloadStatus() throws Exception {
        // Rows are created directly, without any enqueue: 102 is running, 103 failed and 104 is
        // finished with a real file, while 101 has no row.
        data.create(download(102, 1, null));
        data.create(download(103, -1, null));
        File file = new File(app().getFilesDir(), "104.wav");
        file.createNewFile();
        data.create(download(104, 3, file.getPath()));
        ShowDetailsActivity activity = openShow();

        View none = row(activity, "Traffic Jam Session");
        assertEquals(View.GONE, none.findViewById(R.id.round_download_progress).getVisibility());
        assertEquals("Download\n10 MB", text(none, R.id.button_download));
        // With no download, a tap starts the service at once and opens no dialog.
        assertEquals("com.pelderix.joyride.MANUAL_DOWNLOAD", clickDownload(none).getAction());

        View running = row(activity, "Parallel Parking Panic");
        assertEquals("40%", text(running, R.id.round_download_progress));
        // The running row shows its stored progress of 40 on both the ring and the button.
        assertEquals("Cancel Download\n40 %", text(running, R.id.button_download));
        // A running download asks first, so no service starts until the dialog is confirmed.
        assertNull("asks first", clickDownload(running));
        confirm("Cancel download");
        assertEquals(102, startedService().getIntExtra(SyncService.EXTRA_TRACK_ID, 0));

        // A failed download is deleted right away, without a dialog.
        Intent failed = clickDownload(row(activity, "The Carpool Karaoke Incident"));
        assertEquals("com.pelderix.joyride.MANUAL_DELETE", failed.getAction());
        assertEquals(103, failed.getIntExtra(SyncService.EXTRA_TRACK_ID, 0));

        View done = row(activity, "Road Trip Snacks, Ranked");
        assertEquals("Delete\n12 MB", text(done, R.id.button_download));
        assertNull("asks first", clickDownload(done));
        confirm("Delete download");
    }

    private Intent clickDownload(View row) {
        row.findViewById(R.id.round_download_button).performClick();
        // Returns null when the tap started no SyncService, as happens when a dialog opens first.
        return startedService();
    }

    private void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest dialog has the given title, then presses its positive button.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Download download(int trackId, int status, String filename) {
        // Every row made here is manual (type 1) with progress 40 and no DownloadManager id set.
        Download d = new Download(trackId);
        d.setType(1);
        d.setStatus(status);
        d.setProgress(40);
        d.setFilename(filename);
        return d;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Signs in, then opens show 1 and waits for its header and four track rows. */
    private ShowDetailsActivity openShow() throws Exception {
        signIn();
        // Consumes every service start recorded so far, so later calls see only the starts from
        // the test's own taps.
        while (startedService() != null) {
            // the services the launch started
        }
        ShowDetailsActivity activity = start(new Intent(app(), ShowDetailsActivity.class)
                .putExtra(ShowDetailsActivity.EXTRA_SHOW_ID, 1));
        // Each poll advances the main looper 100 ms so delayed loads and layout can run. The 5
        // children are the header and the four tracks.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView list = activity.findViewById(R.id.recycler);
            return list != null && list.getChildCount() == 5;
        });
        return activity;
    }

    private static View row(ShowDetailsActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only laid-out children are searched. The header has no track title, so t is null for it.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.item_track_title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no laid-out row has this title.
        throw new AssertionError("no row " + title);
    }

    /** The next service intent the app sent to SyncService, or null. */
    private Intent startedService() {
        // Idles first so work posted by clicks has started its services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Starts of other services are consumed and skipped, and the loop returns null once the
        // recorded starts run out.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !SyncService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private void runService(Intent intent) {
        // Builds a new SyncService for each intent with start id 1, without idling the main looper
        // afterwards.
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    private ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
