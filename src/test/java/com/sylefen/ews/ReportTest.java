/*
 * Robolectric tests drive the community-report screens from Home through a local Backend: the
 * list, a report's detail, and the form that posts a new report. setUp swaps the backend's report
 * data set for four rows dated from the current time and opens the list; tearDown puts the
 * original bytes back, so each test starts from the same four rows. The send helper fills the
 * form, clicks send, accepts the confirmation and hands back the dialog the sending ends with.
 * Tests that hold or stop the server restore the static service URL, or restart the Backend, in a
 * finally block.
 */
package com.sylefen.ews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylefen.ews.app.App;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Laporan Masyarakat: list, detail and the new-report form, against the backend. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Backend data file that the list reads and the form appends to; setUp rewrites it and
     * tearDown restores it.
     */
    private static final Path SET = Backend.DATA.resolve("odata/T_LAPORAN_MASYARAKAT.json");
    /**
     * Folder of report photos; the form test reads a sample JPEG from it and checks that the
     * upload landed in it.
     */
    private static final Path PHOTOS = Backend.DATA.resolve("www/images_mobile/laporan_masy");
    /**
     * Fixed once per class, so the rows written in setUp and the date expected on the detail
     * screen both derive from the same instant.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Original bytes of SET, read before setUp overwrites the file, so tearDown can write them
     * back.
     */
    private byte[] saved;
    private ActivityController<MainActivity> c;
    private MainActivity a;

    /**
     * Builds one JSON row in the backend's format; CREATED_DATE uses the /Date(millis)/ form, and
     * every row points at laporan_2.jpg.
     */
    private static String row(int id, String name, int approved, long millis) {
        return "{\"ID\":" + id + ",\"NAME\":\"" + name + "\",\"REPORT_DESC\":\"Laporan " + name
                + "\",\"PHOTO\":\"laporan_2.jpg\",\"APPROVAL_STATUS\":" + approved + ",\"CREATED_DATE\":\"/Date(" + millis + ")/\"}";
    }

    @Before
    public void setUp() throws Exception {
        // The Backend must be running before the activity is built, because opening the list
        // triggers its first request.
        Backend.start();
        saved = Files.readAllBytes(SET);
        // The sample dates age, so the set holds rows dated from now: two approved, one not, one too old.
        Files.write(SET, ("[" + row(1, "Ani", 1, NOW - 7200000) + "," + row(2, "Budi", 1, NOW - 60000) + ","
                + row(3, "Cici", 0, NOW) + "," + row(4, "Dodi", 1, NOW - 40L * 86400000) + "]").getBytes(StandardCharsets.UTF_8));
        // The controller is kept so the detail test can recreate the activity through it.
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        a.findViewById(R.id.btnLaporanMasyarakat).performClick();
        // Runs the posted main-looper tasks so the click's screen change takes effect before a
        // test looks for views.
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so a failed run never leaves a later test with the
        // rewritten or appended rows.
        Files.write(SET, saved);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the field shows no error, which the validation test asserts for the field
     * that was filled.
     */
    private static String error(View v, int id) {
        CharSequence e = ((EditText) v.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Null when no dialog has been shown; the validation test relies on this to see that send
     * opened no dialog at all.
     */
    private static String message(Dialog d) {
        return d == null ? null : text(d.getWindow().getDecorView(), android.R.id.message);
    }

    private void openForm() throws Exception {
        // The form button appears only once the list screen has loaded, so the click waits for it.
        Backend.await(() -> a.findViewById(R.id.btnLaporKejadian) != null);
        a.findViewById(R.id.btnLaporKejadian).performClick();
        idle();
    }

    /** Clicks send, and OK on the confirmation if it comes; returns the dialog the sending ends with. */
    private Dialog send(String name, String laporan) throws Exception {
        ((EditText) a.findViewById(R.id.inputName)).setText(name);
        ((EditText) a.findViewById(R.id.inputLaporan)).setText(laporan);
        // When validation fails, no dialog appears, the confirm branch is skipped, and the method
        // returns the latest dialog, which may be null.
        a.findViewById(R.id.btnSend).performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm != null && message(confirm).startsWith("Anda yakin")) {
            ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits past both the confirmation and the dialog whose message starts with
            // "Mengirim", so the returned dialog is the final result or error.
            Backend.await(() -> !message(ShadowDialog.getLatestDialog()).matches("(Anda yakin|Mengirim).*"));
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listDetailAndNewReport() throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        Backend.await(() -> rv.getAdapter() != null);
        idle();
        // Only rows 1 and 2 qualify: row 3 has APPROVAL_STATUS 0, and row 4 is NOW minus 40 days
        // (40 × 86400000 ms), so the screen is expected to leave both out.
        assertEquals(2, rv.getAdapter().getItemCount());
        // Budi (NOW − 60000, one minute old) comes before Ani (NOW − 7200000, two hours old), so
        // the list runs newest first.
        assertEquals("Pelapor: Budi", text(rv.getChildAt(0), R.id.tvNamaPelapor));
        assertEquals("Pelapor: Ani", text(rv.getChildAt(1), R.id.tvNamaPelapor));

        rv.getChildAt(0).performClick();
        idle();
        assertEquals(a.getString(R.string.title_detail_laporan_masyarakat), a.getTitle());
        View detail = a.findViewById(R.id.tvTanggal).getRootView();
        assertEquals("Pelapor: Budi", text(detail, R.id.tvNamaPelapor));
        assertEquals("Laporan Budi", text(detail, R.id.tvLaporan));
        // The expected text formats Budi's CREATED_DATE in the default locale, the same way the
        // detail screen is expected to.
        assertEquals(new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault()).format(new Date(NOW - 60000)), text(detail, R.id.tvTanggal));
        ImageView photo = a.findViewById(R.id.imgvPhoto);
        // A BitmapDrawable of width 96 shows that the photo was downloaded and decoded, not just
        // that a placeholder was set.
        Backend.await(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 96); // laporan_2.jpg, 96x72
        // The system recreates the activity, and with it the shown report.
        a = c.recreate().get();
        idle();
        // The field is read from the recreated activity; views of the old instance would still
        // show the previous text.
        assertEquals("Pelapor: Budi", text(a.findViewById(R.id.tvTanggal).getRootView(), R.id.tvNamaPelapor));

        a.onBackPressed();
        openForm();
        assertEquals(a.getString(R.string.btn_laporkan_kejadian), a.getTitle());
        // The picker's answer: a content Uri of the device's image.
        a.findViewById(R.id.btnPilihFoto).performClick();
        // The photo button must start a GET_CONTENT picker; the intent it started is the one the
        // result is delivered to.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        byte[] jpg = Files.readAllBytes(PHOTOS.resolve("laporan_1.jpg"));
        // Makes the content Uri readable through the content resolver, yielding the bytes of
        // laporan_1.jpg.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpg));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgvPhoto).getVisibility());

        // The full send path: confirmation accepted, upload done, and the success dialog's message
        // returned.
        assertEquals("Laporan berhasil dikirim dan menunggu persetujuan admin.", message(send("Eko", "Banjir 50 cm")));
        assertEquals("", text(a.getWindow().getDecorView(), R.id.inputName));
        assertEquals("", text(a.getWindow().getDecorView(), R.id.inputLaporan));
        assertEquals(View.GONE, a.findViewById(R.id.imgvPhoto).getVisibility());
        JSONArray rows = new JSONArray(new String(Files.readAllBytes(SET), StandardCharsets.UTF_8));
        // Index 4 is the fifth row, appended after the four rows written in setUp.
        JSONObject added = rows.getJSONObject(4);
        assertEquals("Eko", added.getString("NAME"));
        assertEquals("Banjir 50 cm", added.getString("REPORT_DESC"));
        assertEquals(0, added.getInt("APPROVAL_STATUS"));
        // The stored photo must match the picked bytes exactly, under whatever file name the
        // backend recorded in PHOTO.
        assertArrayEquals(jpg, Files.readAllBytes(PHOTOS.resolve(added.getString("PHOTO"))));
        // The new row gets ID 5, one past the highest seeded ID 4, and the outbox file for its
        // notice is named with that ID.
        File[] mails = Backend.DATA.resolve("outbox").toFile().listFiles((d, n) -> n.startsWith("laporan_5_"));
        assertEquals(1, mails.length);
        assertTrue(new String(Files.readAllBytes(mails[0].toPath()), StandardCharsets.UTF_8).contains("Pelapor: Eko"));
        // Going back from the form returns to the list title.
        a.onBackPressed();
        assertEquals(a.getString(R.string.title_laporan_masyarakat), a.getTitle());
    }

    @Test
    public void pullWhileLoadingAndLeaving() throws Exception {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        Backend.await(() -> rv.getAdapter() != null);
        View swipe = a.findViewById(R.id.rvSwipeLayout);
        // SERVICE_URL_3 is a shared static, saved here and restored in finally so the later tests
        // use the real Backend again.
        String url = App.SERVICE_URL_3;
        try (Backend.Held held = new Backend.Held()) {
            App.SERVICE_URL_3 = held.url("");
            ScreensTest.refresh(swipe);
            // A count of 1 means the pull's request has reached the held server and is waiting for
            // its answer.
            Backend.await(() -> held.count() == 1);
            // The shown list stays while the new one loads, and a second pull sends no call.
            assertEquals(2, rv.getAdapter().getItemCount());
            ScreensTest.refresh(swipe);
            // Gives a second request time to arrive; the count must still be 1 after it.
            Thread.sleep(500);
            assertEquals(1, held.count());
            // The answer holds one approved row dated NOW, so the list shrinks from two items to
            // one.
            held.release("{\"d\":[" + row(5, "Eko", 1, NOW) + "]}");
            Backend.await(() -> rv.getAdapter().getItemCount() == 1);
            // Leaving while a pull loads.
            ScreensTest.refresh(swipe);
            Backend.await(() -> held.count() == 1);
            a.onBackPressed();
            idle();
            // The held call is let go only after the screen was left, so its result arrives with
            // the list gone; settle lets that finish before the URL is restored.
            held.release(null);
            Backend.settle();
        } finally {
            App.SERVICE_URL_3 = url;
        }
    }

    @Test
    public void formValidationAndFailures() throws Exception {
        openForm();
        View form = a.getWindow().getDecorView();
        String required = a.getString(R.string.error_field_required);
        // An empty name opens no dialog, and only the name field carries the required error.
        assertNull(send("", "Banjir"));
        assertEquals(required, error(form, R.id.inputName));
        assertNull(error(form, R.id.inputLaporan));
        assertNull(send("Eko", ""));
        assertNull(error(form, R.id.inputName));
        assertEquals(required, error(form, R.id.inputLaporan));
        // Still the four seeded rows: neither invalid send reached the backend.
        assertEquals(4, new JSONArray(new String(Files.readAllBytes(SET), StandardCharsets.UTF_8)).length());

        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // No active network: sending must stop with the no-connection message. The saved info is
        // put back afterwards so the next send reaches the network step.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(a.getString(R.string.error_no_connection), message(send("Eko", "Banjir")));
        shadowOf(cm).setActiveNetworkInfo(net);
        // Server down: its message, and the typed text stays.
        Backend.stop();
        try {
            // With the Backend stopped, the connection error is the dialog the sending ends with;
            // finally restarts the Backend even if this fails.
            assertEquals(a.getString(R.string.error_when_connecting), message(send("Eko", "Banjir")));
        } finally {
            Backend.start();
        }
        // A failed send keeps both inputs, unlike the success path, which clears them.
        assertEquals("Eko", text(form, R.id.inputName));
        assertEquals("Banjir", text(form, R.id.inputLaporan));
    }
}
