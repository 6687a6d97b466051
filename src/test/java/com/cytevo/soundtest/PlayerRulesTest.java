package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cytevo.component.fileChooser.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {

    @Test
    public void speedStepsWrapToNormalAndSeeksClampToTheSong() throws Exception {
        String song = Host.writeWav("Music/short.wav", 4000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        PlaybackEngine engine = LocalPlaybackService.getCurrentPlayer();

        Host.service.handleCommand(401, 15);
        Host.service.handleCommand(400);
        Host.idle();
        assertEquals("1.0x", player.speedButton.getText().toString());
        Host.service.handleCommand(401, 0);
        Host.service.handleCommand(402);
        Host.idle();
        assertEquals("1.0x", player.speedButton.getText().toString());
        Host.service.handleCommand(400);
        Host.idle();
        assertEquals("1.1x", player.speedButton.getText().toString());

        engine.seekTo(3500000);
        Host.service.handleCommand(26);
        long end = engine.getCurrentPosition();
        assertTrue("ff at the end " + end, end >= 2600000 && end < 2800000);
        engine.seekTo(300000);
        Host.service.handleCommand(27);
        assertTrue(engine.getCurrentPosition() < 100000);
    }
}
