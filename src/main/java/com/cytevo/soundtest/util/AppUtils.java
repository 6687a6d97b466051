/*
 * Static helpers for unit conversion, resources and locale lookups, reading metadata and cover art
 * through a shared retriever, time formatting, sleeps that swallow interrupts, and the package
 * version. A set of integer getters derives values from the static unit field, which is 0 until
 * computeBaseUnit sets it, so their results depend on that call having run.
 */
package com.cytevo.soundtest.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.ThisApplication;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    public final static String dataPath = Environment.getDataDirectory().getPath() + ".soundTest";
    public static int unit;
    private final static Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    private final static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private static Bitmap cachedCover;

    /**
     * Adds 0.5 before truncation to round to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    public static int dpToPx(float dp) {
        float density = ThisApplication.getAppContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static Resources getResources() {
        return ThisApplication.getAppContext().getResources();
    }

    /**
     * Uses LocalPlaybackService's shared retriever, so each call replaces its data source. Returns
     * null for a null file, a failed setDataSource, or a file with no embedded picture.
     */
    public static Bitmap extractCover(File currentAudioFile) {
        if (currentAudioFile == null)
            return null;
        try {
            LocalPlaybackService.metadataRetriever.setDataSource(currentAudioFile.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
        byte[] bytes = LocalPlaybackService.metadataRetriever.getEmbeddedPicture();
        if (bytes == null)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Milliseconds become minutes plus two-digit seconds, with no padding on minutes: 125000 gives
     * 125 s, so 2:05.
     */
    public static String formatDuration(long duration) {
        StringBuffer result = new StringBuffer();
        duration /= 1000;
        long minute = duration / 60;
        byte second = (byte) (duration % 60);
        result.append(minute);
        result.append(":");
        if (second < 10) {
            result.append("0");
        }
        result.append(second);
        return result.toString();
    }

    /**
     * An interrupt is printed and swallowed: the sleep ends early and the thread's interrupt flag
     * stays cleared.
     */
    public static void sleepMillis(int millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same shared-retriever and null rules as extractCover.
     */
    public static String extractMetadata(File currentAudioFile, int field) {
        if (currentAudioFile == null)
            return null;
        try {
            LocalPlaybackService.metadataRetriever.setDataSource(currentAudioFile.getAbsolutePath());
        } catch (Exception e) {
            return null;
        }
        return LocalPlaybackService.metadataRetriever.extractMetadata(field);
    }

    /**
     * True for null, and for a string that is empty after trim.
     */
    public static boolean isBlank(String value) {
        if (value == null)
            return true;
        value = value.trim();
        return "".equals(value);
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    public static void sleepMillisQuietly(int millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps the input at 20000 and adds 200 before truncating to seconds, so 4800 gives 00:05 and
     * anything from 19800 upward gives 00:20. Both fields are zero-padded.
     */
    public static String formatTime(long time) {
        StringBuffer result = new StringBuffer();
        time = time > 20000 ? 20000 : time;
        time += 200;
        time /= 1000;
        long minute = time / 60;
        byte second = (byte) (time % 60);
        if (minute < 10) {
            result.append("0");
        }
        result.append(minute);
        result.append(":");
        if (second < 10) {
            result.append("0");
        }
        result.append(second);
        return result.toString();
    }

    public static int getZero() {
        return 0;
    }

    /**
     * With unit 31, getUnitPlus8 gives 39 and getUnitPlus4 gives 35.
     */
    public static int getUnitPlus8() {
        return unit + 8;
    }

    public static int getUnitPlus4() {
        return getUnitPlus8() - 4;
    }

    public static int getUnitMinus2() {
        return unit - 2;
    }

    public static int getUnitMinus1() {
        return unit - 1;
    }

    public static int getSpanMinus1() {
        return getSpan() - 1;
    }

    /**
     * With unit 31 this is 30 + 16 + 1 = 47.
     */
    public static int getSum() {
        return getUnitMinus1() + getLoopCountPlus3() + 1;
    }

    /**
     * The loop runs unit / 2 - 2 times and returns 0 when that is not positive: unit 31 gives 13.
     */
    public static int getLoopCount() {
        int count = 0;
        int limit = (unit / 2) - 2;
        for (int i = 0; i < limit; i++) {
            ++count;
        }
        return count;
    }

    public static int getLoopCountPlus3() {
        return getLoopCount() + 3;
    }

    /**
     * formatDuration(2453264) gives 2453 s, which is 40:53, five characters long, so unit becomes
     * 26 + 5 = 31.
     */
    public static int computeBaseUnit() {
        String midValue = AppUtils.formatDuration(2453264);
        unit = getZero() + 26 + midValue.length();
        return unit;
    }

    public static int getUnitPlus2() {
        return unit + 2;
    }

    /**
     * Integer division, so unit 31 gives 10 and getUnitTimesFive gives 50.
     */
    public static int getUnitThird() {
        return unit / 3;
    }

    public static int getUnitTimesFive() {
        return getUnitThird() * 5;
    }

    public static int getUnitTimesFivePlus8() {
        return getUnitTimesFive() + 8;
    }

    public static int getUnitTimesFivePlus2() {
        return getUnitTimesFive() + 2;
    }

    /**
     * With unit 31 this is 50 + 10 + 3 = 63.
     */
    public static int getSpan() {
        return getUnitTimesFive() + getUnitThird() + 3;
    }

    /**
     * Returns an empty string when the lookup throws or when versionName is null or empty.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo == null)
            return "";
        String name = packageInfo.versionName;
        return name == null || name.length() <= 0 ? "" : name;
    }

    public static String getCountry() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }
}
