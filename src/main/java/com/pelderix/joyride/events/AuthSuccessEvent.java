package com.pelderix.joyride.events;

/**
 * An event indicating that we've finished a login attempt successfully.
 */
public class AuthSuccessEvent {
}
