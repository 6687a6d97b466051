package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPlayerBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View[] bar = {activity.playButton, activity.prevButton, activity.nextButton, activity.ffButton,
                activity.rewindButton, activity.orderButton, activity.repeatReadButton, activity.speedButton};
        for (View button : bar) {
            assertEquals(View.VISIBLE, button.getVisibility());
            assertTrue(button.isShown());
        }
        assertTrue(ActivityStack.activities.contains(activity));
    }
}
