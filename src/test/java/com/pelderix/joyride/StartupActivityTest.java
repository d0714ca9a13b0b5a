package com.pelderix.joyride;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelderix.joyride.intro.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartupActivityTest extends AppTestCase {

    @Test
    public void launchSignsDeviceInAndOpensLoginForNewUser() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final StartupActivity activity = Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
        assertEquals(JoyrideService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        waitFor(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(1, app().getSharedPreferences().getInt("pref_startup_count", 0));
    }
}
