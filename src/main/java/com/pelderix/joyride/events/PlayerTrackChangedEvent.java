package com.pelderix.joyride.events;

/**
 * Indicates that the player track has changed.
 */
public class PlayerTrackChangedEvent {
    /**
     * ID of the track now current in the player.
     */
    public final int trackId;

    public PlayerTrackChangedEvent(int trackId) {
        this.trackId = trackId;
    }
}
