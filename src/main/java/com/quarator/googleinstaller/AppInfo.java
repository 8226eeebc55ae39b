/*
 * Plain holder for one installable app's download, size, signing and version details.
 */
package com.quarator.googleinstaller;

public class AppInfo {
    public String url;
    public String apkHash;
    public long apkSize;
    public String displayName;
    public String packageName;
    public String releaseKeyHash;
    public int versionCode;
    public String versionName;
    public long lastUpdateTime = -1;
}
