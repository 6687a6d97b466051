/*
 * Works out a file's character set by streaming it in 1024-byte chunks through a jchardet
 * nsDetector. An observer registered at Init stores any charset the detector reports into the
 * instance fields. When every chunk is ASCII, the result is "ASCII", overriding any report.
 * Otherwise, with no report, the first probable charset is used, or null when there is none. Each
 * detectCharset call creates a new detector, but the two fields stay on the instance.
 */
package com.cytevo.soundtest.customview;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class FileEncodingDetector {
    private boolean detected = false;
    private String charset = null;

    /**
     * While every chunk read so far makes detector.isAscii(buf, len) return true, the three-argument
     * call is skipped. After the first chunk that returns false, chunks are fed until that call
     * returns true.
     */
    private String detectWithDetector(File file, nsDetector detector) throws IOException {
        // The callback runs inside the detector's calls below and writes the enclosing instance's
        // fields, not locals.
        detector.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                detected = true;
                FileEncodingDetector.this.charset = charset;
            }
        });

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        byte[] buf = new byte[1024];
        boolean done = false;
        boolean isAscii = true;
        int len;
        try {
            while ((len = bis.read(buf, 0, buf.length)) != -1) {
                if (isAscii)
                    isAscii = detector.isAscii(buf, len);
                if (!isAscii && !done)
                    done = detector.DoIt(buf, len, false);
            }
            // Runs after the loop ends, even when DoIt had already returned true.
            detector.DataEnd();
        } finally {
            bis.close();
        }

        if (isAscii) {
            charset = "ASCII";
            detected = true;
        }

        if (!detected) {
            // Fallback when no charset was reported; the array is taken in the detector's own
            // order.
            String[] probableCharsets = detector.getProbableCharsets();
            if (probableCharsets.length > 0) {
                charset = probableCharsets[0];
            } else {
                charset = null;
            }
        }
        return charset;
    }

    public String detectCharset(File file) throws IOException {
        return detectWithDetector(file, new nsDetector());
    }
}
