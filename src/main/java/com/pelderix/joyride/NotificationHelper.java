/*
 * Builds and posts the app's notifications: an ongoing shortcut, an activation prompt and the
 * player notification. The constructor creates one broadcast PendingIntent per playback action
 * into a SparseArray, and the player views reuse them. The shortcut and activation notifications
 * take turns: showing activation cancels the shortcut, and remove(ACTIVATION_ID) brings the
 * shortcut back when its preference is on. makePlayerNotification only returns the notification,
 * and JoyrideService posts it through startForeground.
 */
package com.pelderix.joyride;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.player.BestPlayer;

/**
 * Notification helper for quick access. Wrapper.
 */
public class NotificationHelper {

    /**
     * Keys into pendingIntents, not notification ids.
     */
    private static final int ACTION_CLOSE = 0;
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_PAUSE = 2;
    private static final int ACTION_NEXT = 3;
    private static final int ACTION_PREV = 4;
    private static final int ACTION_FORWARD = 5;
    private static final int ACTION_REWIND = 6;

    /**
     * These are notification ids. PLAYER_ID is also the foreground id used by JoyrideService. Each
     * is also the request code of its notification's tap intent, so their extras stay apart.
     */
    public static final int TEMPORARY_ID = 100;
    public static final int PLAYER_ID = 101;
    public static final int SHORTCUT_ID = 102;
    public static final int ACTIVATION_ID = 103;

    /**
     * Filled once in the constructor. All entries share request code 0 but carry different
     * actions, so each stays a separate PendingIntent.
     */
    private SparseArray<PendingIntent> pendingIntents = new SparseArray<>();
    private final NotificationManager notificationManager;
    /**
     * Holds the application context, which lives as long as the app, so no activity is kept alive
     * by this helper.
     */
    private Context context;

    public NotificationHelper(Application app) {
        this.context = app.getApplicationContext();
        this.notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        /* playback control */
        pendingIntents.put(ACTION_CLOSE, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.CLOSE),
                PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(ACTION_PLAY, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.PLAY),
                PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(ACTION_PAUSE, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.PAUSE),
                PendingIntent.FLAG_CANCEL_CURRENT));

        /* track control */
        pendingIntents.put(ACTION_NEXT, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.NEXT),
                PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(ACTION_PREV, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.PREV),
                PendingIntent.FLAG_CANCEL_CURRENT));

        /* playback control */
        pendingIntents.put(ACTION_FORWARD, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.FORWARD),
                PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(ACTION_REWIND, PendingIntent.getBroadcast(context, 0,
                new Intent(App.Actions.REWIND),
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Remove notification with given id
     * @param id of notification to be removed
     */
    public void remove(int id) {
        // The cancel happens for any id. The extra step below applies only to ACTIVATION_ID.
        notificationManager.cancel(id);

        /* when removing activation notification: show optional shortcut notification */
        if (id == ACTIVATION_ID) {
            // This preference defaults to false, so the shortcut returns only when the user has
            // enabled it.
            if (getSharedPreferences().getBoolean(Constants.PREF_SHORTCUT_NOTIFICATION, false)) {
                showShortcutNotification();
            }
        }
    }

    /**
     * Show shortcut notification. This is a permanent notification you can
     * always click on to activate app. It is displayed when the app runs in
     * the background to allow immediate access.
     */
    public int showShortcutNotification() {
        // StartupActivity receives the source "shortcut_notification" through EXTRA_OPENED_VIA.
        final Intent startupIntent =
                new Intent(context, StartupActivity.class);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startupIntent.putExtra(StartupActivity.EXTRA_OPENED_VIA, "shortcut_notification");

        /* small icon */
        int smallIcon = R.drawable.app_small_white;

        /* large icon */
        Drawable drawable = context.getResources().getDrawable(R.drawable.app_blue);
        // The cast assumes app_blue resolves to a bitmap drawable.
        Bitmap largeIcon = ((BitmapDrawable) drawable).getBitmap();

        /* title */
        String title = "Joyride";

        /* message */
        String message = "Joyride > Settings to disable this.";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, SHORTCUT_ID,
                        startupIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(context.getResources().getString(R.string.app_name))
                .setAutoCancel(false)
                .setOngoing(true)
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIcon);

        // Posting again under the same id replaces the earlier shortcut instead of adding another.
        // The id is returned to the caller.
        notificationManager.notify(SHORTCUT_ID, builder.build());
        return SHORTCUT_ID;
    }

    /**
     * Show activation notification for bluetooth and audio device. This notification is
     * shown for gentle reminder to use this app and how to activate the app.
     */
    public int showActivationNotification(String openVia) {
        // A null source posts nothing and returns -1 instead of an id.
        if (openVia == null) {
            return -1;
        }

        final Intent startupIntent =
                new Intent(context, StartupActivity.class);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startupIntent.putExtra(StartupActivity.EXTRA_OPENED_VIA, openVia);
        // EXTRA_AUTO_PLAY makes the tap start playback, which JoyrideService later handles with
        // EXTRA_MEDIA_ID.
        startupIntent.putExtra(StartupActivity.EXTRA_AUTO_PLAY, true);

        /* small icon */
        int smallIcon = R.drawable.app_small_white;

        /* large icon */
        Drawable drawable = context.getResources().getDrawable(R.drawable.app_blue);
        Bitmap largeIcon = ((BitmapDrawable) drawable).getBitmap();

        /* title */
        String title = "Joyride: Tap here to play";

        /* message */
        String message = "Bluetooth device connected";

        /* aux cable message */
        if (openVia.startsWith("aux")) {
            // Example: "aux_cable" from the headset path selects this text, while "bluetooth_"
            // tags keep the Bluetooth text.
            message = "AUX cable connected";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(context, ACTIVATION_ID,
                        startupIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(context.getResources().getString(R.string.app_name))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLargeIcon(largeIcon)
                .setSmallIcon(smallIcon)
                .setContentText(message);

        /* set optional sticky notification */
        if (getSharedPreferences().getBoolean(Constants.PREF_SHORTCUT_NOTIFICATION, false)) {
            // With the shortcut preference on, this notification stays ongoing in the shortcut's
            // place, since the shortcut is cancelled below.
            builder.setAutoCancel(false);
            builder.setOngoing(true);
        } else {
            builder.setAutoCancel(true);
            builder.setOngoing(false);
        }

        /* remove shortcut notification if it is shown */
        notificationManager.cancel(SHORTCUT_ID);
        notificationManager.notify(ACTIVATION_ID, builder.build());
        return ACTIVATION_ID;
    }

    /**
     * Make player notification
     * @param player the player
     * @return notification
     */
    public Notification makePlayerNotification(BestPlayer player) {
        Track track = player.getTrack();
        // Only cached bitmaps are used, so building the notification never waits on a download.
        Bitmap thumb = SuperImageView.loadBitmapFromCache(track.getImageThumbUrl());
        if (thumb == null) { /* do not download bitmap at this time */
            // Falls back to the bundled img_thumb when the thumb URL is not cached.
            thumb = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.img_thumb)).
                    getBitmap();
        }

        final Intent startupIntent =
                new Intent(context, StartupActivity.class);
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startupIntent.putExtra(StartupActivity.EXTRA_OPENED_VIA, "player_notification");

        /* that cool remote view layout for notification */
        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notification_small);
        // The small view offers close, play and pause only. The big view adds forward, rewind and
        // next.
        smallView.setImageViewBitmap(R.id.notif_thumb, thumb);
        smallView.setOnClickPendingIntent(R.id.notif_close_button, pendingIntents.get(ACTION_CLOSE));
        smallView.setOnClickPendingIntent(R.id.notif_play_button, pendingIntents.get(ACTION_PLAY));
        smallView.setOnClickPendingIntent(R.id.notif_pause_button, pendingIntents.get(ACTION_PAUSE));

        /* for android 4.1 and later: expanded notification */
        RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.notification_big);
        bigView.setOnClickPendingIntent(R.id.notif_close_button, pendingIntents.get(ACTION_CLOSE));
        bigView.setOnClickPendingIntent(R.id.notif_play_button, pendingIntents.get(ACTION_PLAY));
        bigView.setOnClickPendingIntent(R.id.notif_pause_button, pendingIntents.get(ACTION_PAUSE));
        bigView.setOnClickPendingIntent(R.id.notif_forward_button, pendingIntents.get(ACTION_FORWARD));
        bigView.setOnClickPendingIntent(R.id.notif_rewind_button, pendingIntents.get(ACTION_REWIND));
        bigView.setOnClickPendingIntent(R.id.notif_next_button, pendingIntents.get(ACTION_NEXT));

        /* toggle play/pause button */
        if (player.isPlaying()) {
            smallView.setViewVisibility(R.id.notif_play_button, View.GONE);
            smallView.setViewVisibility(R.id.notif_pause_button, View.VISIBLE);
            bigView.setViewVisibility(R.id.notif_play_button, View.GONE);
            bigView.setViewVisibility(R.id.notif_pause_button, View.VISIBLE);
        } else {
            smallView.setViewVisibility(R.id.notif_play_button, View.VISIBLE);
            smallView.setViewVisibility(R.id.notif_pause_button, View.GONE);
            bigView.setViewVisibility(R.id.notif_play_button, View.VISIBLE);
            bigView.setViewVisibility(R.id.notif_pause_button, View.GONE);
        }

        String title = track.getTitle();
        /* tracks without a show fall back to the creator name */
        String showTitle = track.getShow() != null ? track.getShow().getTitle() : track.getCreatorName();
        smallView.setTextViewText(R.id.notif_track, title);
        smallView.setTextViewText(R.id.notif_show, showTitle);
        bigView.setTextViewText(R.id.notif_track, title);
        bigView.setTextViewText(R.id.notif_show, showTitle);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContent(smallView)
                .setContentIntent(PendingIntent.getActivity(context, PLAYER_ID,
                        startupIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setTicker(title)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.app_small_white);
        // The views are built before build(), but the content view and big view are assigned to
        // the built Notification's fields afterwards.
        Notification notification = builder.build();

        // bigContentView is set only on Jelly Bean and later. The large cached image is preferred,
        // then the small thumb or fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bitmap largeThumb =
                    SuperImageView.loadBitmapFromCache(track.getImageLargeUrl());
            if (largeThumb != null) {
                bigView.setImageViewBitmap(R.id.notif_thumb, largeThumb);
            } else {
                bigView.setImageViewBitmap(R.id.notif_thumb, thumb);
            }
            notification.bigContentView = bigView;
        }
        notification.contentView = smallView;
        return notification;
    }

    protected SharedPreferences getSharedPreferences() {
        // Reads the default shared preferences of the application context, the store where the
        // PREF_ keys used above are looked up.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
