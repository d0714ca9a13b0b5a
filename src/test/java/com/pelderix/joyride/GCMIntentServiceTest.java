/*
 * Covers what the app does when it receives a push message. Each test broadcasts a message shaped
 * like a GCM receive intent through push(). push() idles the main looper so the app's receiver
 * runs, then runs GCMIntentService by hand with the newest start intent. Notifications are read
 * back from the shadow NotificationManager under id 100. runJoyrideService() returns false until
 * the app has started JoyrideService, so waitFor keeps polling it until the message's follow-up
 * work has actually run.
 */
package com.pelderix.joyride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.AuthUtil;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class GCMIntentServiceTest extends AppTestCase {

    @Test
    public void registersAfterAuthAndTheServerKeepsThePushToken() throws Exception {
        // The launch activity is driven through its full lifecycle first, so the registration
        // below runs for a device that has already signed in.
        signIn().pause().stop().destroy();
        // started() takes intents off the shadow's started-service queue until it reaches a
        // GCMIntentService start, so this consumes every earlier start.
        Intent registration = started(GCMIntentService.class);
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        waitFor(() -> runJoyrideService());
        // Passes once the registration_id extra of that start equals the pushToken the mock server
        // stored for the user.
        waitFor(() -> registration.getStringExtra("registration_id").equals(serverUser("pushToken")));
    }

    @Test
    public void messageWithMediaShowsNotificationWhosePlayNowPlaysThatTrack() throws Exception {
        // Every media source reports a 600000 ms (10 minute) duration and a preparation delay of
        // 0, so playback can reach PLAYING without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        signIn().pause().stop().destroy();
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        subscribe(1);

        // The collapse_key value "episode" is what turns the opened-via extra into "push_episode"
        // below.
        push(message("Dana is back", "New laughs for the drive").putExtra("collapse_key", "episode").putExtra("media", media("Traffic Jam Session")));
        waitFor(() -> notification() != null);
        Notification n = notification();
        assertEquals("Dana is back", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dana is back", n.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("New laughs for the drive", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The PendingIntent's saved intent is what a tap would launch.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.ACTION_PUSH_OPEN, tap.getAction());
        assertEquals("push_episode", tap.getStringExtra(StartupActivity.EXTRA_OPENED_VIA));

        assertEquals("Play Now", n.actions[0].title);
        Intent playNow = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(StartupActivity.ACTION_PUSH_PLAY, playNow.getAction());
        // Launching through the Play Now intent is what should leave the player on track 101, the
        // id built by media().
        signIn(playNow).pause().stop().destroy();
        startNext(MainActivity.class);
        final BestPlayer player = app().getPlayer();
        waitFor(() -> player.getState() == BestPlayer.State.PLAYING);
        assertEquals(101, player.getTrack().getId());
    }

    @Test
    public void messageWithMediaOnlyStoresTheTrack() throws Exception {
        // This message has media but no title, so only the stored track can be checked.
        push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("media", media("Traffic Jam Session, remastered")));
        waitFor(() -> runJoyrideService());
        // The title comes from the pushed JSON and replaces the one stored earlier for track 101.
        assertEquals("Traffic Jam Session, remastered", app().getDataLayer().getTrack(101).getTitle());
    }

    @Test
    public void titleWithoutMediaPostsAtOnceUnlessPushIsTurnedOff() throws Exception {
        // A title with no text and no media.
        push(message("Hello", null));
        waitFor(() -> notification() != null);
        // With no collapse_key, the opened-via extra is plain "push".
        assertEquals("push", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra(StartupActivity.EXTRA_OPENED_VIA));
        // Without media there is no Play Now action.
        assertNull(notification().actions);

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // commit() writes synchronously, so the next message already sees push switched off.
        app().getSharedPreferences().edit().putBoolean("pref_push_notification", false).commit();
        push(message("Hello again", null).putExtra("media", media("Traffic Jam Session")));
        // The JoyrideService start shows the message was handled, so the null check below does not
        // pass merely because handling had not happened yet.
        waitFor(() -> runJoyrideService());
        assertNull(notification());
    }

    /**
     * A null text still goes in as an extra whose value is null.
     */
    private Intent message(String title, String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("text", text);
    }

    /**
     * Builds the track JSON with id 101 and show 1; its thumbnail and media URLs point at the mock
     * server, and the title is inserted without escaping.
     */
    private String media(String title) {
        String base = server.getBaseUrl();
        return "{\"id\":101,\"show_id\":1,\"title\":\"" + title + "\",\"image_thumb\":\"" + base
                + "/images/show1_thumb.png\",\"media_url\":\"" + base + "/media/101.wav\",\"duration\":1260}";
    }

    /** Broadcasts a message to the app as GCM does, then runs the service its receiver started. */
    private void push(Intent message) {
        // setPackage keeps the broadcast inside this app, as a GCM delivery is.
        app().sendBroadcast(message.setPackage(app().getPackageName()));
        // Idling runs the receiver, which queues the GCMIntentService start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent received = null;
        for (Intent i; (i = started(GCMIntentService.class)) != null; ) received = i; // the newest: this message
        // The service is created fresh for each message and given one start command.
        Robolectric.buildService(GCMIntentService.class, received).create().startCommand(0, 1);
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 is the notification slot these push messages use.
        return shadowOf(nm).getNotification(100);
    }

    /**
     * Removes each start intent it reads, including starts of other services it skips, and returns
     * null once the queue is empty.
     */
    private Intent started(Class<?> service) {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    /** Runs JoyrideService with the next intent the app started it with; false if none yet. */
    private boolean runJoyrideService() {
        // Idle first so any start the app posted to the main looper has happened.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = started(JoyrideService.class);
        // The service is destroyed after its single command, so every call runs on a fresh
        // instance.
        if (intent != null) Robolectric.buildService(JoyrideService.class, intent).create().startCommand(0, 1).destroy();
        return intent != null;
    }
}
