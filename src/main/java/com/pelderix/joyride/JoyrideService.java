/*
 * Keeps playback and device state in step with the phone while the app runs. onCreate registers
 * for headset and battery broadcasts, media buttons, a RemoteControlClient, call state, velocity
 * callbacks and an app-exit hint, and onDestroy undoes most of these registrations. onStartCommand
 * handles any mix of actions and extras on one intent, one block after another. Headset, power and
 * Bluetooth changes go to the update methods, which record state through the BTService setters and
 * show or clear the activation notification. Player events from EventBus drive the remote control
 * state, the foreground player notification and the sticky metadata broadcast, and a LOADING event
 * makes VelocityHandler start the velocity tracker.
 */
package com.pelderix.joyride;

import android.app.PendingIntent;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelderix.android.BTService;
import com.pelderix.android.InnerHandler;
import com.pelderix.android.LifeCycleManager;
import com.pelderix.android.SuperImageView;
import com.pelderix.android.utils.HeadsetState;
import com.pelderix.android.utils.PowerState;
import com.pelderix.android.utils.VelocityTracker;
import com.pelderix.data.RequestBuilder;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Playlist;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.PlayerStateChangedEvent;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.intro.ReviewHelpActivity;
import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.utils.DialogUtil;
import com.pelderix.joyride.utils.Util;

import de.greenrobot.event.EventBus;
import io.realm.Realm;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joyride service - main service of the app.
 */
public class JoyrideService extends BTService {

    /* user can determine which action to take when service is started */
    public static final String EXTRA_PUSH_TOKEN = "extra_push_token";
    /**
     * Read as a boolean. False removes the shortcut notification. True shows it only when
     * PREF_SHORTCUT_NOTIFICATION is set, and removes it otherwise.
     */
    public static final String EXTRA_SHORTCUT_NOTIFICATION = "extra_shortcut_notification";
    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    public static final String EXTRA_REVIEW_HELP = "extra_review_help";
    /**
     * Only presence is checked; it takes the service out of the foreground and removes the player
     * notification.
     */
    public static final String EXTRA_CLOSE_FOREGROUND = "extra_close_foreground";
    /**
     * Holds a track as a JSON object string, which onStartCommand writes into Realm inside one
     * transaction.
     */
    public static final String EXTRA_UPDATE_MEDIA = "extra_update_media";
    /**
     * Read only together with StartupActivity.EXTRA_AUTO_PLAY. When it is missing it reads as 0;
     * if no track matches, playlist -1 is played instead.
     */
    public static final String EXTRA_MEDIA_ID = "extra_media_id";

    /* metadata broadcast for external media receivers */
    private static final String AVRCP_META_CHANGED = "com.android.music.playstatechanged";

    /**
     * The only message code VelocityHandler acts on; any other what value is ignored.
     */
    private static final int MSG_VELOCITY_TRACKER = 1;

    /**
     * Assigned in onCreate and needed again in onDestroy to unregister the remote control client.
     */
    private AudioManager audioManager;
    /**
     * Created in onCreate; the event handlers write playback state and metadata into it, so they
     * rely on onCreate having run.
     */
    private RemoteControlClient remoteControlClient;
    private final InnerHandler<JoyrideService> handler = new VelocityHandler(this);
    /**
     * One receiver object is registered for both the headset and the battery filter, so the single
     * unregisterReceiver call in onDestroy drops both registrations.
     */
    private final BroadcastReceiver broadcastReceiver = new JoyrideReceiver();
    /**
     * Pauses on ringing or off-hook. Returning to idle does nothing, so playback stays paused
     * after a call.
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    App.getInstance().getPlayer().pause();
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Subscribes onEvent and onEventMainThread to player events; the matching unregister in
        // onDestroy must stay paired with it.
        EventBus.getDefault().register(this);

        /* register broadcast receiver for headset state */
        {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // ACTION_HEADSET_PLUG is sticky, so registerReceiver returns the last broadcast and
            // the headset state is known at once. The result may be null, which updateHeadsetState
            // ignores.
            Intent intent = registerReceiver(broadcastReceiver, intentFilter);
            updateHeadsetState(intent);
        }

        /* register broadcast receiver for power state */
        {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // ACTION_BATTERY_CHANGED is sticky as well, so the power state is filled in straight
            // away from the returned intent.
            Intent intent = registerReceiver(broadcastReceiver, intentFilter);
            updatePowerState(intent);
        }

        /* register media button receiver - for headset switch */
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), JoyrideReceiver.class.getName());
        // Media button presses are delivered to JoyrideReceiver by its component name, not through
        // the dynamic registration above.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        /* register remote control client - for fancy stuff */
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // The remote control client fires this pending broadcast when a transport control is
        // pressed, so presses arrive at the same JoyrideReceiver.
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        remoteControlClient = new RemoteControlClient(mediaButtonPendingIntent);
        audioManager.registerRemoteControlClient(remoteControlClient);
        // The OR of these flags tells remote controls which transport buttons they may offer.
        // Leaving a flag out hides that button.
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_REWIND | RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP | RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
        remoteControlClient.setTransportControlFlags(flags);

        /* register velocity tracker listener */
        App.getInstance().getVelocityTracker().setListener(new VelocityTracker.Listener() {
            @Override
            public void onVelocity(int mph, Location location, float lockTime, String velocityStamp) {
                // The listener only logs. Without a location fix, the latitude and longitude
                // fields are left out of the log line.
                if (location != null) {
                    String lat = String.valueOf(location.getLatitude());
                    String lon = String.valueOf(location.getLongitude());
                    Util.log(Log.INFO, JoyrideService.class, "velocity",
                            "mph", String.valueOf(mph), "lat", lat, "lon", lon,
                            "lock_time", String.valueOf(lockTime),
                            "velocity_stamp", velocityStamp);
                } else {
                    Util.log(Log.INFO, JoyrideService.class, "velocity",
                            "mph", String.valueOf(mph),
                            "lock_time", String.valueOf(lockTime), "velocity_stamp", velocityStamp);
                }
            }

            @Override
            public void onNoVelocity(String velocityStamp) {
                Util.log(Log.INFO, JoyrideService.class, "no_velocity",
                        "velocity_stamp", velocityStamp);
            }
        });

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Starts call-state callbacks to phoneListener; onDestroy switches them off with
        // LISTEN_NONE.
        tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        /* set app exit listener */
        App.getInstance().getLifeCycleManager()
                .setAppExitListener(new LifeCycleManager.AppExitListener() {
                    @Override
                    public void onAppExitHint() {
                        // The survey opens only when DialogUtil decides it should for this
                        // context.
                        if (DialogUtil.shouldShowExitSurvey(JoyrideService.this)) {
                            DialogUtil.showExitSurvey(JoyrideService.this);
                        }
                    }
                });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent. There is nothing to process
        // then, and START_STICKY keeps that restart behaviour.
        if (intent == null) {
            return START_STICKY;
        }

        /* process headset switch */
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            updateHeadsetState(intent);
        }

        /* process power switch */
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            updatePowerState(intent);
        }

        /* process bluetooth switch */
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) ||
                BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            updateBluetoothState(intent);
        }

        /* process received push token - report our user to backend */
        if (intent.hasExtra(EXTRA_PUSH_TOKEN)) {
            String token = intent.getStringExtra(EXTRA_PUSH_TOKEN);
            reportPushKey(token);
        }

        /* show or remove optional shortcut notification */
        if (intent.hasExtra(EXTRA_SHORTCUT_NOTIFICATION)) {
            boolean show = intent.getBooleanExtra(EXTRA_SHORTCUT_NOTIFICATION, true);
            // Example: extra true with the preference false leads to remove(SHORTCUT_ID), the same
            // as extra false.
            if (show && getSharedPreferences().getBoolean(Constants.PREF_SHORTCUT_NOTIFICATION, false)) {
                App.getInstance().getNotificationHelper().showShortcutNotification();
            } else {
                App.getInstance().getNotificationHelper().remove(NotificationHelper.SHORTCUT_ID);
            }
        }

        /* play from the activation notification: the given track, else the feed */
        if (intent.getBooleanExtra(StartupActivity.EXTRA_AUTO_PLAY, false)) {
            DataLayer dataLayer = App.getInstance().getDataLayer();
            // The track named by EXTRA_MEDIA_ID wins. Playlist -1 is played from index 0 only when
            // no such track exists, and only if that playlist exists too.
            Track track = dataLayer.getTrack(intent.getIntExtra(EXTRA_MEDIA_ID, 0));
            Playlist feed = dataLayer.getPlaylist(-1);
            if (track != null) {
                App.getInstance().getPlayer().play(track);
            } else if (feed != null) {
                App.getInstance().getPlayer().play(getString(R.string.label_feed), feed.getTracks(), 0);
            }
        }

        /* store the track a push carried */
        if (intent.hasExtra(EXTRA_UPDATE_MEDIA)) {
            Realm realm = App.getInstance().getDataLayer().getRealm();
            // Begin and commit wrap the write so the track is stored as a unit. A JSON parse
            // failure cancels the transaction, and finally closes the Realm on every path.
            try {
                realm.beginTransaction();
                Track.createOrUpdate(realm, new JSONObject(intent.getStringExtra(EXTRA_UPDATE_MEDIA)));
                realm.commitTransaction();
            } catch (JSONException e) {
                realm.cancelTransaction();
            } finally {
                realm.close();
            }
        }

        /* close foreground */
        if (intent.hasExtra(EXTRA_CLOSE_FOREGROUND)) {
            stopForeground(true);
        }

        /* show review help screen after a short delay */
        if (intent.hasExtra(EXTRA_REVIEW_HELP)) {
            // Runs on the app's scheduled executor two seconds later. NEW_TASK is needed to start
            // an activity from a service context, and REORDER_TO_FRONT brings an existing instance
            // forward instead of stacking a new one.
            App.getScheduledExecutorService().schedule(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), ReviewHelpActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }, 2, TimeUnit.SECONDS);
        }

        return START_STICKY;
    }

    /* on player state change */
    public void onEvent(PlayerStateChangedEvent event) {

        /* set proper state for our remote control client */
        switch (event.state) {
            // Any state other than LOADING, PLAYING or PAUSED, STOPPED included, is reported to
            // the remote control as stopped.
            case LOADING:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                break;
            case PLAYING:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                break;
            case PAUSED:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                break;
            default:
                remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
        }

        /* put into notification area when player is active */
        if (event.state != BestPlayer.State.STOPPED) {
            // Calling startForeground again with PLAYER_ID replaces the posted notification. Every
            // non-stopped event therefore rebuilds it, so the play and pause buttons match the
            // player.
            BestPlayer player = App.getInstance().getPlayer();
            startForeground(NotificationHelper.PLAYER_ID,
                    App.getInstance().getNotificationHelper().makePlayerNotification(player));
        }

        /* invokes new GPS location every time app starts to buffer new track */
        if (event.state == BestPlayer.State.LOADING) {
            // The preference defaults to true, so location is requested unless the user turned it
            // off.
            if (getSharedPreferences().getBoolean(Constants.PREF_ALLOW_GPS_LOCATION, true)) {
                // Sends the request through the handler, so the tracker is started from
                // handleMessage rather than inside the event callback.
                Message.obtain(handler, MSG_VELOCITY_TRACKER).sendToTarget();
            }
        }
    }

    /* on player track change or started playing */
    public void onEventMainThread(PlayerTrackChangedEvent event) {

        /* broadcast media player event for external applications */
        Track track = App.getInstance().getPlayer().getTrack();

        // Runs on the main thread under EventBus's onEventMainThread naming, and reads the current
        // track from the player rather than from the event.
        String title = track.getTitle();
        String artist = track.getCreatorName();
        // Album falls back to the creator name when the track has no show. Example: a track with
        // creator "A" and no show reports "A" as both artist and album.
        String album = artist;
        if (track.getShow() != null) {
            album = track.getShow().getTitle();
        }

        // Only cached bitmaps are used, large first and then thumb. If neither is cached, artwork
        // stays null.
        Bitmap artwork = SuperImageView.loadBitmapFromCache(track.getImageLargeUrl());
        if (artwork == null) {
            artwork = SuperImageView.loadBitmapFromCache(track.getImageThumbUrl());
        }

        /* 3rd party receivers */
        {
            Intent metaChanged = new Intent(AVRCP_META_CHANGED);
            // playing is put as the string "true" rather than a boolean, and this broadcast is
            // sent only on track changes.
            metaChanged.putExtra("id", 1);
            metaChanged.putExtra("track", title);
            metaChanged.putExtra("artist", artist);
            metaChanged.putExtra("album", album);
            metaChanged.putExtra("playing", "true");
            // A sticky broadcast stays available after it is sent, so receivers registered later
            // still get the latest track.
            sendStickyBroadcast(metaChanged);
        }

        /* update remote control metadata */
        {
            // Passing true to editMetadata clears the previous metadata, so fields left over from
            // an earlier track are not shown.
            RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.getDuration());
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
            editor.apply();
        }
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate registered: event bus, receiver, call listener, velocity and exit
        // listeners, and the remote control client, before handing over to BTService.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(broadcastReceiver);
        ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        App.getInstance().getVelocityTracker().setListener(null);
        App.getInstance().getLifeCycleManager().setAppExitListener(null);
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing beyond the superclass handling.
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the MODERATE and COMPLETE trim levels are logged; all other levels are ignored and
        // nothing is freed.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Util.log(Log.INFO, JoyrideService.class, "memory_low",
                        "level", String.valueOf(level));
                break;
        }
    }

    private void reportPushKey(String pushToken) {
        // Sends the push token as a POST to /auth/push_token through the app backend. The response
        // is not examined here.
        RequestBuilder builder = App.getInstance().getBackend().getRequestBuilder()
                .setPath("/auth/push_token", RequestBuilder.Method.POST)
                .setParam("push_token", pushToken);
        App.getInstance().getBackend().execute(builder);
    }

    private void updateHeadsetState(Intent intent) {
        if (intent != null) {
            // Reads the state and microphone extras of the headset broadcast. Missing extras count
            // as 0, so a null-free intent without them gives NONE.
            int head = intent.getIntExtra("state", 0);
            int mic = intent.getIntExtra("microphone", 0);

            /* translate weird method for state */
            HeadsetState newState;
            // Example: state 1 and microphone 1 give IN_OUT. State 1 and microphone 0 give
            // ONLY_OUT. State 0 gives NONE whatever the microphone value.
            if (head != 0 && mic != 0) {
                newState = HeadsetState.IN_OUT;
            } else if (head != 0) {
                newState = HeadsetState.ONLY_OUT; /* thus only output, no microphone */
            } else {
                newState = HeadsetState.NONE;
            }

            /* show activation notification if we should */
            HeadsetState oldState = getCurrentHeadsetState();
            // Only NONE to ONLY_OUT offers the aux activation notification. Plugging in a headset
            // with a microphone never does.
            if (oldState == HeadsetState.NONE && newState == HeadsetState.ONLY_OUT) {
                if (getSharedPreferences().getBoolean(Constants.PREF_OPEN_VIA_AUX, true)) {
                    App.getInstance().getNotificationHelper().
                            showActivationNotification("aux_cable");
                }
            } else if (newState == HeadsetState.NONE) {
                // Unplugging pauses the player and removes the activation notification, and that
                // removal may bring back the shortcut notification.
                App.getInstance().getPlayer().pause();
                App.getInstance().getNotificationHelper().remove(NotificationHelper.ACTIVATION_ID);
            }

            /* remember new state */
            setCurrentHeadsetState(newState);
        }
    }

    private void updatePowerState(Intent intent) {
        if (intent != null) {

            /* not plugged in means running on battery */
            PowerState newState;
            // Any non-zero plugged value, whichever power source, counts as CHARGER; only 0 means
            // BATTERY.
            if (intent.getIntExtra("plugged", 0) == 0) {
                newState = PowerState.BATTERY;
            } else {
                newState = PowerState.CHARGER;
            }

            setCurrentPowerState(newState);
        }
    }

    private void updateBluetoothState(Intent intent) {
        if (intent != null) {
            BluetoothDevice device =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The connect branch needs a device and a Bluetooth class. A connect intent without
            // either falls into the else branch and is treated like a disconnect.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) && device != null &&
                    device.getBluetoothClass() != null) {

                /* show notification when an audio/video bluetooth device is used as a trigger */
                if (device.getBluetoothClass().getMajorDeviceClass()
                        == BluetoothClass.Device.Major.AUDIO_VIDEO) {

                    if (getSharedPreferences().getBoolean(Constants.PREF_OPEN_VIA_BLUETOOTH, true)) {
                        // The tag passed on is "bluetooth_" followed by the decimal device class,
                        // so the notification can tell where it was opened from.
                        int deviceClass = device.getBluetoothClass().getDeviceClass();
                        App.getInstance().getNotificationHelper().
                                showActivationNotification("bluetooth_" + deviceClass);
                    }
                }

                /* remember what bluetooth device is currently being used */
                setCurrentBluetoothDevice(device);
            } else {
                /* remove notification and set proper state */
                App.getInstance().getPlayer().pause();
                // Clearing the device and removing the activation notification follow the pause,
                // matching the headset unplug path.
                setCurrentBluetoothDevice(null);
                App.getInstance().getNotificationHelper().remove(NotificationHelper.ACTIVATION_ID);
            }
        }
    }

    /**
     * A static nested class holds no implicit reference to the service; the service is reached
     * only through InnerHandler's getOuter.
     */
    private static class VelocityHandler extends InnerHandler<JoyrideService> {

        public VelocityHandler(JoyrideService outer) {
            super(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            JoyrideService service = getOuter();
            // getOuter can return null, and the message is then dropped without starting the
            // tracker.
            if (service == null) {
                return;
            }

            switch (msg.what) {
                case MSG_VELOCITY_TRACKER:
                    // 3 * 60 * 1000L evaluates to 180000, and the L suffix keeps the product a
                    // long.
                    App.getInstance().getVelocityTracker().start(3 * 60 * 1000L);
                    break;
            }
        }
    }
}
