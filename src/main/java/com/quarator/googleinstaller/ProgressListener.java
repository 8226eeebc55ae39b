/*
 * Callbacks for a run: progress values, plus download and install events for each item index.
 */
package com.quarator.googleinstaller;

public interface ProgressListener {

    public void onProgressUpdate(int progress);

    public void onDownloadComplete(int index);
    
    public void onInstallStart(int index);
    
    public void onInstallComplete(int index);
}
