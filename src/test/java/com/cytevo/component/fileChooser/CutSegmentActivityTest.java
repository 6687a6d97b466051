/*
 * Checks the segment cutter end to end: it starts the cutting activity on a generated WAV with a
 * 1000 to 3000 loop range and waits for the status text to report completion. It then walks the
 * written MP3 frame by frame to confirm its format and total length. Next it registers the output
 * with the shadow media player so the play button can run. Last, it follows the share button into
 * the chooser intent to confirm the shared stream reads back the same number of bytes.
 */
package com.cytevo.component.fileChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.cytevo.soundtest.Host;
import com.cytevo.soundtest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CutSegmentActivityTest {

    /**
     * Sample rates in the order of the frame header's two sample-rate bits.
     */
    private static final int[] RATES_MPEG1 = {44100, 48000, 32000};
    /**
     * Layer III bitrates in kbit/s, indexed by the header's four bitrate bits; index 0 is the
     * free-format slot.
     */
    private static final int[] BITRATES_MPEG1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    @Test
    public void aRangeBecomesAnMp3ThatPlaysAndShares() throws Exception {
        File source = Host.writeWav("Music/lesson.wav", 5000, 44100, 2);
        Intent start = new Intent().putExtra("sentenceName", "lesson-1").putExtra("srcAudioPath", source.getAbsolutePath())
                .putExtra("loopStart", 1000).putExtra("loopEnd", 3000);
        start.setClassName("com.cytevo.soundtest", CutSegmentActivity.class.getName());
        CutSegmentActivity cut = Robolectric.buildActivity(CutSegmentActivity.class, start).setup().get();
        TextView status = cut.findViewById(R.id.extracting);
        // The MP3 is read only after the status text reports it ready, so the file is complete
        // when it is parsed.
        Host.waitUntil(() -> "The MP3 is ready".equals(status.getText().toString()));

        byte[] mp3 = Files.readAllBytes(new File(source.getParent(), "lesson-1.mp3").toPath());
        int frames = 0;
        // Every step must land on a new header, so any bytes before the first frame or between
        // frames fail the sync check; a tail shorter than four bytes is left unread.
        for (int at = 0; at + 4 <= mp3.length; ) {
            int header = ((mp3[at] & 0xff) << 24) | ((mp3[at + 1] & 0xff) << 16) | ((mp3[at + 2] & 0xff) << 8) | (mp3[at + 3] & 0xff);
            assertEquals("frame sync at " + at, 0x7ff, header >>> 21);
            // Version bits 11 (MPEG-1) and layer bits 01 (Layer III), read together, give 1101.
            assertEquals("MPEG-1 Layer III", 0xd, (header >>> 17) & 0xf);
            assertEquals(44100, RATES_MPEG1[(header >>> 10) & 3]);
            // Channel mode 3 is single channel; any other mode carries two.
            assertTrue("two channels", ((header >>> 6) & 3) != 3);
            // An MPEG-1 Layer III frame is 144000 times kbit/s divided by the rate, plus the
            // padding bit; at 128 kbit/s that is 144000 * 128 / 44100 = 417 in integer arithmetic,
            // or 418 with padding.
            at += 144000 * BITRATES_MPEG1[(header >>> 12) & 0xf] / 44100 + ((header >>> 9) & 1);
            frames++;
        }
        // Each Layer III frame holds 1152 samples, so the 2000 ms range needs at least 77 frames
        // (77 * 1152 / 44100 is about 2.01 s), and the 2.2 s ceiling allows at most 84.
        double seconds = frames * 1152 / 44100.0;
        assertTrue("frames cover " + seconds + " s", seconds >= 2.0 && seconds < 2.2);

        // Without media info for this path the shadow player cannot prepare the file; here it
        // reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(source.getParent(), "lesson-1.mp3").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        Button play = cut.findViewById(R.id.playSegBtn);
        play.performClick();
        // The button label switching to Pause shows that playback started.
        assertEquals("Pause", play.getText().toString());
        cut.findViewById(R.id.shareSegBtn).performClick();
        // The share button starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(cut).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/*", share.getType());
        android.net.Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.toString().endsWith("lesson-1.mp3"));
        // Opening the shared Uri through the content resolver shows it resolves to the written
        // MP3, compared by length.
        try (java.io.InputStream in = cut.getContentResolver().openInputStream(shared)) {
            assertEquals(mp3.length, in.readAllBytes().length);
        }
    }
}
