package com.pelderix.joyride.events;

import com.pelderix.joyride.data.models.Download;

/**
 * Sent when the user asked to delete the given download.
 */
public class DownloadDeletedEvent {

    /**
     * The download the user asked to delete, stored as passed in.
     */
    public final Download download;

    public DownloadDeletedEvent(Download download) {
        this.download = download;
    }
}
