/*
 * Signs in, runs four social calls against the test server and checks what the server stored for
 * the signed-in user after each one. call runs one request and waits until its listener has
 * written to result, so the calls run one after another. The user being followed is a second
 * account, signed in directly over HTTP.
 */
package com.pelderix.joyride.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelderix.data.ResponseListener;
import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.data.models.User;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;

public class SocialManagerTest extends AppTestCase {
    /**
     * The listener writes "ok" on success or the exception's message on failure, and call resets
     * it to null before each request.
     */
    private String result;

    @Test
    public void reviewPostAndFollowsAreRecordedByTheServer() throws Exception {
        signIn();
        SocialManager social = new SocialManager(app().getBackend());
        Track track = new Track();
        track.setId(102);
        User other = new User();
        other.setId(otherDeviceUser());

        call(() -> social.publishReview(track, 4.7f, "Funny", listener()));
        Map<?, ?> review = (Map<?, ?>) ((Map<?, ?>) serverUser("reviews")).get(102);
        // The 4.7 rating reaches the server as 4.
        assertEquals(4, review.get("score"));
        assertEquals("Funny", review.get("review"));

        call(() -> social.createPost(track, listener()));
        assertEquals(102L, ((Map<?, ?>) ((List<?>) serverUser("posts")).get(0)).get("track_id"));

        call(() -> social.followUser(other, listener()));
        // The server keeps follows as ints, hence the cast of the long id.
        assertTrue(((Collection<?>) serverUser("follows")).contains((int) other.getId()));
        call(() -> social.unfollowUser(other, listener()));
        assertTrue(((Collection<?>) serverUser("follows")).isEmpty());
    }

    private void call(Runnable call) throws Exception {
        result = null;
        call.run();
        waitFor(() -> result != null);
        // On failure the assertion shows the exception's message.
        assertEquals("ok", result);
    }

    private ResponseListener listener() {
        return new ResponseListener() {
            @Override
            public void onSuccess() {
                result = "ok";
            }

            @Override
            public void onFailure(Throwable t) {
                result = t.getMessage();
            }
        };
    }

    /** Another device signs in (outside the app's cookies): a user the app's user can follow. */
    private long otherDeviceUser() throws Exception {
        // With no default CookieHandler the connection neither sends nor stores the app's session
        // cookie, so this signs in a separate user. The finally block restores the handler even if
        // the request throws.
        CookieHandler cookies = CookieHandler.getDefault();
        CookieHandler.setDefault(null);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/auth/mobile").openConnection();
            // Writing a body makes this request a POST.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write("{\"key\":\"other-device\"}".getBytes("UTF-8"));
            }
            return new JSONObject(IOUtils.toString(c.getInputStream(), "UTF-8")).getJSONObject("user").getLong("id");
        } finally {
            CookieHandler.setDefault(cookies);
        }
    }
}
