/*
 * Checks TrackUtil's per-track status codes and its download check. Track status is 0 (new since
 * the show's mark), 1 (old, never played), 2 (started) or 3 (finished). It comes from listens
 * reported to the server and then fetched back. The download check keeps the stored status unless
 * a finished download has lost its file.
 */
package com.pelderix.joyride.utils;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Listen;

import java.io.File;

import org.junit.Test;

public class TrackUtilTest extends AppTestCase {

    @Test
    public void statusIsNewOldStartedOrFinishedFromShowMarkListensAndServerProgress() throws Exception {
        DataLayer data = signInWithShow1();
        data.create(listen(102, 0.5));
        data.create(listen(104, 0.9));
        // Only once every listen is reported does a new fetch carry their progress back.
        waitFor(() -> DatabaseUtils.queryNumEntries(data.getSQLdb(), "listens", "updated_at > reported_at", null) == 0);
        data.fetchShowTracks(1);
        // Track 104 showing as played means the fetched progress has landed locally.
        waitFor(() -> data.getTrack(104).isPlayed());

        assertEquals(0, TrackUtil.getStatus(data.getTrack(101))); // since the show's new-track mark
        assertEquals(2, TrackUtil.getStatus(data.getTrack(102))); // played half
        assertEquals(1, TrackUtil.getStatus(data.getTrack(103))); // older, never played
        assertEquals(3, TrackUtil.getStatus(data.getTrack(104))); // played past 80 %
    }

    @Test
    public void downloadStatusIsStoredStatusUnlessFinishedFileIsGone() throws Exception {
        File file = new File(app().getFilesDir(), "101.wav");
        file.createNewFile();
        // No download record at all gives 0.
        assertEquals(0, TrackUtil.verifyDownloadStatus(null));
        assertEquals(3, TrackUtil.verifyDownloadStatus(download(3, file.getPath())));
        // A finished download whose file is missing gives -1.
        assertEquals(-1, TrackUtil.verifyDownloadStatus(download(3, file.getPath() + ".gone")));
        // An unfinished download keeps its status without any file to check.
        assertEquals(2, TrackUtil.verifyDownloadStatus(download(2, null)));
    }

    private static Download download(int status, String filename) {
        Download d = new Download(101);
        d.setStatus(status);
        d.setFilename(filename);
        return d;
    }

    /**
     * A pause listen with progress as a fraction of the track, e.g. 0.9 for nine tenths.
     */
    private static Listen listen(int trackId, double progress) {
        Listen l = new Listen(trackId);
        l.setShowId(1);
        l.setProgress(progress);
        l.setAction(Listen.ACTION_PAUSE);
        return l;
    }

    private DataLayer signInWithShow1() throws Exception {
        signIn();
        subscribe(1);
        DataLayer data = app().getDataLayer();
        data.fetchShowTracks(1);
        // Waits for the last of tracks 101 to 104 so that every status test finds its track.
        waitFor(() -> data.getTrack(104) != null);
        return data;
    }
}
