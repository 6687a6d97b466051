/*
 * Plays two songs through the playback service so they land in history. It then checks that the
 * history tab lists the newer one first, and that its context items show details, send the song
 * back to the player, and clear everything. Context items are invoked directly with a
 * RoboMenuItem, so each one relies on the row tapped just before to pick its target.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryTabTest {

    /**
     * Lays the list out so rows exist as children, then asserts that the row's title starts with
     * the song title followed by a no-break space and an opening bracket.
     */
    private static View row(ListView list, int index, String title) {
        Host.layOut(list);
        View row = list.getChildAt(index);
        assertTrue(((TextView) row.findViewById(R.id.titleHTextView)).getText().toString().startsWith(title + "\u00A0["));
        return row;
    }

    @Test
    public void playedSongsNewestFirstDetailPlayAndClear() throws Exception {
        String a = Host.writeWav("Music/a.wav", 20000).getAbsolutePath();
        String b = Host.writeWav("Music/b.wav", 20000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        // b is played after a, so b is expected in row 0.
        Host.service.playLocalSong(MusicLibrary.findSongByPath(a), false);
        Host.service.playLocalSong(MusicLibrary.findSongByPath(b), false);
        Host.idle();

        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        HistoryTabFragment tab = OpenFileTabTest.tab(chooser, 4, HistoryTabFragment.class);
        ListView list = tab.getView().findViewById(R.id.historyListView);
        row(list, 0, "b");
        Host.tap(row(list, 1, "a"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.detail_item_from_history));
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("Title: a\n"));

        tab.onContextItemSelected(new RoboMenuItem(R.id.play_item_from_history));
        // Playing from history puts the song path in the chooser's result intent under
        // toPlaySong.data.
        assertTrue(shadowOf(chooser).getResultIntent().getStringExtra("toPlaySong.data").endsWith("Music/a.wav"));

        // A fresh chooser is opened because the previous one already set its result and finished.
        player.scanButton.performClick();
        chooser = Host.started(player, FileChooserActivity.class);
        tab = OpenFileTabTest.tab(chooser, 4, HistoryTabFragment.class);
        list = tab.getView().findViewById(R.id.historyListView);
        Host.tap(row(list, 0, "b"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.clear_history_from_history));
        // Clearing must empty both the visible adapter and the stored history.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(HistoryManager.isEmpty());
    }
}
