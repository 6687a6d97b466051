package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Test
    public void openButtonOpensChooserWithFiveTabs() {
        Application app = RuntimeEnvironment.getApplication();
        LocalPlaybackService service = Robolectric.buildService(LocalPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalPlaybackService.class), service.onBind(null));
        MainActivity player = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        player.scanButton.performClick();
        Intent started = shadowOf(player).getNextStartedActivity();
        while (started != null && !FileChooserActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(player).getNextStartedActivity();
        }
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabPageIndicator tabs = chooser.findViewById(R.id.indicator);
        assertEquals(5, tabs.getChildCount());
        String[] titles = {"Playlist", "Review", "Open file", "Library", "History"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
    }
}
