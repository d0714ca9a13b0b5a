/*
 * Carries the ID of a show and whether it was updated, added or removed; the one-argument
 * constructor sets that kind to UPDATED.
 */
package com.pelderix.joyride.events;

/**
 * A show has been updated, added or removed.
 */
public class ShowUpdatedEvent {
    public enum Type {
        UPDATED,
        ADDED,
        REMOVED
    }

    public final int showId;
    public final Type type;

    public ShowUpdatedEvent(int showId) {
        this(showId, Type.UPDATED);
    }

    public ShowUpdatedEvent(int showId, Type type) {
        this.showId = showId;
        this.type = type;
    }
}
