/*
 * Takes the package name out of the broadcast's package: URI, so package:test.login gives
 * test.login, and hands it to handleInstallComplete on the shared DownloadInstallManager.
 */
package com.quarator.googleinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in the manifest for package added and replaced: the system installer's end of each
 * install moves the run on to the next app.
 */
public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadInstallManager.getManager(context).handleInstallComplete(intent.getData().getSchemeSpecificPart());
    }
}
