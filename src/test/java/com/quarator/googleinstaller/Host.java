/*
 * Writes six small APK files and a tab-separated catalogue into a temporary directory and starts
 * the local ApiServer on it. All plain-HTTP traffic is routed there through the http.proxyHost and
 * http.proxyPort properties. The install helpers copy an APK into the app's files dir, register a
 * PackageInfo with Robolectric's package manager and deliver PACKAGE_ADDED to manifest receivers
 * by hand. The Downloads shadow replaces DownloadManager with real threads that fetch through the
 * same proxy. It keeps its state in static fields, which each new Host clears. await idles the
 * main looper between polls, so work posted there by those threads runs.
 */
package com.quarator.googleinstaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/**
 * The host's parts for the tests: the list server, the system's download service and its
 * installer. Each served APK starts with its package name, which the installer reads.
 */
public class Host {
    static final String STORE = "com.android.vending";
    /**
     * Entry i is the package written into app<i>.apk and onto catalogue line i; the tests expect
     * installs in this order.
     */
    static final String[] PACKAGES = {"test.framework", "test.login", "test.services", "test.calendar", "test.contacts", STORE};
    /**
     * This field is static, so it keeps climbing across tests in one JVM. Each install adds 1000
     * before using it, giving 2000, then 3000, and so on.
     */
    static long sClock = 1000;

    final File dir;
    ApiServer server;

    Host() throws IOException {
        // Download state is static, so clearing it first keeps one test's downloads and flags out
        // of the next.
        Downloads.reset();
        dir = Files.createTempDirectory("served").toFile();
        StringBuilder catalogue = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Each APK is its package name, a newline and 2000*(i+1) filler bytes. So app0.apk is
            // 15 + 2000 = 2015 bytes, and every file differs in size and MD5.
            Files.write(new File(dir, "app" + i + ".apk").toPath(), (PACKAGES[i] + "\n" + "x".repeat(2000 * (i + 1))).getBytes());
            // The fields are file, display name, package, key hash, versionCode i+1 and
            // versionName 1.i. For i = 2 that is app2.apk, Name 2, test.services, key, 3, 1.2.
            catalogue.append("app" + i + ".apk\tName " + i + "\t" + PACKAGES[i] + "\tkey\t" + (i + 1) + "\t1." + i + "\n");
        }
        Files.write(new File(dir, "catalogue").toPath(), catalogue.toString().getBytes());
        start();
        // HttpURLConnection sends plain-HTTP requests for any host to this proxy, so the app's own
        // host names reach the local server unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    void start() throws IOException {
        // The first call binds a free port (0). Later calls, after stop, rebind the same port that
        // the proxy properties already name.
        server = new ApiServer(dir, server == null ? 0 : server.getPort());
    }

    File apk(int index) {
        return new File(dir, "app" + index + ".apk");
    }

    /** Runs the main looper until the value is there (not null nor false). */
    static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Running queued main-looper messages before each check lets broadcasts, observers and
            // UI updates posted by background threads take effect.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Boolean.FALSE counts as not there yet, so a boolean condition can be awaited as well
            // as a nullable value.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets background download threads advance between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The APK path of the next ACTION_VIEW that the app starts. */
    static String nextInstallRequest() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // request; null means none has been started yet.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return intent.getData().getPath();
    }

    /** The system installer: installs the next requested APK and tells the app. */
    static String installNext() throws Exception {
        return installAndTell(nextInstallRequest());
    }

    /** The system installer for an APK that the app asked it to install. */
    static String installAndTell(String path) throws Exception {
        // The app's own package is recorded as the installer.
        return added(install(new File(path), RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * PACKAGE_ADDED to the receivers that the manifest declares for it. Robolectric registers them
     * by action alone, so its broadcasts miss their data scheme: the package manager matches them.
     */
    static String added(String pkg) throws ReflectiveOperationException {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null));
        // Each matching receiver is a new instance made through its no-argument constructor, and
        // it runs on the calling thread before this method returns.
        for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(RuntimeEnvironment.getApplication(), intent);
        }
        return pkg;
    }

    static String install(File apk, String installer) throws IOException {
        // The first line of the served file is its package name.
        String pkg = Files.readAllLines(apk.toPath()).get(0);
        // The copy under filesDir becomes the package's sourceDir; installing the same package
        // again overwrites it.
        File installed = new File(RuntimeEnvironment.getApplication().getFilesDir(), pkg + ".apk");
        Files.write(installed.toPath(), Files.readAllBytes(apk.toPath()));
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = installed.getPath();
        // Pre-increment, so every install gets a later lastUpdateTime than any install before it.
        info.lastUpdateTime = sClock += 1000;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(pkg, installer);
        // Only the store package gets a launcher activity, <package>.Main, for the app's launch
        // intents to resolve to.
        if (pkg.equals(STORE)) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        return pkg;
    }

    /** The system's download service: downloads for real, through the proxy setting. */
    @Implements(DownloadManager.class)
    public static class Downloads {
        /**
         * Keyed by id; concurrent because download threads and the test thread use it at the same
         * time.
         */
        static final Map<Long, Download> sDownloads = new ConcurrentHashMap<>();
        /**
         * Every enqueued URL in order, so tests can check which downloads happened.
         */
        static final List<String> sRequested = new CopyOnWriteArrayList<>();
        static long sNextId;
        /**
         * Flips the lowest bit of the last byte, so the file keeps its size but its MD5 no longer
         * matches.
         */
        static volatile boolean sDamage;
        static volatile boolean sFail;
        static volatile boolean sDisabled;
        /**
         * Counts query calls; run watches it to learn that the app has read the half-way progress.
         */
        static volatile int sQueries;

        static class Download {
            long id;
            File file;
            /**
             * Written by the download thread and read by query on another thread, hence volatile.
             */
            volatile int status = DownloadManager.STATUS_PENDING;
            volatile int bytes;

            /**
             * Runs on its own thread. The download stays pending for 50 ms, then turns running and
             * fetches the whole body through the proxy. It writes the body to the request's
             * destination and reports half the bytes, and only then reports success.
             */
            void run(String url) {
                try {
                    Thread.sleep(50);
                    status = DownloadManager.STATUS_RUNNING;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // sFail, a non-200 answer such as the server's 404 for a missing file, and any
                    // other exception all end in the catch as STATUS_FAILED.
                    if (sFail || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("download failed");
                    }
                    InputStream in = conn.getInputStream();
                    byte[] data = in.readAllBytes();
                    in.close();
                    if (sDamage) {
                        data[data.length - 1] ^= 1;
                    }
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), data);
                    // Half the size is reported as progress, for example 1007 of app0's 2015
                    // bytes.
                    bytes = data.length / 2;
                    // Like the service, ends only after the app has read this progress.
                    int queries = sQueries;
                    notifyChange();
                    // Waits at most 200 × 10 ms, about two seconds, for any new query, then
                    // finishes anyway.
                    for (int i = 0; i < 200 && queries == sQueries; i++) {
                        Thread.sleep(10);
                    }
                    bytes = data.length;
                    status = DownloadManager.STATUS_SUCCESSFUL;
                } catch (Exception e) {
                    status = DownloadManager.STATUS_FAILED;
                }
                // Sent after success and failure alike, so an observer of the downloads URI
                // queries again.
                notifyChange();
            }
        }

        static void notifyChange() {
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        }

        /**
         * sQueries is not cleared, because run only compares it with its own snapshot.
         */
        static void reset() {
            sDownloads.clear();
            sRequested.clear();
            sNextId = 0;
            sDamage = false;
            sFail = false;
            sDisabled = false;
        }

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            if (sDisabled) {
                // what the service's provider throws while the download service is disabled
                throw new IllegalArgumentException("Unknown URL content://downloads/my_downloads");
            }
            Download download = new Download();
            // Pre-increment, so the first id after reset is 1.
            download.id = ++sNextId;
            // The destination the app set on the request is where run writes the file.
            download.file = new File(shadowOf(request).getDestination().getPath());
            sDownloads.put(download.id, download);
            String url = shadowOf(request).getUri().toString();
            sRequested.add(url);
            // Returns at once; the file and the status change later on the new thread.
            new Thread(() -> download.run(url)).start();
            return download.id;
        }

        @Implementation
        protected int remove(long... ids) {
            int removed = 0;
            for (long id : ids) {
                Download download = sDownloads.remove(id);
                if (download != null) {
                    download.file.delete();
                    removed++;
                }
            }
            return removed;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            sQueries++;
            // Reads the query's private filters by reflection: null ids means every download, and
            // null status flags means every status.
            long[] ids = ReflectionHelpers.getField(query, "mIds");
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_FILENAME});
            for (Download d : sDownloads.values()) {
                boolean idMatches = ids == null;
                for (int i = 0; ids != null && i < ids.length; i++) {
                    idMatches |= ids[i] == d.id;
                }
                // Statuses are single-bit flags, so a mask of STATUS_SUCCESSFUL | STATUS_FAILED
                // matches either one.
                if (idMatches && (statuses == null || (statuses & d.status) != 0)) {
                    // Failed downloads report ERROR_UNKNOWN as the reason; every other row reports
                    // 0.
                    int reason = d.status == DownloadManager.STATUS_FAILED ? DownloadManager.ERROR_UNKNOWN : 0;
                    cursor.addRow(new Object[] {d.id, d.status, reason, d.bytes, d.file.getPath()});
                }
            }
            return cursor;
        }
    }
}
