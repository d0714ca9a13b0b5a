package com.pelderix.android.utils;

/**
 * Headset state values. The shown code gives them no further meaning.
 */
public enum HeadsetState {
	NONE, IN_OUT, ONLY_OUT, ONLY_IN;
}
