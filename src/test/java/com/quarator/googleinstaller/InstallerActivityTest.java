/*
 * Drives InstallerActivity under Robolectric against the Host's served catalogue and shadowed
 * DownloadManager, with the test acting as the system installer between steps. Each test starts
 * from a fresh Host, a null DownloadInstallManager singleton and mounted external storage. It then
 * taps the action button and follows the app's ACTION_VIEW install requests, broadcasts and
 * dialogs. Assertions read views, drawable resource ids, notifications and the record of requested
 * download URLs. Background download threads and main-looper work meet through Host.await.
 */
package com.quarator.googleinstaller;

import static com.quarator.googleinstaller.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every DownloadManager call in these tests goes to Host.Downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Downloads.class)
public class InstallerActivityTest {
    /**
     * Item views are in the same order as Host.PACKAGES, so ITEMS[i] shows the app in app<i>.apk.
     */
    private static final int[] ITEMS = {R.id.item_service, R.id.item_login, R.id.item_play_service,
            R.id.item_calendar_sync, R.id.item_contacts_sync, R.id.item_play};

    private Host host;
    private ActivityController<InstallerActivity> controller;
    private InstallerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The manager is a static singleton; clearing it keeps a previous test's run out of this
        // one.
        ReflectionHelpers.setStaticField(DownloadInstallManager.class, "sManager", null);
        // External storage is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        // setup takes the activity through create, start and resume, so each test begins on a
        // visible screen.
        controller = Robolectric.buildActivity(InstallerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Stopping frees the port before the next test's Host binds a new server.
        host.server.stop();
    }

    private String text(InstallerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int background(InstallerActivity a, int id) {
        // getCreatedFromResId is the drawable's resource id, so backgrounds are compared as
        // R.drawable constants.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Where the app keeps the served APK of that index. */
    private File cached(int index) {
        // The name is <package>_<MD5 of the served file>.apk, inside the app's SD download
        // directory.
        return new File(Utils.getSdDownloadDir(), Host.PACKAGES[index] + "_" + Coder.encodeMD5(host.apk(index)) + ".apk");
    }

    private void tapAction() {
        activity.findViewById(R.id.btn_action).performClick();
    }

    private AlertDialog dialogAfter(AlertDialog previous) {
        // Waits until the latest dialog differs from previous; passing null waits for the first
        // dialog.
        return await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous ? ShadowAlertDialog.getLatestAlertDialog() : null);
    }

    private Notification notification(int title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The run's notification uses tag "task" and id 0; checking its title tells success from
        // failure.
        Notification notification = shadowOf(manager).getNotification("task", 0);
        assertEquals(activity.getString(title), shadowOf(notification).getContentTitle().toString());
        return notification;
    }

    /**
     * Acts as installer for each index from `from` up to 5 in order, then waits for the completion
     * hint.
     */
    private void installRest(int from) throws Exception {
        for (int i = from; i < 6; i++) {
            assertEquals(Host.PACKAGES[i], Host.installNext());
        }
        await(() -> text(activity, R.id.complete_count).equals(activity.getString(R.string.install_complete_hint)));
    }

    @Test
    public void opensOnThePrepareScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro).getVisibility());
        // The intro text is set and its markup is rendered, so no literal <b> tag remains.
        assertFalse(text(activity, R.id.intro).isEmpty() || text(activity, R.id.intro).contains("<b>"));
        assertEquals(View.GONE, activity.findViewById(R.id.install_overview).getVisibility());
        assertEquals(activity.getString(R.string.header_base_service), text(activity, R.id.header_base_service));
        assertEquals(activity.getString(R.string.header_app), text(activity, R.id.header_app));
        int[] names = {R.string.item_service, R.string.item_login, R.string.item_play_service,
                R.string.item_calendar_sync, R.string.item_contacts_sync, R.string.item_play};
        for (int i = 0; i < 6; i++) {
            assertEquals(activity.getString(names[i]), ((TextView) activity.findViewById(ITEMS[i]).findViewById(R.id.text_app_name)).getText().toString());
        }
        assertEquals(activity.getString(R.string.state_text_prepare), text(activity, R.id.btn_action));
        // The stub SDKs only log, so these tags show that the app called them at start.
        assertFalse(ShadowLog.getLogsForTag("MiStatInterface").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("XiaomiUpdateAgent").isEmpty());
    }

    @Test
    public void theRunInstallsAllSixInOrderAndOpensTheStore() throws Exception {
        tapAction();
        List<Integer> progress = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String path = Host.nextInstallRequest();
            // Idling lets the UI catch up with the request before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(cached(i).getPath(), path);
            // For example, "1/6 Name 0" while the first app installs.
            assertEquals((i + 1) + "/6 Name " + i, text(activity, R.id.complete_count));
            assertTrue(activity.findViewById(ITEMS[i]).findViewById(R.id.image_app_status).getBackground() instanceof AnimationDrawable);
            // Progress is shown as two digit images: tens from progress_ten when it is visible and
            // units from progress_bit. Each digit is its id's offset from progess_0, so digits 4
            // and 2 read as 42.
            int ten = activity.findViewById(R.id.progress_ten).getVisibility() == View.VISIBLE ? background(activity, R.id.progress_ten) - R.drawable.progess_0 : 0;
            progress.add(ten * 10 + background(activity, R.id.progress_bit) - R.drawable.progess_0);
            Host.installAndTell(path);
        }
        await(() -> text(activity, R.id.complete_count).equals(activity.getString(R.string.install_complete_hint)));
        assertEquals(R.drawable.button_done, background(activity, R.id.btn_action));
        // Progress must start above 0, be higher at the sixth app and never reach 100.
        assertTrue(progress.toString(), progress.get(0) > 0 && progress.get(5) > progress.get(0) && progress.get(5) < 100);
        for (int item : ITEMS) {
            assertEquals(R.drawable.app_status_done, shadowOf(activity.findViewById(item).findViewById(R.id.image_app_status).getBackground()).getCreatedFromResId());
        }
        // Nothing was cached or installed beforehand, so all six APKs were downloaded.
        assertEquals(6, Host.Downloads.sRequested.size());
        // The list request must carry exactly sdk=35, la, co (which may be empty) and cpu64 as
        // true or false, in that order.
        assertTrue(host.server.lastQuery, host.server.lastQuery.matches("sdk=35&la=\\w+&co=\\w*&cpu64=(true|false)"));
        // The success notification opens the store's launcher activity, which Host.install added.
        Intent store = shadowOf(notification(R.string.notification_title_success).contentIntent).getSavedIntent();
        assertEquals(Host.STORE + ".Main", store.getComponent().getClassName());

        // After two seconds on the looper, the done button turns into the play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(R.drawable.btn_play, background(activity, R.id.btn_action));
        tapAction();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Host.STORE + ".Main", started.getComponent().getClassName());
        // Opening the store also finishes the installer.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRunSkipsInstalledAppsUsesTheCacheAndReinstallsOutOfOrder() throws Exception {
        // Sets up each skip case: app3 installed by this app, app0 by another installer, a correct
        // cached copy of app1 and a 9-byte wrong file under app2's cached name.
        Host.install(host.apk(3), activity.getPackageName());
        Host.install(host.apk(0), "other.installer");
        File cached = cached(1);
        Files.copy(host.apk(1).toPath(), cached.toPath());
        Files.write(cached(2).toPath(), "too short".getBytes());

        tapAction();
        // app0 is skipped, so the first request is the cached app1, with no download.
        assertEquals(cached.getPath(), Host.nextInstallRequest());
        // Only the broadcast is sent for app1, and the run moves on all the same.
        Host.added(Host.PACKAGES[1]);
        assertEquals(Host.PACKAGES[2], Host.installNext());
        String reinstalled = Host.nextInstallRequest();
        // After app2, app3 is requested again from its installed sourceDir rather than downloaded.
        assertEquals(new File(activity.getFilesDir(), Host.PACKAGES[3] + ".apk").getPath(), reinstalled);
        Host.installAndTell(reinstalled);
        installRest(4);
        // Only app2 (whose cached file fails), app4 and app5 were downloaded; the URLs keep the
        // app's host because of the proxy.
        assertEquals(List.of("http://files.example/mfc/download/app2.apk", "http://files.example/mfc/download/app4.apk",
                "http://files.example/mfc/download/app5.apk"), Host.Downloads.sRequested);
    }

    @Test
    public void aFailedListShowsTheReasonAndANewIntentOrRetryStartsOver() throws Exception {
        // Without app5.apk the list handler cannot read that file and answers 500, which the app
        // reports as a network failure.
        host.apk(5).renameTo(new File(host.dir, "away"));
        tapAction();
        AlertDialog answered = dialogAfter(null);
        assertEquals(activity.getString(R.string.install_fail_network), shadowOf(answered).getMessage().toString());
        assertEquals(activity.getString(android.R.string.cancel), answered.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.state_text_prepare), text(activity, R.id.btn_action));
        Intent reopen = shadowOf(notification(R.string.notification_title_fail).contentIntent).getSavedIntent();
        assertEquals(InstallerActivity.class.getName(), reopen.getComponent().getClassName());
        // Reopening from the notification dismisses the old dialog.
        controller.newIntent(reopen);
        assertFalse(answered.isShowing());

        new File(host.dir, "away").renameTo(host.apk(5));
        File catalogue = new File(host.dir, "catalogue");
        List<String> six = Files.readAllLines(catalogue.toPath());
        // A list of five entries instead of six gives the parse-failure message.
        Files.write(catalogue.toPath(), six.subList(0, 5));
        tapAction();
        AlertDialog five = dialogAfter(answered);
        assertEquals(activity.getString(R.string.install_fail_parse_fail), shadowOf(five).getMessage().toString());
        Files.write(catalogue.toPath(), six);

        // With the server stopped, the proxy port refuses connections, which is again a network
        // failure.
        host.server.stop();
        tapAction();
        AlertDialog unreachable = dialogAfter(five);
        assertEquals(activity.getString(R.string.install_fail_network), shadowOf(unreachable).getMessage().toString());
        // Restarting on the same port before pressing retry lets the run start over at app0.
        host.start();
        unreachable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Host.PACKAGES[0], Host.installNext());
    }

    @Test
    public void aConnectionTakesOnlyAJsonObject() {
        Connection conn = new Connection(Connection.connect("http://files.example/mfc/download", "app0.apk"));
        // The served APK body is not a JSON object, so the call gives RESULT_ERROR and leaves the
        // response null.
        assertEquals(Connection.NetworkError.RESULT_ERROR, conn.requestJSON());
        assertNull(conn.getResponse());
    }

    @Test
    public void aRefusedFailedOrDamagedDownloadShowsItsReason() {
        // Three failure causes in turn, each retried with the positive button: enqueue throws,
        // then the download ends failed, then the file arrives with a wrong MD5.
        Host.Downloads.sDisabled = true;
        tapAction();
        AlertDialog refused = dialogAfter(null);
        assertEquals(activity.getString(R.string.install_download_fail), shadowOf(refused).getMessage().toString());

        Host.Downloads.sDisabled = false;
        Host.Downloads.sFail = true;
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog failed = dialogAfter(refused);
        assertEquals(activity.getString(R.string.install_download_fail), shadowOf(failed).getMessage().toString());

        Host.Downloads.sFail = false;
        Host.Downloads.sDamage = true;
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog damaged = dialogAfter(failed);
        assertEquals(activity.getString(R.string.install_fail_hash_fail), shadowOf(damaged).getMessage().toString());
        // A damaged file is never handed to the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void leavingTheInstallerOffersResumeWhichTakesTheAppAgain() throws Exception {
        tapAction();
        String first = Host.nextInstallRequest();
        // Leaving and coming back mid-run turns the button into resume.
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.state_text_resume), text(activity, R.id.btn_action));
        tapAction();
        // Resume asks again for the same first APK.
        assertEquals(first, Host.nextInstallRequest());
        Host.installAndTell(first);
        installRest(1);
    }

    @Test
    public void returningShowsTheStateOfTheRun() throws Exception {
        tapAction();
        String first = Host.nextInstallRequest();
        // Back moves the task behind others instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // A new intent while the run goes on leaves the button disabled.
        controller.newIntent(new Intent(activity, InstallerActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.btn_action).isEnabled());
        // A fresh activity instance reads the run from the shared manager and shows the installing
        // state.
        InstallerActivity during = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.button_installing, background(during, R.id.btn_action));
        assertFalse(during.findViewById(R.id.btn_action).isEnabled());

        Host.installAndTell(first);
        installRest(1);
        // Once the run is done, a new instance shows the play button.
        InstallerActivity after = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_play, background(after, R.id.btn_action));
    }
}
