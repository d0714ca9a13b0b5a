package com.pelderix.joyride.events;

/**
 * A network or server-side error has occurred.
 */
public class DataErrorEvent {
    /**
     * Set once in the constructor and read directly by receivers.
     */
    public final String message;
    public DataErrorEvent(String message) {
        this.message = message;
    }
}
