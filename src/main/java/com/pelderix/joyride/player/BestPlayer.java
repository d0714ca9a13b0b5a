/*
 * Plays tracks from a playlist through one Android MediaPlayer, keeps a State that is logged and
 * posted on EventBus on every change, and records Listen reports through the DataLayer for play,
 * pause, stop, seek and error actions. Starting a track builds the MediaPlayer and enters LOADING;
 * onPrepared then seeks to the track's saved position, and onSeekComplete starts playback and
 * switches to PLAYING. When a track completes, next() runs, which stops and posts PLAYLIST_ENDED
 * after the last entry. Audio focus and a partial CPU wake lock are taken on play; focus is given
 * back on stop, and the lock is let go 15 s after a pause or stop.
 */
package com.pelderix.joyride.player;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.util.Pair;
import android.util.Log;

import com.pelderix.joyride.App;
import com.pelderix.joyride.data.DataLayer;
import com.pelderix.joyride.data.models.Listen;
import com.pelderix.joyride.data.models.Track;
import com.pelderix.joyride.events.NetworkUnavailableEvent;
import com.pelderix.joyride.events.PlayerErroredEvent;
import com.pelderix.joyride.events.PlayerStateChangedEvent;
import com.pelderix.joyride.events.PlayerTrackChangedEvent;
import com.pelderix.joyride.utils.TrackUtil;
import com.pelderix.joyride.utils.Util;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class BestPlayer {

    private final DataLayer dataLayer;
    private final Context context;
    private final AudioManager audioManager;
    /**
     * Regaining focus restores full volume and resumes only if a focus loss had paused playback. A
     * loss pauses and records that in resumable. A duckable loss lowers volume to 0.2 and keeps
     * playing.
     */
    private final OnAudioFocusChangeListener audioFocusListener = new OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    if (BestPlayer.this.internalPlayer != null) {
                        BestPlayer.this.internalPlayer.setVolume(1.0f, 1.0f);
                    }
                    if (BestPlayer.this.resumable) {
                        BestPlayer.this.play();
                        // Cleared so that a later gain does not restart playback the user paused
                        // on purpose.
                        BestPlayer.this.resumable = false;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // pause() returns false when nothing was playing, so a loss while already
                    // paused leaves resumable false and the next gain starts nothing.
                    if (BestPlayer.this.pause()) {
                        BestPlayer.this.resumable = true;
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (BestPlayer.this.internalPlayer != null) {
                        BestPlayer.this.internalPlayer.setVolume(0.2f, 0.2f);
                    }
                    break;
            }
        }
    };

    /**
     * play(Track) on its own leaves playlist and index as they were, so next() and prev() keep
     * walking the last list given to play(title, playlist, position).
     */
    private List<Track> playlist = new ArrayList<Track>();
    private int index = 0;

    private Track currentTrack;
    private State state = State.STOPPED;
    private String playlistTitle;

    /**
     * Partial wake lock held during playback, together with the pending delayed release that
     * acquireCpuLock cancels.
     */
    private WakeLock cpuWakeLock;
    private Future<?> cpuLockFuture;

    private MediaPlayer internalPlayer;
    /**
     * Set true only in onPrepared and false again in destroyInternalPlayer; position, duration and
     * resume checks depend on it, so they read 0 or do nothing while the player is still
     * preparing.
     */
    private boolean prepared = false;
    private boolean resumable = false;

    /**
     * Stays null when the external file cannot be obtained; writes then fail inside writePlayerLog
     * and only the logcat line remains.
     */
    private File playerLog;

    public BestPlayer(Application app, DataLayer dataLayer) {
        this.dataLayer = dataLayer;
        context = app.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A failure to get the log file is ignored, and playback works without it.
        try {
            playerLog = Util.getExternalFile("log", "player.log");
        } catch (IOException e) {
        }
    }

    public String getPlaylistTitle() {
        return playlistTitle;
    }

    public Track getTrack() {
        return currentTrack;
    }

    public State getState() {
        return state;
    }

    public long getPosition(TimeUnit unit) {
        // MediaPlayer reports milliseconds, and the conversion truncates: 90500 ms asked for in
        // SECONDS gives 90.
        return internalPlayer != null && prepared ?
                unit.convert(internalPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS) : 0;
    }

    public long getDuration(TimeUnit unit) {
        return internalPlayer != null && prepared ?
                unit.convert(internalPlayer.getDuration(), TimeUnit.MILLISECONDS) : 0;
    }

    public long getRemaining(TimeUnit unit) {
        // Each side is converted on its own, so in SECONDS a 180900 ms track at 90500 ms gives 180
        // - 90 = 90.
        return internalPlayer != null && prepared ?
                getDuration(unit) - getPosition(unit) : 0;
    }

    public boolean isPlaying() {
        // LOADING counts as playing, so the delayed wake lock release does not fire while a track
        // is still preparing.
        return getState() == State.LOADING || getState() == State.PLAYING;
    }

    public synchronized void play(String title, List<Track> playlist, int position) {
        // A null playlist, or a position at or past its size, is ignored and leaves everything
        // unchanged.
        if (playlist != null && playlist.size() > position) {
            this.playlistTitle = title;
            this.playlist = playlist;
            this.index = position;
            play(this.playlist.get(position));
        }
    }

    public synchronized void play(Track track) {
        if (track != null) {
            // Tracks are compared by id, so asking again for the current track only resumes it; a
            // different track first stops and releases the old player.
            if (this.currentTrack == null || this.currentTrack.getId() != track.getId()) {
                stop();
                updateCurrentTrack(track);
            }
            play();
        }
    }

    /**
     * Returns true whenever a track is set, even if no player could be created offline. The first
     * call for a track builds the player in LOADING; onSeekComplete later moves it to PLAYING.
     * Later calls resume the existing player directly once it is prepared.
     */
    public synchronized boolean play() {
        if (this.currentTrack != null) {
            // The lock and focus are taken even when the offline branch below builds no player.
            acquireCpuLock();
            acquireAudioFocus();
            
            if (this.internalPlayer == null) {
                Pair<String, Boolean> data = TrackUtil.getAudioUrl(this.currentTrack);
                // When data.second is true the URL is used even without network. Otherwise a
                // player is built only when the network is available; if it is not, a
                // NetworkUnavailableEvent is posted and the state does not change.
                if (data.second == true || App.getInstance().isNetworkAvailable()) {
                    Util.log(Log.DEBUG, getClass(), "play url: " + data.first);
                    updateCurrentState(State.LOADING);
                    createInternalPlayer(data.first);
                } else {
                    EventBus.getDefault().post(new NetworkUnavailableEvent("player"));
                }
            } else if (this.prepared) {
                this.internalPlayer.start();
                updateCurrentState(State.PLAYING);
                dataLayer.create(createListenReport(Listen.ACTION_PLAY));
            }   
            return true;
        }
        return false;
    }

    public synchronized boolean pause() {
        // Only a MediaPlayer that is playing gets paused; during LOADING this returns false and
        // the state stays LOADING.
        if (this.internalPlayer != null && this.internalPlayer.isPlaying()) {
            this.internalPlayer.pause();
            updateCurrentState(State.PAUSED);
            dataLayer.create(createListenReport(Listen.ACTION_PAUSE));
            releaseCpuLock();
            return true;
        }
        return false;
    }

    public synchronized void stop() {
        releaseAudioFocus();
        if (this.internalPlayer != null) {
            // Reported before destroyInternalPlayer because createListenReport needs the player
            // for position and returns null once it is gone.
            dataLayer.create(createListenReport(Listen.ACTION_STOP));
        }
        destroyInternalPlayer();
        // STOPPED is set and posted even when nothing was playing, for example at the start of
        // every switch to a new track.
        updateCurrentState(State.STOPPED);
        releaseCpuLock();
    }

    /**
     * Does nothing before the player is prepared. Targets below zero are clamped to 0. A target
     * past the duration is treated as the end and runs the completion listener, which advances to
     * the next track. A null action records no report.
     */
    private synchronized boolean seekTo(long time, TimeUnit unit, String action) {
        if (this.internalPlayer != null && this.prepared) {
            // Example: rewind(30, SECONDS) at 20 s targets -10 s, which becomes -10000 ms and is
            // clamped to 0.
            int newTime = (int) TimeUnit.MILLISECONDS.convert(time, unit);
            if (newTime < 0) {
                newTime = 0;
            } else if (newTime > getDuration(TimeUnit.MILLISECONDS)) {
                // -1 marks a target past the end. Example: forward(30, SECONDS) at 170 s of a 180
                // s track targets 200000 ms, which ends the track.
                newTime = -1;
            }
            if (newTime >= 0) {
                this.internalPlayer.seekTo(newTime);
                if (action != null) {
                    dataLayer.create(createListenReport(action));
                }
                return true;
            } else {
                // The completion listener is called directly, so next() runs as if the track had
                // finished, and this returns false.
                mpCompletionListener.onCompletion(internalPlayer);
            }
        }
        return false;
    }

    /**
     * Picks the report action by comparing with the current position: a later target is a forward
     * seek, anything else, the same position included, a rewind seek. The private overload applies
     * the prepared check and the clamping.
     */
    public synchronized boolean seekTo(long time, TimeUnit unit) {
        if (this.internalPlayer != null) {
            int newTime = (int) TimeUnit.MILLISECONDS.convert(time, unit);
            if (newTime > this.internalPlayer.getCurrentPosition()) {
                return seekTo(newTime, TimeUnit.MILLISECONDS, Listen.ACTION_FWD_SEEK);
            } else {
                return seekTo(newTime, TimeUnit.MILLISECONDS, Listen.ACTION_RWD_SEEK);
            }
        }
        return false;
    }

    public synchronized boolean forward(long amount, TimeUnit unit) {
        // Offsets are taken from the current position in the caller's unit; before preparation
        // getPosition is 0 and the private seekTo does nothing.
        if (this.currentTrack != null) {
            long time = getPosition(unit) + amount;
            return seekTo(time, unit, Listen.ACTION_FWD);
        }
        return false;
    }

    public synchronized boolean rewind(long amount, TimeUnit unit) {
        if (this.currentTrack != null) {
            long time = getPosition(unit) - amount;
            return seekTo(time, unit, Listen.ACTION_RWD);
        }
        return false;
    }

    public synchronized void next() {
        // After the last entry this stops and posts PLAYLIST_ENDED instead of wrapping around;
        // onCompletion also arrives here.
        if (playlist.size() > this.index + 1) {
            play(this.playlistTitle, this.playlist, this.index + 1);
        } else {
            stop();
            EventBus.getDefault().post(new PlayerErroredEvent(Error.PLAYLIST_ENDED));
        }
    }

    public synchronized void prev() {
        // At index 0 this stops and posts PLAYLIST_ENDED instead of wrapping to the end.
        if (this.index - 1 >= 0) {
            play(this.playlistTitle, this.playlist, this.index - 1);
        } else {
            stop();
            EventBus.getDefault().post(new PlayerErroredEvent(Error.PLAYLIST_ENDED));
        }
    }

    private Listen createListenReport(String action) {
        // Stays null without a track or a player, and callers pass that null to dataLayer.create
        // as is.
        Listen report = null;
        if (currentTrack != null && internalPlayer != null) {
            report = new Listen(currentTrack.getId());
            // Position and progress use whole seconds: 90 s into a 180 s track gives progress 0.5.
            // Progress stays unset while the duration is 0, which avoids dividing by zero.
            long position =  getPosition(TimeUnit.SECONDS);
            report.setPosition((int) position);

            long duration = getDuration(TimeUnit.SECONDS);
            if (duration > 0) {
                double progress = position * 1D / duration;
                report.setProgress(progress);
            }

            report.setShowId(currentTrack.getShowId());
            report.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            report.setAction(action);

            // Only STOP, NEXT and PREVIOUS mark the listen finished; the other actions leave the
            // status unset.
            if (Listen.ACTION_STOP.equals(action) ||
                Listen.ACTION_NEXT.equals(action) ||
                Listen.ACTION_PREVIOUS.equals(action)) {
                report.setStatus(Listen.STATUS_FINISHED);
            }

        }
        return report;
    }

    /* ===================================
     * Audio Focus
     */

    private boolean acquireAudioFocus() {
        // Asks for lasting focus on the music stream. play() ignores the result and carries on
        // even when focus is refused.
        int result = audioManager.requestAudioFocus(audioFocusListener,
            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void releaseAudioFocus() {
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /* ===================================
     * CPU Lock
     */

    private void acquireCpuLock() {
        if (cpuLockFuture != null) {
            // The pending release is cancelled without interrupting it, so a release scheduled by
            // an earlier pause does not drop the lock soon after a resume.
            cpuLockFuture.cancel(false);
            cpuLockFuture = null;
        }
        synchronized(this) {
            if (cpuWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Created lazily, because the delayed release sets the field back to null after
                // releasing.
                cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                context.getPackageName());
            }
            // The isHeld check keeps acquires from piling up: a wake lock is reference-counted by
            // default, so every extra acquire would need its own release.
            if (!cpuWakeLock.isHeld()) {
                cpuWakeLock.acquire();
            }
        }
    }

    private void releaseCpuLock() {
        // Release waits 15 s so a quick pause and resume or a track change does not drop and
        // re-take the lock, and is skipped if playback has resumed by then. The released lock
        // object is discarded and built again on the next acquire.
        cpuLockFuture = App.getScheduledExecutorService().schedule(new Runnable() {
            public void run() {
                synchronized (BestPlayer.this) {
                    if (cpuWakeLock != null && cpuWakeLock.isHeld() && !isPlaying()) {
                        cpuWakeLock.release();
                        cpuWakeLock = null;
                    }
                }
            }
        }, 15, TimeUnit.SECONDS);
    }

    /* ===================================
     * Internal Player Log
     */

    private void writePlayerLog(String message) {
        try {
            // Each line holds the timestamp, the thread id and the message, appended to the file.
            // The finally block sends the message to logcat at VERBOSE even when the file write
            // fails.
            String timestamp = DateFormatUtils.format(System.currentTimeMillis(),
                "MM/dd/yy HH:mm:ss.SSS");
            String line = String.format(Locale.US, "%s[%d]: %s\n",
                timestamp,
                Thread.currentThread().getId(),
                message);
            FileUtils.write(playerLog, line, true);
        } catch (Exception e) {
            Util.log(Log.DEBUG, getClass(), "unable to write player log");
        } finally {
            Util.log(Log.VERBOSE, getClass(), message);
        }
    }


    /* ===================================
     * State Management
     */

    private synchronized void updateCurrentTrack(Track track) {
        this.currentTrack = track;
        // The track must be non-null, because its id is read right away; play(Track) checks this
        // before calling.
        EventBus.getDefault().post(new PlayerTrackChangedEvent(this.currentTrack.getId()));
    }

    private synchronized void updateCurrentState(State newState) {
        // Every call is logged and broadcast, repeats of the same state included.
        this.state = newState;
        if (this.currentTrack != null) {
            writePlayerLog(String.format(Locale.US, "%s - track_id => %d",
                this.state.toString(), this.currentTrack.getId()));
        } else {
            writePlayerLog(this.state.toString());
        }
        EventBus.getDefault().post(new PlayerStateChangedEvent(this.state));
    }

    /* ===================================
     * Internal Player Callbacks
     */

    private final OnCompletionListener mpCompletionListener = new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The completion, prepared, buffering and seek listeners all drop callbacks from a
            // player that has since been replaced, by comparing mp with the current
            // internalPlayer.
            if (internalPlayer == mp) {
                next();
            }
        }
    };

    private final OnPreparedListener mpPreparedListener = new OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            if (internalPlayer == mp) {
                writePlayerLog("MediaPlayer prepared");
                synchronized (this) {
                    prepared = true;
                    // Resumes from the track's last saved position, used as seconds; a saved
                    // position at or past the duration restarts at 0 (200 on a 180 s track gives
                    // 0). The seek records the PLAY report, and onSeekComplete then starts
                    // playback.
                    int start = TrackUtil.getLastPosition(currentTrack); // get seconds
                    long duration = getDuration(TimeUnit.SECONDS);
                    if (start < duration) {
                        seekTo(start, TimeUnit.SECONDS, Listen.ACTION_PLAY);
                    } else {
                        seekTo(0, TimeUnit.SECONDS, Listen.ACTION_PLAY);
                    }
                }
            }
        }
    };

    private final OnBufferingUpdateListener mpBufferingListener = new OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // When buffering reaches 100 % the listener removes itself, so the buffering-complete
            // line is logged only once.
            if (internalPlayer == mp && percent >= 100) {
                writePlayerLog("MediaPlayer buffering complete");
                internalPlayer.setOnBufferingUpdateListener(null);
            }
        }
    };

    private final OnSeekCompleteListener mpSeekCompleteListener = new OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            if (internalPlayer == mp) {
                writePlayerLog(String.format("Seeked to %d ms",
                    internalPlayer.getCurrentPosition()));
                // Every completed seek starts the player and sets PLAYING, so a seek made while
                // paused also resumes playback.
                internalPlayer.start();
                updateCurrentState(State.PLAYING);
            }
        }
    };

    private final OnErrorListener mpErrorListener = new OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            PlayerErroredEvent event;

            // add report for failed playback
            dataLayer.create(createListenReport(Listen.ACTION_ERRORED));

            // stop() adds its own STOP report and releases the player, which is why the ERRORED
            // report above has to be created first.
            stop();

            writePlayerLog(String.format("MediaPlayer error => %d, %d", what, extra));

            // IO failures map to NETWORK_DROPED, timeouts and a dead server to SERVER_UNREACHABLE,
            // any other unknown error to MEDIA_UNPLAYABLE, and every remaining code to UNKNOWN,
            // with the extra code logged.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    event = new PlayerErroredEvent(Error.NETWORK_DROPED);
                    break;

                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    // Network failures come as an extra code of MEDIA_ERROR_UNKNOWN.
                    if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                        event = new PlayerErroredEvent(Error.NETWORK_DROPED);
                        break;
                    }
                    if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                        event = new PlayerErroredEvent(Error.SERVER_UNREACHABLE);
                        break;
                    }
                    event = new PlayerErroredEvent(Error.MEDIA_UNPLAYABLE);
                    break;

                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    event = new PlayerErroredEvent(Error.SERVER_UNREACHABLE);
                    break;

                default:
                    event = new PlayerErroredEvent(Error.UNKNOWN);
                    Util.log(Log.ERROR, BestPlayer.class, "media_player_error",
                        "error_code", String.valueOf(extra));
                    break;
            }

            EventBus.getDefault().post(event);

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, which would move on to the next track.
            return true;
        }
    };

    private final OnInfoListener mpInfoListener = new OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                default:
                    // Every info code is written to the player log and changes nothing else.
                    writePlayerLog(String.format("MediaPlayer info => %d, %d", what, extra));
                    break;
            }

            return true;
        }
    };

    /* ===================================
     * Internal Player Management
     */

    private synchronized void createInternalPlayer(String url) {
        // Any previous player is released first. Listeners are set before prepareAsync so
        // onPrepared cannot be missed. If setDataSource or prepareAsync throws, the broken player
        // is released, the state goes back to STOPPED, the wake lock is let go and
        // MEDIA_UNPLAYABLE is posted.
        if (this.internalPlayer != null) {
            destroyInternalPlayer();
        }
        this.internalPlayer = new MediaPlayer();
        this.internalPlayer.setOnCompletionListener(mpCompletionListener);
        this.internalPlayer.setOnPreparedListener(mpPreparedListener);
        this.internalPlayer.setOnBufferingUpdateListener(mpBufferingListener);
        this.internalPlayer.setOnSeekCompleteListener(mpSeekCompleteListener);
        this.internalPlayer.setOnInfoListener(mpInfoListener);
        this.internalPlayer.setOnErrorListener(mpErrorListener);
        try {
            this.internalPlayer.setDataSource(url);
            this.internalPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.internalPlayer.prepareAsync();
        } catch (Exception e) {
            destroyInternalPlayer();
            updateCurrentState(State.STOPPED);
            releaseCpuLock();
            EventBus.getDefault().post(new PlayerErroredEvent(Error.MEDIA_UNPLAYABLE));
        }
    }

    private synchronized void destroyInternalPlayer() {
        if (this.internalPlayer != null) {
            // stop() is called only on a playing player. Clearing prepared and resumable stops
            // later position reads or focus gains from acting on the released player.
            if (this.internalPlayer.isPlaying()) {
                this.internalPlayer.stop();
            }
            this.internalPlayer.reset();
            this.internalPlayer.release();
            this.internalPlayer = null;
            this.prepared = false;
            this.resumable = false;
        }
    }

    /**
     * Reasons carried by PlayerErroredEvent: PLAYLIST_ENDED comes from next() and prev(),
     * MEDIA_UNPLAYABLE also from a failed create, and the rest from the error listener.
     */
    public enum Error {
        UNKNOWN,
        MEDIA_UNPLAYABLE,
        SERVER_UNREACHABLE,
        NETWORK_DROPED,
        PLAYLIST_ENDED
    }

    /**
     * LOADING lasts from building the player until its first seek completes. PLAYING follows
     * start, PAUSED follows pause(), and STOPPED follows stop() or a failed create.
     */
    public enum State {
        LOADING,
        PLAYING,
        PAUSED,
        STOPPED
    }

}
