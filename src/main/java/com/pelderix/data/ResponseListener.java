package com.pelderix.data;

/**
 * A listener for being notified of a successful or failing
 * backend response.
 */
public abstract class ResponseListener implements SuccessListener, ErrorListener {}
