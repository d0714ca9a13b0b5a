/*
 * Builds Volley error listeners that turn a failure into a message for the user. The message is
 * wrapped in a RuntimeException that keeps the original error as its cause, and is handed to an
 * ErrorListener. The one-argument overload passes a generic load-failure text as the default
 * message.
 */
package com.pelderix.data;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

@Deprecated
public class BackendHelper {

	public Response.ErrorListener getErrorHandler(final String defaultMessage, final ErrorListener listener) {

		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				String message;

				// Intercept common errors, otherwise display the default message
				// for display to the user.
				if (error instanceof NetworkError) {
					message = "Network dropped. Please make sure you have wifi or cell signal.";
				}
				else if (error instanceof ParseError) {
					message = "Sorry, server returned gibberish. Please try again later.";
				}
				else if (error instanceof TimeoutError) {
					message = "Sorry, server is overloaded. Please try again later.";
				}
				else if (error instanceof AuthFailureError) {
					message = "Sorry, you don't have permission for this action.";
				}
				else {
					// Any error type not matched above gets the caller's message.
					message = defaultMessage;
				}

				// With a null listener the error is dropped silently.
				if (listener != null) {
					listener.onFailure(new RuntimeException(message, error));
				}
			}
		};
	}

	public Response.ErrorListener getErrorHandler(ErrorListener listener) {
		return getErrorHandler("Sorry, unable to load data. Please try again later.", listener);
	}

}
