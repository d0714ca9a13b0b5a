/*
 * Tests where StartupActivity sends the user after a launcher start. The launch starts
 * JoyrideService and then, depending on sign-in, subscriptions and the mock server, opens login,
 * main, a maintenance or update notice, or shows a login-error toast. launch() builds the activity
 * from a launcher intent and takes it through full setup.
 */
package com.pelderix.joyride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelderix.joyride.base.MaintenanceActivity;
import com.pelderix.joyride.intro.LoginActivity;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.AuthUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartupActivityTest extends AppTestCase {

    @Test
    public void launchSignsDeviceInAndOpensLoginForNewUser() throws Exception {
        final StartupActivity activity = launch();
        // The first service start the launch queues is JoyrideService.
        assertEquals(JoyrideService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // The activity finishes once it has chosen where to go.
        waitFor(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // The first launch records a startup count of 1.
        assertEquals(1, app().getSharedPreferences().getInt("pref_startup_count", 0));
    }

    @Test
    public void launchOpensMainForSignedInUserWithAShow() throws Exception {
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        // With email auth and a subscribed show, startup should pick main.
        subscribe(3);

        signIn();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // A push-open action with no extras must still route to main.
        signIn(new Intent(StartupActivity.ACTION_PUSH_OPEN)); // no extras to pass on
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverInMaintenanceShowsTheNoticeAndNoLoginError() throws Exception {
        // The mock server reports maintenance, so the login response leads to the notice.
        server.setMaintenance(true);
        launch();
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] asked = new Intent[1];
        waitFor(() -> (asked[0] = nextStartedActivity()) != null);
        assertEquals(App.Actions.MAINTENANCE, asked[0].getAction());

        MaintenanceActivity notice = start(asked[0]);
        assertTrue(((TextView) notice.findViewById(R.id.startup_notice)).getText().toString().contains("maintenance"));
        // The maintenance notice hides the update button.
        assertEquals(View.INVISIBLE, notice.findViewById(R.id.startup_update).getVisibility());
        // No toast means the maintenance answer was not treated as a failed login.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void updateNoticeButtonOpensTheStore() throws Exception {
        // Calling onUpdateAvailable directly queues the notice activity.
        app().onUpdateAvailable(null);
        MaintenanceActivity notice = start(nextStartedActivity());
        assertTrue(((TextView) notice.findViewById(R.id.startup_notice)).getText().toString().contains("new version"));

        notice.findViewById(R.id.startup_update).performClick();
        // ButterKnife re-enables clicks app-wide on the next loop; let it, for the tests after this
        shadowOf(Looper.getMainLooper()).idle();
        // The button opens this package's store page through a market URL.
        assertEquals("market://details?id=" + notice.getPackageName(), nextStartedActivity().getDataString());
    }

    @Test
    public void unreachableServerToastsLoginError() throws Exception {
        // With the server stopped, login fails and the error string is toasted.
        server.stop();
        launch();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
    }

    private StartupActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(StartupActivity.class, launch).setup().get();
    }
}
