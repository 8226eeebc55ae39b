// Stand-in for the app store's self-update SDK, which is not served: the check always finds no update.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.util.Log;

public class XiaomiUpdateAgent {
    public static void update(Context context) {
        Log.i("XiaomiUpdateAgent", "update check for " + context.getPackageName() + ": no update");
    }
}
