/*
 * Turns a server JSON response into a list of AppInfo, one for each entry of its "googleSFApps"
 * array. Each entry's fields are copied across, and the download URL is built from a fixed base
 * and the entry's apk name. Any parse failure discards the whole list.
 */
package com.quarator.googleinstaller;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataParser {
    static public List<AppInfo> getAppList(JSONObject appList) {
        // A null response gives null rather than an empty list.
        if (appList == null) return null;
        List<AppInfo> appInfoList = null;

        try {
            // A missing array gives null, while an empty array gives an empty list.
            JSONArray jsonArray = appList.getJSONArray("googleSFApps");
            appInfoList = new ArrayList<AppInfo>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                AppInfo appInfo = new AppInfo();

                String apkName = jsonObj.getString("apk");
                // The apk name is passed to Connection.connect together with the fixed download
                // base to build the download URL.
                appInfo.url = Connection.connect("http://files.example/mfc/download/", apkName);
                appInfo.apkHash = jsonObj.getString("apkHash");
                appInfo.apkSize = jsonObj.getLong("apkSize");
                appInfo.displayName = jsonObj.getString("displayName");
                appInfo.packageName = jsonObj.getString("packageName");
                appInfo.releaseKeyHash = jsonObj.getString("releaseKeyHash");
                appInfo.versionCode = jsonObj.getInt("versionCode");
                appInfo.versionName = jsonObj.getString("versionName");

                appInfoList.add(appInfo);
            }
        } catch (Exception e) {
            Log.e("GoogleInstaller", "Exception: " + e);
            // A missing or mistyped field in any single entry drops the entries already parsed, so
            // callers get either the full list or null.
            appInfoList = null;
        }
        return appInfoList;
    }
}
