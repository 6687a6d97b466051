/*
 * Submits one sentence for review, then reopens the chooser and presses back with that
 * submission's box clicked again, expecting a confirmation prompt. Confirming must finish the
 * chooser and empty the stored submission list. The back path therefore both asks first and
 * discards the review session.
 */
package com.cytevo.component.fileChooser;

import static com.cytevo.component.fileChooser.ReviewTabTest.check;
import static com.cytevo.component.fileChooser.ReviewTabTest.expandAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FileChooserBackTest {

    @Test
    public void backWithUncheckedSubmissionsAsksToStopReviewing() throws Exception {
        String a = Host.writeWav("Music/a.wav", 5000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        // Records a 1 to 2 s range on a.wav, with the arguments in microseconds; it appears in the
        // review tab as sentence a-1.
        PlayerSettings.queryRangeValue(MusicLibrary.findSongByPath(a), 1000000L, 2000000L);
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);
        ExpandableListView list = OpenFileTabTest.tab(chooser, 1, ReviewTabFragment.class).getView().findViewById(R.id.reviewListView);
        expandAll(list);
        check(list, "a-1");
        chooser.findViewById(R.id.reviewBeginFromReviewBtn).performClick();
        // Handing the chooser's result back to the player completes the first submission before
        // the chooser is opened again.
        Host.returnResult(player, chooser, 1);

        player.scanButton.performClick();
        chooser = Host.started(player, FileChooserActivity.class);
        list = OpenFileTabTest.tab(chooser, 1, ReviewTabFragment.class).getView().findViewById(R.id.reviewListView);
        expandAll(list);
        // check clicks the box, which toggles it rather than forcing it on.
        check(list, "a-1");
        // The key event goes straight to onKeyDown, so the chooser's own back handling runs.
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Stop reviewing the submitted sentences?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work from the dialog button run before the finishing state and the database
        // are read.
        Host.idle();
        assertTrue(chooser.isFinishing());
        assertEquals(0, FileListManager.loadAllFiles().size());
    }
}
