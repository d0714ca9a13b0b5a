package com.pelderix.joyride.events;

/**
 * Indicates that the network is unavailable. The message may bear the details of why the
 * network is unavailable.
 */
public class NetworkUnavailableEvent {
    /**
     * Details of the outage as given by the sender.
     */
    public final String message;

    public NetworkUnavailableEvent(String message) {
        this.message = message;
    }
}
