/*
 * Checks two player rules: speed stepping and seek clamping through the service's numeric
 * commands, and the no-repeat drawing that PlaybackQueue uses for its sequence and random
 * histories. The first test plays a 4 s WAV and reads speedButton's label after each command. The
 * second calls the queue's history methods by reflection.
 */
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

        // Starting at speed index 15, which SpeedTest shows as 2.0x, command 400 gives 1.0x
        // instead of going past the top.
        Host.service.handleCommand(401, 15);
        Host.service.handleCommand(400);
        Host.idle();
        assertEquals("1.0x", player.speedButton.getText().toString());
        // In the same way, command 402 from index 0 lands on 1.0x, and a following 400 moves one
        // step up to 1.1x.
        Host.service.handleCommand(401, 0);
        Host.service.handleCommand(402);
        Host.idle();
        assertEquals("1.0x", player.speedButton.getText().toString());
        Host.service.handleCommand(400);
        Host.idle();
        assertEquals("1.1x", player.speedButton.getText().toString());

        // Positions are in microseconds: 3500000 is 3.5 s into the 4 s song, and command 26 from
        // there must leave the position between 2.6 s and 2.8 s, inside the song.
        engine.seekTo(3500000);
        Host.service.handleCommand(26);
        long end = engine.getCurrentPosition();
        assertTrue("ff at the end " + end, end >= 2600000 && end < 2800000);
        // From 0.3 s, command 27 must end below 0.1 s, at the start rather than before it.
        engine.seekTo(300000);
        Host.service.handleCommand(27);
        assertTrue(engine.getCurrentPosition() < 100000);
    }

    @Test
    public void aRandomReplayRoundTakesEachIdOnceAlsoAbove127() throws Exception {
        for (String rule : new String[]{"updateSequenceHistory", "updateRandomHistory"}) {
            PlaybackQueue queue = new PlaybackQueue();
            // Each method has its own history queue, and both get ids 200 to 202, which lie
            // outside the range Integer.valueOf caches, so a match must go by value and not by
            // object identity.
            java.util.Queue<Integer> history = rule.equals("updateSequenceHistory") ? queue.playHistory : queue.randomPlayHistory;
            for (int id = 200; id <= 202; id++) history.add(id);
            java.lang.reflect.Method draw = PlaybackQueue.class.getDeclaredMethod(rule, Integer.class);
            draw.setAccessible(true);
            // The first draw of 201 returns it, a second draw of 201 in the same round returns -1,
            // and 200, not yet drawn, is still returned.
            assertEquals(201, draw.invoke(queue, 201));
            assertEquals(rule, -1, draw.invoke(queue, 201));
            assertEquals(200, draw.invoke(queue, 200));
        }
    }
}
