/*
 * Checks the playlist order of the player service across next and previous presses, songs that end
 * on their own, and the two loop modes the order button reaches. Four 5 s WAV files are written,
 * the player is started through Host, the songs are saved to the playlist in order and s1 is
 * played. Each press is followed by Host.idle, so the work it posts runs before playing() reads
 * the current title. Finally the player is restarted to confirm that the chosen mode and its
 * button image are kept.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.component.fileChooser.PlaylistManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayOrderTest {

    /**
     * Reads the title of the song the service is playing, which is the file name without its
     * extension, such as s2 for s2.wav.
     */
    private static String playing() {
        return LocalPlaybackService.currentLocalSong.getTitle();
    }

    /** Fast-forwards the 5 s song to its last moments. */
    private static void playToTheEnd(MainActivity player) {
        // Each tap jumps about one second forward, so three taps leave the song near its end, and
        // it then finishes by itself during the following wait.
        for (int i = 0; i < 3; i++) Host.tap(player.ffButton);
    }

    @Test
    public void nextAndPreviousFollowTheOrderKeptAcrossStarts() throws Exception {
        String[] paths = new String[4];
        for (int i = 1; i <= 4; i++) {
            paths[i - 1] = Host.writeWav("Music/s" + i + ".wav", 5000).getAbsolutePath();
        }
        MainActivity player = Host.startPlayer();
        for (String path : paths) {
            // Saving each song in turn fixes the play order s1 to s4 that next and previous walk
            // through.
            PlaylistManager.savePlaylist(MusicLibrary.findSongByPath(path));
        }
        Host.service.playLocalSong(MusicLibrary.findSongByPath(paths[0]), false);
        Host.idle();

        player.nextButton.performClick();
        Host.idle();
        assertEquals("s2", playing());
        player.prevButton.performClick();
        Host.idle();
        assertEquals("s1", playing());
        // A second previous press at the first song keeps s1 rather than wrapping round to s4.
        player.prevButton.performClick();
        Host.idle();
        assertEquals("s1", playing());
        // From s1, next walks through s2, s3 and s4 and then wraps to s1.
        for (String expected : new String[]{"s2", "s3", "s4", "s1"}) {
            player.nextButton.performClick();
            Host.idle();
            assertEquals(expected, playing());
        }
        // more ends in a row than the service's six engine threads
        for (String expected : new String[]{"s2", "s3", "s4", "s1", "s2", "s3", "s4", "s1", "s2"}) {
            playToTheEnd(player);
            // Each end must both advance to the expected title and bring playState back to 1002
            // before the next song is fast-forwarded.
            Host.waitUntil(() -> expected.equals(playing()) && LocalPlaybackService.playState == 1002);
        }
        // A position that still grows after the ninth end shows that the last engine is really
        // playing.
        long from = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        Host.waitUntil(() -> LocalPlaybackService.getCurrentPlayer().getCurrentPosition() > from);

        player.orderButton.performClick();
        // In loop mode 1, next still advances from s2 to s3, but the end of s3 starts s3 again.
        assertEquals(1, PlayerButtonsUi.getLoopMode());
        player.nextButton.performClick();
        Host.idle();
        assertEquals("s3", playing());
        // Keeping the old engine lets the wait tell a replay, which gets a new engine, apart from
        // the old one still running.
        PlaybackEngine ended = LocalPlaybackService.getCurrentPlayer();
        playToTheEnd(player);
        Host.waitUntil(() -> LocalPlaybackService.getCurrentPlayer() != ended && LocalPlaybackService.playState == 1002);
        assertEquals("s3", playing());

        player.orderButton.performClick();
        assertEquals(2, PlayerButtonsUi.getLoopMode());
        // In loop mode 2, four presses over four songs must give four different titles, so no song
        // repeats within a round.
        Set<String> drawn = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            player.nextButton.performClick();
            Host.idle();
            drawn.add(playing());
        }
        assertEquals(4, drawn.size());

        MainActivity again = Host.restartPlayer();
        assertEquals(2, PlayerButtonsUi.getLoopMode());
        // The drawables are compared by constant state because each getDrawable call returns a new
        // object for the same resource.
        assertEquals(again.getResources().getDrawable(R.drawable.list_random_btn_xml).getConstantState(),
                again.orderButton.getBackground().getConstantState());
    }
}
