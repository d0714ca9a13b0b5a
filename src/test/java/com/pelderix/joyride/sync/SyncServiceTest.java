/*
 * Tests SyncService's automatic sync and its bookkeeping of download rows in the DataLayer. Each
 * test signs in or writes rows and makes the app start SyncService. It then runs the recorded
 * intent in a fresh service through runService, which also drains the main looper. The
 * DownloadManager, StatFs and AlarmManager shadows let the tests set free space, finish downloads
 * and read the scheduled alarm. Type 0 marks automatic downloads and type 1 manual ones. Status 1
 * marks an enqueued download, 3 a finished one and -1 a failed one, as the assertions show.
 */
package com.pelderix.joyride.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Track;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

public class SyncServiceTest extends AppTestCase {
    /**
     * The action on the intent that starts a sync.
     */
    private static final String START_SYNC = "com.pelderix.joyride.START_SYNC";

    private DataLayer data;

    @Before
    public void device() {
        // Enqueuing the unrelated request below takes the first DownloadManager id, so the app's
        // downloads start at 1.
        data = app().getDataLayer();
        // Robolectric numbers downloads from 0, a device's DownloadManager from 1
        ((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE))
                .enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/other.mp3")));
        // 1,000,000 blocks of 4 KB is about 4 GB free, enough for a sync to enqueue.
        freeSpace(1_000_000); // blocks of 4 KB
    }

    @After
    public void stopProgressChecks() {
        // SyncService checks running downloads every second on the app's shared executor
        for (Download d : data.getCurrentDownloads()) {
            // Deleting each current row leaves those checks nothing to follow into the next test.
            data.delete(d);
        }
    }

    @Test
    public void syncDownloadsNextSyncTrackHiddenOnWifiAndSchedulesPrepareSync() throws Exception {
        // Syncs run 3600 seconds apart, so the alarm below is expected 3,600,000 ms after the sync
        // ran.
        app().getSharedPreferences().edit().putString("pref_sync_frequency", "3600").commit();
        signInWithShows(1, 2);
        data.fetchSync(true);
        // Fetching the sync list makes the app start SyncService with START_SYNC.
        Intent start = startedService();
        assertEquals(START_SYNC, start.getAction());
        // Playlist -2 holds the two tracks of the sync list that the fetch stored.
        List<Track> sync = data.getPlaylist(-2).getTracks();
        assertEquals(2, sync.size());

        long before = System.currentTimeMillis();
        runService(start);
        Download d = data.getDownload(sync.get(0));
        // Type 0 with status 1 is an automatic download that has been enqueued.
        assertEquals(0, d.getType());
        assertEquals(1, d.getStatus());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm().getRequest(d.getDownloadId()));
        // Sync downloads run without a notification and on Wi-Fi only.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertNull("one download at a time", data.getDownload(sync.get(1)));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time is bounded between before + 3,600,000 and now + 3,600,000 ms, because
        // the exact moment the service read the clock is not known.
        assertTrue(alarm.triggerAtTime >= before + 3600_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3600_000);
        // the alarm fires: the sync list is fetched again and a sync started
        runService(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(START_SYNC, startedService().getAction());
    }

    @Test
    public void finishedSyncDownloadStartsNextAndSyncDropsOnlyAutomaticDownloadsLeftOut() throws Exception {
        // With a limit of 2, tracks 101 and 102 are both synced, one after the other.
        app().getSharedPreferences().edit().putString("pref_sync_max_count", "2").commit();
        signInWithShows(1);
        data.fetchSync(true);
        runService(startedService());
        File first = complete(101);
        // Finishing 101 makes the service enqueue 102 next.
        assertEquals(1, data.getDownload(data.getTrack(102)).getStatus());
        File second = complete(102);
        File manual = new File(app().getFilesDir(), "103.wav");
        manual.createNewFile();
        // Track 103 gets a finished manual row with a real file.
        data.create(row(103, 1, 3, manual.getPath()));

        // After lowering the limit to 1 and syncing again, the automatic 102 must be dropped with
        // its file, 101 kept and the manual 103 left untouched.
        app().getSharedPreferences().edit().putString("pref_sync_max_count", "1").commit();
        data.fetchSync(true);
        runService(startedService());
        assertNull(data.getDownload(data.getTrack(102)));
        assertFalse(second.exists());
        assertTrue(first.exists());
        assertEquals(3, data.getDownload(data.getTrack(103)).getStatus());
    }

    @Test
    public void syncEnqueuesNothingWithoutSpaceOrWithSmartSyncOff() throws Exception {
        signInWithShows(1);
        data.fetchSync(true);
        Intent start = startedService();
        // 100,000 blocks, about 400 MB, is too little: nothing is enqueued, but the next sync is
        // still scheduled.
        freeSpace(100_000);
        runService(start);
        assertNull(data.getDownload(data.getTrack(101)));
        assertNotNull(alarms().getNextScheduledAlarm());

        freeSpace(1_000_000);
        // With smart sync off, the same intent enqueues nothing and schedules no alarm.
        app().getSharedPreferences().edit().putBoolean("pref_smart_sync", false).commit();
        runService(start);
        assertNull(data.getDownload(data.getTrack(101)));
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void serviceStartDropsDownloadsTheDeviceLostAndKeepsFailedOnes() throws Exception {
        File file = new File(app().getFilesDir(), "104.wav");
        file.createNewFile();
        // All four rows carry DownloadManager id 99, which the device doesn't know. 101 is
        // enqueued, 102 is finished but its file is missing, 103 failed and 104 is finished with
        // its file present.
        data.create(row(101, 1, 1, null));
        data.create(row(102, 1, 3, new File(app().getFilesDir(), "gone.wav").getPath()));
        data.create(row(103, 1, -1, null));
        data.create(row(104, 1, 3, file.getPath()));

        // A plain start with no action runs the check, and only 103 and 104 remain, in that order.
        runService(new Intent(app(), SyncService.class));
        List<Download> left = data.getDownloads();
        assertEquals(2, left.size());
        assertEquals(103, left.get(0).getTrackId());
        assertEquals(104, left.get(1).getTrackId());
    }

    @Test
    public void downloadRowsAreOnePerTrackAndListOnlyStoredTracks() throws Exception {
        signInWithShows();
        assertNotNull(data.create(row(103, 1, 1, null)));
        // create returns null when the track already has a row, even one of another type.
        assertNull("a second row for a track", data.create(row(103, 0, 1, null)));
        data.create(row(999, 1, 1, null)); // a track no longer stored
        // getDownloadTracks(1) returns one track, 103, leaving out the row for 999 whose track
        // isn't stored.
        assertEquals(1, data.getDownloadTracks(1).size());

        Download d = data.getDownload(data.getTrack(103));
        d.setStatus(3);
        assertTrue(data.update(d));
        assertEquals(3, data.getDownload(data.getTrack(103)).getStatus());
        // update returns false and creates nothing for a track that has no row.
        assertFalse("a track without a row", data.update(row(104, 1, 1, null)));
        assertNull(data.getDownload(data.getTrack(104)));
    }

    /** A downloads row with a DownloadManager id the device doesn't know. */
    private static Download row(int trackId, int type, int status, String filename) {
        Download d = new Download(trackId);
        d.setType(type);
        d.setStatus(status);
        d.setDownloadId(99);
        d.setFilename(filename);
        return d;
    }

    /** The device writes the file and announces the finished download. */
    private File complete(int trackId) throws Exception {
        Download d = data.getDownload(data.getTrack(trackId));
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm().getRequest(d.getDownloadId()));
        // Writes three bytes at the destination the app gave the request.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast starts SyncService, which this then runs, and status 3 must
        // follow.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, d.getDownloadId()));
        runService(startedService());
        assertEquals(3, data.getDownload(data.getTrack(trackId)).getStatus());
        return file;
    }

    private void signInWithShows(int... showIds) throws Exception {
        signIn();
        subscribe(showIds);
        // Show 1's tracks are fetched whatever shows are subscribed, and track 104 being stored
        // marks the fetch as done.
        data.fetchShowTracks(1);
        waitFor(() -> data.getTrack(104) != null);
        // Consumes every service start recorded during sign-in, so startedService sees only later
        // ones.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the launch started
        }
    }

    /** Waits for the next service intent the app sends to SyncService. */
    private Intent startedService() throws Exception {
        Intent[] found = new Intent[1];
        // Each poll takes one recorded start. Starts of other services are consumed and dropped,
        // and the first SyncService start ends the wait.
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                found[0] = intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private void runService(Intent intent) {
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        // Drains the main looper so whatever the service posted runs before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void freeSpace(int blocks) {
        // Sets total, free and available blocks for the cache directory all to the same count.
        ShadowStatFs.registerStats(app().getCacheDir(), blocks, blocks, blocks);
    }

    private ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }
}
