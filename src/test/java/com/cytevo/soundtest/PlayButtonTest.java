/*
 * Plays a 1.5 s song and drives the play button through playing, paused, resumed, stopped at the
 * end and played again. Each state is read both from the static playState and from the class of
 * the action object tagged on the button. The song is removed from the playlist before it ends, so
 * playback stops at the end and does not move to the next song. One more tap must then start it
 * again.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.cytevo.action.PausedNormalAction;
import com.cytevo.action.PlayingNormalAction;
import com.cytevo.action.StoppedNormalAction;
import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.component.fileChooser.PlayerDbHelper;
import com.cytevo.component.fileChooser.PlaylistManager;
import com.cytevo.newprogressbar.ImxProgressBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayButtonTest {

    /**
     * The button's tag under play_mode_normal holds the action object that handles the next tap,
     * so its class shows the state that the button reflects.
     */
    private static Class<?> action(MainActivity player) {
        return player.playButton.getTag(R.id.play_mode_normal).getClass();
    }

    @Test
    public void playPauseResumeAndPlayAgainAfterTheEnd() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 1500).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        assertEquals(1002, LocalPlaybackService.playState);
        assertEquals(PlayingNormalAction.class, action(player));
        assertEquals("lesson", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
        ImxProgressBarView bar = player.findViewById(R.id.progressBar);
        // Positions are in microseconds, so this waits until 0.2 s has been played.
        Host.waitUntil(() -> bar.getPlayedPosition() > 200000);

        player.playButton.performClick();
        Host.idle();
        assertEquals(1001, LocalPlaybackService.playState);
        assertEquals(PausedNormalAction.class, action(player));
        long pausedAt = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        Thread.sleep(300);
        // After 300 ms of real time the position has not moved, so pausing stopped the engine and
        // not just the displayed state.
        assertEquals(pausedAt, LocalPlaybackService.getCurrentPlayer().getCurrentPosition());

        player.playButton.performClick();
        Host.idle();
        assertEquals(1002, LocalPlaybackService.playState);
        assertEquals(PlayingNormalAction.class, action(player));
        assertTrue(LocalPlaybackService.getCurrentPlayer().isPlaying());

        // Taken off the playlist, the song has nothing to follow it and stops at its end.
        PlayerDbHelper playlist = PlaylistManager.getDatabase();
        playlist.removePlaylistItems(playlist.loadPlaylist());
        // The 1.5 s song ends during the wait. With the playlist empty there is no following song,
        // so the button moves to the stopped action.
        Host.waitUntil(() -> action(player) == StoppedNormalAction.class);
        assertFalse(LocalPlaybackService.getCurrentPlayer().isPlaying());
        assertEquals(0, LocalPlaybackService.playState);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, LocalPlaybackService.playbackState);
        player.playButton.performClick();
        Host.idle();
        assertEquals(PlayingNormalAction.class, action(player));
        assertTrue(LocalPlaybackService.getCurrentPlayer().isPlaying());
    }
}
