/*
 * Checks that a full app restart brings back the last song, its position, the speed and the loop
 * mode. A 30 s WAV plays, speed and order are each pressed once, and playback passes 2 s before
 * Host.restartApp runs.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cytevo.component.fileChooser.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreAtStartTest {

    @Test
    public void lastSongPositionSpeedAndOrderComeBack() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 30000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        // One press moves the speed to 0.8x and the order to loop mode 1, the first step of each
        // cycle.
        player.speedButton.performClick();
        player.orderButton.performClick();
        Host.idle();
        Host.waitUntil(() -> LocalPlaybackService.getCurrentPlayer().getCurrentPosition() > 2000000);

        MainActivity again = Host.restartApp();
        // The title shows the file name without its extension.
        assertEquals("lesson", ((TextView) again.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("0.8x", again.speedButton.getText().toString());
        assertEquals(1, PlayerButtonsUi.getLoopMode());
        again.playButton.performClick();
        Host.idle();
        assertEquals(1002, LocalPlaybackService.playState);
        long position = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        // Play resumes from the saved point, past 2 s and before 4 s, rather than from the start.
        assertTrue("resumed at " + position, position >= 2000000 && position < 4000000);
    }
}
