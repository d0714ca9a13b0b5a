package com.pelderix.data;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.pelderix.android.BTApplication;
import com.pelderix.joyride.utils.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sends Volley requests to the application's endpoint. Requests made before server auth succeeds
 * are held and then replayed.
 */
public class Backend {

	protected final BTApplication app;
	protected final String endpoint;
	protected final Request<JSONObject> authRequest;
	protected final RequestQueue requestQueue;
	protected CookieManager cookieManager;

	private final Response.ErrorListener defaultErrorHandler = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {}

	};

	private final Response.Listener<JSONObject> defaultHandler = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {}

	};

	/*
	 * These are inferred statuses of the server and its likelihood to return success if certain
	 * requests are made.
	 */
	protected volatile boolean authSuccess = false;

	/**
	 * Held until the next auth success, then replayed in order and cleared. An auth failure leaves
	 * them queued.
	 */
	protected ArrayList<Request<?>> waitingRequests = new ArrayList<Request<?>>();

	private final Response.Listener<JSONObject> authSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// This is set before the replay so that execute() sends the held requests instead of
			// holding them again.
			authSuccess = true;
			Util.log(Log.DEBUG, Backend.class, "server_auth", "success", String.valueOf(authSuccess));

			app.onAuthSuccess(response);

			/*
			 * Now that authentication was successful, follow through
			 * with any requests that came in while we were waiting for
			 * server auth to complete.
			 */
			for (Request<?> r : waitingRequests)
				execute(r);
			waitingRequests.clear();
		}
	};

	private final Response.ErrorListener authErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError e) {
			authSuccess = false;
			Util.log(Log.DEBUG, Backend.class, "server_auth", "success", String.valueOf(authSuccess), "message", e.getLocalizedMessage());

			if (e instanceof ServerError) {
				ServerError serverError = (ServerError) e;
				// Only a 503 is treated as server maintenance; other auth errors go to the app.
				if (serverError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
					app.onMaintenance();
					return;
				}
			}
			app.onAuthFailed(e);
		}

	};

	public Backend(BTApplication app) {
		this.app = app;
		endpoint = app.getEndpoint();
		authRequest = app.getAuthRequestBuilder().setErrorListener(authErrorListener).setListener(authSuccessListener).build();
		requestQueue = makeRequestQueue();

		configureCookieStore();
	}

	/**
	 * The queue has no response cache. It is started here, so requests run as soon as they are
	 * added.
	 */
	protected RequestQueue makeRequestQueue() {
		Cache cache = new NoCache();
		Network network = new BasicNetwork(new HurlStack());
		RequestQueue q = new RequestQueue(cache, network);
		q.start();
		return q;
	}

	protected void configureCookieStore() {

		cookieManager = new CookieManager();
		// Installs this manager as the process-wide default, so HurlStack connections keep
		// cookies, such as the auth session, across requests.
		CookieHandler.setDefault(cookieManager);
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	public boolean isAuthRequired() {
		// Auth is required only when a default auth request exists; without one, requests are
		// always sent directly.
		return !authSuccess && authRequest != null;
	}

	public RequestBuilder getRequestBuilder() {
		return new RequestBuilder(endpoint).setErrorListener(defaultErrorHandler).setListener(defaultHandler);
	}

	/**
	 * Returns false for a null or held request. Every held request also queues another default
	 * auth request.
	 */
	protected boolean execute(Request<?> request) {
		boolean executed = false;
		if (request != null) {
			if (!isAuthRequired()) {
				requestQueue.add(request);
				executed = true;
			}
			else {
				/*
				 * Hold the request for later execution,
				 * and try to do authentication before it fires.
				 */
				waitingRequests.add(request);
				auth(null);
				executed = false;
			}
		}

		return executed;
	}

	public boolean execute(RequestBuilder builder) {
		return execute(builder.build());
	}

	/**
	 * Sends an authentication request built from the provided builder if one is given.
	 * Otherwise the default authentication request is sent, if available.
	 *
	 * @param builder The builder to use for the authentication request, or null.
	 * @return Whether an authentication request was queued.
	 */
	public boolean auth(RequestBuilder builder) {
		boolean executed = false;

		if (builder != null) {
			// override authentication events for this run of the auth process
			builder.setListener(authSuccessListener);
			builder.setErrorListener(authErrorListener);

			// register authentication request
			requestQueue.add(builder.build());
			executed = true;
		}
		else if (authRequest != null) {
			requestQueue.add(authRequest);
			executed = true;
		}

		return executed;
	}
}
