/*
 * Tests SettingsActivity by finding preference rows by key in its list, tapping them, and checking
 * stored preferences, user fields on the mock server, and notification 102 posted by
 * JoyrideService. open() signs in before starting the screen. runService() runs the service with
 * the latest start the toggle queued.
 */
package com.pelderix.joyride.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.JoyrideService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SettingsActivityTest extends AppTestCase {

    @Test
    public void togglesShortcutNotificationAndSendsEmailOptIn() throws Exception {
        SettingsActivity settings = open();
        // showing the screen stores the defaults, the opt-in with them
        waitFor(() -> "true".equals(((Map<?, ?>) serverUser("fields")).get("email_opt_in")));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        click(settings, "pref_permanent_notification");
        // Toggling the preference queues a JoyrideService start; running it posts or removes the
        // shortcut.
        runService();
        assertNotNull(shadowOf(nm).getNotification(102));
        // A second tap switches it back off, so 102 goes away.
        click(settings, "pref_permanent_notification");
        runService();
        assertNull(shadowOf(nm).getNotification(102));

        click(settings, "pref_email_opt_in");
        // The opt-in row starts on, so one tap sends false to the server.
        waitFor(() -> "false".equals(((Map<?, ?>) serverUser("fields")).get("email_opt_in")));
    }

    @Test
    public void syncChoicesAreStoredAsTheValuesSyncReadsAndNeedSmartSync() throws Exception {
        SettingsActivity settings = open();
        SharedPreferences prefs = app().getSharedPreferences();
        click(settings, "pref_sync_frequency");
        choose(0); // 1 hour
        // The choice is stored as seconds in a string: 1 hour is "3600".
        assertEquals("3600", prefs.getString("pref_sync_frequency", null));
        click(settings, "pref_sync_max_count");
        // The fourth entry is stored as "5".
        choose(3);
        assertEquals("5", prefs.getString("pref_sync_max_count", null));

        click(settings, "pref_smart_sync");
        // The default of true means this only passes if the tap stored false.
        assertFalse(prefs.getBoolean("pref_smart_sync", true));
        // The frequency row depends on smart sync and is disabled once it is off.
        assertFalse(preference(settings, "pref_sync_frequency").isEnabled());
    }

    /** Signs the device in, then opens the settings screen. */
    private SettingsActivity open() throws Exception {
        signIn().pause().stop().destroy();
        return start(new Intent(app(), SettingsActivity.class));
    }

    private Preference preference(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        return (Preference) list.getItemAtPosition(row(list, key));
    }

    /**
     * Scans rows from 0 until one has the key, so the key must be on the list; idling first lets
     * the list fill.
     */
    private int row(ListView list, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        int i = 0;
        while (!key.equals(((Preference) list.getItemAtPosition(i)).getKey())) i++;
        return i;
    }

    /** Taps the preference's row. */
    private void click(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        int i = row(list, key);
        // Clicks through the list as a row tap would, passing the row's position and id.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an entry of the list dialog the last click opened. */
    private void choose(int entry) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The entry index serves as both position and id.
        list.performItemClick(list.getChildAt(entry), entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands JoyrideService the last intent the app started it with, as the system would. */
    private void runService() {
        // Keeps only the last JoyrideService start, dropping earlier ones and other services'
        // starts.
        Intent intent = null;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (JoyrideService.class.getName().equals(i.getComponent().getClassName())) intent = i;
        }
        // A fresh service runs that one command and is then destroyed.
        Robolectric.buildService(JoyrideService.class, intent).create().startCommand(0, 1).destroy();
    }
}
