package com.pelderix.joyride.utils;

import android.support.v4.util.Pair;
import android.text.Html;
import android.text.format.DateUtils;

import com.pelderix.joyride.App;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Listen;
import com.pelderix.joyride.data.models.Show;
import com.pelderix.joyride.data.models.ShowSetting;
import com.pelderix.joyride.data.models.Track;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Class with useful methods related to a track.
 */
public class TrackUtil {
    
    /**
     * Format the description HTML.
     *
     * @param track
     * @return {CharSequence}
     */
    public static CharSequence formatDescription(Track track) {
        // A null description yields an empty string rather than null, so callers can display the
        // result directly.
        if (track.getDescription() != null) {
            return Html.fromHtml(track.getDescription());
        } else {
            return "";
        }  
    }
    
    /**
     * Format the duration (mm:ss).
     *
     * @param track
     * @return {CharSequence}
     */
    public static CharSequence formatDuration(Track track) {
        // Milliseconds are truncated to whole seconds: 3725000 ms gives 3725 s, shown as
        // "1:02:05". Anything under 1000 ms, or negative, shows "--:--".
        long duration = TimeUnit.SECONDS.convert(track.getDuration(), TimeUnit.MILLISECONDS);
        return duration > 0 ? DateUtils.formatElapsedTime(duration) : "--:--";
    }

    /**
     * Format the relative date of the publish time of the track.
     * @param track
     * @return {CharSequence}
     */
    public static CharSequence formatRelativePublishedAt(Track track) {
        return track.getPublishedAt() > 0 ? Util.formatRelativeDateShort(track.getPublishedAt()) : "Unknown";
    }

    /**
     * Format the size in B, KB, MB and up, from a size in bytes.
     *
     * @param track
     * @return {String}
     */
    public static String formatSize(Track track) {
        long bytes = track.getSize();

        int unit = 1024;
        if (bytes < unit) return bytes + " B";
        // The unit index comes from the base-1024 logarithm. For example, 1572864 bytes gives exp
        // 2 and prefix "M", and %.0f rounds 1.5 to "2 MB". A long never reaches 1024^7, so exp
        // stays within the six prefixes. Negative sizes take the "B" branch.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("" + "KMGTPE".charAt(exp-1));
        return String.format("%.0f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Retrieve the track status code.
     *
     * @param track
     * @return {int}
     */
    public static int getStatus(Track track) {
        // Codes: 3 when played with maxProgress above 0.8. 0 for an unplayed, unlistened track
        // published at or after the show's new-track mark. 1 for an unplayed, unlistened older
        // track or one without a show. 2 for everything else: played at 0.8 or less, or a listen
        // record exists.
        if (track.isPlayed() && track.getMaxProgress() > 0.8) {
            return 3;
        } else if (!track.isPlayed() && App.getInstance().getDataLayer().getListen(track) == null) {
            // Unlistened tracks published since the show's new-track mark count as new.
            Show show = track.getShow();
            return (show != null && track.getPublishedAt() >= show.getNewTrackAt()) ? 0 : 1;
        } else {
            return 2;
        }
    }

    /**
     * Verify that the downloaded file exists locally, otherwise report -1.
     *
     * @param download
     * @return {int}
     */
    public static int verifyDownloadStatus(Download download) {
        // Starting at 3 keeps a completed download whose file exists at 3. A missing file reports
        // -1, and a null download reports 0.
        int status = 3;        
        if (download != null) {
            if (download.getStatus() == 3) {
                File file = new File(download.getFilename());
                if (!file.exists()) {
                    status = -1;
                }
            } else {
                status = download.getStatus();
            }
        } else {
            status = 0;
        }

        return status;        
    }
    
    /**
     * Retrieves the local audio file if the track is downloaded, otherwise the cached or remote url.
     *
     * @param track
     * @return {Pair} path or url, and whether it is a local file
     */
    public static Pair<String, Boolean> getAudioUrl(Track track) {
        Download download = App.getInstance().getDataLayer().getDownload(track);
        // A local file is used only with a positive download id, status 3 and the file still
        // present. Otherwise a URL is returned.
        if (download != null && download.getDownloadId() > 0 && download.getStatus() == 3) {
            File file = new File(download.getFilename());
            if (file.exists()) {
                return new Pair<String, Boolean>(download.getFilename(), true);
            }
        }

        // A blank or whitespace-only cached URL is skipped in favour of the remote URL.
        if (track.getMediaCachedUrl() != null && !track.getMediaCachedUrl().trim().equals("")) {
            return new Pair<String, Boolean>(track.getMediaCachedUrl(), false);
        } else {
            return new Pair<String, Boolean>(track.getMediaRemoteUrl(), false);
        }
    }
    
    /**
     * Retrieves last position of track.
     *
     * @param track
     * @return {int}
     */
    public static int getLastPosition(Track track) {
        Listen listen = App.getInstance().getDataLayer().getListen(track);
        int position = 0;
        if (listen != null) {
             position = listen.getPosition();
        }

        return position;
    }
    
    /**
     * Does the show have tracks published since the user last viewed it?
     *
     * @param show
     * @return {boolean}
     */
    public static boolean hasNewTracks(Show show) {
        ShowSetting setting = App.getInstance().getDataLayer().getShowSetting(show);
        long lastChecked = setting.getLastViewedAt();
        long lastPublished = show.getLastPublishedAt();
        // A lastViewedAt of 0 means never viewed, and tracks then count as new from the show's
        // new-track mark. Otherwise publication must be strictly later: viewed at 100 and
        // published at 200 is new, but both at 200 is not.
        return (lastChecked > 0 && lastChecked < lastPublished) ||
                (lastChecked == 0 && lastPublished >= show.getNewTrackAt());
    }
}
