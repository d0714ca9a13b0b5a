/*
 * Names the two power sources a device runs on: battery or charger.
 */
package com.pelderix.android.utils;

public enum PowerState {
	BATTERY, CHARGER;
}
