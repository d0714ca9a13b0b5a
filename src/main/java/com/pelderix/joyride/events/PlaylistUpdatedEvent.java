package com.pelderix.joyride.events;

/**
 * Sent when the playlist with the given ID is updated.
 */
public class PlaylistUpdatedEvent {
    /**
     * ID of the playlist whose contents changed.
     */
    public final int playlistId;

    public PlaylistUpdatedEvent(int playlistId) {
        this.playlistId = playlistId;
    }
}
