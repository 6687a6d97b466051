/*
 * Checks that the progress bar view follows the playing position and that dragging its dot seeks
 * the player. A 20 s WAV is played and the bar is drawn once. The dot is then found by probing
 * touches near the start, dragged to the middle and released. Both the player and, later, the bar
 * must sit near the 10 s mark.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.newprogressbar.ImxProgressBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {

    /**
     * Draws into an offscreen bitmap sized to the bar, so the bar has drawn its parts before any
     * touch is tested against them.
     */
    private static void draw(ImxProgressBarView bar) {
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void barFollowsPlaybackAndDraggingTheDotSeeks() throws Exception {
        String song = Host.writeWav("Music/long.wav", 20000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        ImxProgressBarView bar = player.findViewById(R.id.progressBar);
        // Waiting past 0.3 s (positions are in microseconds) puts the dot a little to the right of
        // the start before it is probed.
        Host.waitUntil(() -> bar.getPlayedPosition() > 300000);
        draw(bar);

        long now = SystemClock.uptimeMillis();
        int y = bar.getPaddingTop() + player.getResources().getDimensionPixelSize(R.dimen.endpointer_height);
        // Each step releases any earlier touch and presses at the next x; the loop stops with a
        // press held on the dot and scans at most the first quarter of the width.
        for (int x = 0; x < bar.getWidth() / 4 && bar.getCurrentComponent() == null; x++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        }
        assertTrue("the dot is near the start", bar.getCurrentComponent() != null);
        // Half the width of a 20 s song is about 10 s, so the seek must land between 9 s and 11.5
        // s.
        int middle = bar.getWidth() / 2;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, middle, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, middle, y, 0));
        Host.idle();
        long position = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        assertTrue("dragged to " + position, position > 9000000 && position < 11500000);
        // The bar's own played position must then follow the seek.
        Host.waitUntil(() -> bar.getPlayedPosition() > 9000000);
    }
}
