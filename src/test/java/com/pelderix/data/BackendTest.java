/*
 * Tests that Backend holds a request made before authentication and sends it with the session once
 * auth succeeds, even after a first auth fails for maintenance. Each request's listener writes the
 * response into answer, which waitFor polls.
 */
package com.pelderix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelderix.joyride.App;
import com.pelderix.joyride.AppTestCase;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

public class BackendTest extends AppTestCase {
    /**
     * A one-element array lets the listener lambda store the response.
     */
    private final JSONObject[] answer = new JSONObject[1];

    private RequestBuilder hotShows() {
        return app().getBackend().getRequestBuilder().setPath("/api/shows").setListener(r -> answer[0] = r);
    }

    @Test
    public void requestBeforeAuthIsHeldThenSentWithTheSession() throws Exception {
        Backend backend = app().getBackend();
        // false means the request is held, not sent.
        assertFalse(backend.execute(hotShows()));

        // Sent before the auth, /api/shows answers 401 and nothing arrives
        waitFor(() -> answer[0] != null);
        assertEquals(8, answer[0].getJSONArray("list").length());
        assertFalse(backend.isAuthRequired());
        // Once authenticated, execute sends at once and returns true.
        assertTrue(backend.execute(hotShows()));
    }

    @Test
    public void heldRequestOutlastsFailedAuthAndGoesOutAfterTheNextOne() throws Exception {
        server.setMaintenance(true);
        assertFalse(app().getBackend().execute(hotShows()));
        Intent[] notice = new Intent[1];
        waitFor(() -> (notice[0] = nextStartedActivity()) != null);
        // Maintenance makes the app start an activity with the MAINTENANCE action, and the held
        // request gets no answer.
        assertEquals(App.Actions.MAINTENANCE, notice[0].getAction());
        assertNull(answer[0]);

        server.setMaintenance(false);
        // A fresh auth with no extra params lets the held request go out.
        app().remoteAuth(new HashMap<>());
        waitFor(() -> answer[0] != null);
        assertEquals(8, answer[0].getJSONArray("list").length());
    }
}
