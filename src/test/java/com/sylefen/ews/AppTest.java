/*
 * Robolectric tests that start MainActivity against a local Backend and act on it through clicks,
 * back presses and dialog buttons. Before each test, setUp starts Backend and launches a fresh
 * activity into a. After each action, the helpers idle the main looper for one second so that
 * posted work and fragment transactions finish before the assertions run. The feedback tests read
 * the backend's T_USER_FEEDBACK.json file directly to see what was posted. The tour test reads the
 * shared preferences flag that marks the first-run tour as seen.
 */
package com.sylefen.ews;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Launch, Home navigation, About, Contact and Feedback, driven from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The activity under test. One test replaces it after recreate, and click and the other
     * helpers act on whichever instance it holds.
     */
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Started before launch so the backend is already up while the activity and its screens
        // run.
        Backend.start();
        a = launch();
    }

    @Test
    public void launchShowsHomeMenuBadgeIconAndOneTimeTour() throws Exception {
        assertEquals(a.getString(R.string.title_home), a.getTitle().toString());
        for (int id : new int[]{R.id.btnPintuAir, R.id.btnPetaPintuAir, R.id.btnLaporanMasyarakat, R.id.btnCuaca,
                R.id.btnFotoKegiatan, R.id.btnCctv, R.id.btnContact, R.id.btnFeedback, R.id.btnAbout}) {
            assertTrue(a.findViewById(id).isShown());
        }
        View notif = a.getMenu().findItem(R.id.action_notifications).getActionView();
        assertTrue(notif.isShown());
        assertNotNull(notif.findViewById(R.id.tvNotifCounter));

        // The tour points at the first menu button, then at the notification icon; tapping both ends it.
        tapTour(a.findViewById(R.id.btnPintuAir));
        // After the first tap the flag is still 0, so the tour is marked as seen only once its
        // last target is tapped.
        assertEquals(0, tourFlag());
        tapTour(notif);
        assertNull(tour(a));
        assertEquals(1, tourFlag());
        // A second launch reads flag 1 and shows no tour.
        assertNull(tour(launch()));
    }

    @Test
    public void backAndUpRestoreTitlesAndExitNeedsConfirmation() {
        click(R.id.btnAbout);
        assertEquals(a.getString(R.string.title_about), a.getTitle().toString());
        ActionBar bar = a.getSupportActionBar();
        // DISPLAY_HOME_AS_UP is one bit in the options mask, so it is tested with & rather than
        // compared as a whole.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.title_home), a.getTitle().toString());
        assertTrue(a.findViewById(R.id.btnAbout).isShown());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        click(R.id.btnFeedback);
        // The up arrow arrives as android.R.id.home, and the call must return true to show that
        // the activity handled it.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        idle();
        assertEquals(a.getString(R.string.title_home), a.getTitle().toString());
        assertTrue(a.findViewById(R.id.btnFeedback).isShown());

        // With no screen left on the back stack, back asks for confirmation instead of finishing
        // at once.
        a.onBackPressed();
        AlertDialog d = dialog();
        assertEquals("Anda yakin akan menutup aplikasi?", text(d, android.R.id.message));
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void recreateKeepsScreenTitleAndBackStack() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        click(R.id.btnAbout);
        // recreate builds a new instance from saved state, so a is reassigned; the old reference
        // would point at the destroyed activity.
        a = c.recreate().get();
        idle();
        assertFalse(a.findViewById(R.id.btnAbout).isShown());
        assertEquals(a.getString(R.string.title_about), a.getTitle().toString());
        assertTrue((a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.title_home), a.getTitle().toString());
        assertTrue(a.findViewById(R.id.btnAbout).isShown());
    }

    @Test
    public void aboutShowsVersionAndCopyrightYear() {
        click(R.id.btnAbout);
        assertEquals("Versi 3.6.0", ((TextView) a.findViewById(R.id.tvAppVersion)).getText().toString());
        assertEquals(a.getString(R.string.app_info_copyright, App.COPYRIGHT_YEAR),
                ((TextView) a.findViewById(R.id.tvCopyright)).getText().toString());
    }

    @Test
    public void contactRowsStartCallMailAndTwitter() {
        click(R.id.btnContact);
        assertEquals(a.getString(R.string.title_contact_info), a.getTitle().toString());
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The contact list has six rows. Rows 1, 2 and 4 are the phone, mail and Twitter rows
        // checked below.
        assertEquals(6, rv.getAdapter().getItemCount());
        // The row shows the display form of the number, the call uses the dialling form.
        assertEquals("021-0000001", ((TextView) rv.getChildAt(1).findViewById(R.id.tvAddress)).getText().toString());
        assertStarts(rv, 1, Intent.ACTION_CALL, "tel:0210000001");
        assertStarts(rv, 2, Intent.ACTION_SENDTO, "mailto:contact1@instansi.example");
        assertStarts(rv, 4, Intent.ACTION_VIEW, "twitter://user?screen_name=@InstansiContoh");
    }

    @Test
    public void feedbackIsPostedAfterConfirmationAndFormClears() throws Exception {
        click(R.id.btnFeedback);
        fill("Budi", "budi@mail.example", "Tambah CCTV");
        a.findViewById(R.id.btnSend).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The post completes off the UI thread, so the check is handed to Backend.await instead of
        // being asserted once.
        Backend.await(() -> "Terima kasih atas saran dan masukan anda.".equals(text(dialog(), android.R.id.message)));
        // Each field must appear as a JSON key/value pair in the stored rows. INSERT_DATE is
        // checked only for its presence.
        String rows = feedbackRows();
        assertTrue(rows, rows.contains("\"NAME\":\"Budi\"") && rows.contains("\"EMAIL\":\"budi@mail.example\"")
                && rows.contains("\"FEEDBACK\":\"Tambah CCTV\"") && rows.contains("\"INSERT_DATE\""));
        for (int id : new int[]{R.id.inputName, R.id.inputEmail, R.id.inputFeedback}) {
            assertEquals("", ((EditText) a.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void feedbackValidationBlocksSendingAndCancelSendsNothing() throws Exception {
        // Snapshot of the stored rows, compared at the end to show that nothing was posted.
        String before = feedbackRows();
        click(R.id.btnFeedback);
        String required = a.getString(R.string.error_field_required);
        a.findViewById(R.id.btnSend).performClick();
        // With all fields empty, only the name and feedback fields get the required error; the
        // email field gets none.
        assertErrors(required, null, required);
        fill("Budi", "budi.mail.example", "");
        a.findViewById(R.id.btnSend).performClick();
        // A malformed email gets the invalid-email error, and the name error from the earlier
        // attempt is gone.
        assertErrors(null, a.getString(R.string.error_invalid_email), required);
        assertNull(ShadowDialog.getLatestDialog());
        fill("Budi", "budi@mail.example", "Saran");
        a.findViewById(R.id.btnSend).performClick();
        assertErrors(null, null, null);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, feedbackRows());
        assertEquals("Budi", ((EditText) a.findViewById(R.id.inputName)).getText().toString());
    }

    private static String feedbackRows() throws Exception {
        return new String(Files.readAllBytes(Backend.DATA.resolve("odata/T_USER_FEEDBACK.json")), "UTF-8");
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Advances the main looper by one second of virtual time, running posted and delayed work
        // that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private int tourFlag() {
        // Both the preferences file and the key are built from the package name. A missing key
        // reads as 0, which this test treats as a tour not yet completed.
        return a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE)
                .getInt(a.getPackageName() + "." + Constant.SHAREDPREF_SHOW_DEMO_HOME, 0);
    }

    private static TapTargetView tour(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only the direct children of the decor view are searched; null means no tour view was
        // found at that level.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) return (TapTargetView) decor.getChildAt(i);
        }
        return null;
    }

    /** Taps the tour overlay at the centre of the view it points at. */
    private void tapTour(View target) {
        TapTargetView tour = tour(a);
        assertNotNull(tour);
        int[] t = new int[2], v = new int[2];
        tour.getLocationOnScreen(t);
        target.getLocationOnScreen(v);
        // Converts the target's screen position into the tour view's own coordinates and aims at
        // its centre. For example, a target at screen x 100 and width 40, with the tour at x 0,
        // gives x 120.
        float x = v[0] - t[0] + target.getWidth() / 2f, y = v[1] - t[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static AlertDialog dialog() {
        // Takes the most recent dialog and asserts that it is showing, so a dialog already
        // dismissed fails the test.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private void assertStarts(RecyclerView rv, int row, String action, String uri) {
        rv.scrollToPosition(row);
        idle();
        // Scrolled first so that the row's view holder exists; a row that is not laid out would
        // give null here.
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getData().getScheme() + ":" + started.getData().getSchemeSpecificPart());
    }

    private void fill(String name, String email, String feedback) {
        ((EditText) a.findViewById(R.id.inputName)).setText(name);
        ((EditText) a.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) a.findViewById(R.id.inputFeedback)).setText(feedback);
    }

    private void assertErrors(String name, String email, String feedback) {
        assertEquals(name, str(((EditText) a.findViewById(R.id.inputName)).getError()));
        assertEquals(email, str(((EditText) a.findViewById(R.id.inputEmail)).getError()));
        assertEquals(feedback, str(((EditText) a.findViewById(R.id.inputFeedback)).getError()));
    }

    private static String str(CharSequence s) {
        // getError is null when no error is set. The null is kept so that assertEquals can compare
        // it against an expected null.
        return s == null ? null : s.toString();
    }
}
