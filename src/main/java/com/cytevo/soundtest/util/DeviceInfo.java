/*
 * Builds a plain-text device report from telephony, build, package and locale data.
 * getDeviceSummary joins six single-line "Label:value" parts, each followed by a newline, and
 * every other method produces one of those parts.
 */
package com.cytevo.soundtest.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    public static String getDeviceSummary(Context context) {
        return String.format("%s\n%s\n%s\n%s\n%s\n%s\n", getCountryInfo(context), getBrandInfo()
                , getModelInfo(), getDeviceInfo(), getVersionInfo(context), getLocaleInfo(context));
    }

    public static String getBrandInfo() {
        // The brand and the OS release share one field, separated by a space.
        return String.format("Brand:%s", Build.BRAND + " " + Build.VERSION.RELEASE);
    }

    public static String getModelInfo() {
        return String.format("Model:%s", Build.MODEL);
    }


    public static String getCountryInfo(Context context) {
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the network country code that TelephonyManager reports, so the context must supply
        // that service.
        return String.format("Country:%s", manager.getNetworkCountryIso());
    }

    public static String getDeviceInfo() {
        return String.format("Device:%s", Build.DEVICE);
    }

    public static String getVersionInfo(Context context) {
        return String.format("Version:%s", AppUtils.getVersionName(context));
    }

    public static String getLocaleInfo(Context context) {
        return String.format("Locale:%s",
                context.getResources().getConfiguration().locale.getDisplayName());
    }

}
