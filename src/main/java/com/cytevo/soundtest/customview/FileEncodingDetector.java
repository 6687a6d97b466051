package com.cytevo.soundtest.customview;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.a.a.a.h;
import org.a.a.a.q;

public class FileEncodingDetector {
    private boolean detected = false;
    private String charset = null;

    /**
     * While every chunk read so far makes detector.a(buf, len) return true, the three-argument
     * call is skipped. After the first chunk that returns false, chunks are fed until that call
     * returns true.
     */
    private String detectWithDetector(File file, h detector) throws IOException {
        detector.a(new q() {
            @Override
            public void a(String charset) {
                detected = true;
                FileEncodingDetector.this.charset = charset;
            }
        });

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        byte[] buf = new byte[1024];
        boolean done = false;
        boolean isAscii = true;
        int len;
        while ((len = bis.read(buf, 0, buf.length)) != -1) {
            if (isAscii)
                isAscii = detector.a(buf, len);
            if (!isAscii && !done)
                done = detector.a(buf, len, false);
        }
        detector.b();
        bis.close();

        // An empty file never enters the read loop, so it also ends up as "ASCII". This overrides
        // any charset set by the callback.
        if (isAscii) {
            charset = "ASCII";
            detected = true;
        }

        // Without a callback result, the first probable charset is used, or null when the list is
        // empty.
        if (!detected) {
            String[] probableCharsets = detector.c();
            if (probableCharsets.length > 0) {
                charset = probableCharsets[0];
            } else {
                charset = null;
            }
        }
        return charset;
    }

    public String detectCharset(File file) throws IOException {
        return detectWithDetector(file, new h());
    }
}
