/*
 * Exercises MainActivity's gate screens against the running backend. These cover the status list
 * and its tabs, the error and retry flow, the Status Siaga list with its cached fallback, the gate
 * detail tabs, and calls still in flight when the user leaves a screen. setUp starts the server,
 * resets App's gate list and badge count, and waits for the options menu that holds the badge. A
 * test that changes files in Backend.DATA sets mDataEdited, so tearDown stops the server and the
 * next start copies fresh sample data. Some tests point App's static URLs at Backend.Held servers
 * to freeze requests, restoring them in finally blocks. The rows and texts helpers are shared with
 * PintuAirRulesTest.
 */
package com.sylefen.ews;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.fragment.DrhTerdampakListFragment;
import com.sylefen.ews.fragment.DrhTerdampakMapFragment;
import com.sylefen.ews.model.PintuAir;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PintuAirTest {
    private MainActivity mActivity;
    /**
     * Set when a test changes the server's data copy, so tearDown stops the server and the next
     * start serves fresh data.
     */
    private boolean mDataEdited;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Clears the static gate list and badge count that an earlier test in the same JVM may
        // have left behind.
        App.setPintuAirList(new ArrayList<PintuAir>());
        App.setNotifCount(0);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu appears only after setup has run, and the tests use it to reach the
        // notification action and the badge.
        Backend.await(() -> mActivity.getMenu() != null);
    }

    @After
    public void tearDown() throws Exception {
        if (mDataEdited) {
            Backend.stop(); // the next Backend.start() serves a fresh copy of the data
        }
    }

    @Test
    public void statusPintuAirTabsTiersBadgeAndRefresh() throws Exception {
        // Opens the gate list; list() then waits until the Semua page has rows.
        mActivity.findViewById(R.id.btnPintuAir).performClick();
        RecyclerView all = list("Semua");
        assertEquals(mActivity.getString(R.string.title_status_pintu_air), mActivity.getTitle());
        TabLayout tabs = mActivity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Semua", "Ciliwung", "Krukut", "Sunter", "Cipinang", "Angke", "Pesanggrahan",
                "Kanal Banjir Brt", "Kanal Banjir Tmr", "TMA Laut", "Kali Baru Timur", "Kali Duri"), titles);
        List<String> expected = new ArrayList<>();
        // Expected names come from the served XML. Only records with a TANGGAL element count,
        // matching the parser's rule of dropping undated rows. The negative lookahead keeps a
        // match from running past its own record into the next one.
        Matcher m = Pattern.compile("(?s)<NAMA_PINTU_AIR>([^<]*)</NAMA_PINTU_AIR>((?!</SP_GET).)*<TANGGAL>")
                .matcher(read("www/xmldata.xml"));
        while (m.find()) {
            expected.add(m.group(1));
        }
        // The sample has 13 dated gates, and the list must show them in file order.
        assertEquals(13, expected.size());
        assertEquals(expected, names(all));

        // Pos Depok is in Siaga 3 and rising, so its note gives the distance left to Siaga 2.
        View depok = row(all, "Pos Depok");
        assertEquals(color(R.color.siaga3BgList), bg(depok));
        assertEquals(R.drawable.trending_up_black, icon(depok, R.id.imgvProgress));
        assertEquals("55 cm lagi menuju Siaga 2", text(depok, R.id.tvNote));
        assertEquals(color(R.color.siaga2BgList), bg(row(all, "PA Manggarai")));
        assertEquals(color(R.color.siaga1BgList), bg(row(all, "PA Karet")));
        // A row outside Siaga keeps the list's default bgList colour.
        assertEquals(color(R.color.bgList), bg(row(all, "Pos Krukut Hulu")));
        // The badge count arrives after its own download; the sample has six gates in Siaga.
        Backend.await(() -> badge().getVisibility() == View.VISIBLE);
        assertEquals("6", badge().getText().toString());

        ViewPager pager = mActivity.findViewById(R.id.pager);
        // Tab index 9 is TMA Laut, whose page tag is Laut, and index 3 is Sunter.
        pager.setCurrentItem(9);
        assertEquals(Arrays.asList("PA Pasar Ikan", "Pos Tanjungan"), names(list("Laut")));
        pager.setCurrentItem(3);
        assertEquals(Arrays.asList("Pos Sunter Hulu", "PA Pulo Gadung"), names(list("Sunter")));

        // Raises Pos Depok from 215 to 250 on the server, so after a refresh the note must shrink
        // by the same 35 cm, from 55 to 20.
        edit("www/xmldata.xml", "<TINGGI_AIR>215</TINGGI_AIR>\n    <TINGGI_AIR_SEBELUMNYA>190",
                "<TINGGI_AIR>250</TINGGI_AIR>\n    <TINGGI_AIR_SEBELUMNYA>190");
        pager.setCurrentItem(0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list("Semua").getParent();
        // setRefreshing only shows the spinner, while ScreensTest.refresh runs the refresh as a
        // swipe would; the spinner must be off afterwards.
        swipe.setRefreshing(true);
        ScreensTest.refresh(swipe);
        Backend.await(() -> text(row(list("Semua"), "Pos Depok"), R.id.tvTinggiAir).equals("250"));
        assertEquals("20 cm lagi menuju Siaga 2", text(row(list("Semua"), "Pos Depok"), R.id.tvNote));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void serverDownShowsErrorAndRetryLoads() throws Exception {
        // With the server stopped, the first load fails, and the Semua page must show the
        // connection error and a retry button.
        Backend.stop();
        mActivity.findViewById(R.id.btnPintuAir).performClick();
        Backend.await(() -> page("Semua").findViewById(R.id.messageLayout).getVisibility() == View.VISIBLE);
        View page = page("Semua");
        assertEquals(mActivity.getString(R.string.error_when_connecting), text(page, R.id.tvMessage));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnRetry).getVisibility());
        // After the restart, retry must load all 13 gates and hide the message layout.
        Backend.start();
        page.findViewById(R.id.btnRetry).performClick();
        assertEquals(13, names(list("Semua")).size());
        assertEquals(View.GONE, page.findViewById(R.id.messageLayout).getVisibility());
    }

    @Test
    public void statusSiagaDownloadedThenCached() throws Exception {
        // The notification action view opens Status Siaga, which downloads the six Siaga gates in
        // file order.
        mActivity.getMenu().findItem(R.id.action_notifications).getActionView().performClick();
        Backend.await(() -> mActivity.findViewById(R.id.recyclerView) != null);
        assertEquals(mActivity.getString(R.string.title_status_siaga), mActivity.getTitle());
        RecyclerView rv = mActivity.findViewById(R.id.recyclerView);
        Backend.await(() -> rv.getAdapter() != null);
        assertEquals(Arrays.asList("Pos Depok", "PA Manggarai", "PA Karet", "Pos Angke Hulu", "PA Pulo Gadung",
                "PA Pasar Ikan"), names(rv));

        // Index 2 of the Siaga-only parse is PA Karet, matching the order above. It becomes the
        // only cached Siaga gate.
        PintuAir karet = App.parseXmlPintuAir(read("www/xmldata.xml"), true).mResultList.get(2);
        mActivity.getSharedPreferences(mActivity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(mActivity.getPackageName() + "." + Constant.SHAREDPREF_LAST_PA_SIAGA, new Gson().toJson(Collections.singletonList(karet)))
                .commit();
        // With the server down, going home keeps the badge at 6, and reopening Status Siaga must
        // fall back to the cached single gate.
        Backend.stop();
        mActivity.onBackPressed();
        Backend.await(() -> mActivity.findViewById(R.id.recyclerView) == null && badge().getVisibility() == View.VISIBLE);
        assertEquals("6", badge().getText().toString());
        mActivity.getMenu().findItem(R.id.action_notifications).getActionView().performClick();
        Backend.await(() -> mActivity.findViewById(R.id.recyclerView) != null);
        assertEquals(Collections.singletonList("PA Karet"), names((RecyclerView) mActivity.findViewById(R.id.recyclerView)));
    }

    @Test
    public void gateDetailTabs() throws Exception {
        mActivity.findViewById(R.id.btnPintuAir).performClick();
        row(list("Semua"), "PA Manggarai").performClick();
        // The detail fragment is tagged with the gate's name, which also becomes the activity
        // title.
        Backend.await(() -> mActivity.getSupportFragmentManager().findFragmentByTag("PA Manggarai").getView() != null);
        assertEquals("PA Manggarai", mActivity.getTitle());
        View detail = mActivity.getSupportFragmentManager().findFragmentByTag("PA Manggarai").getView();
        TabLayout tabs = detail.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Daerah Terdampak", tabs.getTabAt(3).getText().toString());
        ViewPager pager = detail.findViewById(R.id.pager);

        // Grafik: 9 readings of gate 3, thinned to indexes 0, 2, 4, 6, 8
        LineChart chart = detail.findViewById(R.id.chart);
        Backend.await(() -> chart.getData() != null);
        // The legend shows gate 3's thresholds of 750, 850 and 950 cm, one range per tier.
        assertEquals("< 750 cm (Normal)", text(detail, R.id.tvNormal));
        assertEquals("750 - 850 cm (Siaga 3)", text(detail, R.id.tvSiaga3));
        assertEquals("850 - 950 cm (Siaga 2)", text(detail, R.id.tvSiaga2));
        assertEquals("> 950 cm (Siaga 1)", text(detail, R.id.tvSiaga1));
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        // The expected start and end come from the first and last reading instants, each minus 7 *
        // 3600000 ms, formatted as HH:mm in the default zone. Only these times, around " s/d ",
        // are matched.
        String from = hm.format(1797498000000L - 7 * 3600000L);
        String to = hm.format(1797512400000L - 7 * 3600000L);
        assertTrue(text(detail, R.id.tvTime), text(detail, R.id.tvTime).matches(".*" + from + " s/d .*" + to));
        List<String> points = new ArrayList<>();
        for (Entry e : chart.getData().getDataSetByIndex(0).getValues()) {
            points.add((int) e.getX() + ":" + (int) e.getY());
        }
        assertEquals(Arrays.asList("0:790", "1:812", "2:838", "3:852", "4:880"), points);
        List<String> lines = new ArrayList<>();
        for (LimitLine l : chart.getAxisLeft().getLimitLines()) {
            lines.add(l.getLabel() + "@" + (int) l.getLimit());
        }
        assertEquals(Arrays.asList("Siaga 1@950", "Siaga 2@850"), lines); // Siaga 3 is below the axis

        // Peta
        pager.setCurrentItem(1);
        MapView map = detail.findViewById(R.id.mapView);
        // The map shows one marker for the gate, and its icon follows the gate's Siaga 2 tier.
        Backend.await(() -> map.getMap().getMarkers().size() == 1);
        assertEquals("PA Manggarai", map.getMap().getMarkers().get(0).getTitle());
        assertEquals(R.drawable.map_marker_siaga2, map.getMap().getMarkers().get(0).getIcon().getResourceId());

        // CCTV: snapshot from /viewer/cctv/manggarai.jpg; a refresh after it is gone reports the error
        pager.setCurrentItem(2);
        ImageView photo = detail.findViewById(R.id.imgvPhoto);
        View refresh = detail.findViewById(R.id.btnRefresh);
        // Waits until a real snapshot, not the placeholder, is shown and the refresh button is
        // visible.
        Backend.await(() -> photo.getDrawable() != null && refresh.getVisibility() == View.VISIBLE
                && icon(photo) != R.drawable.default_placeholder);
        // Deleting the snapshot from the data copy makes the next refresh fail, which must toast
        // error_cctv and restore the placeholder.
        Files.delete(Backend.DATA.resolve("www/viewer/cctv/manggarai.jpg"));
        mDataEdited = true;
        refresh.performClick();
        Backend.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.error_cctv), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.default_placeholder, icon(photo));

        // Daerah Terdampak -> map of the gate and the area
        pager.setCurrentItem(3);
        RecyclerView areas = detail.findViewById(R.id.recyclerView);
        Backend.await(() -> areas.getAdapter() != null);
        // Affected areas are listed in server order, and tapping a row's content opens that area's
        // map.
        assertEquals(Arrays.asList("Bukit Duri", "Kampung Melayu", "Bidara Cina"), texts(areas, R.id.tvNamaWilayah));
        row(areas, R.id.tvNamaWilayah, "Kampung Melayu").findViewById(R.id.content).performClick();
        Backend.await(() -> mActivity.getSupportFragmentManager().findFragmentByTag("Kampung Melayu").getView() != null);
        assertEquals("Kampung Melayu", mActivity.getTitle());
        MapView areaMap = mActivity.getSupportFragmentManager().findFragmentByTag("Kampung Melayu").getView()
                .findViewById(R.id.mapView);
        // The area map holds the gate marker first and the area marker second, at separate
        // positions, and the camera centres on the area.
        Backend.await(() -> areaMap.getMap().getMarkers().size() == 2);
        Marker gate = areaMap.getMap().getMarkers().get(0);
        Marker area = areaMap.getMap().getMarkers().get(1);
        assertEquals("PA Manggarai", gate.getTitle());
        assertEquals(R.drawable.map_marker_siaga2, gate.getIcon().getResourceId());
        assertEquals("Kampung Melayu", area.getTitle());
        assertEquals(-6.224, area.getPosition().latitude, 1e-4);
        assertNotEquals(gate.getPosition().latitude, area.getPosition().latitude, 1e-4);
        assertEquals(-6.224, areaMap.getMap().getCameraPosition().target.latitude, 1e-4);

        // Back on the detail, the CCTV tab's new view loads the snapshot whose URL it already knows
        Files.copy(Paths.get("stubs/server/data/www/viewer/cctv/manggarai.jpg"),
                Backend.DATA.resolve("www/viewer/cctv/manggarai.jpg"));
        mActivity.onBackPressed();
        Backend.await(() -> {
            ImageView p = mActivity.findViewById(R.id.imgvPhoto);
            return p != null && p.getDrawable() != null && icon(p) != R.drawable.default_placeholder;
        });
    }

    @Test
    public void heldCallsAreNotRepeatedAndMayEndAfterLeaving() throws Exception {
        // XML_PINTU_AIR is a static field, so it is pointed at the held server here and restored
        // in finally for later tests.
        String xml = App.XML_PINTU_AIR;
        try (Backend.Held held = new Backend.Held()) {
            App.XML_PINTU_AIR = held.url("/xmldata.xml");
            mActivity.getMenu().findItem(R.id.action_notifications).getActionView().performClick();
            // The Status Siaga download is held. Going back and opening the gate list then starts
            // at least one more request.
            Backend.await(() -> held.count() == 1);
            mActivity.onBackPressed();
            mActivity.findViewById(R.id.btnPintuAir).performClick();
            Backend.await(() -> held.count() > 1);
            // The pause lets any further requests arrive before the count is taken.
            Thread.sleep(500);
            int count = held.count();
            // Pressing retry while a call is still held must start no new one, so the count stays
            // the same.
            page("Semua").findViewById(R.id.btnRetry).performClick();
            Thread.sleep(1000);
            assertEquals(count, held.count());
            mActivity.onBackPressed();
            // Dropping the held connections after leaving makes the calls fail with their screens
            // gone, and settle delivers those failures to the main looper.
            held.release(null);
            Backend.settle();
        } finally {
            App.XML_PINTU_AIR = xml;
        }
    }

    @Test
    public void gateDetailOddCameraUrlAndCallsEndingAfterLeaving() throws Exception {
        // Strips the width parameter from Manggarai's camera URL in the data copy, so the CCTV
        // refresh must report error_cctv.
        edit("odata/M_PINTU_AIR.json", "ip=manggarai&width=320", "ip=manggarai");
        mActivity.findViewById(R.id.btnPintuAir).performClick();
        row(list("Semua"), "PA Manggarai").performClick();
        Backend.await(() -> mActivity.getSupportFragmentManager().findFragmentByTag("PA Manggarai").getView() != null);
        View detail = mActivity.getSupportFragmentManager().findFragmentByTag("PA Manggarai").getView();
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1); // keeps Grafik and CCTV
        detail.findViewById(R.id.btnRefresh).performClick();
        Backend.await(() -> mActivity.getString(R.string.error_cctv).equals(ShadowToast.getTextOfLatestToast()));

        String service = App.SERVICE_URL_3;
        try (Backend.Held graph = new Backend.Held(); Backend.Held cctv = new Backend.Held()) {
            // Each URL is swapped just before the click that starts its call, so the graph retry
            // and the CCTV refresh land on separate held servers.
            App.SERVICE_URL_3 = graph.url("");
            detail.findViewById(R.id.btnRetry).performClick();
            App.SERVICE_URL_3 = cctv.url("");
            detail.findViewById(R.id.btnRefresh).performClick();
            Backend.await(() -> graph.count() == 1 && cctv.count() == 1);
            // Both calls are still held when the detail is left. One is then dropped and the other
            // answered with an empty list, and settle delivers both to the main looper.
            mActivity.onBackPressed();
            graph.release(null);
            cctv.release("{\"d\":[]}");
            Backend.settle();
        } finally {
            App.SERVICE_URL_3 = service;
        }
    }

    @Test
    public void areaListLeftBeforeCallFailsAndAreaWithoutCoordinates() throws Exception {
        String url = App.SERVICE_URL_3;
        try (Backend.Held held = new Backend.Held()) {
            App.SERVICE_URL_3 = held.url("/svc");
            // The area list's request is held, and the screen is left before that call fails.
            mActivity.addBackStackFragment(new DrhTerdampakListFragment(), "Daerah Terdampak", "Home");
            Backend.await(() -> held.count() == 1);
            mActivity.onBackPressed();
            held.release(null);
            Backend.settle();

            // A map fragment with empty arguments. The held server answers with an area whose
            // coordinates are null, and the loading dialog must still close.
            Fragment map = new DrhTerdampakMapFragment();
            map.setArguments(new Bundle());
            mActivity.addBackStackFragment(map, "Kampung Melayu", "Home");
            Backend.await(() -> held.count() == 1);
            held.release("{\"d\":{\"NAMA_WILAYAH\":\"Kampung Melayu\",\"LATITUDE\":null,\"LONGITUDE\":null}}");
            Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            App.SERVICE_URL_3 = url;
        }
    }

    private RecyclerView list(String tag) throws Exception {
        // Waits until the page tagged tag has an adapter with at least one row, then looks it up
        // again to return it.
        Backend.await(() -> {
            RecyclerView rv = (RecyclerView) mActivity.findViewById(R.id.pager).findViewWithTag(tag);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
        });
        return (RecyclerView) mActivity.findViewById(R.id.pager).findViewWithTag(tag);
    }

    private View page(String tag) {
        // The list's grandparent is the page root, which holds the list's swipe layout together
        // with messageLayout and btnRetry.
        View rv = mActivity.findViewById(R.id.pager).findViewWithTag(tag);
        return (View) rv.getParent().getParent();
    }

    private TextView badge() {
        // The badge lives in the notification menu item's action view, so this needs the menu that
        // setUp waited for.
        return mActivity.getMenu().findItem(R.id.action_notifications).getActionView().findViewById(R.id.tvNotifCounter);
    }

    static List<View> rows(RecyclerView rv) {
        // An exact 1000 by 20000 px pass gives the RecyclerView room to bind every row of these
        // short lists, so the children match the adapter items in order.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    static List<String> texts(RecyclerView rv, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(rv)) {
            texts.add(text(row, id));
        }
        return texts;
    }

    private static List<String> names(RecyclerView rv) {
        return texts(rv, R.id.tvName);
    }

    /**
     * Returns the first row whose text under id equals text, and throws AssertionError when none
     * does.
     */
    private static View row(RecyclerView rv, int id, String text) {
        for (View row : rows(rv)) {
            if (text(row, id).equals(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View row(RecyclerView rv, String name) {
        return row(rv, R.id.tvName, name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private int color(int res) {
        return mActivity.getResources().getColor(res);
    }

    private static int bg(View row) {
        return ((ColorDrawable) row.findViewById(R.id.layoutContainer).getBackground()).getColor();
    }

    private static int icon(View row, int id) {
        return icon((ImageView) row.findViewById(id));
    }

    private static int icon(ImageView v) {
        // Gives the resource id that Robolectric's drawable shadow recorded as the source of the
        // ImageView's drawable.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Backend.DATA.resolve(file)), "UTF-8");
    }

    private void edit(String file, String from, String to) throws Exception {
        String s = read(file);
        // Checks that the text is present before replacing it, so a changed sample fails here
        // rather than leaving the file as it was. Every occurrence is replaced.
        assertTrue(s.contains(from));
        Files.write(Backend.DATA.resolve(file), s.replace(from, to).getBytes("UTF-8"));
        mDataEdited = true;
    }
}
