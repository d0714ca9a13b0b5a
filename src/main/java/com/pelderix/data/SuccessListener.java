package com.pelderix.data;

/**
 * An interface definition for being notified of the result of an asynchronous
 * computation or operation.
 */
public interface SuccessListener {

	/**
	 * Notifies the handler that the operation executed successfully.
	 */
	public void onSuccess();
}
