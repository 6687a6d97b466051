package com.cytevo.component.fileChooser;

import com.cytevo.soundtest.R;
import com.cytevo.soundtest.util.AppUtils;

public class TimeFormatter {
    /**
     * Example: 83456789 µs gives sec 83, min 1, seconds 23 and tenths 4, so the plain text is
     * "1:23.4". Seconds are zero-padded to two digits. Only one decimal digit is kept, by
     * truncation.
     */
    public static String formatMicros(long micros, boolean plainText) {
        StringBuffer sb = new StringBuffer();

        long sec = micros / 1000000L;

        long min = sec / 60L;
        byte sec2 = (byte) (int) (sec % 60L);
        long ptionSec = micros % 1000000L / 100000L;
        sb.append(min);
        // Chinese gets the bare unit. Other languages add "s" only when the count is above 1, so 0
        // and 1 stay singular.
        sb.append(plainText ? ":" : ("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_minute) : AppUtils.getResources().getString(R.string.time_unit_minute) + (min > 1L ? "s " : " ")));
        if (sec2 < 10) {
            sb.append("0");
        }
        sb.append(sec2);
        sb.append(".");
        sb.append(ptionSec);
        if (!plainText) {
            sb.append("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_sec) : AppUtils.getResources().getString(R.string.time_unit_sec) + (sec2 > 1 ? "s " : " "));
        }
        return sb.toString();
    }

    /**
     * Same layout in milliseconds. 83456 ms gives "1:23.4".
     */
    public static String formatMillis(long millis, boolean plainText) {
        StringBuffer sb = new StringBuffer();

        long sec = millis / 1000L;

        long min = sec / 60L;
        byte sec2 = (byte) (int) (sec % 60L);
        long ptionSec = millis % 1000L / 100L;

        sb.append(min);
        sb.append(plainText ? ":" : ("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_minute) : AppUtils.getResources().getString(R.string.time_unit_minute) + (min > 1L ? "s " : " ")));
        if (sec2 < 10) {
            sb.append("0");
        }
        sb.append(sec2);
        sb.append(".");
        sb.append(ptionSec);
        if (!plainText) {
            sb.append("zh".equals(AppUtils.getLanguage()) ? AppUtils.getResources().getString(R.string.time_unit_sec) : AppUtils.getResources().getString(R.string.time_unit_sec) + (sec2 > 1 ? "s " : " "));
        }
        return sb.toString();
    }
}
