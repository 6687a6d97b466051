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

    private static long position() {
        return LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
    }

    private static void assertLine(long start, long end) {
        assertEquals(start, LocalPlaybackService.currentPosition);
        assertEquals(end, LocalPlaybackService.endPosition);
    }

    @Test
    public void songPlaysLineByLineLoopingEach() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 10000).getAbsolutePath();
        Files.write(Host.storage("Music/lesson.lrc").toPath(),
                "[00:01.00]one\n[00:02.50]two\n[00:04.00]three\n[00:06.00]four\n".getBytes(StandardCharsets.UTF_8));
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        Host.waitUntil(() -> position() > 2700000);

        Host.menu(player, "Settings");
        ConfigActivity config = Host.started(player, ConfigActivity.class);
        ((SwitchCompat) config.findViewById(R.id.autoSplitSentenceSwitch)).setChecked(true);
        Host.idle();
        assertTrue(LocalPlaybackService.getCurrentPlayer() instanceof SegmentPlayer);
        assertLine(2500000, 4000000);
        Thread.sleep(2000);
        Host.idle();
        assertTrue("looping the line " + position(), position() >= 2500000 && position() <= 4150000);

        player.nextButton.performClick();
        Host.idle();
        assertLine(4000000, 6000000);
        player.prevButton.performClick();
        player.prevButton.performClick();
        Host.idle();
        assertLine(1000000, 2500000);
        assertEquals(1, PlayerSettings.getIntegerSetting("autoSplitSentence").intValue());
    }
}
