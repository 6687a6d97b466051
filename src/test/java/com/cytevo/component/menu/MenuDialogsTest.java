/*
 * Checks the About, License, Contact us and Line controller dialogs that the player's menu opens,
 * under the zh-rCN resource qualifier. Each step opens a dialog through Host.menu, reads the
 * newest dialog through dialog(), and taps its buttons. Email buttons are checked through the
 * chooser that wraps them, which chosen() unwraps. The steps share one started player, so each
 * dialog must be closed before the next menu row is tapped, or dialog() would still see the old
 * one.
 */
package com.cytevo.component.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.MainActivity;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MenuDialogsTest {

    /**
     * Robolectric keeps the newest dialog shown, so right after a menu tap this is the dialog that
     * tap opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the next activity the player started, requires it to be a chooser, and returns the
     * intent the chooser offers; fails with an assertion if the start was not a chooser.
     */
    private static Intent chosen(MainActivity player) {
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aboutLicenseContactAndLineController() {
        MainActivity player = Host.startPlayer();
        // Drops whatever the launch itself started, so the first chosen() call reads the email
        // intent and not an earlier start.
        shadowOf(player).clearNextStartedActivities();

        Host.menu(player, "About");
        assertEquals("About Repeater\nVersion 1.0", ((TextView) dialog().findViewById(R.id.aboutTitle)).getText().toString());
        dialog().findViewById(R.id.emailBtn).performClick();
        Intent email = chosen(player);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Model:"));
        dialog().findViewById(R.id.closeAboutBtn).performClick();
        // Closing the dialog leaves it as the latest one, so isShowing reads false on that same
        // object.
        assertTrue(!dialog().isShowing());

        Host.menu(player, "License");
        assertTrue(dialog().isShowing());
        dialog().findViewById(R.id.closeLicenceBtn).performClick();

        Host.menu(player, "Contact us");
        dialog().findViewById(R.id.emailUsBtn).performClick();
        assertTrue(chosen(player).getStringExtra(Intent.EXTRA_TEXT).contains("Brand:"));
        dialog().findViewById(R.id.closeContactUsBtn).performClick();

        Host.menu(player, "Line controller");
        dialog().findViewById(R.id.toLineControllerWebSiteBtn).performClick();
        // The store link is started directly, not through a chooser, so it is read here without
        // chosen().
        Intent site = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://store.example", site.getDataString());
    }
}
