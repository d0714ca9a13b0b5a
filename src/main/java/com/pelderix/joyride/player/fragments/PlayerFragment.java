/*
 * Shows the current track and playback state in a compact mini bar and a full-screen layout, and
 * sends user actions to the app-wide BestPlayer. The player is fetched in onViewCreated. onResume
 * registers for EventBus events and redraws from player.getState(), and onPause unregisters, so
 * state, error and network events reach the view only while resumed. updatePlayerView does the
 * full redraw: it sets track details, swaps play or pause listeners by state, and starts or stops
 * a 500 ms scheduled task that posts mainUpdater to the UI thread to refresh the times. The
 * scrubbing flag, shared by the seek listener and mainUpdater, stops the timer from moving the
 * seek bar while the user drags it.
 */
package com.pelderix.joyride.player.fragments;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.pelderix.android.BTFragment;
import com.pelderix.android.SuperImageView;
import com.pelderix.joyride.App;
import com.pelderix.joyride.R;
import com.pelderix.joyride.data.models.Download;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.NetworkUnavailableEvent;
import com.pelderix.joyride.events.PlayerErroredEvent;
import com.pelderix.joyride.events.PlayerStateChangedEvent;
import com.pelderix.joyride.player.BestPlayer;
import com.pelderix.joyride.player.widgets.BigButton;
import com.pelderix.joyride.player.widgets.TrackInfoDialog;
import com.pelderix.joyride.utils.TrackUtil;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PlayerFragment extends BTFragment {

  /**
   * Request code handed to the inherited callback when the close button is tapped.
   */
  public static final int REQUEST_CLOSE = 523;

  @InjectView(R.id.player_layout) protected ViewGroup layout;
  @InjectView(R.id.player_mini_photo) protected SuperImageView miniPhoto;
  @InjectView(R.id.player_mini_play) protected ImageButton miniPlayButton;
  @InjectView(R.id.player_mini_remaining) protected TextView miniRemainingLabel;
  @InjectView(R.id.player_mini_status) protected TextView miniStatusLabel;
  @InjectView(R.id.player_mini_progress) protected ProgressBar miniProgressBar;
  @InjectView(R.id.player_nav_title) protected TextView showLabel;
  @InjectView(R.id.player_screenshot) protected SuperImageView screenshot;
  @InjectView(R.id.player_big_button) protected BigButton bigButton;
  @InjectView(R.id.player_scrubber) protected SeekBar scrubber;
  @InjectView(R.id.player_position) protected TextView positionLabel;
  @InjectView(R.id.player_duration) protected TextView durationLabel;
  @InjectView(R.id.player_track_date) protected TextView dateLabel;
  @InjectView(R.id.player_track_title) protected TextView titleLabel;
  @InjectView(R.id.player_track_status) protected TextView statusLabel;

  private BestPlayer player;
  /**
   * Handle to the repeating time update. It is null before the first schedule and after
   * stopTimeUpdate cancels a running one.
   */
  private Future<?> timeFuture;
  /**
   * True from the user's first touch on the scrubber until release. Both writes and the read in
   * mainUpdater happen on the UI thread.
   */
  private boolean scrubbing = false;

  private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
    // Intermediate drag positions are ignored; the seek happens once, on release.
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
    public void onStartTrackingTouch(SeekBar seekBar) {
      scrubbing = true;
    }
    public void onStopTrackingTouch(SeekBar seekBar) {
      // Progress is in seconds because updatePlayerView sets max and progress from second values,
      // so releasing at 90 seeks to 1:30. Clearing the flag afterwards lets the next tick show the
      // new position.
      player.seekTo(seekBar.getProgress(), TimeUnit.SECONDS);
      scrubbing = false;
    }
  };

  /**
   * updatePlayerView swaps these two listeners onto the mini and big buttons, so one tap does what
   * the current state calls for.
   */
  private final View.OnClickListener playClicker = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      player.play();
    }
  };

  private final View.OnClickListener pauseClicker = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      player.pause();
    }
  };

  /**
   * Runs on the executor's thread, so it touches no views and only posts mainUpdater to the UI
   * thread.
   */
  private final Runnable timeUpdater = new Runnable() {
    @Override
    public void run() {
      bigButton.post(mainUpdater);
    }
  };

  private final Runnable mainUpdater = new Runnable() {
    @Override
    public void run() {
      // Both values are whole seconds. formatElapsedTime renders them as MM:SS or H:MM:SS, so 125
      // becomes 02:05.
      long remaining = player.getRemaining(TimeUnit.SECONDS);
      long position = player.getPosition(TimeUnit.SECONDS);

      bigButton.setRemaining(remaining);
      positionLabel.setText(DateUtils.formatElapsedTime(position));
      miniProgressBar.setProgress((int) position);
      miniRemainingLabel.setText(DateUtils.formatElapsedTime(remaining));

      // While the user is dragging, the seek bar is skipped so the timer does not pull the thumb
      // away from their finger.
      if (!scrubbing) {
        scrubber.setProgress((int) position);
      }

      // At the end of the track the timer stops itself. A later PLAYING state restarts it through
      // updatePlayerView.
      if (remaining == 0) {
        stopTimeUpdate();
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_player, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    player = App.getInstance().getPlayer();
    scrubber.setOnSeekBarChangeListener(seekListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Registering before the redraw means a state change that arrives after getState is still
    // delivered as an event.
    EventBus.getDefault().register(this);
    updatePlayerView(player.getState());
  }

  @Override
  public void onPause() {
    // Events sent while the fragment is paused are not received. The redraw in onResume catches up
    // from the player's current state.
    EventBus.getDefault().unregister(this);
    super.onPause();
  }

  @Override
  public void onStop() {
    // The timer is cancelled in onStop, not onPause, so it keeps ticking while the fragment is
    // paused but still started.
    stopTimeUpdate();
    super.onStop();
  }

  @OnClick(R.id.player_prev)
  public void onPrev() {
    player.prev();
  }

  @OnClick(R.id.player_next)
  public void onNext() {
    player.next();
  }

  @OnClick({R.id.player_forward, R.id.player_mini_forward})
  public void onForward() {
    // Forward jumps 30 seconds, while rewind steps back only 10.
    player.forward(30, TimeUnit.SECONDS);
  }

  @OnClick({R.id.player_rewind, R.id.player_mini_rewind})
  public void onRewind() {
    player.rewind(10, TimeUnit.SECONDS);
  }

  @OnClick(R.id.player_nav_close)
  public void onClose() {
    callback(REQUEST_CLOSE);
  }

  @OnClick(R.id.player_nav_info)
  public void onInfo() {
    // With no track loaded there is nothing to describe, so a toast replaces the dialog.
    Track track = player.getTrack();
    if (track != null) {
      FragmentManager fm = getActivity().getFragmentManager();
      TrackInfoDialog dialog = new TrackInfoDialog();
      dialog.setTrack(track);
      dialog.show(fm, "track_info");
    } else {
      showToast(getString(R.string.error_track_info));
    }
  }

  public void onEventMainThread(PlayerStateChangedEvent event) {
    updatePlayerView(event.state);
  }

  public void onEventMainThread(PlayerErroredEvent event) {
    // The redraw comes first, so the controls reflect whatever state the error left the player in.
    // Error kinds other than the two handled here get only the redraw.
    updatePlayerView(player.getState());
    switch (event.error) {
      case MEDIA_UNPLAYABLE: {
        showBadAudioDialog();
        break;
      }
      case SERVER_UNREACHABLE: {
        showTimeoutDialog();
        break;
      }
    }
  }

  public void onEventMainThread(NetworkUnavailableEvent event) {
    // Only network events whose message is "player" are meant for this screen; events from other
    // senders are ignored.
    if ("player".equals(event.message)) {
      showNetworkDisconnectedDialog();
    }
  }

  private void updatePlayerView(BestPlayer.State state) {
    Track track = player.getTrack();

    // Enabled on every redraw, because only the LOADING branch disables it.
    miniPlayButton.setEnabled(true);

    if (track != null) {
      screenshot.setImageResource(R.drawable.img_screenshot);
      screenshot.setRemoteImageUrl(track.getImageLargeUrl());
      titleLabel.setText(track.getTitle());
      dateLabel.setText(TrackUtil.formatRelativePublishedAt(track));
      miniPhoto.setRemoteImageUrl(track.getImageThumbUrl());

      // When the track has no show, the show label keeps its previous text.
      if (track.getShow() != null) {
        showLabel.setText(track.getShow().getTitle());
      }
    } else {
      // Without a track, only the images fall back to placeholders; text labels keep whatever the
      // last track set.
      miniPhoto.setImageResource(R.drawable.img_thumb);
      screenshot.setImageResource(R.drawable.img_screenshot);
    }

    // There is no default branch, so any other state leaves the buttons and status labels as they
    // were.
    switch (state) {
      case LOADING: {
        miniPlayButton.setEnabled(false);
        miniStatusLabel.setText(R.string.label_loading);
        // Loading blanks the times and disables the controls. The block after this switch refills
        // and re-enables them once a later state other than LOADING arrives.
        statusLabel.setText("");
        bigButton.setEnabled(false);
        scrubber.setEnabled(false);
        positionLabel.setText("");
        durationLabel.setText("");
        break;
      }
      case PAUSED: {
        miniPlayButton.setImageResource(R.drawable.ic_l_play);
        miniPlayButton.setOnClickListener(playClicker);
        miniStatusLabel.setText(R.string.label_paused);
        statusLabel.setText(R.string.label_paused);
        bigButton.setButtonImageResource(R.drawable.big_button_play);
        bigButton.setOnClickListener(playClicker);
        break;
      }
      case PLAYING: {
        miniPlayButton.setImageResource(R.drawable.ic_l_pause);
        miniPlayButton.setOnClickListener(pauseClicker);
        bigButton.setButtonImageResource(R.drawable.big_button_pause);
        bigButton.setOnClickListener(pauseClicker);

        // Playing and streaming differ only in the status text, which is chosen from the track's
        // download record.
        Download download = App.getInstance().getDataLayer().getDownload(track);
        // status 3: the track is fully downloaded and plays from local storage
        boolean isDownloaded = (TrackUtil.verifyDownloadStatus(download) == 3);

        if (isDownloaded) {
          miniStatusLabel.setText(R.string.label_playing);
          statusLabel.setText(R.string.label_playing);
        } else {
          miniStatusLabel.setText(R.string.label_streaming);
          statusLabel.setText(R.string.label_streaming);
        }
        break;
      }
    }

    // PLAYING starts or restarts the 500 ms timer. Every other state cancels it, so times stay
    // frozen at the values set below.
    if (state == BestPlayer.State.PLAYING) {
      updateTimeRemaining();
    } else {
      stopTimeUpdate();
    }

    // Outside LOADING, the max of the seek bar and of the progress bar is the duration in seconds,
    // matching the second values mainUpdater writes. For a 3600 s track at position 600, the
    // labels read 10:00 and 1:00:00.
    if (state != BestPlayer.State.LOADING) {
      long remaining = player.getRemaining(TimeUnit.SECONDS);
      long duration = player.getDuration(TimeUnit.SECONDS);
      long position = player.getPosition(TimeUnit.SECONDS);

      bigButton.setEnabled(true);
      bigButton.setRemaining(remaining);
      scrubber.setEnabled(true);
      scrubber.setMax((int) duration);
      scrubber.setProgress((int) position);
      miniProgressBar.setMax((int) duration);
      miniProgressBar.setProgress((int) position);
      positionLabel.setText(DateUtils.formatElapsedTime(position));
      durationLabel.setText(DateUtils.formatElapsedTime(duration));
      miniRemainingLabel.setText(DateUtils.formatElapsedTime(remaining));
    }
  }

  private void updateTimeRemaining() {
    // Cancelling first keeps at most one repeating task alive when PLAYING is reported several
    // times in a row.
    stopTimeUpdate();
    // The zero initial delay gives an immediate refresh, followed by two ticks per second.
    timeFuture = App.getScheduledExecutorService().scheduleAtFixedRate(timeUpdater, 0, 500, TimeUnit.MILLISECONDS);
  }

  private void stopTimeUpdate() {
    // A future that is already done is left in place and gets replaced on the next schedule.
    if (timeFuture != null && !timeFuture.isDone()) {
      // cancel(true) interrupts a tick in progress, but a mainUpdater that was already posted can
      // still run once on the UI thread.
      timeFuture.cancel(true);
      timeFuture = null;
    }
  }

  private void showNetworkDisconnectedDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.title_offline);
    builder.setMessage(R.string.error_offline);
    // An AlertDialog button dismisses its dialog, so this empty listener only supplies the button.
    builder.setNegativeButton(R.string.action_okay, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {

      }
    });

    // Showing is posted to the layout's queue, so the dialog opens after the current event
    // dispatch has finished.
    layout.post(new Runnable() {
      @Override
      public void run() {
        builder.show();
      }
    });
  }

  /**
   * Same shape as the offline dialog, using the timeout texts.
   */
  private void showTimeoutDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.title_timeout);
    builder.setMessage(R.string.error_timeout);
    builder.setNegativeButton(R.string.action_okay, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {

      }
    });

    layout.post(new Runnable() {
      @Override
      public void run() {
        builder.show();
      }
    });
  }

  /**
   * Same shape again, using the texts for a track that cannot be played.
   */
  private void showBadAudioDialog() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.title_bad_track);
    builder.setMessage(R.string.error_bad_track);
    builder.setNegativeButton(R.string.action_okay, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {

      }
    });

    layout.post(new Runnable() {
      @Override
      public void run() {
        builder.show();
      }
    });
  }

}
