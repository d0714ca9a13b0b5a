/*
 * Turns broadcasts into playback commands. Hardware media-button presses map straight to player
 * calls. Headset, battery and Bluetooth connection broadcasts are forwarded unchanged to
 * JoyrideService. The app's own App.Actions drive the player taken from the App singleton.
 */
package com.pelderix.joyride;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelderix.joyride.player.BestPlayer;

import java.util.concurrent.TimeUnit;

public class JoyrideReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      // The key event travels in the EXTRA_KEY_EVENT extra of the media-button broadcast.
      KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
      handleMediaKeyEvent(event);
    } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) ||
            Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ||
            BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()) ||
            BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) ) {

      Intent serviceIntent = new Intent(context, JoyrideService.class);
      // Copies the action and all extras, so the service sees the same broadcast it would have
      // received directly.
      serviceIntent.setAction(intent.getAction());
      serviceIntent.putExtras(intent.getExtras());
      context.startService(serviceIntent);
    } else {
      // An action that matches none of the checks below does nothing, although the player is still
      // fetched.
      BestPlayer player = App.getInstance().getPlayer();
      if (App.Actions.CLOSE.equals(intent.getAction())) {
        // Stops playback first, then asks the service to leave the foreground.
        player.stop();
        Intent service = new Intent(context, JoyrideService.class);
        service.putExtra(JoyrideService.EXTRA_CLOSE_FOREGROUND, true);
        context.startService(service);
      } else if (App.Actions.PAUSE.equals(intent.getAction())) {
        player.pause();
      } else if (App.Actions.PLAY.equals(intent.getAction())) {
        player.play();
      } else if (App.Actions.REWIND.equals(intent.getAction())) {
        // Skips are uneven: rewind goes back 10 seconds and forward jumps 30, the same as the
        // media-key handling below.
        player.rewind(10, TimeUnit.SECONDS);
      } else if (App.Actions.NEXT.equals(intent.getAction())) {
        player.next();
      } else if (App.Actions.FORWARD.equals(intent.getAction())) {
        player.forward(30, TimeUnit.SECONDS);
      } else if (App.Actions.PREV.equals(intent.getAction())) {
        player.prev();
      }
    }
  }

  private void handleMediaKeyEvent(KeyEvent event) {
    BestPlayer player = App.getInstance().getPlayer();
    // Only the key-down half of a press is handled; handling both halves would toggle play and
    // pause twice per press.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
        // Headset hook and play/pause toggle based on the player's current state; stop is treated
        // as pause, and keys not listed here are ignored.
        case KeyEvent.KEYCODE_HEADSETHOOK:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          if (player.isPlaying()) {
            player.pause();
          } else {
            player.play();
          }
          break;
        case KeyEvent.KEYCODE_MEDIA_REWIND:
          player.rewind(10, TimeUnit.SECONDS);
          break;
        case KeyEvent.KEYCODE_MEDIA_NEXT:
          player.next();
          break;
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
          player.forward(30, TimeUnit.SECONDS);
          break;
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
          player.prev();
          break;
        case KeyEvent.KEYCODE_MEDIA_STOP:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
          player.pause();
          break;
        case KeyEvent.KEYCODE_MEDIA_PLAY:
          player.play();
          break;
      }
    }
  }
}
