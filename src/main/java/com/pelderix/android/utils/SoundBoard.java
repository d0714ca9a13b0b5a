/*
 * Plays short effects through a SoundPool and a single background track through a MediaPlayer.
 * Effects are loaded per resource the first time they are played and cached. A load still in
 * progress holds the volume to play at once it completes. stop halts the latest effect and the
 * background track.
 */
package com.pelderix.android.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.apache.commons.io.IOUtils;

public class SoundBoard {
	protected final Context context;
	/**
	 * maxStreams caps how many effects sound at once.
	 */
	protected final SoundPool soundPool;
	protected final MediaPlayer backgroundPlayer;
	/**
	 * Stream of the most recent effect; stop halts only this one.
	 */
	private int currentSound;
	/**
	 * The sample of each resource, loaded once, and the volume each sample still loading is to play
	 * at once loaded.
	 */
	private final SparseIntArray samples = new SparseIntArray();
	private final SparseArray<Float> loading = new SparseArray<Float>();

	public SoundBoard(Application app) {
	    // Music stream, with two effects at once.
	    this(app.getApplicationContext(), AudioManager.STREAM_MUSIC, 2);
	}

	public SoundBoard(Context context, int audioStream, int maxStreams) {
		this.context = context;
		this.soundPool = new SoundPool(maxStreams, audioStream, 0);
		this.backgroundPlayer = new MediaPlayer();
	}

	public final void play(int resource) {
		play(resource, 1f);
	}

	/**
	 * The first call loads the resource and plays it once loading finishes; later calls play the
	 * loaded sample. Status 0 means the load succeeded; a failed load is tried again next call.
	 */
	public final void play(final int resource, final float volume) {
		// The listener is installed again on every call; each copy runs the same logic against the
		// shared maps.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				Float loadedVolume = loading.get(sampleId);
				loading.remove(sampleId);
				if (loadedVolume != null && status == 0) {
					currentSound = soundPool.play(sampleId, loadedVolume, loadedVolume, 1, 0, 1f);
				} else if (loadedVolume != null) {
					// Finds the resource by its sample id and drops it, so the next play loads it
					// again.
					samples.removeAt(samples.indexOfValue(sampleId));
				}
			}
		});
		// SparseIntArray returns 0 for a missing key, which is read here as not yet loaded.
		int sampleId = samples.get(resource);
		if (sampleId == 0) {
			sampleId = soundPool.load(context, resource, 1);
			samples.put(resource, sampleId);
			loading.put(sampleId, volume);
		} else if (loading.indexOfKey(sampleId) >= 0) {
			loading.put(sampleId, volume);
		} else {
			currentSound = soundPool.play(sampleId, volume, volume, 1, 0, 1f);
		}
	}

	public final void setBackgroundVolume(float volume) {
		if (backgroundPlayer != null)
			backgroundPlayer.setVolume(volume, volume);
	}

	public final boolean isBackgroundPlaying() {
		return backgroundPlayer != null ? backgroundPlayer.isPlaying() : false;
	}

	public final boolean playBackground(int resource) {
		return playBackground(resource, AudioManager.STREAM_MUSIC, 0.8f, true);
	}

	public final boolean playBackground(int resource, float volume, boolean looping) {
		return playBackground(resource, AudioManager.STREAM_MUSIC, volume, looping);
	}

	public final boolean playBackground(int resource, int audioStream, float volume, boolean looping) {
		boolean status = false;
		// Stops and resets the player before it is given new data.
		stopBackground();
		AssetFileDescriptor afd = context.getResources().openRawResourceFd(resource);
		try {
			backgroundPlayer.reset();
			backgroundPlayer.setAudioStreamType(audioStream);
			// The offset and declared length limit reading to this resource's bytes inside the
			// descriptor's file.
			backgroundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			backgroundPlayer.setLooping(looping);
			backgroundPlayer.setVolume(volume, volume);
			// prepare blocks until the track is ready, so start can follow at once.
			backgroundPlayer.prepare();
			backgroundPlayer.start();
			// Any exception leaves the status false; the descriptor is closed either way.
			status = true;
		} catch (Exception e) {
			// failed playing sounds
		} finally {
			IOUtils.closeQuietly(afd);
		}
		return status;
	}

	public final void stopBackground() {
		if (backgroundPlayer != null) {
			if (backgroundPlayer.isPlaying()) {
				backgroundPlayer.stop();
			}
			// Reset returns the player to idle so a new data source can be set.
			backgroundPlayer.reset();
		}
	}
	
	public final void stop() {
	    // Only the most recent effect is stopped; earlier effects still playing carry on.
	    soundPool.stop(currentSound);
	    stopBackground();
	}
}
