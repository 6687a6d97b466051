/*
 * Exercises the playlist tab's multi-choice tools: moving checked songs to the top, down, to the
 * bottom and up, deleting after a confirmation, and playing a song. Songs are saved straight into
 * the playlist database. Every assertion reads the order back from that database, so the checks
 * cover what is stored rather than only what is drawn. The list is laid out again before each row
 * lookup because reorders and deletes change its rows.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest {

    private static void layout(ListView list) {
        Host.layOut(list);
    }

    /**
     * Matches on the title followed by a no-break space, so s1 cannot match a row whose title
     * merely starts with s1, such as s10.
     */
    private static View row(ListView list, String title) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String shown = ((TextView) list.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString();
            if (shown.startsWith(title + "\u00A0")) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    /** The titles in the order the database keeps, read afresh. */
    private static List<String> storedOrder() {
        List<String> titles = new ArrayList<>();
        for (Map<Integer, ItemMeta> entry : PlaylistManager.getDatabase().loadPlaylist()) {
            // Each stored entry is a one-entry map, and its single value carries the song's title.
            titles.add(entry.values().iterator().next().getEntry().getTitle());
        }
        return titles;
    }

    private static void check(ListView list, String... titles) {
        // Each title gets its own row lookup, which lays the list out afresh.
        for (String title : titles) {
            ((CheckBox) row(list, title).findViewWithTag("ckb")).setChecked(true);
        }
    }

    @Test
    public void reorderDeleteAndPlay() throws Exception {
        // Saved in the order s1 to s4, which is the starting order the moves are checked against.
        for (String name : new String[]{"s1", "s2", "s3", "s4"}) {
            FileInfoBase song = new FileInfoBase();
            song.setTitle(name);
            song.setData(Host.writeWav("Music/" + name + ".wav", 1000).getAbsolutePath());
            song.setDuration(1000);
            PlaylistManager.savePlaylist(song);
        }
        MainActivity player = Host.startPlayer();
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        PlaylistFragment tab = OpenFileTabTest.tab(chooser, 0, PlaylistFragment.class);
        ListView list = tab.getView().findViewById(R.id.playlistListView);

        // The tap picks the row that the multi-choice item opens on; only s3 is then checked, and
        // the orders below show that s1 is not moved.
        Host.tap(row(list, "s1"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_playlist));
        check(list, "s3");
        tab.getView().findViewById(R.id.toTopBtn).performClick();
        // s3 stays checked across all four moves, and each move applies to the order left by the
        // previous one.
        assertEquals(Arrays.asList("s3", "s1", "s2", "s4"), storedOrder());
        tab.getView().findViewById(R.id.downPositionBtn).performClick();
        assertEquals(Arrays.asList("s1", "s3", "s2", "s4"), storedOrder());
        tab.getView().findViewById(R.id.toBottomBtn).performClick();
        assertEquals(Arrays.asList("s1", "s2", "s4", "s3"), storedOrder());
        tab.getView().findViewById(R.id.upPositionBtn).performClick();
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4"), storedOrder());

        // Cancels multi-choice, then moves s3 to the top again, so the order is s3, s1, s2, s4
        // before the delete.
        tab.getView().findViewById(R.id.cancelMultiChoiceBtn).performClick();
        Host.tap(row(list, "s2"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_playlist));
        check(list, "s3");
        tab.getView().findViewById(R.id.toTopBtn).performClick();
        tab.getView().findViewById(R.id.cancelMultiChoiceBtn).performClick();
        Host.tap(row(list, "s1"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_playlist));
        check(list, "s1", "s4");
        // Deleting s1 and s4 first asks for confirmation, naming the count of checked songs.
        tab.getView().findViewById(R.id.delPlayItemsBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete the 2 selected songs from the playlist?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The remaining songs keep their relative order, and the list shrinks to two rows.
        assertEquals(Arrays.asList("s3", "s2"), storedOrder());
        layout(list);
        assertEquals(2, list.getChildCount());

        Host.tap(row(list, "s3"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_playlist));
        check(list, "s3");
        // Moving the first song up, and below the last song down, both leave the order unchanged.
        tab.getView().findViewById(R.id.upPositionBtn).performClick();
        assertEquals(Arrays.asList("s3", "s2"), storedOrder());
        ((CheckBox) row(list, "s3").findViewWithTag("ckb")).setChecked(false);
        // With s3 unchecked, s2 is the only subject of the down move.
        check(list, "s2");
        tab.getView().findViewById(R.id.downPositionBtn).performClick();
        assertEquals(Arrays.asList("s3", "s2"), storedOrder());
        tab.getView().findViewById(R.id.cancelMultiChoiceBtn).performClick();

        Host.tap(row(list, "s2"));
        // Playing from the playlist returns the song's path in the chooser's result intent.
        tab.onContextItemSelected(new RoboMenuItem(R.id.play_item_from_playlist));
        assertTrue(shadowOf(chooser).getResultIntent().getStringExtra("toPlaySong.data").endsWith("Music/s2.wav"));
    }
}
