/*
 * Receives one page of results along with its offset and limit, or a failure through onFailure.
 */
package com.pelderix.data;

import java.util.ArrayList;

public interface PaginatedDataListener<T> extends ErrorListener {

	public void onSuccess(ArrayList<T> data, int offset, int limit);
}
