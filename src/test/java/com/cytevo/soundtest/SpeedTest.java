/*
 * Checks speed selection on a 30 s WAV. The speed button steps through its enabled speeds back to
 * 1.0x, and the speed wheel can pick any speed by dragging. The chosen speed must both change the
 * playback rate and be saved as idxOfSpeed.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.cytevo.component.fileChooser.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest {

    @Test
    public void buttonCyclesEnabledSpeedsAndWheelPicksAny() throws Exception {
        String song = Host.writeWav("Music/long.wav", 30000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();

        StringBuilder labels = new StringBuilder();
        // Five presses run through the whole enabled cycle and end where it began, at 1.0x.
        for (int i = 0; i < 5; i++) {
            player.speedButton.performClick();
            Host.idle();
            labels.append(player.speedButton.getText()).append(' ');
        }
        assertEquals("0.8x 0.5x 1.4x 1.6x 1.0x ", labels.toString());

        // Measuring with unspecified specs gives the wheel's rows a height, which serves as the
        // drag step.
        player.speedWheel.measure(0, 0);
        int step = player.speedWheel.getChildAt(0).getMeasuredHeight();
        long now = SystemClock.uptimeMillis();
        player.speedWheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        // Dragging up by ten rows moves from the 1.0x row to index 15, shown as 2.0x.
        player.speedWheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 500 - 10 * step, 0));
        player.speedWheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 500 - 10 * step, 0));
        Host.idle();
        assertEquals("2.0x", player.speedButton.getText().toString());
        assertEquals(15, player.speedWheel.getCurrentItem());

        long before = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        long start = System.nanoTime();
        Thread.sleep(1000);
        // The position gained in microseconds over the elapsed microseconds is the playback rate,
        // which at 2.0x should be near 2.
        double rate = (LocalPlaybackService.getCurrentPlayer().getCurrentPosition() - before) / ((System.nanoTime() - start) / 1000.0);
        assertTrue("rate " + rate, rate > 1.7 && rate < 2.2);
        assertEquals(15, PlayerSettings.getIntegerSetting("idxOfSpeed").intValue());
    }
}
