/*
 * Checks that FileEncodingDetector picks a charset that decodes a lyric file back to its text,
 * using the same Chinese lines saved once as UTF-8 and once as GBK. The two encodings give
 * different bytes for these characters, so a wrong choice would decode to different text.
 */
package com.cytevo.soundtest.customview;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileEncodingDetectorTest {

    private static final String LYRIC = "[00:01.00]我们一起来练习听力\n[00:05.50]今天天气很好，我们去公园散步吧\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String detectAndDecode(String charset) throws Exception {
        File file = folder.newFile(charset + ".lrc");
        Files.write(file.toPath(), LYRIC.getBytes(charset));
        String detected = new FileEncodingDetector().detectCharset(file);
        // An unknown charset name makes this String constructor throw, which fails the test.
        return new String(Files.readAllBytes(file.toPath()), detected);
    }

    @Test
    public void detectsUtf8AndGbk() throws Exception {
        assertEquals(LYRIC, detectAndDecode("UTF-8"));
        assertEquals(LYRIC, detectAndDecode("GBK"));
    }
}
