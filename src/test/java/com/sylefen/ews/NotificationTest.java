/*
 * Drives the app's Siaga polling from start to finish under Robolectric. Each test writes gate XML
 * into the running backend's data file, fires the scheduled alarm and runs the service that the
 * receiver starts. It then reads back the badge count broadcast, the posted notification and the
 * stored gate list. setUp starts the shared server and saves xmldata.xml, and tearDown writes the
 * saved bytes back, so later tests see the original sample. poll needs an alarm to be scheduled
 * already, so each test first schedules one through the boot broadcast, MainActivity setup or
 * setupAlarm.
 */
package com.sylefen.ews;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sylefen.ews.app.App;
import com.sylefen.ews.receiver.NotificationServiceReceiver;
import com.sylefen.ews.service.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Siaga notifications and the badge: alarm -> NotificationService -> notification -> Status Siaga. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The backend serves this file from its working copy under target/, so writing here changes
     * what the next poll downloads.
     */
    private static final Path XML = Backend.DATA.resolve("www/xmldata.xml");
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Shadow of the system alarm manager, used to find and fire the repeating alarm that the app
     * schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Content of xmldata.xml as it was before the test, captured in setUp and written back in
     * tearDown.
     */
    private byte[] saved;

    @Before
    public void setUp() throws Exception {
        // Returns at once when the port already answers, so one server process is shared by every
        // test in the run.
        Backend.start();
        saved = Files.readAllBytes(XML);
    }

    @After
    public void tearDown() throws Exception {
        // Restoring matters because Backend.start only recopies the sample data when no server is
        // up.
        Files.write(XML, saved);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** xmldata.xml with one gate per "name=tier". */
    private static String xml(String... gates) {
        // Each argument is split on '=' into a name and a tier, and ids count up from 1. Every
        // gate shares the same thresholds, levels and timestamp, so only the name and the
        // STATUS_SIAGA text vary. For example, "Pintu A=Siaga 1" becomes gate 1 named Pintu A with
        // status "Status : Siaga 1". An argument without '=' would fail on g[1].
        StringBuilder b = new StringBuilder("<NewDataSet>");
        for (int i = 0; i < gates.length; i++) {
            String[] g = gates[i].split("=");
            b.append("<SP_GET_LAST_STATUS_PINTU_AIR><ID_PINTU_AIR>").append(i + 1).append("</ID_PINTU_AIR><NAMA_PINTU_AIR>")
                    .append(g[0]).append("</NAMA_PINTU_AIR><LOKASI>Ciliwung</LOKASI><LATITUDE>-6.2</LATITUDE><LONGITUDE>106.8</LONGITUDE>"
                    + "<SIAGA1>300</SIAGA1><SIAGA2>200</SIAGA2><SIAGA3>100</SIAGA3><TINGGI_AIR>150</TINGGI_AIR>"
                    + "<TINGGI_AIR_SEBELUMNYA>140</TINGGI_AIR_SEBELUMNYA><STATUS_SIAGA>Status : ").append(g[1])
                    .append("</STATUS_SIAGA><TANGGAL>2026-12-17T13:00:00</TANGGAL></SP_GET_LAST_STATUS_PINTU_AIR>");
        }
        return b.append("</NewDataSet>").toString();
    }

    /**
     * Fires the alarm with xmlData on the server and runs the service the receiver starts, as the
     * system would; returns the badge count it sent (-1: none).
     */
    private int poll(String xmlData) throws Exception {
        // The data must be on disk before the alarm fires, because the service downloads it while
        // it runs.
        Files.write(XML, xmlData.getBytes(StandardCharsets.UTF_8));
        // Clearing first lets assertNotification count only what this poll posted.
        nm.cancelAll();
        // Broadcasts sent before this point are skipped below, so only this poll's count broadcast
        // is read.
        int seen = shadowOf(app).getBroadcastIntents().size();
        // peekNextScheduledAlarm leaves the alarm scheduled, so one test can poll several times.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling delivers the alarm's broadcast to NotificationServiceReceiver, which asks to
        // start the service.
        idle();
        // Robolectric only records the start request, so the service is built and started by hand
        // with the recorded intent.
        Intent start = shadowOf(app).getNextStartedService();
        // The threads alive now are handed to UpdateCheckTest.callEnded, which the wait below
        // checks together with stopSelf.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        NotificationService s = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1).get();
        // Runs the main looper between checks until the service has stopped itself and the call
        // condition holds.
        Backend.await(() -> shadowOf(s).isStoppedBySelf() && UpdateCheckTest.callEnded(before));
        idle();
        // Stays -1 when no ACTION_NOTIF_RECEIVED broadcast was sent. If several were sent, the
        // last one wins.
        int count = -1;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent.subList(seen, sent.size())) {
            if (NotificationServiceReceiver.ACTION_NOTIF_RECEIVED.equals(i.getAction())) {
                count = i.getIntExtra(NotificationServiceReceiver.PARAM_NOTIF_COUNT, -1);
            }
        }
        return count;
    }

    private void assertNotification(String title, String text) {
        // Exactly one notification must be showing. Its title and text are read from the
        // notification extras.
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void assertAlarm(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The repeat interval is App.NOTIF_INTERVAL_MINUTE converted to milliseconds; 15 minutes,
        // for example, would be 900000 ms.
        assertEquals(App.NOTIF_INTERVAL_MINUTE * 60000L, alarm.getIntervalMs());
        // The alarm's pending intent must reach NotificationServiceReceiver with the start action,
        // which is the broadcast that poll fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationServiceReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("ACTION_START_NOTIFICATION_SERVICE", fired.getAction());
    }

    private static void assertSiagaScreen(MainActivity a) {
        idle();
        assertEquals(a.getString(R.string.title_status_siaga), a.getTitle());
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Measuring and laying out the list creates its child rows, so their names can be read;
        // 1000 by 2000 px leaves room for both rows.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        // Only the two Siaga gates stored by the last poll are expected, in their stored order.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Pintu A", ((TextView) rv.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Pintu C", ((TextView) rv.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void alarmPollsNotifiesAndTapOpensStatusSiaga() throws Exception {
        // The boot broadcast must schedule the alarm. getNextScheduledAlarm removes that alarm, so
        // the peek after MainActivity setup proves that the activity schedules it again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertAlarm(alarms.getNextScheduledAlarm());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertAlarm(alarms.peekNextScheduledAlarm());

        // Two of the three gates are in Siaga, so the count is 2, the title names the number and
        // the text joins both names with "dan".
        assertEquals(2, poll(xml("Pintu A=Siaga 1", "Pintu B=Normal", "Pintu C=Siaga 3")));
        assertEquals(2, App.getNotifCount());
        assertNotification("2 pintu air dalam kondisi siaga", "Pintu A dan Pintu C");
        // The Siaga gates are kept as a string in shared preferences; Pintu B is Normal and must
        // be absent.
        String stored = app.getSharedPreferences("com.sylefen.ews", Context.MODE_PRIVATE).getString("com.sylefen.ews.LAST_PA_SIAGA", "");
        assertTrue(stored, stored.contains("Pintu A") && stored.contains("Pintu C") && !stored.contains("Pintu B"));

        // The screen lists the stored gates, not the server's current ones.
        Files.write(XML, saved);
        // Sending the content intent stands in for a tap. The activity it starts is delivered both
        // to the running activity through newIntent and to a freshly launched one, and both must
        // show the stored list.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        idle();
        Intent tap = shadowOf(app).getNextStartedActivity();
        c.newIntent(tap);
        assertSiagaScreen(c.get());
        assertSiagaScreen(Robolectric.buildActivity(MainActivity.class, tap).setup().get());
    }

    @Test
    public void countBroadcastUpdatesBadge() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        TextView badge = a.findViewById(R.id.tvNotifCounter);
        // A count of 3 shows the badge with that number, and a later count of 0 hides it.
        app.sendBroadcast(new Intent(app, NotificationServiceReceiver.class).setAction(NotificationServiceReceiver.ACTION_NOTIF_RECEIVED)
                .putExtra(NotificationServiceReceiver.PARAM_NOTIF_COUNT, 3));
        idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        app.sendBroadcast(new Intent(app, NotificationServiceReceiver.class).setAction(NotificationServiceReceiver.ACTION_NOTIF_RECEIVED)
                .putExtra(NotificationServiceReceiver.PARAM_NOTIF_COUNT, 0));
        idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void titleAndTextRules() throws Exception {
        // Schedules the alarm directly so that poll has one to fire, without a boot broadcast or
        // the activity.
        NotificationServiceReceiver.setupAlarm(app);
        // With one Siaga gate, the title is the gate's name and the text names its tier.
        assertEquals(1, poll(xml("Pintu A=Siaga 2", "Pintu B=Normal")));
        assertNotification("Pintu A", "dalam kondisi Siaga 2");
        String five = xml("A=Siaga 1", "B=Siaga 2", "C=Siaga 3", "D=Normal", "E=Siaga 3", "F=Siaga 1");
        // Five of the six gates are in Siaga. The text lists the first two names and folds the
        // other three into "dan 3 lainnya".
        assertEquals(5, poll(five));
        assertNotification("5 pintu air dalam kondisi siaga", "A, B dan 3 lainnya");
        // The same list again: no count, no notification.
        assertEquals(-1, poll(five));
        assertEquals(0, shadowOf(nm).size());
        // A list with no Siaga gate sends a count of 0 and posts no notification.
        assertEquals(0, poll(xml("A=Normal")));
        assertEquals(0, shadowOf(nm).size());
    }
}
