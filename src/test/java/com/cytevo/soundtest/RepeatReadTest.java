/*
 * Checks the A-B repeat flow on a 20 s WAV: setting A and B while playing, looping between them,
 * pausing and resuming the loop, nudging each end, collecting the sentence for review, and
 * dragging the loop's start pointer on the progress bar. Positions read through
 * LocalPlaybackService are in microseconds, while the collected sentence stores milliseconds. The
 * last part plays the song again and checks that a marker left from the old loop no longer seeks.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cytevo.component.fileChooser.FileGroup;
import com.cytevo.component.fileChooser.SentenceItem;
import com.cytevo.component.fileChooser.FileListManager;
import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.newprogressbar.ImxProgressBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RepeatReadTest {

    /**
     * Gives the current playback position of the service's engine, in microseconds.
     */
    private static long now() {
        return LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
    }

    /** Drags on the progress bar from x to toX on the line y. */
    private static void drag(ImxProgressBarView bar, int x, int toX, int y) {
        // Drawing first makes the bar lay out its pointers for the current loop before the touch,
        // and Host.idle then lets any work posted by the release run.
        bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        Host.idle();
    }

    @Test
    public void loopAdjustCollectAndDragTheStartPointer() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 20000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        Host.waitUntil(() -> now() > 3000000);
        long at = now();
        player.repeatAButton.performClick();
        long a = LocalPlaybackService.currentPosition;
        // A is set about one second back from the press: more than 0.8 s and at most 1 s earlier.
        assertTrue("A one second back " + (at - a), at - a <= 1000000 && at - a > 800000);
        Host.waitUntil(() -> now() > 6000000);

        at = now();
        player.repeatReadButton.performClick();
        Host.idle();
        // Pressing repeat read sets B, switches playState to 201 and enables the loop adjust
        // buttons.
        assertEquals(201, LocalPlaybackService.playState);
        long b = LocalPlaybackService.endPosition;
        // B lands between 0.8 s and 1.2 s before the press.
        assertTrue("B 0.8 s before the press " + (at - b), at - b >= 800000 && at - b < 1200000);
        assertTrue(player.loopStartAddButton.isEnabled());
        // The 3.5 s wait is longer than the A-B span of about three seconds, so playback must have
        // looped back and stay between A and B, with 0.15 s of slack past B.
        Thread.sleep(3500);
        Host.idle();
        assertTrue("in the loop " + now(), now() >= a && now() <= b + 150000);

        // A second press sets playState to 1004 and a third returns it to 201, so the button
        // toggles the loop.
        player.repeatReadButton.performClick();
        Host.idle();
        assertEquals(1004, LocalPlaybackService.playState);
        player.repeatReadButton.performClick();
        Host.idle();
        assertEquals(201, LocalPlaybackService.playState);

        // Each start or end button moves its point by one second.
        player.loopStartAddButton.performClick();
        assertEquals(a + 1000000, LocalPlaybackService.currentPosition);
        player.loopStartMinusButton.performClick();
        assertEquals(a, LocalPlaybackService.currentPosition);
        player.loopEndAddButton.performClick();
        assertEquals(b + 1000000, LocalPlaybackService.endPosition);
        // With B at about A + 3 s, the add put the end at about A + 4 s; five one-second steps
        // would take it below A, but the end stops at A + 0.7 s.
        for (int i = 0; i < 5; i++) {
            player.loopEndMinusButton.performClick();
        }
        assertEquals(a + 700000, LocalPlaybackService.endPosition);
        // Two more adds move B off that limit, and b is read again so the later checks use the
        // actual value.
        player.loopEndAddButton.performClick();
        player.loopEndAddButton.performClick();
        b = LocalPlaybackService.endPosition;

        player.collectButton.performClick();
        Host.idle();
        assertEquals("The sentence is collected for review", ShadowToast.getTextOfLatestToast());
        // The collected song is the first one in the database, and its first sentence keeps the
        // loop in milliseconds, hence the division by 1000.
        FileGroup collected = FileListManager.getDatabase().loadAllSongs().get(0);
        SentenceItem sentence = collected.getSentences().get(0);
        assertEquals(a / 1000, sentence.getLoopStart());
        assertEquals(b / 1000, sentence.getLoopEnd());

        ImxProgressBarView bar = player.findViewById(R.id.progressBar);
        long seen = bar.getPlayedPosition();
        // Waiting until the bar shows the repeat state and has advanced at least once means it has
        // drawn the current loop's pointers.
        Host.waitUntil(() -> bar.getCurrentStatus() == ImxProgressBarView.PlayState.REPEATPLAYING && bar.getPlayedPosition() != seen);
        int width = bar.getWidth();
        // This touch line sits just below the end pointer's height; both drags and the scan below
        // use it.
        int pointerY = bar.getPaddingTop() + player.getResources().getDimensionPixelSize(R.dimen.endpointer_height) + 10;
        // On a 20 s song, A's x is a * width / 20000000, and a point two pixels to its left still
        // grabs the start pointer.
        int startX = (int) (a * width / 20000000) - 2;
        drag(bar, startX, width - 5, pointerY);
        // Dragged to the far right, the start stops 0.7 s before B, the same minimum gap the end
        // buttons keep.
        assertEquals(b - 700000, LocalPlaybackService.currentPosition);

        // played again from its start, the song has no loop pointers to drag
        int staleX = -1;
        // Probes each x with a press and a release until a FlaggedRangeMarker is grabbed,
        // recording where the old loop's marker sits.
        for (int x = 0; x < width && staleX < 0; x++) {
            long t = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, pointerY, 0));
            if (bar.getCurrentComponent() instanceof com.cytevo.newprogressbar.item.FlaggedRangeMarker) staleX = x;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, pointerY, 0));
        }
        assertTrue(staleX >= 0);
        player.nextButton.performClick();
        Host.idle();
        Host.waitUntil(() -> bar.getCurrentStatus() == ImxProgressBarView.PlayState.PLAYING);
        drag(bar, staleX, width - 5, pointerY);
        // Dragging at that old marker's position must not seek, so the position stays under 3 s of
        // the restarted song.
        assertTrue("no seek " + now(), now() < 3000000);
    }
}
