package com.pelderix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.MediaPlayer;

import com.pelderix.android.utils.SoundBoard;
import com.pelderix.joyride.App;
import com.pelderix.joyride.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

public class SoundBoardTest extends AppTestCase {
    /** The device's own fallback ring, a raw sound resource every phone has. */
    private final int ring = Resources.getSystem().getIdentifier("fallbackring", "raw", "android");
    private MediaPlayer background;
    private boolean playable = true;

    @Test
    public void playsAnEffectAndALoopingBackground() throws Exception {
        Board board = new Board();
        board.play(ring);
        board.pool().notifyResourceLoaded(ring, true);
        assertTrue(board.pool().wasResourcePlayed(ring));

        assertTrue(board.playBackground(ring));
        assertTrue(background.isPlaying());
        assertTrue(background.isLooping());
        assertEquals(0.8f, shadowOf(background).getLeftVolume(), 0);
    }

    /** Two effects asked for before either loads both play; a loaded one plays again without loading. */
    @Test
    public void effectsAskedForWhileLoadingAllPlay() throws Exception {
        // a second raw resource of the device (the pool here only notes which it is given)
        int other = Resources.getSystem().getIdentifier("loaderror", "raw", "android");
        Board board = new Board();
        board.play(ring);
        board.play(other);
        board.pool().notifyResourceLoaded(ring, true);
        board.pool().notifyResourceLoaded(other, true);
        assertTrue(board.pool().wasResourcePlayed(ring));
        assertTrue(board.pool().wasResourcePlayed(other));

        board.play(ring);
        assertEquals(2, board.pool().getResourcePlaybacks(ring).size());
    }

    /** A failed load plays nothing (nor does a later one); a sound the device can't play leaves silence. */
    @Test
    public void failuresLeaveNothingPlaying() throws Exception {
        Board board = new Board();
        board.play(ring);
        board.pool().notifyResourceLoaded(ring, false);
        board.pool().notifyResourceLoaded(ring, true);
        assertFalse(board.pool().wasResourcePlayed(ring));

        assertTrue(board.playBackground(ring));
        playable = false;
        assertFalse(board.playBackground(ring));
        assertFalse(background.isPlaying());
    }

    @Before
    public void deviceMedia() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> background = player);
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable ? new ShadowMediaPlayer.MediaInfo(3000, 0) : null);
    }

    /** The app's SoundBoard, showing the device's sound pool. */
    private static class Board extends SoundBoard {
        Board() {
            super(App.getInstance());
        }

        ShadowSoundPool pool() {
            return shadowOf(soundPool);
        }
    }
}
