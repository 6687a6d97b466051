/*
 * Checks that the close-app switch shows a toast for each state. It also checks that a timer
 * switched off before its check does not close the app. Finally, a timer switched on again must
 * finish both the player and the settings screen.
 */
package com.cytevo.component.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SwitchCompat;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloseAppTimerTest {

    @Test
    public void theAppClosesWhenTheTimerRunsOutOnlyWhileItIsOn() throws Exception {
        MainActivity player = Host.startPlayer();
        Host.menu(player, "Settings");
        ConfigActivity config = Host.started(player, ConfigActivity.class);
        SwitchCompat timer = config.findViewById(R.id.timerOfCloseAppSwitch);
        // The shortest timer the wheel offers is ten minutes; the test lets it run out at the
        // timer's first check instead.
        PlaybackConfig.timerMs = 1;

        timer.setChecked(true);
        assertEquals("The app closes when the timer runs out", ShadowToast.getTextOfLatestToast());
        timer.setChecked(false);
        assertEquals("The close-app timer is off", ShadowToast.getTextOfLatestToast());
        Thread.sleep(15000);
        timer.setChecked(true);
        // the timer turned off checks at 30 s and stops; the new one checks at 45 s
        Thread.sleep(20000);
        // At about 35 s, the old timer's 30 s check has passed without closing anything.
        Host.idle();
        assertFalse(player.isFinishing());
        // Polls up to 150 times at 100 ms, about 15 s more, which reaches past the 45 s check.
        for (int i = 0; i < 150 && !player.isFinishing(); i++) {
            Thread.sleep(100);
            Host.idle();
        }
        assertTrue(player.isFinishing());
        assertTrue(config.isFinishing());
    }
}
