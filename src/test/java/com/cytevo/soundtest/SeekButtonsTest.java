/*
 * Checks the fast-forward and rewind buttons on a 30 s WAV: a tap jumps one step, and holding
 * fast-forward repeats the jump until release. Positions are in microseconds, and the bounds allow
 * for playback that keeps running while each action is handled.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cytevo.component.fileChooser.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekButtonsTest {

    private static long position() {
        return LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
    }

    /**
     * Sends one touch at (1, 1), inside the button, so that DOWN and UP can be timed apart like a
     * real hold.
     */
    private static void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void tapSeeksOneStepAndHoldRepeatsUntilReleased() throws Exception {
        String song = Host.writeWav("Music/long.wav", 30000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        Host.waitUntil(() -> position() > 3000000);

        long before = position();
        Host.tap(player.ffButton);
        long moved = position() - before;
        // Playback keeps moving forward during the tap, so a 1 s jump ahead reads as 1 s to 1.4 s,
        // and the same step back reads as 0.6 s to 1 s.
        assertTrue("ff " + moved, moved >= 1000000 && moved < 1400000);

        before = position();
        Host.tap(player.rewindButton);
        moved = before - position();
        assertTrue("rw " + moved, moved > 600000 && moved <= 1000000);

        before = position();
        long start = System.nanoTime();
        touch(player.ffButton, MotionEvent.ACTION_DOWN);
        Thread.sleep(1300);
        touch(player.ffButton, MotionEvent.ACTION_UP);
        long held = (System.nanoTime() - start) / 1000;
        moved = position() - before;
        // A 1.3 s hold adds its own play time, held, plus repeated jumps worth 2 s to 6 s, and
        // skipForward is still set afterwards.
        assertTrue("held " + moved, moved >= held + 2000000 && moved < held + 6000000);
        assertTrue(MainActivity.skipForward);
    }
}
