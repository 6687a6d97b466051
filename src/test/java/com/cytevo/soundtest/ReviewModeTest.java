/*
 * Checks review mode: sentences saved as ranges of two WAVs are checked in the chooser's review
 * tab, then played one at a time, each looped within its range, with pass, next and previous, and
 * the current sentence is restored after an app restart. The chooser is opened through scanButton
 * and driven with ReviewTabTest's expandAll and check helpers. Its result is handed back to
 * MainActivity with Host.returnResult. Ranges are given in microseconds.
 */
package com.cytevo.soundtest;

import static com.cytevo.component.fileChooser.ReviewTabTest.check;
import static com.cytevo.component.fileChooser.ReviewTabTest.expandAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.cytevo.component.fileChooser.FileChooserActivity;
import com.cytevo.component.fileChooser.FileListManager;
import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.component.fileChooser.ReviewTabFragmentAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewModeTest {

    private static String sentence() {
        // During review, the current track's path holds the sentence's name, such as a-1.
        return LocalPlaybackService.currentTrack.getPath();
    }

    private static long position() {
        return LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
    }

    @Test
    public void reviewPlaysCheckedSentencesLoopedPassStepAndRestore() throws Exception {
        String a = Host.writeWav("Music/a.wav", 6000).getAbsolutePath();
        String b = Host.writeWav("Music/b.wav", 6000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        player.scanButton.performClick();
        // Starting a review with no sentences collected must leave no current track.
        FileChooserActivity nothingCollected = Host.started(player, FileChooserActivity.class);
        ReviewTabFragmentAccess.list(nothingCollected);
        nothingCollected.findViewById(R.id.reviewBeginFromReviewBtn).performClick();
        Host.returnResult(player, nothingCollected, 1);
        assertEquals(null, LocalPlaybackService.currentTrack);

        // Saves three ranges, a from 1 s to 2 s and from 3 s to 4 s, and b from 0.5 s to 1.5 s,
        // which the review tab lists as a-1, a-2 and b-1.
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(a), 1000000L, 2000000L);
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(a), 3000000L, 4000000L);
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(b), 500000L, 1500000L);
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        ExpandableListView list = ReviewTabFragmentAccess.list(chooser);
        expandAll(list);
        for (String name : new String[]{"a-1", "a-2", "b-1"}) check(list, name);
        chooser.findViewById(R.id.reviewBeginFromReviewBtn).performClick();
        Host.returnResult(player, chooser, 1);

        assertEquals(PlayerSettings.MODE_SIMULATE, PlayerSettings.getCurrentMode());
        // In review mode the collect button becomes the pass button.
        assertEquals("Pass", player.collectButton.getText().toString());
        assertEquals("a-1", sentence());
        assertEquals(1002, LocalPlaybackService.playState);
        Thread.sleep(1500);
        Host.idle();
        // Playing for 1.5 s within a 1 s range fits only if playback looped back to 1 s; 0.15 s of
        // slack is allowed past the 2 s end.
        assertTrue("looped " + position(), position() >= 1000000 && position() <= 2150000);

        player.collectButton.performClick();
        Host.idle();
        // Passing writes the current sentence's record, so its getStartTime reads 1.
        assertEquals(1, FileListManager.getDatabase().getSentenceById(LocalPlaybackService.currentTrack.getFileId()).getStartTime().intValue());

        // Next and previous move through the checked sentences in order and across songs, from a-2
        // to b-1 and back.
        player.nextButton.performClick();
        Host.idle();
        assertEquals("a-2", sentence());
        player.nextButton.performClick();
        Host.idle();
        assertEquals("b-1", sentence());
        player.prevButton.performClick();
        Host.idle();
        assertEquals("a-2", sentence());
        // Waiting until a-2's range has started makes the saved position fall inside that range
        // before the restart.
        Host.waitUntil(() -> position() >= 3000000);

        MainActivity again = Host.restartApp();
        assertEquals(PlayerSettings.MODE_SIMULATE, PlayerSettings.getCurrentMode());
        assertEquals("a-2", sentence());
        again.playButton.performClick();
        Host.idle();
        // After the restart, play resumes within a-2, from 3 s up to its 4 s end, with the same
        // slack.
        Host.waitUntil(() -> position() >= 3000000);
        assertTrue(position() <= 4150000);
    }
}
