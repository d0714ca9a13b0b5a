package com.pelderix.joyride.events;

import com.pelderix.joyride.data.models.Download;

/**
 * Sent when the given download is updated.
 */
public class DownloadUpdatedEvent {
    /**
     * The download that changed, stored exactly as the sender passed it.
     */
    public final Download download;

    public DownloadUpdatedEvent(Download download) {
        this.download = download;
    }
}
