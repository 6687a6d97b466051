/*
 * Records a spoken take while a sentence loops, then compares it with that loop. The repeat-read
 * button sets up the loop, and the follow-read button starts and stops recording. The WAV the
 * recorder writes is checked byte by byte against the tone that Host.microphone produces. A second
 * take is recorded after the same loop is restored. Compare mode is then checked: it plays the
 * original loop and then the take on one engine, round after round, and tapping compare again
 * releases that engine and returns to the disc cover.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.soundtest.customview.OriginalPlayWaveShapeView;
import com.cytevo.soundtest.customview.SimulatePlayWaveShapeView;
import com.cytevo.soundtest.util.AudioRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FollowReadTest {

    @Test
    public void recordATakeThenCompareItWithTheLoop() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 10000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        // Positions are in microseconds, so the loop is taken around 2.5 s into the 10 s song.
        Host.waitUntil(() -> LocalPlaybackService.getCurrentPlayer().getCurrentPosition() > 2500000);
        player.repeatReadButton.performClick();
        Host.idle();
        assertEquals(201, LocalPlaybackService.playState);
        long sentenceStart = LocalPlaybackService.currentPosition;
        long sentenceEnd = LocalPlaybackService.endPosition;

        player.followReadButton.performClick();
        Host.idle();
        assertEquals(20, LocalPlaybackService.playState);
        assertTrue(Host.centre(player) instanceof RecordWaveFragment);
        assertTrue(player.compareButton.isEnabled());
        // The timer text ends in 00:01 only after a second of recording. The 600 ms sleep below
        // then lets more microphone data arrive before the stop.
        Host.waitUntil(() -> ((TextView) player.findViewById(R.id.waveShapeText_timer)).getText().toString().endsWith("00:01"));

        Thread.sleep(600);
        player.followReadButton.performClick();
        Host.idle();
        assertTrue(AudioRecorder.isReady());
        File take = new File(AudioRecorder.sourcePath);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(take.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // These offsets follow the standard 44-byte WAV header: 22 is channels, 24 is sample rate,
        // 28 is byte rate, 32 is block align, 34 is bits per sample, 40 is data size, and 4 is the
        // RIFF size (file length minus 8).
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(88200, wav.getInt(28));
        assertEquals(2, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals(take.length() - 44, wav.getInt(40));
        // Every byte the microphone handed over ended up in the file, so no read was dropped or
        // counted twice.
        assertEquals(Host.microphoneBytes, wav.getInt(40));
        assertEquals(take.length() - 8, wav.getInt(4));
        // 88200 bytes is one second of 16-bit mono at 44.1 kHz, so the take is longer than a
        // second.
        assertTrue(wav.getInt(40) > 88200);
        // The first samples equal the microphone's tone from frame 0, so the take begins with the
        // very first microphone read.
        for (int i = 0; i < 100; i++) {
            assertEquals((short) (3000 * Math.sin(i * 2 * Math.PI * 300 / 44100)), wav.getShort(44 + 2 * i));
        }

        player.repeatReadButton.performClick();
        Host.idle();
        assertEquals(201, LocalPlaybackService.playState);
        PlaybackEngine loop = LocalPlaybackService.getCurrentPlayer();
        Host.waitUntil(() -> loop.getSoundTouchPlayer() != null && loop.getSoundTouchPlayer().isPlaying());
        // The second repeat read restores exactly the loop bounds saved before the first take.
        assertEquals(sentenceStart, loop.getLoopStart());
        assertEquals(sentenceEnd, loop.getLoopEnd());
        Thread.sleep(600);
        player.followReadButton.performClick();
        Host.idle();
        assertEquals(20, LocalPlaybackService.playState);
        Thread.sleep(1200);
        player.followReadButton.performClick();
        Host.idle();

        player.compareButton.performClick();
        Host.idle();
        assertTrue(Host.centre(player) instanceof CompareWaveShapeFragment);
        Host.waitUntil(() -> LocalPlaybackService.playState == 19 && SimulatePlayWaveShapeView.simulateActive);
        assertTrue(OriginalPlayWaveShapeView.originalActive);
        PlaybackEngine compare = LocalPlaybackService.getCurrentPlayer();
        Host.waitUntil(() -> compare.getSoundTouchPlayer() != null && compare.getSoundTouchPlayer().isPlaying());
        long loopStart = LocalPlaybackService.currentPosition;
        long loopEnd = LocalPlaybackService.endPosition;
        // In compare mode the original plays first and the engine stops at the end of its loop.
        // The position at that stop must lie inside the loop's bounds.
        Host.waitUntil(() -> !compare.getSoundTouchPlayer().isPlaying());
        long stoppedAt = compare.getSoundTouchPlayer().getPosition();
        assertTrue("original stopped in its loop at " + stoppedAt, stoppedAt >= loopStart && stoppedAt <= loopEnd);
        Host.waitUntil(() -> compare.getSoundTouchPlayer().isPlaying());
        // the take's engine plays again in the next round
        Host.waitUntil(() -> !compare.getSoundTouchPlayer().isPlaying());
        // A third start means playback came back round to the original, so the comparison keeps
        // repeating.
        Host.waitUntil(() -> compare.getSoundTouchPlayer().isPlaying());

        player.compareButton.performClick();
        Host.idle();
        // Leaving compare mode releases the engine's player, so getSoundTouchPlayer() returns
        // null.
        assertNull(compare.getSoundTouchPlayer());
        assertTrue(Host.centre(player) instanceof DiscCoverFragment);
    }
}
