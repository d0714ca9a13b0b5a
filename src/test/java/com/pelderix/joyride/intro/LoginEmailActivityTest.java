/*
 * Tests the email sign-up form: creating an account from an address typed in when no device
 * account exists, signing into an account that already exists on the server, a wrong password for
 * an address chosen from the device, and the form's checks on address, full name and password.
 * fill writes the fields, and openLogin signs in as a new device user and starts the login screen.
 * Results are read from the form finishing and its result code, AuthUtil, the current user in the
 * data layer, and the toasts and dialogs recorded by Robolectric's shadows.
 */
package com.pelderix.joyride.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.User;
import com.pelderix.joyride.intro.fragments.LoginPickerFragment;
import com.pelderix.joyride.utils.AuthUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginEmailActivityTest extends AppTestCase {

    @Test
    public void typedAddressSignsUpAndLoginGoesOn() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_create_button).performClick();
        // The create button starts the form for a result; keeping that intent lets the test hand
        // the result back later.
        Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
        LoginEmailActivity form = start(asked);
        // No device account: "Other" is the only entry, and choosing it shows the address field
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((ViewFlipper) form.findViewById(R.id.login_email_flipper)).getDisplayedChild());

        fill(form, "ann@example.com", "Ann Lee", "secret");
        form.findViewById(R.id.login_create_button).performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(AuthUtil.hasEmailAuth());
        // The last name is the second word of the full name typed in.
        assertEquals("Lee", app().getDataLayer().getUser().getLastName());

        // Handing RESULT_OK back to the login screen moves it on to the picker.
        shadowOf(login).receiveResult(asked, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.login_content) instanceof LoginPickerFragment);
    }

    @Test
    public void existingAccountBecomesTheOnlyCurrentUser() throws Exception {
        // the account was made on another phone: it is user 1, and this device's own user is 2
        HttpURLConnection other = (HttpURLConnection) new URL(server.getBaseUrl() + "/auth/email.json").openConnection();
        // Output is enabled so the body goes out as a POST, and reading the response code sends it
        // and must give 200.
        other.setDoOutput(true);
        other.getOutputStream().write(("{\"email\":\"ann@example.com\",\"password\":\"secret\","
                + "\"name\":\"Ann Lee\",\"device_key\":\"another phone\"}").getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());
        signIn();
        assertEquals(2, app().getDataLayer().getUser().getId());

        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        // Logging in with that address makes the server's user 1 the current user.
        assertEquals(1, app().getDataLayer().getUser().getId());
        // Exactly one stored user row stays flagged current, so the device's own user 2 was
        // unmarked.
        assertEquals(1, app().getDataLayer().getRealm().where(User.class).equalTo("current", true).count());
    }

    @Test
    public void deviceAccountWithWrongPasswordShowsTheDialog() throws Exception {
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        // A device account with the same address is offered by the form, so fill below leaves the
        // address field alone.
        shadowOf(AccountManager.get(app())).addAccount(new Account("ann@example.com", "com.google"));

        LoginEmailActivity form = start(new Intent(app(), LoginEmailActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This password is not the one registered, so the form shows the wrong-password dialog and
        // stays open.
        fill(form, null, "Ann Lee", "guess");
        form.findViewById(R.id.login_create_button).performClick();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.error_wrong_password), shadowOf(dialog).getMessage());
        assertFalse(form.isFinishing());
    }

    @Test
    public void formRefusesMissingEmailOneWordNameAndEmptyPassword() throws Exception {
        LoginEmailActivity form = start(new Intent(app(), LoginEmailActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = form.findViewById(R.id.login_create_button);

        // A blank address fails the first check; each failed check shows a toast and sets an
        // animation on the view at fault.
        fill(form, " ", "Ann Lee", "secret");
        button.performClick();
        assertEquals("Sorry, you must select a valid email address.", ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.login_email_flipper).getAnimation());

        // A single word fails the name check, which wants both a first and a last name.
        fill(form, "ann@example.com", "Ann", "secret");
        button.performClick();
        assertEquals("Sorry, you must enter your first and last name.", ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.login_name_field).getAnimation());

        // An empty password is the last check.
        fill(form, "ann@example.com", "Ann Lee", "");
        button.performClick();
        assertEquals("Sorry, you must enter a password.", ShadowToast.getTextOfLatestToast());
        assertNotNull(form.findViewById(R.id.login_password_field).getAnimation());

        // Nothing was sent: the server takes this address with another password
        fill(form, "ann@example.com", "Ann Lee", "right");
        // The first request actually sent succeeds, and the form finishes with RESULT_OK.
        button.performClick();
        waitFor(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /**
     * Sets the name and password fields and, unless email is null, the address field too.
     */
    private void fill(LoginEmailActivity form, String email, String name, String password) {
        // A null email leaves the address field as it was, for tests where a device account is
        // chosen instead.
        if (email != null) {
            ((TextView) form.findViewById(R.id.login_email_field)).setText(email);
        }
        ((TextView) form.findViewById(R.id.login_name_field)).setText(name);
        ((TextView) form.findViewById(R.id.login_password_field)).setText(password);
    }

    private LoginActivity openLogin() throws Exception {
        signIn();
        LoginActivity login = start(nextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }
}
