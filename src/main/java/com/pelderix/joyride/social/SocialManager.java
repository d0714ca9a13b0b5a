/*
 * Sends social actions for tracks and users to the backend: reviews, posts, share text, follows
 * and unfollows. Each method builds a request from the backend's request builder and fills the
 * ":id" path parameter or body parameters. It attaches an error handler carrying a user-facing
 * message and a success listener, then hands the request to backend.execute. Results arrive only
 * through the supplied listener. fetchShareUrl is the only call that returns data, packing the
 * response into a Bundle that ShareHelper reads.
 */
package com.pelderix.joyride.social;

import android.os.Bundle;

import com.android.volley.Response;
import com.pelderix.data.Backend;
import com.pelderix.data.BackendHelper;
import com.pelderix.data.DataListener;
import com.pelderix.data.RequestBuilder;
import com.pelderix.data.ResponseListener;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.data.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialManager extends BackendHelper {
    private final Backend backend;

    @Deprecated
    public SocialManager(Backend backend) {
        this.backend = backend;
    }

    /**
     * The rating is cast to int, which drops the fraction, so 4.7 is sent as score 4 and 0.5 as 0.
     * The response body is ignored, and the listener just gets onSuccess.
     */
    public void publishReview(Track track, float rating, String review,
                              final ResponseListener listener) {
        RequestBuilder builder = backend.getRequestBuilder()
                .setPath("/api/tracks/:id/review", RequestBuilder.Method.PUT)
                .setParam("id", track.getId())
                .setParam("score", (int) rating)
                .setParam("review", review)
                .setErrorListener(getErrorHandler("Unable to publish review, try again later.",
                        listener))
                .setListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess();
                    }
                });

        backend.execute(builder);
    }

    /**
     * Creates a post referencing the track by its id in the track_id parameter. As with reviews,
     * the JSON response is not read.
     */
    public void createPost(Track track, final ResponseListener listener) {
        RequestBuilder builder = backend.getRequestBuilder()
                .setPath("/api/posts", RequestBuilder.Method.POST)
                .setParam("track_id", track.getId())
                .setErrorListener(getErrorHandler("Network connection lost. Please try again.",
                        listener))
                .setListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess();
                    }
                });

        backend.execute(builder);
    }

    /**
     * Builds a Bundle holding the track id plus the url, text and title strings from the response.
     * If any of the three is missing, getString throws JSONException and the listener gets
     * onFailure instead, so onSuccess only ever sees a bundle with all three keys.
     */
    public void fetchShareUrl(CharSequence method, final Track track,
                              final DataListener<Bundle> listener) {
        RequestBuilder builder = backend.getRequestBuilder()
                .setPath("/api/tracks/:id/share", RequestBuilder.Method.POST)
                .setParam("id", track.getId())
                .setErrorListener(getErrorHandler("Unable to generate share url, please try again later.",
                        listener))
                .setListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Bundle shareData = new Bundle();
                        // The track id is put before parsing, but the whole bundle is dropped if
                        // any response field fails to parse.
                        shareData.putInt("track_id", track.getId());
                        try {
                            shareData.putString("url", response.getString("url"));
                            shareData.putString("text", response.getString("text"));
                            shareData.putString("title", response.getString("title"));
                            listener.onSuccess(shareData);
                        } catch (JSONException e) {
                            listener.onFailure(new RuntimeException("Sorry, bad share url", e));
                        }
                    }
                });

        backend.execute(builder);
    }

    /**
     * Unlike the track calls, this path has no /api prefix, and the followee id travels as a
     * parameter rather than in the path.
     */
    public void followUser(User user, final ResponseListener listener) {
        RequestBuilder builder = backend.getRequestBuilder()
                .setPath("/follows", RequestBuilder.Method.POST)
                .setParam("followee_id", user.getId())
                .setErrorListener(getErrorHandler("Can't follow user, please try again later.",
                        listener))
                .setListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess();
                    }
                });

        backend.execute(builder);
    }

    /**
     * Removes the follow by putting the user's id into the path with DELETE. As with following,
     * the response body is ignored.
     */
    public void unfollowUser(User user, final ResponseListener listener) {
        RequestBuilder builder = backend.getRequestBuilder()
                .setPath("/follows/:id", RequestBuilder.Method.DELETE)
                .setParam("id", user.getId())
                .setErrorListener(getErrorHandler("Can't unfollow user, please try again later.",
                        listener))
                .setListener(new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        listener.onSuccess();
                    }
                });

        backend.execute(builder);
    }
}
