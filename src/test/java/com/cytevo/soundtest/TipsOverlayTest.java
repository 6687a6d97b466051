/*
 * Checks the guide overlay shown over the player on its first three starts. On each of these
 * starts the player launches MaskTipsActivity with the positions of the buttons the overlay points
 * at; a tap on the overlay closes it, and the shown count is saved. The fourth start must launch
 * no overlay.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TipsOverlayTest {

    /**
     * Drains the activities the player started until one for MaskTipsActivity turns up, and
     * returns null if the list runs out without one.
     */
    private static Intent tips(MainActivity player) {
        Intent intent;
        do {
            intent = shadowOf(player).getNextStartedActivity();
        } while (intent != null && !MaskTipsActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    @Test
    public void tipsShowOnTheFirstStartsAroundTheButtonsAndATapClosesThem() {
        MainActivity player = Host.startPlayer();
        for (int start = 1; start <= 3; start++) {
            Intent intent = tips(player);
            int[] menu = intent.getIntArrayExtra("handlefaceBtnPosition");
            int[] at = new int[2];
            player.findViewById(R.id.menuBtn).getLocationOnScreen(at);
            // The overlay receives the menu button's on-screen x as the first value of its
            // position array.
            assertEquals(at[0], menu[0]);
            // The repeat-read button's position carries four ints.
            assertEquals(4, intent.getIntArrayExtra("repeateReadBtnPosition").length);
            ActivityController<MaskTipsActivity> overlay = Robolectric.buildActivity(MaskTipsActivity.class, intent).setup();
            overlay.get().findViewById(R.id.rootView).performClick();
            assertTrue(overlay.get().isFinishing());
            // Taking the finished overlay through pause, stop and destroy ends its lifecycle
            // before the player restarts.
            overlay.pause().stop().destroy();
            assertEquals(start, PlayerSettings.getIntegerSetting("timesOfShowGuideMask").intValue());
            player = Host.restartPlayer();
        }
        // After three shown starts, the player restarted by the loop's last pass launches no
        // overlay.
        assertNull(tips(player));
    }
}
