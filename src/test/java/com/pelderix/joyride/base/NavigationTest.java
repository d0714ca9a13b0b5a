/*
 * Drives MainActivity's navigation bar and overflow menu and checks the intent, dialog or page
 * each entry produces; it also checks FeedActivity's back button. A second test checks that the
 * shutdown info dialog still shows its page after the activity is recreated. menu() opens the
 * overflow, fires the listener for one item and idles so its result is queued.
 */
package com.pelderix.joyride.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.pelderix.joyride.*;
import com.pelderix.joyride.explore.*;
import com.pelderix.joyride.intro.ReviewHelpActivity;
import com.pelderix.joyride.player.*;

import org.junit.Test;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

public class NavigationTest extends AppTestCase {

    @Test
    public void barsOpenScreensAndMenuEntriesAndGoBack() throws Exception {
        MainActivity main = start(new Intent(app(), MainActivity.class));
        // buttons[i] is expected to open screens[i].
        int[] buttons = {R.id.nav_search, R.id.nav_explore, R.id.nav_downloads};
        Class<?>[] screens = {SearchActivity.class, HotShowsActivity.class, DownloadActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main.findViewById(buttons[i]));
            assertEquals(screens[i].getName(), nextStartedActivity().getComponent().getClassName());
        }

        menu(main, R.id.menu_nav_settings);
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        menu(main, R.id.menu_nav_feedback);
        Intent mail = nextStartedActivity();
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        assertEquals("Feedback: Joyride Podcast Player", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // While this is on, starting an activity that nothing resolves fails, as on a device
        // without a mail app; the second feedback entry must cope with that.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no mail app
        menu(main, R.id.menu_nav_feedback);
        // Restores normal resolution for the entries after this.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        menu(main, R.id.menu_nav_copyright);
        WebView licenses = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_webview);
        assertEquals("file:///android_asset/licenses.html", shadowOf(licenses).getLastLoadedUrl());
        menu(main, R.id.menu_nav_rate);
        assertEquals("market://details?id=com.pelderix.joyride", nextStartedActivity().getDataString());
        // Rating also queued a JoyrideService start carrying EXTRA_REVIEW_HELP; that start is
        // found among all started services and run by hand.
        Robolectric.buildService(JoyrideService.class, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.hasExtra(JoyrideService.EXTRA_REVIEW_HELP)).findFirst().get()).create().startCommand(0, 1);
        // the service opens the help two seconds later
        waitFor(() -> {
            // Other activities started meanwhile are consumed while the help screen is awaited.
            Intent next = nextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(ReviewHelpActivity.class.getName());
        });

        FeedActivity feed = start(new Intent(app(), FeedActivity.class));
        click(feed.findViewById(R.id.nav_back_button));
        assertTrue(feed.isFinishing());
    }

    @Test
    public void shutdownInfoKeepsItsPageWhenRecreated() throws Exception {
        signIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The tap shows a dialog fragment under the tag "show_shutdown".
        click(main.get().findViewById(R.id.nav_shutdown_info));
        // Recreating rebuilds the fragment from saved state, so the lookup below finds the
        // restored dialog.
        main.recreate();
        DialogFragment dialog = (DialogFragment) main.get().getFragmentManager().findFragmentByTag("show_shutdown");
        WebView page = dialog.getDialog().findViewById(R.id.dialog_webview);
        // The page is the server endpoint's /announcement.
        assertEquals(app().getEndpoint() + "/announcement", shadowOf(page).getLastLoadedUrl());
    }

    private void menu(MainActivity main, int item) {
        click(main.findViewById(R.id.nav_overflow));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the popup's listener directly with the item instead of tapping a popup row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
