/*
 * A Volley JSON object request whose queue priority can be changed after it is constructed,
 * starting at NORMAL. RequestBuilder sets the priority on each request it builds.
 */
package com.pelderix.data;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class DataRequest extends JsonObjectRequest {

	private Request.Priority priority = Request.Priority.NORMAL;

	public DataRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
	}

	@Override
	public Request.Priority getPriority() {
		return priority;
	}

	public void setPriority(Request.Priority p) {
		priority = p;
	}

}
