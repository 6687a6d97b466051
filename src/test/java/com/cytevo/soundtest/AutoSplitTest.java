/*
 * Turns on the automatic sentence split while a song with timed lyrics is playing, and checks that
 * playback moves to a SegmentPlayer that loops one lyric line at a time. Next and previous step
 * one line each way, the choice is saved as a setting, and the next song also starts split. LINES
 * holds the first song's line bounds, and assertLine and currentLine compare them with the
 * service's static currentPosition and endPosition.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.cytevo.component.config.ConfigActivity;
import com.cytevo.component.fileChooser.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AutoSplitTest {

    /**
     * Positions are in microseconds: the lyric time [00:01.00] shows up here as 1000000.
     */
    private static long position() {
        return LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
    }

    /** Line starts of the lyrics below; the last line ends 500 ms before the song does. */
    private static final long[] LINES = {1000000, 2500000, 4000000, 6000000, 9500000};

    private static void assertLine(int line) {
        assertEquals(LINES[line], LocalPlaybackService.currentPosition);
        assertEquals(LINES[line + 1], LocalPlaybackService.endPosition);
    }

    /**
     * Searches only the first four entries, because the last entry is an end bound and not a line
     * start, so the returned line always has a following bound.
     */
    private static int currentLine() {
        for (int i = 0; i < LINES.length - 1; i++) {
            if (LINES[i] == LocalPlaybackService.currentPosition) return i;
        }
        throw new AssertionError("not on a line: " + LocalPlaybackService.currentPosition);
    }

    @Test
    public void songPlaysLineByLineLoopingEach() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 10000).getAbsolutePath();
        Files.write(Host.storage("Music/lesson.lrc").toPath(),
                "[00:01.00]one\n[00:02.50]two\n[00:04.00]three\n[00:06.00]four\n".getBytes(StandardCharsets.UTF_8));
        String other = Host.writeWav("Music/other.wav", 6000).getAbsolutePath();
        Files.write(Host.storage("Music/other.lrc").toPath(),
                "[00:00.80]uno\n[00:02.00]dos\n[00:03.00]tres\n".getBytes(StandardCharsets.UTF_8));
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        Host.waitUntil(() -> position() > 2700000);

        Host.menu(player, "Settings");
        ConfigActivity config = Host.started(player, ConfigActivity.class);
        ((SwitchCompat) config.findViewById(R.id.autoSplitSentenceSwitch)).setChecked(true);
        Host.idle();
        assertTrue(LocalPlaybackService.getCurrentPlayer() instanceof SegmentPlayer);
        int line = currentLine();
        assertTrue("from the line being played", line == 1 || line == 2);
        Thread.sleep(2500);
        Host.idle();
        assertTrue("looping the line " + position(), position() >= LINES[line] && position() <= LINES[line + 1] + 150000);

        player.nextButton.performClick();
        Host.idle();
        assertLine(line + 1);
        player.prevButton.performClick();
        // Two previous taps undo the next and then step one more line back, from line+1 to line to
        // line-1. This works because line is at least 1.
        player.prevButton.performClick();
        Host.idle();
        assertLine(line - 1);
        assertEquals(1, PlayerSettings.getIntegerSetting("autoSplitSentence").intValue());

        Host.service.playLocalSong(MusicLibrary.findSongByPath(other), false);
        Host.idle();
        PlaybackEngine segment = LocalPlaybackService.getCurrentPlayer();
        assertTrue(segment instanceof SegmentPlayer);
        Host.waitUntil(() -> segment.getSoundTouchPlayer() != null && segment.getSoundTouchPlayer().isPlaying());
        assertEquals(0, LocalPlaybackService.currentPosition);
        // The second song's first lyric is at 0.8 s, so its first segment covers the lead-in from
        // 0 to 800000 µs.
        assertEquals(800000, LocalPlaybackService.endPosition);
    }
}
