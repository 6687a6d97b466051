/*
 * Drives the Open file tab through directory browsing, adding files to the playlist singly and in
 * multi-choice mode, showing file details, and playing a file back into the player. The helpers
 * here are shared: tab selects a pager page and finds its fragment, and rows lays the RecyclerView
 * out so its item views can be read by name. Every row lookup lays the list out again, so lookups
 * after a navigation or a mode change see the current contents.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.LocalPlaybackService;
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

@RunWith(RobolectricTestRunner.class)
public class OpenFileTabTest {

    /**
     * Setting the pager page and idling lets the adapter attach that fragment; the first attached
     * fragment of the given type is returned, or null if there is none.
     */
    static <T extends Fragment> T tab(FileChooserActivity chooser, int index, Class<T> type) {
        ((ViewPager) chooser.findViewById(R.id.pager)).setCurrentItem(index);
        Host.idle();
        for (Fragment f : chooser.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static List<String> rows(RecyclerView list) {
        // A RecyclerView has no child views until it is laid out, and only rows that fit in the
        // 2000 px height are listed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameTextView)).getText().toString());
        }
        return names;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, String name) {
        // Maps a displayed name to its view holder through the child index from rows, which also
        // refreshes the layout.
        return list.getChildViewHolder(list.getChildAt(rows(list).indexOf(name)));
    }

    private static Button shown(FileChooserFragment tab, int id) {
        Button button = tab.getView().findViewById(id);
        // performClick does not check visibility, so this assertion is what proves the button is
        // on screen.
        assertTrue(button.isShown());
        return button;
    }

    @Test
    public void browseAddDetailAndPlay() throws Exception {
        // Files are written out of name order, and a.lrc plus the folder unit2 are added, so the
        // listing check covers sorting, folders and non-audio files.
        Host.writeWav("Music/lesson/b.wav", 3000);
        Host.writeWav("Music/lesson/a.wav", 2000);
        Host.writeWav("Music/lesson/c.wav", 1000);
        Host.storage("Music/lesson/a.lrc").createNewFile();
        // Only the folder unit2 is created; d.wav itself is never written.
        Host.storage("Music/lesson/unit2/d.wav").getParentFile().mkdirs();
        MainActivity player = Host.startPlayer();
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        FileChooserFragment tab = tab(chooser, 2, FileChooserFragment.class);
        tab.getView().findViewById(R.id.sdcardDirBtn).performClick();
        RecyclerView list = tab.getView().findViewById(R.id.openfileListView);
        Host.tap(row(list, "Music").itemView);
        Host.tap(row(list, "lesson").itemView);
        // Folders come first, then files by name, so a.lrc sorts before a.wav.
        assertEquals(Arrays.asList("unit2", "a.lrc", "a.wav", "b.wav", "c.wav"), rows(list));
        tab.getView().findViewById(R.id.upLevelDirBtn).performClick();
        Host.idle();
        // Going up from lesson shows Music, whose only entry is lesson.
        assertEquals(Arrays.asList("lesson"), rows(list));
        tab.getView().findViewById(R.id.rootDirBtn).performClick();
        assertEquals("Path: /", ((TextView) tab.getView().findViewById(R.id.currentPathTextView)).getText().toString());
        tab.getView().findViewById(R.id.sdcardDirBtn).performClick();
        Host.tap(row(list, "Music").itemView);
        // Navigates back down, because the root button left the list at /.
        Host.tap(row(list, "lesson").itemView);

        Host.tap(row(list, "b.wav").itemView);
        // The context item acts on the row tapped just before, so b.wav is the one added.
        tab.onContextItemSelected(new RoboMenuItem(R.id.addto_playlist_from_openfile));
        assertEquals(1, PlaylistManager.getDatabase().getPlaylistCount());

        Host.tap(row(list, "a.wav").itemView);
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_openfile));
        // Lays the list out again so the rows show their multi-choice checkboxes before one is
        // looked up.
        rows(list);
        ((CheckBox) row(list, "a.wav").itemView.findViewWithTag("ckbInOpenFileListItemView")).setChecked(true);
        shown(tab, R.id.addToPlaylistFromOpenfileBtn).performClick();
        assertEquals(2, PlaylistManager.getDatabase().getPlaylistCount());

        Host.tap(row(list, "a.wav").itemView);
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_openfile));
        Button checkAll = shown(tab, R.id.checkedAllChoiceFromOpenfileBtn);
        checkAll.performClick();
        // After checking all rows, the same button offers Clear.
        assertEquals("Clear", checkAll.getText().toString());
        shown(tab, R.id.addToPlaylistFromOpenfileBtn).performClick();
        // Every row was checked, yet the count rises only from 2 to 3.
        assertEquals(3, PlaylistManager.getDatabase().getPlaylistCount());
        // Adding from multi-choice ends the mode and hides its buttons; cancelling below must do
        // the same.
        assertFalse(checkAll.isShown());
        Host.tap(row(list, "a.wav").itemView);
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_openfile));
        shown(tab, R.id.cancelMultiChoiceFromOpenfileBtn).performClick();
        assertFalse(checkAll.isShown());

        Host.tap(row(list, "b.wav").itemView);
        tab.onContextItemSelected(new RoboMenuItem(R.id.detail_item_from_openfile));
        String detail = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // The detail must show the title without its extension, the folder lesson as album, and
        // the 3000 ms length written above formatted as 0 min 03.0 secs.
        assertTrue(detail, detail.contains("Title: b\n") && detail.contains("Album: lesson") && detail.contains("Duration: 0 min 03.0 secs"));

        Host.tap(row(list, "a.wav").itemView);
        // Play finishes the chooser with RESULT_OK and the file path in toPlaySong.data;
        // returnResult then delivers it to the player, whose service state and title display are
        // checked.
        tab.onContextItemSelected(new RoboMenuItem(R.id.play_item_from_openfile));
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(result.getStringExtra("toPlaySong.data").endsWith("Music/lesson/a.wav"));
        Host.returnResult(player, chooser, 1);
        assertEquals(1002, LocalPlaybackService.playState);
        assertEquals("a", ((TextView) player.findViewById(R.id.titleTextView)).getText().toString());
    }
}
