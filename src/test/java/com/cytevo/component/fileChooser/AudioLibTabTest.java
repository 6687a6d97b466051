/*
 * Exercises the library tab of the file chooser. It writes three WAVs in two folders and waits for
 * the library to load. It then adds songs to the playlist from a context menu and from
 * multi-choice, and checks how song and album picks combine across a search. Last, it plays a
 * searched song, which must finish the chooser with that song's path.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AudioLibTabTest {

    private static View songRow(ExpandableListView list, String title) {
        // Lays the list out first, so only rows of expanded groups exist; a title not among them
        // fails the test.
        Host.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.nameOfSongTextView);
            if (name != null && title.equals(name.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private static CheckBox box(ExpandableListView list, String song) {
        return songRow(list, song).findViewWithTag("ckbInAudiolibChildView");
    }

    /**
     * The same search over group rows, matched on the album text, returning the group's check box.
     */
    private static CheckBox albumBox(ExpandableListView list, String album) {
        Host.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.albumTextView);
            if (name != null && album.equals(name.getText().toString())) return list.getChildAt(i).findViewWithTag("ckbInAudiolibGroupView");
        }
        throw new AssertionError("no album " + album);
    }

    @Test
    public void albumsSearchAddAndPlay() throws Exception {
        Host.writeWav("Music/lesson/a.wav", 2000);
        Host.writeWav("Music/lesson/b.wav", 2000);
        Host.writeWav("Podcasts/news/c.wav", 1000);
        MainActivity player = Host.startPlayer();
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        AudioLibTabFragment tab = OpenFileTabTest.tab(chooser, 3, AudioLibTabFragment.class);
        View library = tab.getView().findViewById(R.id.audioLibLayout);
        // Polls up to 100 times at 50 ms, about 5 s, until the library layout becomes visible.
        for (int i = 0; i < 100 && library.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            Host.idle();
        }
        ExpandableListView list = tab.getView().findViewById(R.id.audioLibListView);
        // Three files give two groups. Both are expanded so that every song row can be found.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        list.expandGroup(1);

        Host.tap(songRow(list, "b"));
        // Adding b from its context menu makes one playlist entry. The multi-choice add below
        // brings the count to 3 with c and a.
        tab.onContextItemSelected(new RoboMenuItem(R.id.addto_playlist_from_audiolib));
        assertEquals(1, PlaylistManager.getDatabase().getPlaylistCount());

        Host.tap(songRow(list, "a"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_audiolib));
        songRow(list, "c").findViewWithTag("ckbInAudiolibChildView").performClick();
        CheckBox a = songRow(list, "a").findViewWithTag("ckbInAudiolibChildView");
        a.performClick();
        tab.getView().findViewById(R.id.addToPlaylistFromAudioBtn).performClick();
        assertEquals(3, PlaylistManager.getDatabase().getPlaylistCount());

        // a song picked before its album is picked once; unpicked after a new search, it goes
        Host.tap(songRow(list, "a"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.multi_choice_from_audiolib));
        box(list, "a").performClick();
        albumBox(list, "lesson").performClick();
        // Picking a and then its album selects two songs, so a is not counted twice.
        assertEquals(2, MusicLibrary.getSelectedSongs().size());
        box(list, "c").performClick();
        ((SearchView) tab.getView().findViewById(R.id.audioLibSearchView)).setQuery("news", false);
        list.expandGroup(0);
        box(list, "c").performClick();
        box(list, "c").performClick();
        // After the search, two clicks on c leave the selection at two, so c's earlier pick is
        // gone.
        assertEquals(2, MusicLibrary.getSelectedSongs().size());
        // Cancelling multi-choice and clearing the query reset the tab for the last search.
        tab.getView().findViewById(R.id.cancelMultiChoiceFromAudioBtn).performClick();
        ((SearchView) tab.getView().findViewById(R.id.audioLibSearchView)).setQuery("", false);

        ((SearchView) tab.getView().findViewById(R.id.audioLibSearchView)).setQuery("news", false);
        // Searching for news leaves one group, the one holding c.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        Host.tap(songRow(list, "c"));
        tab.onContextItemSelected(new RoboMenuItem(R.id.play_item_from_audiolib));
        assertTrue(chooser.isFinishing());
        // The chooser must close with a result whose toPlaySong.data extra ends with c's path.
        assertTrue(shadowOf(chooser).getResultIntent().getStringExtra("toPlaySong.data").endsWith("Podcasts/news/c.wav"));
    }
}
