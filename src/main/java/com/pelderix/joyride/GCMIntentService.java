/*
 * Receives push messages and registration results from Google Cloud Messaging. A message with a
 * title, if the user's push preference allows it, becomes a notification that opens the app with
 * an opened-via tag. When that message also has media JSON, the notification gets a Play Now
 * action and is posted only after its thumbnail loads. Other messages that carry media are passed
 * to JoyrideService as a media update, and a new registration id goes to the same service. Every
 * notification uses one fixed id.
 */
package com.pelderix.joyride;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.player.MainActivity;
import com.pelderix.joyride.utils.Util;
import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
  public GCMIntentService() {
    // Uses the same sender id that App.onAuthSuccess registers with.
    super(Constants.GOOGLE_PROJECT_NUMBER);
  }

  @Override protected void onError(Context context, String errorId) {
    Util.log(Log.WARN, getClass(), "gcm error", "error_id", errorId);
  }

  @Override protected void onMessage(Context context, Intent pushIntent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // The preference defaults to true. A titled push with the preference off falls to the next
    // branch, so if it carries media it is still forwarded as a silent media update.
    if (pushIntent.hasExtra("title") && prefs.getBoolean(Constants.PREF_PUSH_NOTIFICATION, true)) {
      showNotification(context, pushIntent);
    } else if (pushIntent.hasExtra("media")) {
      notifyMediaUpdate(context, pushIntent);
    }
  }

  @Override protected void onRegistered(Context context, final String regId) {
    Intent report = new Intent(context, JoyrideService.class);
    report.putExtra(JoyrideService.EXTRA_PUSH_TOKEN, regId);
    context.startService(report);
  }

  @Override protected void onUnregistered(Context context, String regId) {}

  private void showNotification(final Context context, Intent pushIntent) {
    // Tags how the app was opened: push_ plus the collapse key (for example push_promo for the key
    // promo), or plain push when there is no key.
    Intent startupIntent = new Intent(StartupActivity.ACTION_PUSH_OPEN);
    startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (pushIntent.hasExtra("collapse_key")) {
      String key = pushIntent.getStringExtra("collapse_key");
      startupIntent.putExtra(StartupActivity.EXTRA_OPENED_VIA, "push_" + key);
    } else {
      startupIntent.putExtra(StartupActivity.EXTRA_OPENED_VIA, "push");
    }

    final String title = pushIntent.getStringExtra("title");
    final String text;
    // Body text falls back from text to subtitle; with neither, it stays null and the notification
    // shows only the title.
    if (pushIntent.hasExtra("text")) {
      text = pushIntent.getStringExtra("text");
    } else if (pushIntent.hasExtra("subtitle")) {
      text = pushIntent.getStringExtra("subtitle");
    } else {
      text = null;
    }

    // Default large icon; the media branch replaces it with the track thumbnail.
    final Bitmap largeIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.app_blue)).getBitmap();
    final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setContentIntent(PendingIntent.getActivity(context, 0, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT))
      .setContentTitle(title)
      .setContentText(text)
      .setAutoCancel(true)
      .setTicker(title)
      .setLargeIcon(largeIcon)
      .setSmallIcon(R.drawable.app_small_white);

    // Sound plays unless the push has a no_sound extra; the extra's value is never read.
    if (!pushIntent.hasExtra("no_sound")) {
      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    }

    if (pushIntent.hasExtra("media")) {
      try {
        String json = pushIntent.getStringExtra("media");
        JSONObject data = new JSONObject(json);
        final Track track = new Track(data);

        // This PendingIntent shares request code 0 with the content intent, but its action
        // differs, so the two do not replace each other.
        Intent actionPlayIntent = new Intent(StartupActivity.ACTION_PUSH_PLAY);
        actionPlayIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionPlayIntent.putExtra(StartupActivity.EXTRA_OPENED_VIA, "push_play_now");
        actionPlayIntent.putExtra(MainActivity.EXTRA_MEDIA_JSON, track.toString());
        builder.addAction(R.drawable.ic_action_playback_play, "Play Now", PendingIntent.getActivity(context, 0, actionPlayIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        String imageUrl = track.getImageThumbUrl();
        // Notification is posted once the thumbnail has been loaded
        SuperImageView.RemoteImageTask task = new SuperImageView.RemoteImageTask() {
          @Override protected void onPostExecute(Bitmap result) {
            builder.setLargeIcon(result);
            builder.setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text));
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id, so each push replaces the notification still showing from the previous one
            notificationManager.notify(NotificationHelper.TEMPORARY_ID, builder.build());
          }
        };
        task.execute(imageUrl);
      } catch (JSONException ignored) {
      }

    } else {
      builder.setContentIntent(PendingIntent.getActivity(context, 0, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT));
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(NotificationHelper.TEMPORARY_ID, builder.build());
    }
  }

  private void notifyMediaUpdate(Context context, Intent pushIntent) {
    if (pushIntent.hasExtra("media")) {
      // The media JSON goes to the service as the raw string, without being parsed.
      String json = pushIntent.getStringExtra("media");

      Intent intent = new Intent(context, JoyrideService.class);
      intent.putExtra(JoyrideService.EXTRA_UPDATE_MEDIA, json);
      context.startService(intent);
    }
  }
}
