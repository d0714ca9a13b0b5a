package com.pelderix.data;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds DataRequests against endpoint. Defaults are GET on "/", NORMAL priority, and a 5 s
 * timeout with one retry.
 */
public class RequestBuilder {

	public enum Method {
		GET, POST, PUT, DELETE, HEAD
	}

	private Method method = Method.GET;
	private String path = "/";
	private JSONObject params = null;
	private Response.Listener<JSONObject> listener;
	private Response.ErrorListener errorListener;
	private Request.Priority priority = Request.Priority.NORMAL;
	private RetryPolicy retryPolicy;
	private final String endpoint;

	public RequestBuilder(String endpoint) {
		// 5000 ms initial timeout, one retry, backoff multiplier 1.0, so the retry uses the same
		// 5000 ms timeout.
		this.retryPolicy = new DefaultRetryPolicy(5000, 1, 1.0f);
		this.endpoint = endpoint;
	}

	public RequestBuilder setPath(String path) {
		return setPath(path, Method.GET);
	}

	public RequestBuilder setPath(String path, Method method) {
		this.method = method;
		this.path = path;
		return this;
	}

	/*
	 * Sets the handler for successful responses.
	 */
	public RequestBuilder setListener(Response.Listener<JSONObject> listener) {
		this.listener = listener;
		return this;
	}

	public RequestBuilder setErrorListener(Response.ErrorListener listener) {
		this.errorListener = listener;
		return this;
	}

	public RequestBuilder setPriority(Request.Priority p) {
		this.priority = p;
		return this;
	}

	public RequestBuilder setRetryPolicy(RetryPolicy r) {
		retryPolicy = r;
		return this;
	}

	/*
	 * Use when the value is a String:
	 */
	public RequestBuilder setParam(String key, String value) {
		try {
			// Null values are skipped. All scalar overloads send their values as strings.
			if (value != null) getParams().put(key, value);
		}
		catch (JSONException e) {
		}
		return this;
	}

	/*
	 * Use when the value is a boolean:
	 */
	public RequestBuilder setParam(String key, boolean value) {
		setParam(key, String.valueOf(value));
		return this;
	}

	/*
	 * Use when the value is an int:
	 */
	public RequestBuilder setParam(String key, int value) {
		setParam(key, String.valueOf(value));
		return this;
	}

	/*
	 * Use when the value is a long:
	 */
	public RequestBuilder setParam(String key, long value) {
		setParam(key, String.valueOf(value));
		return this;
	}

	/*
	 * Use when the value is a double:
	 */
	public RequestBuilder setParam(String key, double value, int decimals) {
		// format the value with the given number of fractional decimals
		String format = "%." + decimals + "f";
		// For example, decimals 2 formats 3.14159 as "3.14", with a point in every locale.
		setParam(key, String.format(Locale.US, format, value));
		return this;
	}

	/*
	 * Use when the value is an object:
	 */
	public RequestBuilder setParam(String key, Map<String, ?> data) {
		if (data != null) {
			JSONObject value = new JSONObject(data);

			try {
				getParams().put(key, value);
			}
			catch (JSONException e) {
			}
		}

		return this;
	}

	/*
	 * setParam() when the value is an array:
	 */
	public RequestBuilder setParam(String key, Collection<?> data) {
		if (data != null) {
			JSONArray value = new JSONArray(data);

			try {
				getParams().put(key, value);
			}
			catch (JSONException e) {
			}
		}

		return this;
	}

	/*
	 * Add multiple parameters from a string map:
	 */
	public RequestBuilder addParams(Map<String, ?> params) {
		if (params != null) {
			for (String k : params.keySet()) {
				if (params.get(k) != null)
					setParam(k, params.get(k).toString());
			}
		}

		return this;
	}

	/*
	 * Clears all params passed in:
	 */
	public RequestBuilder clearParams() {
		// A builder with no params keeps params null.
		if (params != null)
			params = new JSONObject();

		return this;
	}

	public JSONObject getParams() {
		if (params == null)
			params = new JSONObject();

		return params;
	}

	public Request<JSONObject> build() {
		// restfulPath runs before the query is built because it removes path params. For example,
		// "/users/:id" with id=5 gives "/users/5", and id is not repeated in the query.
		String url = String.format("%s%s", endpoint, restfulPath(path));

		/*
		 * GET params are appended to the url manually here.
		 */
		int httpMethod;
		switch (method) {
		case HEAD:
			httpMethod = Request.Method.HEAD;
			break;
		case DELETE:
			httpMethod = Request.Method.DELETE;
			break;
		case POST:
			httpMethod = Request.Method.POST;
			break;
		case PUT:
			httpMethod = Request.Method.PUT;
			break;
		// Falls through to GET.
		default:
			// for "unknown" behavior, do GET.
		case GET:
			httpMethod = Request.Method.GET;
			if (params != null && params.length() > 0) {
				url = String.format("%s?%s", url, urlParams());
			}
			break;
		}

		DataRequest request = new DataRequest(httpMethod, url, params, listener, errorListener);

		request.setPriority(priority);
		request.setRetryPolicy(retryPolicy);

		return request;
	}

	private String restfulPath(String parameterizedPath) {
		HashMap<String, String> substitutions = new HashMap<String, String>();
		// Placeholders look like "/:name". A placeholder with no matching param stays in the path
		// as written.
		Pattern vars = Pattern.compile("/:([\\w\\d_]+)");
		Matcher match = vars.matcher(parameterizedPath);
		while (match.find()) {
			String key = match.group(1);
			Object val = null;
			if (params != null) {
				try {
					val = params.get(key);
					params.remove(key);
				}
				catch (JSONException e) {}
			}
			if (val != null) substitutions.put(":" + key, val.toString());
		}
		for (String key : substitutions.keySet()) {
			// Whole names only, so ":id" leaves ":idx" alone.
			parameterizedPath = parameterizedPath.replaceAll(Pattern.quote(key) + "\\b", Matcher.quoteReplacement(substitutions.get(key)));
		}
		return parameterizedPath;
	}

	private String urlParams() {
		ArrayList<String> output = new ArrayList<String>();
		Object value;

		Iterator<String> keys = params.keys();

		while (keys.hasNext()) {

			String k = keys.next();

			// Keys whose value is null are left out of the query.
			value = params.opt(k);
			if (value != null) {
				output.add(k + "=" + value.toString());
			}
		}
		return StringUtils.join(output, "&");
	}
}
