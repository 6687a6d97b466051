/*
 * Plays a song whose lyrics file is GBK-encoded and checks that the lyrics list decodes it and
 * follows playback. The current line turns blue and lines already passed are black. Tapping a row
 * moves the loop start to that line and seeks there. A second song opened while the lyrics tab is
 * showing replaces the tab, and its lines are again followed. line() lays out the list before each
 * search, so the rows read always match the adapter's current state.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cytevo.component.fileChooser.MusicLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    /**
     * The list is laid out on every call, because rows are created or rebound only during layout;
     * it fails if no visible row has the text.
     */
    private static TextView line(RecyclerView words, String text) {
        Host.layOut(words);
        for (int i = 0; i < words.getChildCount(); i++) {
            TextView view = words.getChildAt(i).findViewById(R.id.wordsTextView);
            if (text.equals(view.getText().toString())) return view;
        }
        throw new AssertionError("no line " + text);
    }

    @Test
    public void gbkLyricsFollowPlaybackAndATapMovesTheLoopStartThenTheNextSongsLinesFollow() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 8000).getAbsolutePath();
        Files.write(Host.storage("Music/lesson.lrc").toPath(),
                "[ti:第一课]\n[00:00.50]我们一起来练习\n[00:02.00]今天天气很好\n[00:05.00]我们去公园散步\n".getBytes("GBK"));
        MainActivity player = Host.startPlayer();
        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        player.toWordsButton.performClick();
        Host.idle();
        RecyclerView words = player.findViewById(R.id.wordsListView);
        // At 2.0 s the second line becomes current and turns blue, while the first line is already
        // passed and is black.
        Host.waitUntil(() -> line(words, "今天天气很好").getCurrentTextColor() == Color.BLUE);
        assertEquals(Color.BLACK, line(words, "我们一起来练习").getCurrentTextColor());

        ((View) line(words, "我们去公园散步").getParent()).performClick();
        Host.idle();
        // The tapped line starts at [00:05.00], which is 5000000 µs. The playing position may run
        // up to 0.5 s past that before it is read.
        assertEquals(5000000, LocalPlaybackService.currentPosition);
        long position = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        assertTrue("seeked to " + position, position >= 5000000 && position < 5500000);
        Host.waitUntil(() -> line(words, "我们去公园散步").getCurrentTextColor() == Color.BLUE);

        // a song opened while the tab shows replaces the tab, and the new tab's lines follow too
        String next = Host.writeWav("Music/market.wav", 8000).getAbsolutePath();
        Files.write(Host.storage("Music/market.lrc").toPath(),
                "[00:00.20]菜市场\n[00:01.00]这个多少钱？\n".getBytes("GBK"));
        Host.service.playLocalSong(MusicLibrary.findSongByPath(next), false);
        Host.idle();
        // The view is looked up again, because the replaced tab brings its own RecyclerView.
        RecyclerView market = player.findViewById(R.id.wordsListView);
        Host.waitUntil(() -> line(market, "这个多少钱？").getCurrentTextColor() == Color.BLUE);
    }
}
