/*
 * Keeps the Application instance in a static field for getApplication, initializes the client,
 * server settings and statistics at startup, and holds a background flag that the activity sets.
 */
package com.quarator.googleinstaller;

import android.app.Application;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class MyApplication extends Application {
	private static MyApplication sContext = null;

	public MyApplication() {
		// Set in the constructor, so it is available before onCreate runs.
		sContext = this;
	}

	private boolean mIsBackground;

	@Override
	public void onCreate() {
		super.onCreate();

		Client.init(sContext);

		Constants.configServerEnvironment();

		MiStatInterface.initialize(getApplication(),
				"YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", "market");

		MiStatInterface.setUploadPolicy(1, 0L);

		if (Utils.DEBUG) {
			MiStatInterface.enableLog();
		}

	}

	public static MyApplication getApplication() {
		return sContext;
	}

	public void setBackground(boolean isBackground) {
		mIsBackground = isBackground;
	}

	public boolean isBackground() {
		return mIsBackground;
	}

}
