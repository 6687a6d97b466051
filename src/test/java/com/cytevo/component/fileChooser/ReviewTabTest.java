/*
 * Covers the review tab: sentences recorded as ranges on two songs appear grouped by song and can
 * be filtered by search. They can also be renamed with a retry on a duplicate name, marked passed,
 * deleted, and submitted to begin a review. The static helpers row, check and expandAll are shared
 * with other tests. Sentence rows exist as views only inside expanded groups, so the test
 * re-expands after each change to the list, and stored reads names from the database to check what
 * was persisted.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReviewTabTest {

    /**
     * Only child rows have the sentence name view, so the null check skips group headers; rows
     * outside the laid-out area are not found.
     */
    static View row(ExpandableListView list, String sentence) {
        Host.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameOfSentenceTextView);
            if (name != null && sentence.equals(name.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + sentence);
    }

    /**
     * Sentence rows are views only inside expanded groups, so lookups after any list rebuild need
     * this first.
     */
    public static void expandAll(ExpandableListView list) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) list.expandGroup(i);
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (FileGroup song : FileListManager.getDatabase().loadAllSongs()) {
            // Flattens sentences song by song in database order, so renames and deletes show up in
            // the resulting string.
            for (SentenceItem sentence : song.getSentences()) names.add(sentence.getPath());
        }
        return names;
    }

    public static void check(ExpandableListView list, String sentence) {
        // performClick toggles the box, so calling this twice on one row unchecks it.
        row(list, sentence).findViewWithTag("ckbInReviewChildView").performClick();
    }

    @Test
    public void sentencesRenamePassDeleteAndBeginReview() throws Exception {
        String a = Host.writeWav("Music/a.wav", 5000).getAbsolutePath();
        String b = Host.writeWav("Music/b.wav", 5000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        // Ranges are given in microseconds: a gets a-1 (1 to 2 s) and a-2 (3 to 4.5 s), and b gets
        // b-1 (0.5 to 1.5 s).
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(a), 1000000L, 2000000L);
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(a), 3000000L, 4500000L);
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(b), 500000L, 1500000L);
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        ReviewTabFragment tab = OpenFileTabTest.tab(chooser, 1, ReviewTabFragment.class);
        ExpandableListView list = tab.getView().findViewById(R.id.reviewListView);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        expandAll(list);
        // 3000000 and 4500000 microseconds are shown as 0:03.0 - 0:04.5.
        assertEquals("0:03.0 - 0:04.5", ((TextView) row(list, "a-2").findViewById(R.id.durationOfSentenceTextView)).getText().toString());

        ((SearchView) tab.getView().findViewById(R.id.reviewSearchView)).setQuery("b", false);
        // The query b leaves only song b's group; clearing it below restores both.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        ((SearchView) tab.getView().findViewById(R.id.reviewSearchView)).setQuery("", false);
        expandAll(list);

        Host.tap(row(list, "a-1"));
        // Renaming a-1 to the existing name a-2 must be refused with a second dialog.
        tab.onContextItemSelected(new RoboMenuItem(R.id.rename_item_from_review));
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.newNameEditText)).setText("a-2");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("That name is taken. Enter another name", shadowOf(again).getTitle().toString());
        ((EditText) again.findViewById(R.id.newNameEditText)).setText("first");
        // The retry name is accepted, and the renamed sentence keeps its place first.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        expandAll(list);
        assertEquals("[first, a-2, b-1]", stored().toString());

        check(list, "a-2");
        // Passing a-2 strikes its name through rather than removing it.
        tab.getView().findViewById(R.id.passItemsBtn).performClick();
        expandAll(list);
        TextView passed = row(list, "a-2").findViewById(R.id.nameOfSentenceTextView);
        assertTrue((passed.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // a-2 is still checked, so the delete removes it, leaving first and b-1.
        tab.getView().findViewById(R.id.delItemsFromReviewBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("[first, b-1]", stored().toString());

        expandAll(list);
        check(list, "b-1");
        // Beginning a review with b-1 checked finishes the chooser with RESULT_OK and simulate
        // mode in to_play_mode, and leaves one submitted file stored.
        tab.getView().findViewById(R.id.reviewBeginFromReviewBtn).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(PlayerSettings.MODE_SIMULATE.intValue(), shadowOf(chooser).getResultIntent().getIntExtra("to_play_mode", -1));
        assertEquals(1, FileListManager.loadAllFiles().size());
    }
}
