/*
 * Tests how JoyrideService turns headset plugs, Bluetooth connections and preferences into
 * notifications: 103 is the tap-to-play activation, 102 the permanent shortcut and 101 the
 * player's. @Before creates one service per test and @After destroys it. plug() and bluetooth()
 * send the system broadcast, then runService() hands every queued JoyrideService start to that
 * same instance. The service therefore keeps its state across the broadcasts of a single test.
 */
package com.pelderix.joyride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.AuthUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class JoyrideServiceTest extends AppTestCase {
    /**
     * runService delivers intents to this one instance instead of building new ones.
     */
    private ServiceController<JoyrideService> service;

    @Before
    public void createService() {
        service = Robolectric.buildService(JoyrideService.class).create();
        plug(0, 0); // the headset state outlives a test: start unplugged
    }

    @After
    public void destroyService() {
        // The reset runs again at the end, while the service still exists to handle it.
        plug(0, 0);
        service.destroy();
    }

    @Test
    public void auxCableOffersTapToPlayWhichPlaysTheFeedAndUnplugPauses() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        signIn().pause().stop().destroy();
        AuthUtil.loginViaEmail("ann@example.com", "secret", "Ann Lee", null);
        waitFor(() -> AuthUtil.hasEmailAuth());
        final DataLayer data = app().getDataLayer();
        subscribe(1); // My Feed was never opened: no feed is stored

        // State 1 with microphone 0 means a plugged-in cable without a mic, which counts as an AUX
        // cable.
        plug(1, 0);
        Notification tap = notification(103);
        assertEquals("Joyride: Tap here to play", tap.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("AUX cable connected", tap.extras.getString(Notification.EXTRA_TEXT));
        // Launching with the notification's tap intent is what should start the feed.
        signIn(shadowOf(tap.contentIntent).getSavedIntent()).pause().stop().destroy();
        runService();
        startNext(MainActivity.class);
        final BestPlayer player = app().getPlayer();
        waitFor(() -> player.getState() == BestPlayer.State.PLAYING);
        // No feed was stored before, so playlist -1 only has tracks because the tap fetched it;
        // the player must be on its first track.
        assertEquals(data.getPlaylist(-1).getTracks().get(0).getId(), player.getTrack().getId());

        plug(0, 0);
        // Checked without waiting: plug() has already run the service and idled the looper.
        assertEquals(BestPlayer.State.PAUSED, player.getState());
        assertNull(notification(103));
    }

    @Test
    public void activationNeedsAuxWithoutMicOrAudioBluetoothAndItsPreference() throws Exception {
        // A plug that reports a microphone is a headset, so no activation offer appears.
        plug(1, 1);
        assertNull(notification(103));
        // Unplug first so that the next plug is a fresh connection.
        plug(0, 0);
        app().getSharedPreferences().edit().putBoolean("pref_open_via_aux", false).commit();
        plug(1, 0);
        assertNull(notification(103));

        // A phone is not an audio device class, so it is ignored.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.PHONE_SMART);
        assertNull(notification(103));
        // Car audio activates even with the AUX preference off, because that preference only gates
        // the cable.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
        assertEquals("Bluetooth device connected", notification(103).extras.getString(Notification.EXTRA_TEXT));
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
        assertNull(notification(103));
        // The Bluetooth preference gates the Bluetooth path the same way.
        app().getSharedPreferences().edit().putBoolean("pref_open_via_bluetooth", false).commit();
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO);
        assertNull(notification(103));
    }

    @Test
    public void permanentNotificationPreferenceShowsOngoingShortcutThatOpensTheApp() throws Exception {
        // The preference is set before sign-in so that the first service run sees it.
        app().getSharedPreferences().edit().putBoolean("pref_permanent_notification", true).commit();
        signIn().pause().stop().destroy();
        runService();
        Notification shortcut = notification(102);
        // The shortcut is posted as an ongoing notification.
        assertTrue((shortcut.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(shortcut.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("shortcut_notification", tap.getStringExtra(StartupActivity.EXTRA_OPENED_VIA));

        // the activation notification stands in for it while a cable is plugged in
        plug(1, 0);
        // While the cable is in, notification 103 replaces 102 and carries the ongoing flag
        // itself.
        assertNull(notification(102));
        assertTrue((notification(103).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        plug(0, 0);
        // The shortcut comes back once the cable is out.
        assertNotNull(notification(102));
    }

    /** The activation notification's tap still auto-plays once the player's notification is up. */
    @Test
    public void activationAndPlayerNotificationsKeepTheirOwnTap() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        plug(1, 0);
        // Plays a track built straight from JSON (id 201, media on the mock server), which brings
        // up the player's notification 101 next to 103.
        app().getPlayer().play(new Track(new JSONObject().put("id", 201).put("title", "Puns About Tires")
                .put("media_url", server.getBaseUrl() + "/media/201.wav")));
        // Lets the player post its notification before both tap intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tap = shadowOf(notification(103).contentIntent).getSavedIntent();
        assertEquals("aux_cable", tap.getStringExtra(StartupActivity.EXTRA_OPENED_VIA));
        assertTrue(tap.getBooleanExtra(StartupActivity.EXTRA_AUTO_PLAY, false));
        tap = shadowOf(notification(101).contentIntent).getSavedIntent();
        assertEquals("player_notification", tap.getStringExtra(StartupActivity.EXTRA_OPENED_VIA));
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /**
     * Sends state and microphone as int extras, as the system's headset broadcast does.
     */
    private void plug(int state, int microphone) {
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
        runService();
    }

    private void bluetooth(String action, int deviceClass) {
        // Every call builds a device with the same address; only its class changes.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // BluetoothClass is built by reflection from the raw device-class int.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        runService();
    }

    /** Hands the service the intents the app started it with, as the system would. */
    private void runService() {
        // Idle before reading so that queued starts are flushed, and idle again afterwards so the
        // work the service posts has run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            // Starts of other services are drained and dropped.
            if (JoyrideService.class.getName().equals(i.getComponent().getClassName())) {
                service.withIntent(i).startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
