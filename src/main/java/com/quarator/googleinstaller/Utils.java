/*
 * Static helpers for an installer: checks network and Wi-Fi state, reports external-storage
 * availability, prepares an "apks" download directory, detects MIUI by file presence, and builds
 * the launch intent for the "com.android.vending" package. The network checks return false when
 * MyApplication.getApplication() yields null, while getSdDownloadDir and getLaunchIntent call it
 * without that guard.
 */
package com.quarator.googleinstaller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

public class Utils {
    /**
     * Evaluated once when the class loads, so creating or deleting the file later does not change
     * it.
     */
    public static final boolean DEBUG = new File("/storage/sdcard0/market_staging").exists();

    public static boolean isConnected() {
        boolean connected = false;
        Context application = MyApplication.getApplication();
        if (application != null) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A connection that is still being set up also counts as connected.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                connected = true;
            }
        }
        return connected;
    }

    public static boolean isWifiConnected() {
        boolean wifiConnected = false;
        Context application = MyApplication.getApplication();
        if (application != null) {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Only the type of the active network is compared; its connected state is not checked
            // here.
            if (activeNetworkInfo == null || activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                wifiConnected = false;
            } else {
                wifiConnected = true;
            }
        }
        return wifiConnected;
    }

    public static boolean useStaging() {
        // Relative path, resolved against the process working directory.
        return new File("sdcard/market_using_staging").exists();
    }

    public static boolean hasExternalStorage(boolean requireWriteAccess) {
        String externalStorageState = Environment.getExternalStorageState();
        // Mounted means true; read-only gives true only when requireWriteAccess is false; any
        // other state gives false.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            return true;
        }
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState) && !requireWriteAccess;
    }

    public static File getSdDownloadDir() {
        if (!hasExternalStorage(true)) {
            return null;
        }
        File file = new File(MyApplication.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "apks");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The result of mkdirs is ignored, so existence is checked again and null is returned if
        // the directory could not be made.
        if (file.exists()) {
            return file;
        }
        return null;
    }

    public static boolean isMiui() {
        return new File("/system/app/miui.apk").exists() || new File("/system/app/miui/miui.apk").exists();
    }

    public static Intent getLaunchIntent() {
        Context application = MyApplication.getApplication();
        PackageManager packageManager = application.getPackageManager();
        // Null when the package manager finds no launchable activity for that package.
        return packageManager.getLaunchIntentForPackage("com.android.vending");
    }
}
