/*
 * Receives a typed result on success, or a Throwable through onFailure.
 */
package com.pelderix.data;

public interface DataListener<T> extends ErrorListener {

	public void onSuccess(T data);
}
