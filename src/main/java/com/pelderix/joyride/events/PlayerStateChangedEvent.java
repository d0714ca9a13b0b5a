package com.pelderix.joyride.events;

import com.pelderix.joyride.player.BestPlayer;

/**
 * Our player's state has changed. The new state is carried in the state field.
 */
public class PlayerStateChangedEvent {
    /**
     * The state the player has just entered, fixed at construction.
     */
    public final BestPlayer.State state;

    public PlayerStateChangedEvent(BestPlayer.State state) {
        this.state = state;
    }
}
