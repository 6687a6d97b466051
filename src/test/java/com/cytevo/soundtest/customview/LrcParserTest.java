/*
 * Checks LrcParser on .lrc files written into a temporary folder. Times must become milliseconds,
 * metadata tags and a blank line must get their own entries, and other charsets must decode. Files
 * with no timed line, and audio with no .lrc at all, must be refused. The parsed lines are static
 * and are read through getLines after each loadLyrics.
 */
package com.cytevo.soundtest.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LrcParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only the .lrc file is written; the audio path is returned without the file being created,
     * and the parser finds the lyrics beside it.
     */
    private String audioWithLyrics(String lyrics, String charset) throws Exception {
        File audio = new File(folder.getRoot(), "song.mp3");
        Files.write(new File(folder.getRoot(), "song.lrc").toPath(), lyrics.getBytes(charset));
        return audio.getAbsolutePath();
    }

    private static Object field(int line, String key) {
        return LrcParser.getLines().get(line).get(key);
    }

    @Test
    public void timesMetadataAndLeadingBlankLine() throws Exception {
        // The ar tag has no closing bracket, yet it still yields Teacher.
        String audio = audioWithLyrics("[ar:Teacher\n[ti:Lesson one]\n\n[00:01.5]Hello\n[01:02.25]Good bye\n[02:00.125]End\n", "UTF-8");
        assertTrue(LrcParser.loadLyrics(audio));
        List<Map<String, Object>> lines = LrcParser.getLines();
        assertEquals(6, lines.size());
        assertEquals(-5, field(0, "startTime"));
        assertEquals("Teacher", field(0, "words"));
        assertEquals(-4, field(1, "startTime"));
        assertEquals("Lesson one", field(1, "words"));
        // The blank line runs from 0 until the first timed line at 1500 ms.
        assertEquals(0, field(2, "startTime"));
        assertEquals(1500, field(2, "endTime"));
        assertEquals(1500, field(3, "startTime"));
        assertEquals(62250, field(3, "endTime"));
        assertEquals("Good bye", field(4, "words"));
        // Three fraction digits are milliseconds, so 02:00.125 is 120125.
        assertEquals(120125, field(5, "startTime"));
        // firstLineIndex points past the two metadata entries to the blank line.
        assertEquals(2, LrcParser.firstLineIndex);
    }

    @Test
    public void otherCharsetsAndFilesWithoutTimedLines() throws Exception {
        assertTrue(LrcParser.loadLyrics(audioWithLyrics("[00:02.00]안녕하세요 선생님\n[00:04.00]감사합니다\n", "EUC-KR")));
        // The words are at index 1, with one entry ahead of the first timed line.
        assertEquals("안녕하세요 선생님", field(1, "words"));
        assertTrue(LrcParser.loadLyrics(audioWithLyrics("[00:02.00]Café déjà vu, naïve façade\n", "windows-1252")));
        assertEquals("Café déjà vu, naïve façade", field(1, "words"));
        // A file with only a title tag and a missing .lrc file both return false.
        assertFalse(LrcParser.loadLyrics(audioWithLyrics("[ti:Only a title]\n", "UTF-8")));
        assertFalse(LrcParser.loadLyrics(new File(folder.getRoot(), "none.mp3").getAbsolutePath()));
    }
}
