package com.cytevo.soundtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void bindServiceAsTheHostWould() {
        Application app = RuntimeEnvironment.getApplication();
        LocalPlaybackService service = Robolectric.buildService(LocalPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalPlaybackService.class), service.onBind(null));
    }

    @Test
    public void startShowsPlayerBar() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View[] bar = {activity.playButton, activity.prevButton, activity.nextButton, activity.ffButton,
                activity.rewindButton, activity.orderButton, activity.repeatReadButton, activity.speedButton,
                activity.repeatAButton, activity.loopStartAddButton, activity.loopStartMinusButton,
                activity.loopEndAddButton, activity.loopEndMinusButton, activity.collectButton,
                activity.followReadButton, activity.compareButton, activity.scanButton, activity.speedWheel};
        for (View view : bar) {
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(view.isShown());
        }
        assertTrue(ActivityStack.activities.contains(activity));
    }
}
