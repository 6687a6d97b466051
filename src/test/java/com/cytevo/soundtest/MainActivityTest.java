/*
 * Checks that a started player shows every button of its control bar and registers itself in
 * ActivityStack.activities.
 */
package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPlayerBar() {
        MainActivity activity = Host.startPlayer();
        View[] bar = {activity.playButton, activity.prevButton, activity.nextButton, activity.ffButton,
                activity.rewindButton, activity.orderButton, activity.repeatReadButton, activity.speedButton,
                activity.repeatAButton, activity.loopStartAddButton, activity.loopStartMinusButton,
                activity.loopEndAddButton, activity.loopEndMinusButton, activity.collectButton,
                activity.followReadButton, activity.compareButton, activity.scanButton, activity.speedWheel};
        for (View view : bar) {
            // isShown also needs every ancestor to be visible, so a hidden parent fails the check
            // even when the button's own visibility reads VISIBLE.
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(view.isShown());
        }
        assertTrue(ActivityStack.activities.contains(activity));
    }
}
