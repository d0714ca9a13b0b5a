package com.pelderix.joyride.events;

import com.pelderix.joyride.player.BestPlayer;

/**
 * An error has occurred while playing media.
 */
public class PlayerErroredEvent {
    /**
     * The player's error value; final, so each event carries one error.
     */
    public final BestPlayer.Error error;

    public PlayerErroredEvent(BestPlayer.Error error) {
        this.error = error;
    }
}
