/*
 * Checks the two dialog rules that DialogUtil is given here. The review prompt needs a signed-in
 * user who has listened at least 900 seconds, has been prompted fewer than three times, and was
 * last prompted at least three days ago. A login screen opened from an activity must come back to
 * that activity as a result. Listen time is built up through real play/pause listens, and the
 * prompt history is written straight into preferences.
 */
package com.pelderix.joyride.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.format.DateUtils;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Listen;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class DialogUtilTest extends AppTestCase {

    @Test
    public void reviewNeedsFifteenMinutesListenedAndAtMostThreePromptsThreeDaysApart() throws Exception {
        assertFalse(DialogUtil.shouldPromptForReview()); // no user yet
        // Signs a user in, since with no user the check is false.
        signIn().pause().stop().destroy();
        listen(0, 899);
        assertFalse(DialogUtil.shouldPromptForReview());
        // This brings the total to 900 seconds, and 15 minutes is enough.
        listen(899, 900);
        assertTrue(DialogUtil.shouldPromptForReview());

        long now = System.currentTimeMillis();
        // With two prompts so far, a last prompt one second more than three days ago allows a
        // third.
        prompted(2, now - 3 * DateUtils.DAY_IN_MILLIS - 1000);
        assertTrue(DialogUtil.shouldPromptForReview());
        // The same count with a last prompt a minute short of three days is too soon.
        prompted(2, now - 3 * DateUtils.DAY_IN_MILLIS + 60000);
        assertFalse(DialogUtil.shouldPromptForReview());
        // Three prompts is the cap, however long ago the last one was.
        prompted(3, now - 30 * DateUtils.DAY_IN_MILLIS);
        assertFalse(DialogUtil.shouldPromptForReview());
    }

    @Test
    public void loginScreenFromAnActivityIsStartedForItsResult() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogUtil.showLoginScreen(activity);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DialogUtil.REQUEST_LOGIN, login.requestCode);
        // a new task would hand the activity a cancel at once
        assertEquals(0, login.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Fakes the prompt history: the number of prompts shown and the time of the last one, in epoch
     * milliseconds.
     */
    private void prompted(int count, long at) {
        app().getSharedPreferences().edit().putInt("pref_review_prompt_count", count).putLong("pref_review_prompt_at", at).commit();
    }

    /** Plays track 101 from one second to another (reported one after the other), then has the user record refreshed. */
    private void listen(int from, final int to) throws Exception {
        final DataLayer data = app().getDataLayer();
        for (int position : new int[] {from, to}) {
            Listen listen = new Listen(101);
            listen.setPosition(position);
            // The first position plays and the second pauses, so the time between them counts as
            // listened.
            listen.setAction(position == from ? Listen.ACTION_PLAY : Listen.ACTION_PAUSE);
            data.create(listen);
            // Waits until no listen row is left unreported before creating the next, so the play
            // reaches the server before its pause.
            waitFor(() -> DatabaseUtils.queryNumEntries(data.getSQLdb(), "listens", "updated_at > reported_at") == 0);
        }
        data.updateUser(new HashMap<String, String>());
        // An empty update refetches the user, and the wait ends when the total equals "to" in
        // milliseconds, e.g. 900 gives 900000.
        waitFor(() -> data.getUser().getListenTime() == to * 1000L);
    }
}
