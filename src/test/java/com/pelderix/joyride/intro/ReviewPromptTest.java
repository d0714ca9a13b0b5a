/*
 * Tests the prompt that asks for a review: it appears after more than fifteen minutes of
 * listening, its yes answer opens the store page and a help screen, and closing or declining
 * decides whether it comes back. mainAfterListening builds that state by posting two listens 960 s
 * apart, subscribing to a show and relaunching, then returns a fresh main screen. started drains
 * every activity request made so far, so each call sees only what was asked for since the previous
 * one. threeDaysPass moves the stored prompt time back instead of waiting.
 */
package com.pelderix.joyride.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.format.DateUtils;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.JoyrideService;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Listen;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.AuthUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReviewPromptTest extends AppTestCase {

    @Test
    public void fifteenMinutesOfListeningPromptsAndYesOpensStoreAndHelp() throws Exception {
        mainAfterListening();
        ActivityController<ReviewPromptActivity> prompt = prompt();
        // Showing the prompt raises the count stored under pref_review_prompt_count to 1.
        assertEquals(1, app().getSharedPreferences().getInt("pref_review_prompt_count", 0));

        // The updates option is ticked before yes, and the test waits for the server's
        // email_opt_in field only after the prompt is paused and stopped.
        click(prompt, R.id.review_updates);
        click(prompt, R.id.review_yes);
        assertTrue(started().contains("market://details?id=com.pelderix.joyride"));
        Intent help;
        // Drains started services until the one carrying EXTRA_REVIEW_HELP, then runs that service
        // by hand, since Robolectric only records service starts.
        while (!(help = shadowOf(app()).getNextStartedService()).hasExtra(JoyrideService.EXTRA_REVIEW_HELP)) { }
        Robolectric.buildService(JoyrideService.class, help).create().startCommand(0, 1).destroy();
        waitFor(() -> started().contains(ReviewHelpActivity.class.getName()));
        prompt.pause().stop();
        waitFor(() -> "true".equals(((Map<?, ?>) serverUser("fields")).get("email_opt_in")));
    }

    @Test
    public void closingAsksAgainAfterThreeDaysAndNoNeverAgain() throws Exception {
        ActivityController<MainActivity> main = mainAfterListening();
        // After close, an immediate resume must not show the prompt again.
        click(prompt(), R.id.review_close);
        main.pause().resume();
        assertFalse(started().contains(ReviewPromptActivity.class.getName()));

        // Once three days have passed, resuming shows the prompt again, which prompt() asserts.
        threeDaysPass();
        main.pause().resume();
        // No ends it for good: even three more days later no prompt starts.
        click(prompt(), R.id.review_no);
        threeDaysPass();
        main.pause().resume();
        assertFalse(started().contains(ReviewPromptActivity.class.getName()));
    }

    /** A signed-in user with a show who listened 16 minutes, on the main screen. */
    private ActivityController<MainActivity> mainAfterListening() throws Exception {
        final DataLayer data = app().getDataLayer();
        // The first signIn only creates the device user; its main screen is torn down so that the
        // later launch starts fresh.
        signIn().pause().stop().destroy();
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        for (int i = 0; i < 2; i++) {
            // Two listens on track 101: play at position 0, then pause at 960 s, which is 16
            // minutes.
            Listen listen = new Listen(101);
            listen.setPosition(960 * i);
            listen.setAction(i == 0 ? Listen.ACTION_PLAY : Listen.ACTION_PAUSE);
            data.create(listen);
            // Each listen must be reported, so that no row has updated_at later than reported_at,
            // before the next one is created.
            waitFor(() -> DatabaseUtils.queryNumEntries(data.getSQLdb(), "listens", "updated_at > reported_at") == 0);
        }
        subscribe(1);

        // Draining the activity requests first means the check below sees only what the relaunch
        // asked for.
        started();
        signIn().pause().stop().destroy();
        assertTrue(started().contains(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private void click(ActivityController<ReviewPromptActivity> prompt, int id) {
        prompt.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<ReviewPromptActivity> prompt() {
        assertTrue(started().contains(ReviewPromptActivity.class.getName()));
        return Robolectric.buildActivity(ReviewPromptActivity.class).setup();
    }

    private void threeDaysPass() {
        long at = app().getSharedPreferences().getLong("pref_review_prompt_at", 0);
        // Three days plus one millisecond puts the stored time just past the three-day mark: a
        // time stored at T becomes T minus 259200001 ms.
        app().getSharedPreferences().edit().putLong("pref_review_prompt_at", at - 3 * DateUtils.DAY_IN_MILLIS - 1).commit();
    }

    /** The activities the app asked for since last asked: class names, or the data of implicit intents. */
    private List<String> started() {
        List<String> all = new ArrayList<>();
        for (Intent i; (i = nextStartedActivity()) != null; ) {
            // Explicit intents give their class name and implicit ones their data string, which is
            // how the store page request is recognized.
            all.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
        }
        return all;
    }
}
