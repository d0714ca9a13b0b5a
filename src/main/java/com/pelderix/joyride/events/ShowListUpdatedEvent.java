package com.pelderix.joyride.events;

/**
 * Indicates that the list of shows with the given key has been updated.
 */
public class ShowListUpdatedEvent {
    /**
     * Key of the updated list; SearchActivity matches it against its stored query key.
     */
    public final String key;

    public ShowListUpdatedEvent(String key) {
        this.key = key;
    }
}
