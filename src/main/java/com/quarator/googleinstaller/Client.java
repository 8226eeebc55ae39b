/*
 * Captures the SDK level, a 64-bit CPU flag and the default locale's country and language in
 * static fields. init must run before these are read, or they keep their defaults of 0, false and
 * null.
 */
package com.quarator.googleinstaller;

import android.content.Context;

import java.util.Locale;

public class Client {
    public static int SDK_VERSION;
    public static boolean IS_64_CPU_ARCH;
    public static String COUNTRY;
    public static String LANGUAGE;

    public static void init(Context context) {
        acquireSystemInfo(context);
        acquireUserInfo(context);
    }

    private static void acquireSystemInfo(Context context) {
        SDK_VERSION = android.os.Build.VERSION.SDK_INT;
        // A primary ABI such as "arm64-v8a" contains "64" and counts as 64-bit.
        IS_64_CPU_ARCH = android.os.Build.CPU_ABI.contains("64");
    }

    private static void acquireUserInfo(Context context) {
        COUNTRY = Locale.getDefault().getCountry();
        LANGUAGE = Locale.getDefault().getLanguage();
    }

    /**
     * Returns false if init has not run, because SDK_VERSION is still 0.
     */
    public static boolean isLaterThanHoneycomb() {
        return SDK_VERSION >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }
}
