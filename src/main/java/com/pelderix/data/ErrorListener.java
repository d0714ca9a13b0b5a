package com.pelderix.data;

/**
 * Interface definition for a callback to be invoked when an error has occurred.
 */
public interface ErrorListener {

	/**
	 * Callback method that an error has occurred, with the
	 * provided cause.
	 */
	public void onFailure(Throwable t);
}
