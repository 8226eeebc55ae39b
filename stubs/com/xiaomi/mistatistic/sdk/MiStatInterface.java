// Stand-in for the usage-statistics SDK, which is not served: it only logs what it is given.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
    private static final String TAG = "MiStatInterface";

    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i(TAG, "initialize " + appId + " " + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        Log.i(TAG, "setUploadPolicy " + policy + " " + interval);
    }

    public static void enableLog() {
        Log.i(TAG, "enableLog");
    }

    public static void recordPageStart(Context context, String page) {
        Log.i(TAG, "recordPageStart " + page);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "recordPageEnd");
    }
}
