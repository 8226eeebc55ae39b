/*
 * Holds the server URLs in static fields. configServerEnvironment chooses the staging or
 * production base URL from Utils.useStaging and then derives the apps URL, so it must run before
 * either field is read.
 */
package com.quarator.googleinstaller;

public class Constants {
    public static String GOOGLE_INSTALLER_BASE_URL;
    public static String GOOGLE_APPS_URL;

    public static void configServerEnvironment() {
        if (Utils.useStaging()) {
            switchToStaging();
        } else {
            switchToProduct();
        }
    }

    public static void switchToProduct() {
        GOOGLE_INSTALLER_BASE_URL = "http://api.example/";
        internalConfigURLs();
    }

    public static void switchToStaging() {
        GOOGLE_INSTALLER_BASE_URL = "http://staging.api.example/";
        internalConfigURLs();
    }

    /**
     * Must be called again whenever the base URL changes; with the staging base, GOOGLE_APPS_URL
     * becomes that base followed by "gapp/v2".
     */
    private static void internalConfigURLs() {
        GOOGLE_APPS_URL = GOOGLE_INSTALLER_BASE_URL + "gapp/v2";
    }
}
