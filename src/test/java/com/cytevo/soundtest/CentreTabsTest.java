/*
 * Switches the player's centre between the disc cover, the waveform visualizer and the lyrics
 * list. A song without a .lrc file next to it leaves the lyrics button disabled. A song with one
 * enables the button and fills the list with at least its three timed lines. The visualizer
 * replaces the centre frame by making it GONE. Going back to the disc cover makes the frame
 * visible again and must end the lyrics fragment's executor threads.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.dalnovex.visualizer.VisualizerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CentreTabsTest {

    @Test
    public void coverWaveAndLyricsTabs() throws Exception {
        String plain = Host.writeWav("Music/plain.wav", 5000).getAbsolutePath();
        String sung = Host.writeWav("Music/sung.wav", 5000).getAbsolutePath();
        Files.write(Host.storage("Music/sung.lrc").toPath(),
                "[ti:Sung]\n[00:00.50]first line\n[00:02.00]second line\n[00:03.50]third line\n".getBytes(StandardCharsets.UTF_8));
        MainActivity player = Host.startPlayer();
        assertTrue(Host.centre(player) instanceof DiscCoverFragment);

        Host.service.playLocalSong(MusicLibrary.findSongByPath(plain), false);
        Host.idle();
        // plain.wav has no .lrc file beside it, so there are no lyrics to show.
        assertFalse(player.toWordsButton.isEnabled());

        player.toShapeButton.performClick();
        // VisualizerView.running is a static flag, so the wait also returns if an earlier
        // visualizer left it set.
        Host.waitUntil(() -> VisualizerView.running);
        assertEquals(View.VISIBLE, player.findViewById(R.id.visualizerView).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.centerFrame).getVisibility());

        Host.service.playLocalSong(MusicLibrary.findSongByPath(sung), false);
        Host.idle();
        // The visualizer is waited for again after the song change, before the lyrics button is
        // read.
        Host.waitUntil(() -> VisualizerView.running);
        assertTrue(player.toWordsButton.isEnabled());
        player.toWordsButton.performClick();
        Host.idle();
        assertTrue(Host.centre(player) instanceof WordsFragment);
        RecyclerView words = player.findViewById(R.id.wordsListView);
        assertTrue(words.getAdapter().getItemCount() >= 3);
        // The executor is kept now, because it can't be reached through the player once its
        // fragment is gone.
        java.util.concurrent.ThreadPoolExecutor tracker = ((WordsFragment) Host.centre(player)).executor;

        player.toDiscButton.performClick();
        Host.idle();
        assertTrue(Host.centre(player) instanceof DiscCoverFragment);
        assertEquals(View.VISIBLE, player.findViewById(R.id.centerFrame).getVisibility());
        // the lyrics tracker's threads end with its tab
        Host.waitUntil(tracker::isTerminated);
    }
}
