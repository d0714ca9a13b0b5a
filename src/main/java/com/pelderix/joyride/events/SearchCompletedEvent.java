package com.pelderix.joyride.events;

/**
 * Indicates that search for the given query string has been completed and results
 * are ready.
 */
public class SearchCompletedEvent {
    /**
     * The query whose search finished, so receivers can match their pending query.
     */
    public final String query;

    public SearchCompletedEvent(String query) {
        this.query = query;
    }
}
