/*
 * Opens the settings screen from the player and changes the speed levels through the check-box
 * dialog and four values through wheel dialogs. It checks the shown values, then reopens the
 * screen to see them saved. Last, it plays a song and checks the speed cycle, fast-forward
 * distance and loop-end pause against the new values.
 */
package com.cytevo.component.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevo.component.fileChooser.MusicLibrary;
import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.PlayerSettings;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kankan.wheel.widget.WheelView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    private static String text(ConfigActivity config, int id) {
        return ((TextView) config.findViewById(id)).getText().toString();
    }

    /** Taps a settings row, turns its wheel by the given items and closes the dialog. */
    private static void turnWheel(ConfigActivity config, int row, int wheelId, int items) {
        Host.tap(config.findViewById(row));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView wheel = dialog.findViewById(wheelId);
        wheel.measure(0, 0);
        // measure(0, 0) gives the rows a height to read. A drag up by that many row heights, sent
        // as down, move and up at one timestamp, scrolls the wheel by that many items before the
        // dialog is dismissed and the main looper is run.
        int step = wheel.getChildAt(0).getMeasuredHeight();
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 500, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, 500 - items * step, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 500 - items * step, 0));
        dialog.dismiss();
        Host.idle();
    }

    @Test
    public void settingsAreSavedShownAndUsedByThePlayer() throws Exception {
        String song = Host.writeWav("Music/lesson.wav", 30000).getAbsolutePath();
        MainActivity player = Host.startPlayer();
        Host.menu(player, "Settings");
        ConfigActivity config = Host.started(player, ConfigActivity.class);
        // The default levels with the x stripped, to match the shown text: 0.5,0.8,1.0,1.4,1.6.
        assertEquals("0.5x,0.8x,1.0x,1.4x,1.6x".replace("x", ""), text(config, R.id.speedLevelValue));

        Host.tap(config.findViewById(R.id.cfgSpeedLevelBtn));
        AlertDialog speeds = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView levels = speeds.findViewById(R.id.speedLevelsListView);
        // Laid out so that child i exists and stands for speed step i: 0 is 0.5, 5 is 1.0 and 15
        // is 2.0.
        Host.layOut(levels);
        ((CheckBox) levels.getChildAt(0).findViewWithTag("speedckb")).setChecked(false);
        ((CheckBox) levels.getChildAt(5).findViewWithTag("speedckb")).setChecked(false);
        ((CheckBox) levels.getChildAt(15).findViewWithTag("speedckb")).setChecked(true);
        // Unchecking 1.0 does not take: its box stays checked and 1.0 stays in the list, while 0.5
        // leaves and 2.0 joins.
        assertTrue(((CheckBox) levels.getChildAt(5).findViewWithTag("speedckb")).isChecked());
        speeds.findViewById(R.id.closeChooseSpeedBtn).performClick();
        Host.idle();
        assertEquals("0.8,1.0,1.4,1.6,2.0", text(config, R.id.speedLevelValue));

        // One item on the loop-start wheel, and two each on the fast-forward and loop-end wheels,
        // all land on 2.0 sec. One item on the close-app timer wheel gives 30 min.
        turnWheel(config, R.id.cfgLoopStartStepTimeBtn, R.id.configLoopStartWheel, 1);
        assertEquals("2.0 sec", text(config, R.id.loopStartStepTimeValue));
        turnWheel(config, R.id.cfgffStepTimeBtn, R.id.configFFWheel, 2);
        assertEquals("2.0 sec", text(config, R.id.ffStepTimeValue));
        turnWheel(config, R.id.cfgLoopEndPauseDurBtn, R.id.configLoopEndPauseDurWheel, 2);
        assertEquals("2.0 sec", text(config, R.id.loopEndPauseDurValue));
        turnWheel(config, R.id.cfgTimerOfCloseAppBtn, R.id.configTimerOfCloseAppWheel, 1);
        assertEquals("30 min", text(config, R.id.timerValueOfCloseApp));
        config.findViewById(R.id.config2mainBtn).performClick();
        Host.idle();

        Host.menu(player, "Settings");
        // A new screen instance, so the values below come from what was saved, not from the old
        // views.
        config = Host.started(player, ConfigActivity.class);
        assertEquals("0.8,1.0,1.4,1.6,2.0", text(config, R.id.speedLevelValue));
        assertEquals("2.0 sec", text(config, R.id.loopStartStepTimeValue));
        assertEquals("2.0 sec", text(config, R.id.ffStepTimeValue));
        assertEquals("2.0 sec", text(config, R.id.loopEndPauseDurValue));
        assertEquals("30 min", text(config, R.id.timerValueOfCloseApp));
        // The stored ffStep is 4 while the screen shows 2.0 sec, so the stored number is not in
        // seconds.
        assertEquals(4, PlayerSettings.getIntegerSetting("ffStep").intValue());

        Host.service.playLocalSong(MusicLibrary.findSongByPath(song), false);
        Host.idle();
        StringBuilder cycle = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            player.speedButton.performClick();
            Host.idle();
            cycle.append(player.speedButton.getText()).append(' ');
        }
        // Five clicks run through all five chosen levels and end back on 1.0x.
        assertEquals("0.8x 1.4x 1.6x 2.0x 1.0x ", cycle.toString());

        Host.waitUntil(() -> LocalPlaybackService.getCurrentPlayer().getCurrentPosition() > 3000000);
        long before = LocalPlaybackService.getCurrentPlayer().getCurrentPosition();
        Host.tap(player.ffButton);
        long moved = LocalPlaybackService.getCurrentPlayer().getCurrentPosition() - before;
        // With a 2.0 sec step, the jump must be at least 2000000 and under 2400000. The remote
        // test expects 1000000 to 1400000.
        assertTrue("ff " + moved, moved >= 2000000 && moved < 2400000);

        player.repeatReadButton.performClick();
        Host.idle();
        player.loopStartAddButton.performClick();
        // Adding to the loop start puts the position 700000 before the loop end.
        assertEquals(LocalPlaybackService.endPosition - 700000, LocalPlaybackService.currentPosition);
        Host.waitUntil(() -> !LocalPlaybackService.getCurrentPlayer().isPlaying());
        // The 2.0 sec loop-end pause: still paused after 1900 ms of looper time, and playing again
        // after 2100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse("still pausing at the loop end", LocalPlaybackService.getCurrentPlayer().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(LocalPlaybackService.getCurrentPlayer().isPlaying());
    }
}
