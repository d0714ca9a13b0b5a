/*
 * Tests the login account screen: its self-advancing carousel, Google sign-in with one, none or
 * several device accounts, cancelling the account chooser, surviving recreation, skipping login
 * for a known user, and Facebook sign-in. Most tests reach the screen through openLogin, which
 * signs in as a new device user and starts the activity that launch asks for. Success shows as the
 * login content container switching to LoginPickerFragment and as AuthUtil reporting which kind of
 * auth is stored. addGoogleAccount puts an account with a preset token into the shadow
 * AccountManager.
 */
package com.pelderix.joyride.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.R;
import com.pelderix.joyride.intro.fragments.LoginAccountFragment;
import com.pelderix.joyride.intro.fragments.LoginPickerFragment;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.AuthUtil;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginAccountFragmentTest extends AppTestCase {
    /**
     * AccountManager stores tokens per token type, so the preset token is found only when the app
     * asks for this same type.
     */
    private static final String GOOGLE_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/plus.me";

    @Test
    public void carouselOfSixPagesAdvancesByItself() throws Exception {
        LoginActivity login = openLogin();
        ViewPager pager = login.findViewById(R.id.login_sell_pager);
        CirclePageIndicator indicator = login.findViewById(R.id.login_page_indicator);
        // Six pages, starting on the first.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // The app steps the pager every 4 s of wall-clock time on its scheduled executor; the
        // indicator is bound to the same pager
        waitFor(() -> pager.getCurrentItem() == 1);
        // Jumping straight to page 3 shows that the indicator sets the pager's page directly
        // instead of stepping it.
        indicator.setCurrentItem(3);
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void googleSignInWithTheDeviceAccountOpensThePicker() throws Exception {
        // With exactly one device account no chooser appears, and the user's first name then
        // matches the part of the account name before the @.
        addGoogleAccount("ann@example.com");
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_google_button).performClick();

        waitFor(() -> content(login) instanceof LoginPickerFragment);
        assertEquals("ann", app().getDataLayer().getUser().getFirstName());
        assertTrue(AuthUtil.hasGoogleAuth());
    }

    @Test
    public void googleSignInToastsWithoutAccountAndAsksAmongSeveral() throws Exception {
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_google_button).performClick();
        // Without any account the click only shows a toast.
        assertEquals(login.getString(R.string.error_google_account), ShadowToast.getTextOfLatestToast());

        addGoogleAccount("ann@example.com");
        addGoogleAccount("bob@example.com");
        login.findViewById(R.id.login_google_button).performClick();
        // With two accounts a list dialog asks which one; item 1 is the second account added, as
        // the first name checked below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        waitFor(() -> content(login) instanceof LoginPickerFragment);
        assertEquals("bob", app().getDataLayer().getUser().getFirstName());
    }

    @Test
    public void backOnTheAccountChooserBringsTheButtonsBack() throws Exception {
        addGoogleAccount("ann@example.com");
        addGoogleAccount("bob@example.com");
        LoginActivity login = openLogin();
        login.findViewById(R.id.login_google_button).performClick();
        // Cancelling the chooser returns the button flipper to its first child.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((ViewFlipper) login.findViewById(R.id.login_button_flipper)).getDisplayedChild());
    }

    @Test
    public void rotatedCarouselPagesKeepTheirImages() throws Exception {
        // Hosting the fragment on its own in FragmentHost lets the test recreate an activity that
        // keeps its fragment.
        Intent intent = new Intent(app(), FragmentHost.class).putExtra(FragmentHost.EXTRA_FRAGMENT, LoginAccountFragment.class.getName());
        ActivityController<FragmentHost> host = Robolectric.buildActivity(FragmentHost.class, intent).setup();
        // recreate destroys and rebuilds the activity, and the restored fragment must still give
        // the first page its image.
        host.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ViewPager pager = host.get().findViewById(R.id.login_sell_pager);
        assertNotNull(((ImageView) pager.getChildAt(0).findViewById(R.id.intro_sell_image)).getDrawable());
    }

    @Test
    public void knownUserGoesFromAPlainLoginIntentToMain() throws Exception {
        // A returning user: email auth is stored and one show is subscribed, and both are awaited
        // before the login screen starts.
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        subscribe(1);
        waitFor(() -> app().getDataLayer().getUser().getShowCount() == 1);
        LoginActivity login = start(new Intent(app(), LoginActivity.class));
        // The login screen finishes at once and starts MainActivity instead.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookSignInSendsTheSessionUserToTheServer() throws Exception {
        LoginActivity login = openLogin();
        Fragment account = content(login);
        login.findViewById(R.id.login_facebook_button).performClick();
        // The system hands Facebook's login result to the fragment (the stand-in needs no screen)
        account.onActivityResult(0xface, Activity.RESULT_OK, null);
        // Once the result arrives, the button flipper has moved to its second child.
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.login_button_flipper)).getDisplayedChild());

        waitFor(() -> content(login) instanceof LoginPickerFragment);
        assertTrue(AuthUtil.hasFacebookAuth());
    }

    /**
     * Registers a device account of type com.google and presets its token, so the app gets a token
     * without any real sign-in.
     */
    private void addGoogleAccount(String name) {
        Account account = new Account(name, "com.google");
        AccountManager manager = AccountManager.get(app());
        shadowOf(manager).addAccount(account);
        manager.setAuthToken(account, GOOGLE_TOKEN_TYPE, "token-" + name);
    }

    /**
     * Reads the fragment in the login content container, which changes as the login flow moves on.
     */
    private Fragment content(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.login_content);
    }

    /** Launches the app as a new user and opens the login screen it asks for. */
    private LoginActivity openLogin() throws Exception {
        // nextStartedActivity yields the activity the fresh launch asked for; starting it opens
        // the login screen, and idling lets its fragment attach.
        signIn();
        LoginActivity login = start(nextStartedActivity());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return login;
    }
}
