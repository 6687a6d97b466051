/*
 * Opens the file chooser from the player's scan button and checks that its tab strip shows exactly
 * five tabs with the expected titles in order.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;
import com.viewpagerindicator.TabPageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    @Test
    public void openButtonOpensChooserWithFiveTabs() {
        MainActivity player = Host.startPlayer();
        player.scanButton.performClick();
        FileChooserActivity chooser = Host.started(player, FileChooserActivity.class);

        TabPageIndicator tabs = chooser.findViewById(R.id.indicator);
        // Other tests reach tabs by these positions: 0 Playlist, 1 Review, 2 Open file, 3 Library,
        // 4 History.
        String[] titles = {"Playlist", "Review", "Open file", "Library", "History"};
        // The indicator holds one text child per tab, so the child count is the tab count.
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        }
    }
}
