/*
 * Checks the share dialog ShareHelper opens for a track: which installed apps it lists, in what
 * order, and what it sends once one is picked. share signs in and starts the activity that the
 * sign-in launched. It then installs share targets in that activity's package manager and opens
 * the dialog. Each test then reads or clicks the latest alert dialog.
 */
package com.pelderix.joyride.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.widget.Adapter;

import com.pelderix.joyride.AppTestCase;
import com.pelderix.joyride.data.models.Track;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareHelperTest extends AppTestCase {
    private Intent sent;

    /** The share request goes to /api/tracks/101/share, not to the literal /:id. */
    @Test
    public void pickedAppGetsTheServersShareText() throws Exception {
        share(101, "com.twitter.android");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // sent is assigned inside the condition so the started activity is kept once it appears,
        // because the server's answer arrives asynchronously.
        waitFor(() -> (sent = nextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.Share"), sent.getComponent());
        assertEquals("Traffic Jam Session", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Listening to \"Traffic Jam Session\" from Morning Commute Laughs on Joyride: "
                + server.getBaseUrl() + "/media/101.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dialogListsOnlyKnownTargetsInRankOrder() throws Exception {
        // The targets are installed in this order and expected back as the fourth, third and
        // first, with com.example.notes left out.
        share(101, "com.whatsapp", "com.example.notes", "com.android.mms", "com.twitter.android");
        Adapter rows = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();

        assertEquals(3, rows.getCount());
        String[] expected = {"com.twitter.android", "com.android.mms", "com.whatsapp"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((ResolveInfo) rows.getItem(i)).activityInfo.packageName);
        }
    }

    @Test
    public void unknownTrackToastsAndSendsNothing() throws Exception {
        // Track 999 is unknown to the server, so the share url request fails.
        share(999, "com.twitter.android");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to generate share url, please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedActivity());
    }

    /** Signs in as the app does, installs the share targets and opens the dialog for the track. */
    private void share(int trackId, String... packages) throws Exception {
        signIn();
        Activity activity = start(nextStartedActivity());
        for (String p : packages) {
            // Each target is one activity named after the package plus ".Share", with a SEND,
            // text/plain, DEFAULT filter that a plain text share intent resolves to.
            ComponentName c = new ComponentName(p, p + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
        // Only the id is set; the subject and text come from the server's answer.
        Track track = new Track();
        track.setId(trackId);
        new ShareHelper(activity, new SocialManager(app().getBackend())).showShareDialog(track, "test");
    }
}
