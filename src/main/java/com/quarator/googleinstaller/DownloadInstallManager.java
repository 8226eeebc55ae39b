/*
 * Runs one install session that downloads and installs a server-supplied list of exactly six APKs,
 * one at a time and in list order. start() fetches the list on an AsyncTask, sums the APK sizes
 * and queues index 0 on the download thread. For each app, DownloadInstallHandler skips it if
 * already installed, installs a matching cached file, or enqueues a DownloadManager request. A
 * content observer drives ProgressHandler on a second thread, which reports percentages and calls
 * handleDownloadComplete once no download is active; that checks the hash and opens the system
 * installer. An outside call to handleInstallComplete then advances mCurrIndex until all six are
 * done. The index, the current download id and the running byte total are shared across these
 * threads.
 */
package com.quarator.googleinstaller;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class DownloadInstallManager {
	// singleton
	private static DownloadInstallManager sManager;
	
	/**
	 * Position in mAppList of the app being handled; only tryDownloadAndInstallNext advances it,
	 * and the session succeeds when it reaches 6.
	 */
	private int mCurrIndex;
	/**
	 * Bytes of apps already dealt with, whether downloaded, cached or found installed;
	 * checkProgress adds the running download's bytes on top of this.
	 */
	private int mCurrDownloadedSize;
	/**
	 * Last percentage sent to listeners, replayed to each new listener in addProgressListener.
	 */
	private int mCurrProgress;
	private boolean mStarted = false;
	private boolean mFinished = false;
	private List<AppInfo> mAppList;
	/**
	 * -1 when no download is active; handleDownloadComplete ignores any id that differs from this
	 * one.
	 */
	private long mCurrentDownloadId;
	private AppInfo mCurrentAppInfo;
	private Uri mDownloadUri;
	/**
	 * DownloadManager id kept after a download finishes so installComplete can remove that entry
	 * later; values of 0 or below mean there is nothing to remove.
	 */
	private long mDownloadIdToBeDelete;
	/**
	 * Sum of all APK sizes in the list, used as the divisor in updateProgress.
	 */
	private long mTotalSize = -1;
	
	private Context mContext;
	/**
	 * Static so the static nested DownloadManagerInfo can query it.
	 */
	private static DownloadManager sDownloadManager;
	private PackageManager mPackageManager;
	
	/**
	 * Weak references keep registered listeners from being held alive; cleared entries are skipped
	 * when notifying but stay in the set.
	 */
	private CopyOnWriteArraySet<WeakReference<ProgressListener>> mProgressListenerList;
	private CopyOnWriteArraySet<WeakReference<TaskListener>> mTaskListenerList;
	
	private Map<Long, AppInfo> mDownloadAppMap;
	/**
	 * Package name to MD5 of its installed APK, filled by isAppInstalled.
	 */
	private Map<String, String> mInstalledApkHash;
	
	private HandlerThread mProgressThread;
	private ProgressHandler mProgressHandler;
	private HandlerThread mDownloadInstallThread;
	private DownloadInstallHandler mDownloadHandler;
	
	private static Method INSTALL_PACKAGE = null;
	private boolean mSilentInstall;
	
	private ContentObserver mDownloadObserver = null;
	
	/**
	 * The first call fixes the context used for the system services; later calls made with an
	 * InstallerActivity replace mContext, so install() starts the installer from that activity
	 * without a new-task flag.
	 */
	public static DownloadInstallManager getManager(Context ctx) {
		if (sManager == null) {
			synchronized (DownloadInstallManager.class) {
				if (sManager == null) {
					sManager = new DownloadInstallManager(ctx);
				}
			}
		}
		if (ctx instanceof InstallerActivity) {
			sManager.mContext = ctx;
		}
		return sManager;
	}
	
	private DownloadInstallManager(Context ctx) {
		mInstalledApkHash = new ConcurrentHashMap<String, String>();
		mContext = ctx;
		sDownloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		mDownloadAppMap = new ConcurrentHashMap<Long, AppInfo>();
		mPackageManager = mContext.getPackageManager();
		mProgressListenerList = new CopyOnWriteArraySet<WeakReference<ProgressListener>>();
		mTaskListenerList = new CopyOnWriteArraySet<WeakReference<TaskListener>>();
		// Changes under this content URI fire mDownloadObserver while a session is running.
		mDownloadUri = Uri.parse("content://downloads/my_downloads");
		mProgressThread = new HandlerThread("ProgressThread");
		mProgressThread.start();
		mProgressHandler = new ProgressHandler(mProgressThread.getLooper());
		mDownloadInstallThread = new HandlerThread("DownloadThread");
		mDownloadInstallThread.start();
		mDownloadHandler = new DownloadInstallHandler(mDownloadInstallThread.getLooper());
		// The observer runs on the progress thread, and every change ends in
		// ProgressHandler.checkProgress there, so progress checks never overlap.
		mDownloadObserver = new ContentObserver(mProgressHandler) {
			
			public void onChange(boolean selfChange) {
				mProgressHandler.post(new Runnable() {
					@Override
					public void run() {
						checkProgress();
					}
				});
			}
			
		};
		
		resetData();
	}
	
	/**
	 * Returns the manager to idle; mTotalSize is set to 0 here, replacing the field's initial -1.
	 */
	private void resetData() {
		mStarted = false;
		mFinished = false;
		mTotalSize = 0;
		mCurrIndex = 0;
		mCurrDownloadedSize = 0;
		mCurrProgress = 0;
		mAppList = null;
		mCurrentDownloadId = -1;
		mSilentInstall = false;
	}
	
	/**
	 * mStarted is true from here on, even while the list request is still running in the
	 * background.
	 */
	public void start() {
		resetData();
		mStarted = true;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Connection conn = new Connection(Constants.GOOGLE_APPS_URL);
				Connection.Parameter p = conn.getParameter();
				p.add("sdk", Client.SDK_VERSION);
				p.add("la", Client.LANGUAGE);
				p.add("co", Client.COUNTRY);
				p.add("cpu64", Client.IS_64_CPU_ARCH);
				Connection.NetworkError err = conn.requestJSON();
				if (err == Connection.NetworkError.OK) {
					JSONObject resp = conn.getResponse();
					List<AppInfo> appList = DataParser.getAppList(resp);
					mAppList = appList;
					// Exactly six apps are required to match the limit in
					// tryDownloadAndInstallNext; a null list or any other count is reported as a
					// parse failure.
					if (appList != null && appList.size() == 6) {
						mTotalSize = 0;
						for (int i = 0; i < appList.size(); i++) {
							AppInfo app = appList.get(i);
							mTotalSize += app.apkSize;
						}
						// The observer is registered before the first download is queued so no
						// progress change is missed; finish() unregisters it.
						mContext.getContentResolver().registerContentObserver(mDownloadUri, true, mDownloadObserver);
						startDownload(0);
					}
					else {
						notifyTaskFail(mContext.getString(R.string.install_fail_parse_fail));
					}
				}
				else {
					notifyTaskFail(mContext.getString(R.string.install_fail_network));
				}
				return null;
			}
		}.execute();
	}
	
	/**
	 * Does nothing without a list or with an index past its end. Otherwise it removes that app's
	 * size from the running total before downloading it again, because the size is added back when
	 * the download completes.
	 */
	public void resume(int index) {
		if (mAppList == null || mAppList.size() <= index)
			return;
		mCurrDownloadedSize -= mAppList.get(index).apkSize;
		mProgressHandler.updateProgress(mCurrDownloadedSize);
		startDownload(index);
	}
	
	/**
	 * True only if the app is present and its lastUpdateTime is later than the value install()
	 * recorded before opening the installer, so an unchanged package does not count.
	 */
	public boolean isAppInstalledSuccess(int index) {
		AppInfo app = mAppList.get(index);
		boolean installed = isAppInstalled(app);
		return installed && (app.lastUpdateTime < getLastUpdateTime(app.packageName));
	}
	
	private boolean isAppInstalled(AppInfo app) {
		String packageName = app.packageName;
		if (TextUtils.equals(packageName, mInstalledApkHash.get(packageName))) {
			return true;
		}
		PackageManager pm = mContext.getPackageManager();
		boolean installed = false;
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
			String apkPath = pInfo.applicationInfo.sourceDir;
			long fileSize = new File(apkPath).length();
			// A size mismatch rules the package out without hashing the file.
			if (fileSize == app.apkSize) {
				// If this app is recorded as the installer, the matching size is enough; otherwise
				// the installed file's MD5 is cached and compared with the expected hash.
				if (TextUtils.equals(mPackageManager.getInstallerPackageName(packageName), mContext.getPackageName())) {
					installed = true;
				}
				else {
					String hashcode = Coder.encodeMD5(new File(apkPath));
					mInstalledApkHash.put(packageName, hashcode);
					if (TextUtils.equals(hashcode, app.apkHash)) {
						installed = true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}
	
	/**
	 * Returns -1 if the package is missing or the lookup fails, so an absent app compares as older
	 * than any installed one.
	 */
	private long getLastUpdateTime(String packageName) {
		long updateTime = -1;
		try {
			PackageInfo pInfo = mPackageManager.getPackageInfo(packageName, 0);
			updateTime = pInfo.lastUpdateTime;
		}
		catch (Exception e) {
		}
		return updateTime;
	}
	
	/**
	 * True when some earlier app in the list is installed and was updated at or after the app at
	 * index. For example, earlier app at 500 and this app at 400 gives 500 >= 400, so this app is
	 * installed again to keep list order.
	 */
	private boolean needReInstall(int index) {
		for (int i = 0; i < index; i++) {
			AppInfo app = mAppList.get(i);
			if (isAppInstalled(app)) {
				if (getLastUpdateTime(app.packageName) >= getLastUpdateTime(mAppList.get(index).packageName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns a previously downloaded file only if its length equals apkSize; a file of any other
	 * length is deleted so the app is downloaded fresh. Returns null when there is no download
	 * directory.
	 */
	private String getCachedApk(AppInfo app) {
		String fileName = getApkFile(app);
		if (!TextUtils.isEmpty(fileName)) {
			File f = new File(fileName);
			if (f.exists()) {
				long fileSize = f.length();
				if (app.apkSize == fileSize) {
					return fileName;
				}
				else {
					f.delete();
				}
			}
		}
		return null;
	}
	
	/**
	 * A complete finish keeps the list and index and marks the session finished; an incomplete one
	 * resets everything.
	 */
	public void finish(boolean complete) {
		mContext.getContentResolver().unregisterContentObserver(mDownloadObserver);
		if (complete) {
			mStarted = false;
			mFinished = true;
		}
		else {
			resetData();
		}
	}
	
	public boolean isStarted() {
		return mStarted;
	}
	
	public boolean isFinished() {
		return mFinished;
	}
	
	public int getCurrentIndex() {
		return mCurrIndex;
	}
	
	public AppInfo getCurrentAppInfo() {
		return mCurrentAppInfo;
	}
	
	/**
	 * A new listener gets the current percentage right away.
	 */
	public void addProgressListener(ProgressListener l) {
		mProgressListenerList.add(new WeakReference<ProgressListener>(l));
		l.onProgressUpdate(mCurrProgress);
	}
	
	/**
	 * Matches by identity; removing entries while iterating a CopyOnWriteArraySet is allowed
	 * because the iterator walks a snapshot.
	 */
	public void removeProgressListener(ProgressListener l) {
		for (WeakReference<ProgressListener> listener : mProgressListenerList) {
			if (listener.get() == l) {
				mProgressListenerList.remove(listener);
			}
		}
	}
	
	public void addTaskListener(TaskListener l) {
		mTaskListenerList.add(new WeakReference<TaskListener>(l));
	}
	
	public void removeTaskListener(TaskListener l) {
		for (WeakReference<TaskListener> listener : mTaskListenerList) {
			if (listener.get() == l) {
				mTaskListenerList.remove(listener);
			}
		}
	}
	
	private void notifyDownloadComplete(AppInfo appInfo) {
		for (WeakReference<ProgressListener> listener : mProgressListenerList) {
			ProgressListener l = listener.get();
			if (l != null) {
				l.onDownloadComplete(mCurrIndex);
			}
		}
	}
	
	private void notifyInstallStart(int index) {
		for (WeakReference<ProgressListener> listener : mProgressListenerList) {
			ProgressListener l = listener.get();
			if (l != null) {
				l.onInstallStart(index);
			}
		}
	}
	
	private void notifyInstallComplete(AppInfo appInfo) {
		for (WeakReference<ProgressListener> listener : mProgressListenerList) {
			ProgressListener l = listener.get();
			if (l != null) {
				l.onInstallComplete(mCurrIndex);
			}
		}
	}
	
	public long getCurrentDownloadId() {
		return mCurrentDownloadId;
	}

	/**
	 * Runs on a new thread. The id is cleared before any other work, so a second report of the
	 * same id fails the equality check. The app's size is counted before the status is checked.
	 */
	public void handleDownloadComplete(final long downloadId) {
		new Thread() {
			public void run() {
				// one at a time, so that a download that is reported twice is taken once
				synchronized (DownloadInstallManager.this) {
					if (downloadId == mCurrentDownloadId) {
						mDownloadIdToBeDelete = mCurrentDownloadId;
						mCurrentDownloadId = -1;
						mCurrDownloadedSize += mCurrentAppInfo.apkSize;
						DownloadManagerInfo info = DownloadManagerInfo.find(downloadId);
						// Null when the DownloadManager entry is gone or the query threw.
						if (info == null) {
							notifyTaskFail(mContext.getString(R.string.install_fail_delete));
						}
						else if (info.status == DownloadManager.STATUS_FAILED) {
							Log.e("GoogleInstaller", "Download failed. reason - " + info.reason);
							notifyTaskFail(mContext.getString(R.string.install_download_fail));
						}
						else if (TextUtils.isEmpty(info.downloadFilePath)) {
							notifyTaskFail(mContext.getString(R.string.install_download_fail));
						}
						else {
							notifyDownloadComplete(mCurrentAppInfo);
							startInstall(mCurrentAppInfo, info);
						}
					}
				}
			};
		}.start();
	}
	
	/**
	 * Acts only for non-silent installs of the current app's package; passing result 1 moves on to
	 * the next app.
	 */
	public void handleInstallComplete(String packageName) {
		if (!mSilentInstall && mCurrentAppInfo != null && TextUtils.equals(packageName, mCurrentAppInfo.packageName)) {
			installComplete(mCurrentAppInfo, 1);
		}
	}
	
	/**
	 * Posting to the download thread makes each startDownload run one after another, whichever
	 * thread asked for it.
	 */
	private void startDownload(final int index) {
		mDownloadHandler.post(new Runnable() {
			@Override
			public void run() {
				mDownloadHandler.startDownload(index);
			}
		});
		
	}
	
	private void startInstall(AppInfo app, DownloadManagerInfo info) {
		// When the app has no expected hash, the downloaded file is installed unchecked.
		if (!TextUtils.isEmpty(app.apkHash)) {
			String apkHash = Coder.encodeMD5(new File(info.downloadFilePath));
			if (!TextUtils.equals(app.apkHash, apkHash)) {
				notifyTaskFail(mContext.getString(R.string.install_fail_hash_fail));
				return;
			}
		}
		install(app, info.downloadFilePath);
	}
	
	/**
	 * lastUpdateTime is saved before launching so isAppInstalledSuccess can detect a change. The
	 * APK is handed to the system installer through ACTION_VIEW with a file URI. A non-activity
	 * context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	private void install(AppInfo app, String downloadFilePath) {
		notifyInstallStart(mCurrIndex);
		app.lastUpdateTime = getLastUpdateTime(app.packageName);
		Uri packageUri = Uri.parse("file://" + downloadFilePath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
		intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, mContext.getPackageName());
		if (!(mContext instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Sends the already installed APK at sourceDir back through install(); on any exception
	 * nothing is launched.
	 */
	private void reInstall(AppInfo app) {
		try {
			PackageInfo pInfo = mPackageManager.getPackageInfo(app.packageName, 0);
			String apkPath = pInfo.applicationInfo.sourceDir;
			install(app, apkPath);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds <download dir>/<packageName>_<apkHash>.apk, for example com.example.app_abc.apk.
	 * Returns null when the directory is missing, and the download then goes to DownloadManager's
	 * default location.
	 */
	private String getApkFile(AppInfo app) {
		String file = null;
		File downloadFile = Utils.getSdDownloadDir();
		if (downloadFile != null && downloadFile.exists()) {
			file = downloadFile + "/" + app.packageName + "_" + app.apkHash + ".apk";
		}
		return file;
	}
	
	/**
	 * A notification that reopens InstallerActivity is posted if any listener returns true or the
	 * app is in the background. The session is always reset afterward.
	 */
	private void notifyTaskFail(String reason) {
		boolean ret = false;
		for (WeakReference<TaskListener> listener : mTaskListenerList) {
			if (listener.get() != null) {
				ret |= listener.get().onTaskFailed(reason);
			}
		}
		if (ret || MyApplication.getApplication().isBackground()) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(mContext.getPackageName(), InstallerActivity.class.getName()));
			showTaskNotification(mContext.getString(R.string.notification_title_fail), reason, intent);
		}
		finish(false);
	}
	
	/**
	 * Does not end the session itself; tryDownloadAndInstallNext calls finish(true) right after
	 * this.
	 */
	private void notifyTaskSuccess() {
		boolean ret = false;
		for (WeakReference<TaskListener> listener : mTaskListenerList) {
			if (listener.get() != null) {
				ret |= listener.get().onTaskSuccessed();
			}
		}
		if (ret || MyApplication.getApplication().isBackground()) {
			Intent intent = Utils.getLaunchIntent();
			showTaskNotification(mContext.getString(R.string.notification_title_success), mContext.getString(R.string.install_success), intent);
		}
	}
	
	/**
	 * Tag "task" with id 0 makes each new result notification replace the previous one.
	 */
	public void showTaskNotification(String title, String text, Intent intent) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(mContext);
		builder.setContentIntent(pendingIntent);
		builder.setContentText(text);
		builder.setContentTitle(title);
		builder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon));
		builder.setSmallIcon(R.drawable.icon);
		builder.setWhen(System.currentTimeMillis());
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify("task", 0, notification);
	}
	
	/**
	 * Clears the notification posted under tag "installing" with id 0.
	 */
	public void cancelInstallingNotification() {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel("installing", 0);
	}
	
	private void installComplete(AppInfo app, int resultCode) {
		notifyInstallComplete(app);
		cancelInstallingNotification();
		// Removing the DownloadManager entry also deletes its downloaded file; the id is cleared
		// so it is removed only once.
		if (mDownloadIdToBeDelete > 0) {
			sDownloadManager.remove(mDownloadIdToBeDelete);
			mDownloadIdToBeDelete = -1;
		}
		if (resultCode == 1) {
			tryDownloadAndInstallNext();
		}
	}
	
	/**
	 * mCurrentAppInfo is cleared first so a late handleInstallComplete cannot match the finished
	 * app.
	 */
	private void tryDownloadAndInstallNext() {
		mCurrentAppInfo = null;
		mCurrIndex++;
		if (mCurrIndex == 6) {
			notifyTaskSuccess();
			finish(true);
		}
		else {
			startDownload(mCurrIndex);
		}
	}
	
	private void checkProgress() {
		mProgressHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressHandler.checkProgress();
			}
		});
	}
	
	/**
	 * Snapshot of one DownloadManager row.
	 */
	private static class DownloadManagerInfo {
		public long id;
		public int status;
		public int reason;
		public int currBytes;
		public String downloadFilePath;
		
		/**
		 * Moves to position -1 first so every row is read wherever the cursor was left; returns an
		 * empty list for a null or closed cursor.
		 */
		public static ArrayList<DownloadManagerInfo> iterate(Cursor cursor) {
			ArrayList<DownloadManagerInfo> result = new ArrayList<DownloadManagerInfo>();
			
			if (cursor == null || cursor.isClosed()) {
				return result;
			}
			cursor.moveToPosition(-1);
			while(cursor.moveToNext()) {
				result.add(query(cursor));
			}
			
			return result;
		}
		
		/**
		 * Returns null if the query throws, the cursor is null or no row matches; the cursor is
		 * always closed.
		 */
		public static DownloadManagerInfo find(long id) {
			DownloadManagerInfo info = null;
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			Cursor cursor = null;
			try {
				cursor = sDownloadManager.query(query);
			} catch (Exception e) {
				Log.e("GoogleInstaller", "Query download from DownloadManager failed - " + e.toString());
				return info;
			}
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						info = query(cursor);
					}
				}
				finally {
					cursor.close();
				}
			}
			return info;
		}
		
		/**
		 * getColumnIndexOrThrow throws if a column is missing. Up to Honeycomb the raw "file_path"
		 * column holds the local path instead of COLUMN_LOCAL_FILENAME.
		 */
		private static DownloadManagerInfo query(Cursor cursor) {
			int columnIdIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
			int columnStatusIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
			int columnReasonIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
			int columnCurrentDownloadedSize = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
			String filePathColumnName = null;
			if (Client.isLaterThanHoneycomb()) {
				filePathColumnName = DownloadManager.COLUMN_LOCAL_FILENAME;
			}
			else {
				filePathColumnName = "file_path";
			}
			int columnFileName = cursor.getColumnIndexOrThrow(filePathColumnName);
			DownloadManagerInfo info = new DownloadManagerInfo();
			info.id = cursor.getLong(columnIdIdx);
			info.status = cursor.getInt(columnStatusIdx);
			info.reason = cursor.getInt(columnReasonIdx);
			info.currBytes = cursor.getInt(columnCurrentDownloadedSize);
			info.downloadFilePath = cursor.getString(columnFileName);
			return info;
		}
	}
	
	private class DownloadInstallHandler extends Handler {
		public DownloadInstallHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Runs on the download thread and takes one of three paths: an installed app is counted
		 * and either reinstalled or passed as complete, a valid cached file is installed, or a new
		 * download is enqueued.
		 */
		public void startDownload(final int index) {
			AppInfo app = mAppList.get(index);
			Uri uri = Uri.parse(app.url);
			mCurrentAppInfo = app;
			if (isAppInstalled(app)) {
				mCurrDownloadedSize += app.apkSize;
				mProgressHandler.updateProgress(mCurrDownloadedSize);
				// Checks mCurrIndex rather than index; the two match unless resume is called with
				// another index.
				if (needReInstall(mCurrIndex)) {
					reInstall(app);
				}
				else {
					// Result 1 moves straight to the next app without waiting for any installer.
					installComplete(app, 1);
				}
			}
			else {
				try {
					String cachedFile = getCachedApk(app);
					if (!TextUtils.isEmpty(cachedFile)) {
						mCurrDownloadedSize += app.apkSize;
						mProgressHandler.updateProgress(mCurrDownloadedSize);
						install(app, cachedFile);
					}
					else {
						String file = getApkFile(app);
						DownloadManager.Request request = new DownloadManager.Request(uri);
						request.setMimeType("application/apk-ota");
						request.setTitle(app.displayName);
						// With no destination file, DownloadManager picks the location itself.
						if (file != null) {
							Uri u = Uri.parse("file://" + file);
							request.setDestinationUri(u);
						}
						mCurrentDownloadId = sDownloadManager.enqueue(request);
						if (mCurrentDownloadId < 0) {
							notifyTaskFail(mContext.getString(R.string.install_download_fail));
						}
						mDownloadAppMap.put(mCurrentDownloadId, app);
					}
				}
				catch (Exception e) {
					Log.e("GoogleInstaller", "Exception: " + e);
					notifyTaskFail(mContext.getString(R.string.install_download_fail));
				}
			}
		}
	}
	
	private class ProgressHandler extends Handler {
		private Cursor mDownloadCursor;
		
		public ProgressHandler(Looper looper) {
			super(looper);
		}
		
		/**
		 * Returns every pending, paused or running download of this app, not only the current one;
		 * null if the query throws.
		 */
		private Cursor newDownloadCursor() {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterByStatus(DownloadManager.STATUS_PENDING 
					| DownloadManager.STATUS_PAUSED
					| DownloadManager.STATUS_RUNNING);
			Cursor cursor = null;
			try {
				cursor = sDownloadManager.query(query);
			} catch (Exception e) {
				Log.e("GoogleInstaller", "Query download from DownloadManager failed - " + e.toString());
			}
			return cursor;
		}
		
		/**
		 * Example: with a total of 1000 bytes and 250 done, (250 * 100) / 1000 gives 25.
		 */
		public void updateProgress(long downloadedSize) {
			mCurrProgress = (int)((downloadedSize * 100) / mTotalSize);
			for (WeakReference<ProgressListener> listener : mProgressListenerList) {
				ProgressListener l = listener.get();
				if (l != null) {
					l.onProgressUpdate(mCurrProgress);
				}
			}
		}
		
		public void checkProgress() {
			if (mDownloadUri == null) {
				return;
			}
			
			// The cursor is stored in a field but closed within this same call.
			mDownloadCursor = newDownloadCursor();
			if (mDownloadCursor == null) {
				return;
			}
			
			ArrayList<DownloadManagerInfo> progress = DownloadManagerInfo.iterate(mDownloadCursor);
			mDownloadCursor.close();
			if (progress.size() == 0) {
				// nothing pending or running any more, so the current download has ended
				if (mCurrentDownloadId > 0) {
					handleDownloadComplete(mCurrentDownloadId);
				}
			}
			else {
				for (DownloadManagerInfo info : progress) {
					if (info.id == mCurrentDownloadId) {
						// Rows with no bytes yet are skipped. For example, 300 finished bytes plus
						// 50 in the current download reports progress at 350.
						if (info.currBytes > 0) {
							updateProgress(mCurrDownloadedSize + info.currBytes);
						}
						break;
					}
				}
			}
		}
	}
}
