package com.pelderix.android.utils;

/**
 * What the headset jack has plugged in: nothing, a headset with a microphone (in and out),
 * headphones without one (out only), or an input only.
 */
public enum HeadsetState {
	NONE, IN_OUT, ONLY_OUT, ONLY_IN;
}
