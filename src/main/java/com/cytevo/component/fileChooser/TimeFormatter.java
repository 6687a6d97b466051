/*
 * Turns a duration into whole minutes, zero-padded seconds and one truncated tenths digit. The
 * result is either plain "m:ss.t" or uses localized minute and second unit strings. Outside zh,
 * each unit gets "s " when its value is above 1 and " " otherwise.
 */
package com.cytevo.component.fileChooser;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.util.AppUtils;

public class TimeFormatter {
    public static String formatMicros(long micros, boolean plainText) {
        StringBuffer sb = new StringBuffer();

        // Example: 125,300,000 µs gives sec 125, min 2, seconds 5 and tenths 3, so the plain text
        // is "2:05.3"; the tenths digit is cut, not rounded.
        long sec = micros / 1000000L;

        long min = sec / 60L;
        // sec % 60 lies in 0 to 59 for non-negative input, so the byte cast keeps the value.
        byte seconds = (byte) (sec % 60L);
        long tenths = micros % 1000000L / 100000L;
        sb.append(min);
        sb.append(plainText ? ":" : ("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_minute) : AppUtils.getResources().getString(R.string.time_unit_minute) + (min > 1L ? "s " : " ")));
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);
        sb.append(".");
        sb.append(tenths);
        if (!plainText) {
            sb.append("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_sec) : AppUtils.getResources().getString(R.string.time_unit_sec) + (seconds > 1 ? "s " : " "));
        }
        return sb.toString();
    }

    public static String formatMillis(long millis, boolean plainText) {
        StringBuffer sb = new StringBuffer();

        // Same steps in milliseconds: 61,950 ms gives min 1, seconds 1 and tenths 9, so the plain
        // text is "1:01.9".
        long sec = millis / 1000L;

        long min = sec / 60L;
        byte seconds = (byte) (sec % 60L);
        long tenths = millis % 1000L / 100L;

        sb.append(min);
        sb.append(plainText ? ":" : ("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_minute) : AppUtils.getResources().getString(R.string.time_unit_minute) + (min > 1L ? "s " : " ")));
        if (seconds < 10) {
            sb.append("0");
        }
        sb.append(seconds);
        sb.append(".");
        sb.append(tenths);
        if (!plainText) {
            sb.append("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_sec) : AppUtils.getResources().getString(R.string.time_unit_sec) + (seconds > 1 ? "s " : " "));
        }
        return sb.toString();
    }
}
