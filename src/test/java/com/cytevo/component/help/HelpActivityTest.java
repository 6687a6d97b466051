/*
 * Opens the help screen from the player's menu, then visits each help page and returns. The
 * how-to-start page is checked for inline images. Its step texts carry ImageSpans whose source
 * string is a drawable resource id in decimal and whose drawable bounds are sized from dp. The
 * other four pages are checked through the shared page layout.
 */
package com.cytevo.component.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;
import com.cytevo.soundtest.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Taps a help row and returns the activity it started, typed as the expected page class.
     */
    private static <T extends Activity> T open(HelpActivity help, int row, Class<T> page) {
        Host.tap(help.findViewById(row));
        return Host.started(help, page);
    }

    @Test
    public void helpPagesOpenAndHowToStartShowsItsImages() {
        MainActivity player = Host.startPlayer();
        Host.menu(player, "Help");
        HelpActivity help = Host.started(player, HelpActivity.class);

        HelpHowToStartActivity start = open(help, R.id.helpHowStartBtn, HelpHowToStartActivity.class);
        Spanned step4 = (Spanned) ((TextView) start.findViewById(R.id.help_howtostart_step4)).getText();
        ImageSpan[] images = step4.getSpans(0, step4.length(), ImageSpan.class);
        // Step 4 holds six images; the first is sized from 25 dp and the last from 20 dp, so both
        // ends of the span list are checked.
        assertEquals(6, images.length);
        assertEquals(R.drawable.startpointer, Integer.parseInt(images[0].getSource()));
        assertEquals(AppUtils.dpToPx(25.0F), images[0].getDrawable().getBounds().width());
        assertEquals(R.drawable.loopend_add_btn_unp_s, Integer.parseInt(images[5].getSource()));
        assertEquals(AppUtils.dpToPx(20.0F), images[5].getDrawable().getBounds().width());
        Spanned step6 = (Spanned) ((TextView) start.findViewById(R.id.help_howtostart_step6)).getText();
        assertEquals(R.drawable.pause_btn_unp_s, Integer.parseInt(step6.getSpans(0, step6.length(), ImageSpan.class)[0].getSource()));
        // The back-to-help button finishes the page instead of opening another screen.
        start.findViewById(R.id.howToStarte2HelpBtn).performClick();
        assertTrue(start.isFinishing());

        // rows and pages are parallel arrays, so each index must pair a help row with its page
        // class.
        int[] rows = {R.id.helpHowLrcBtn, R.id.helpFindAudioBtn, R.id.helpAutoSplitBtn, R.id.helpImitateBtn};
        Class<?>[] pages = {HelpSyncLrcActivity.class, HelpFindAudioFilesActivity.class, HelpAutoSplitActivity.class, HelpImitateActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // asSubclass throws if a page class does not extend HelpPageActivity, whose shared
            // text view and back button the loop uses.
            HelpPageActivity page = (HelpPageActivity) open(help, rows[i], pages[i].asSubclass(HelpPageActivity.class));
            // Requiring more than 40 characters shows that real text was loaded rather than an
            // empty view.
            assertTrue(((TextView) page.findViewById(R.id.helpPageText)).getText().length() > 40);
            page.findViewById(R.id.helpPage2HelpBtn).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
