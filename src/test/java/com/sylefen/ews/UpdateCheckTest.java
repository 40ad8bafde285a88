/*
 * Drives the update check end to end in Robolectric. Each case overwrites the M_APP_UPDATE_STATUS
 * JSON file under Backend.DATA and starts CheckUpdateService with its start action. It waits until
 * the service has stopped itself and its new OkHttp threads are idle, then checks which activity
 * the application was asked to start. setUp saves the file's bytes and tearDown writes them back,
 * so rows from one test never reach the next.
 */
package com.sylefen.ews;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sylefen.ews.service.CheckUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Update check: CheckUpdateService -> CheckUpdateReceiver -> UpdateDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static final Path SET = Backend.DATA.resolve("odata/M_APP_UPDATE_STATUS.json");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by setUp before any test writes SET; tearDown needs it to restore the file.
     */
    private byte[] saved;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        saved = Files.readAllBytes(SET);
    }

    @After
    public void tearDown() throws Exception {
        Files.write(SET, saved);
    }

    /** Starts the service with its intent, as the system does, on the given rows; returns once its call has ended. */
    private void check(String rows) throws Exception {
        Files.write(SET, rows.getBytes(StandardCharsets.UTF_8));
        // Threads alive before the call; callEnded looks only at threads outside this set, that
        // is, those started for this check.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Intent intent = new Intent(app, CheckUpdateService.class).setAction(CheckUpdateService.START_CHECK_UPDATE);
        // startCommand(0, 1) passes flags 0 and startId 1 to onStartCommand, as the system does
        // for a first start.
        CheckUpdateService s = Robolectric.buildService(CheckUpdateService.class, intent).create().startCommand(0, 1).get();
        // Waits for both conditions: stopSelf has been called, and every OkHttp thread started
        // since the snapshot is idle.
        Backend.await(() -> shadowOf(s).isStoppedBySelf() && callEnded(before));
        // Runs the main-looper work the call left queued, such as the receiver's start of
        // UpdateDialogActivity, before the test reads started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's OkHttp call is over once the worker thread it started waits for work again. */
    static boolean callEnded(Set<Thread> before) {
        boolean any = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Skips old threads, threads without the "OkHttp " prefix and the connection-pool
            // cleaner.
            if (before.contains(t) || !t.getName().startsWith("OkHttp ") || t.getName().endsWith("ConnectionPool")) continue;
            // Any other new OkHttp thread must be the dispatcher's idle worker in TIMED_WAITING; a
            // thread under another OkHttp name, or in another state, means the call is still
            // running.
            if (!t.getName().equals("OkHttp Dispatcher") || t.getState() != Thread.State.TIMED_WAITING) return false;
            any = true;
        }
        // Example: a single new "OkHttp Dispatcher" thread in TIMED_WAITING gives true, but no new
        // OkHttp thread gives false, so a call that has not begun yet does not count as ended.
        return any;
    }

    @Test
    public void newVersionOpensDialogWithStorePage() throws Exception {
        check("[{\"ID\":1,\"APP_UPDATE_STATUS\":1,\"VERSION\":\"3.7.0\"}]");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateDialogActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records activity starts, so the recorded intent is launched by hand.
        UpdateDialogActivity a = Robolectric.buildActivity(UpdateDialogActivity.class, started).setup().get();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.sylefen.ews", store.getDataString());
        assertTrue(a.isFinishing());

        // No store app: the https store page.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sylefen.ews"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // A new dialog activity from the same intent, so the click runs with the resolver check
        // on.
        Robolectric.buildActivity(UpdateDialogActivity.class, started).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void noPromptForSameVersionStatusZeroOrEmptyTable() throws Exception {
        // Three rows that must not prompt: VERSION 3.6.0, status 0 with 3.7.0, and an empty table.
        for (String rows : new String[]{"[{\"ID\":1,\"APP_UPDATE_STATUS\":1,\"VERSION\":\"3.6.0\"}]",
                "[{\"ID\":1,\"APP_UPDATE_STATUS\":0,\"VERSION\":\"3.7.0\"}]", "[]"}) {
            check(rows);
            // The rows string is the failure message, naming the case that failed.
            assertNull(rows, shadowOf(app).getNextStartedActivity());
        }
    }
}
