/*
 * Checks the app's gate rules on synthetic XML: which rows App.parseXmlPintuAir keeps and counts,
 * how PintuAirContentFragment filters by its location tag, and how each row picks its colours,
 * icons, note and time format. Every row built by row() has SIAGA1 400, SIAGA2 300 and SIAGA3 200,
 * so the level, previous level and status alone decide the expected output. Fragments are hosted
 * in one MainActivity, and their rows are read with PintuAirTest's static helpers. Only the graph
 * test talks to the backend. tearDown empties App's shared gate list and stops the server when the
 * graph data was edited.
 */
package com.sylefen.ews;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.fragment.PintuAirContentFragment;
import com.sylefen.ews.fragment.PintuAirGraphFragment;
import com.sylefen.ews.model.PintuAir;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PintuAirRulesTest {
    /**
     * A fixed past timestamp, shown in the full date-and-time form rather than as today or
     * yesterday.
     */
    private static final String T = "2020-01-05T07:05:00";
    /**
     * Built per test, since JUnit creates a new instance of the class for each test method.
     */
    private final MainActivity mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Set when a test writes into the backend's data copy, so tearDown stops the server and the
     * next start copies fresh data.
     */
    private boolean mDataEdited;

    @After
    public void tearDown() throws Exception {
        App.setPintuAirList(new ArrayList<PintuAir>());
        if (mDataEdited) {
            Backend.stop(); // the next Backend.start() serves a fresh copy of the data
        }
    }

    @Test
    public void parseSkipsUndatedRowsFiltersAndCountsSiaga() {
        // Row C has no TANGGAL and is dropped. Of the rest, B and D are in Siaga, so the count is
        // 2 whether or not the list is filtered.
        String xml = xml(row("A", "Ciliwung", "Normal", 100, 100, T), row("B", "Angke", "Siaga 2", 320, 300, T),
                row("C", "Krukut", "Siaga 1", 500, 400, null), row("D", "Sunter", "Siaga 3", 250, 260, T));
        // false keeps every dated row, while true keeps only the Siaga rows.
        App.ParsedDataPintuAir all = App.parseXmlPintuAir(xml, false);
        assertTrue(all.mIsSuccess);
        // row() pads each name with spaces, so matching the plain names shows that the parser
        // trims them.
        assertEquals(Arrays.asList("A", "B", "D"), names(all.mResultList));
        assertEquals(2, all.mJmlSiaga);
        App.ParsedDataPintuAir siaga = App.parseXmlPintuAir(xml, true);
        assertEquals(Arrays.asList("B", "D"), names(siaga.mResultList));
        assertEquals(2, siaga.mJmlSiaga);
        // Truncated XML must come back as a failed result with an error message rather than as an
        // exception.
        App.ParsedDataPintuAir bad = App.parseXmlPintuAir("<NewDataSet><SP_GET", false);
        assertFalse(bad.mIsSuccess);
        assertNotNull(bad.mErrorMsg);
    }

    @Test
    public void tabsFilterByLocation() {
        // The locations test the tab matching. Laut gathers Laut, Tanjungan and PASAR IKAN. Sunter
        // matches both Sunter and Sunter Timur, while the Sunter Timur tab matches only its own
        // gate. Semua keeps all seven in list order.
        App.setPintuAirList(App.parseXmlPintuAir(xml(row("A", "Ciliwung", "Normal", 1, 1, T),
                row("L", "Laut", "Normal", 1, 1, T), row("T", "Tanjungan", "Normal", 1, 1, T),
                row("P", "PASAR IKAN", "Normal", 1, 1, T), row("S", "Sunter", "Normal", 1, 1, T),
                row("ST", "Sunter Timur", "Normal", 1, 1, T), row("K", "Krukut", "Normal", 1, 1, T)), false).mResultList);
        assertEquals(Arrays.asList("A", "L", "T", "P", "S", "ST", "K"), texts(page("Semua"), R.id.tvName));
        assertEquals(Arrays.asList("L", "T", "P"), texts(page("Laut"), R.id.tvName));
        assertEquals(Arrays.asList("S", "ST"), texts(page("Sunter"), R.id.tvName));
        assertEquals(Arrays.asList("ST"), texts(page("Sunter Timur"), R.id.tvName));
        assertEquals(Arrays.asList("A"), texts(page("Ciliwung"), R.id.tvName));
        // No gate lies in Angke, so the page shows the empty text and hides the list.
        View empty = page("Angke");
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmptyList).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void rowsShowTierColoursIconsNotesAndTime() {
        // Dates relative to today choose the time format: a row from today shows only the time, a
        // row from yesterday is prefixed with Kemarin, and any other row shows the full date.
        LocalDate today = LocalDate.now();
        // A note shows only for rows that are rising and below Siaga 1, and it gives the next
        // threshold minus the level. N is at 150 against 200, so 50 cm; S3 is at 260 against 300,
        // so 40 cm; S2 is at 370 against 400, so 30 cm. S1 has no higher tier, S2F is falling and
        // NF is flat, so their notes are empty.
        App.setPintuAirList(App.parseXmlPintuAir(xml(row("N", "X", "Normal", 150, 140, today + "T00:30:00"),
                row("S3", "X", "Siaga 3", 260, 240, today.minusDays(1) + "T23:15:00"),
                row("S2", "X", "Siaga 2", 370, 340, T), row("S1", "X", "Siaga 1", 450, 440, T),
                row("S2F", "X", "Siaga 2", 320, 330, T), row("NF", "X", "Normal", 150, 150, T)), false).mResultList);
        List<String> rows = new ArrayList<>();
        // Each row is flattened into note|background|name colour|trend icon|status icon|time, so
        // one list comparison covers all six rules.
        for (View v : rows(page("Semua"))) {
            rows.add(((TextView) v.findViewById(R.id.tvNote)).getText() + "|" + name(bg(v)) + "|"
                    + name(((TextView) v.findViewById(R.id.tvName)).getCurrentTextColor()) + "|"
                    + icon(v, R.id.imgvProgress) + "|" + icon(v, R.id.imgvStatus) + "|"
                    + ((TextView) v.findViewById(R.id.tvTime)).getText());
        }
        // Normal and Siaga 3 rows use dark text and black icons, while Siaga 2 and Siaga 1 rows
        // use white ones. The trend icon compares the level with the previous level, for example
        // 320 against 330 gives trending_down.
        assertEquals(Arrays.asList(
                "50 cm lagi menuju Siaga 3|white|primaryText|trending_up_black|status_normal|00:30",
                "40 cm lagi menuju Siaga 2|siaga3BgList|primaryText|trending_up_black|status_alert_black|Kemarin, 23:15",
                "30 cm lagi menuju Siaga 1|siaga2BgList|white|trending_up_white|status_alert|05/01/2020 07:05",
                "|siaga1BgList|white|trending_up_white|status_alert|05/01/2020 07:05",
                "|siaga2BgList|white|trending_down_white|status_alert|05/01/2020 07:05",
                "|white|primaryText|trending_flat_black|status_normal|05/01/2020 07:05"), rows);
    }

    @Test
    public void graphPlotsEveryOtherReadingAndTheLast() throws Exception {
        // Only this test needs the server, which supplies the graph readings for gate 5.
        Backend.start();
        Path graph = Backend.DATA.resolve("odata/T_GRAPH_TINGGI_AIR_LAST_STATUS.json");
        String data = new String(Files.readAllBytes(graph), "UTF-8").trim();
        StringBuilder added = new StringBuilder();
        for (int i = 0; i < 4; i++) { // an even count for gate 5, which has no readings yet
            // Readings 100, 110, 120 and 130 with ids 901 to 904, spaced 1800000 ms apart.
            added.append(",\n{\"ID\":").append(901 + i).append(",\"ID_PINTU_AIR\":5,\"TANGGAL_WAKTU\":\"/Date(")
                    .append(1797498000000L + i * 1800000L).append(")/\",\"TINGGI_AIR\":").append(100 + 10 * i)
                    .append(",\"SIAGA_1\":300,\"SIAGA_2\":250,\"SIAGA_3\":150}");
        }
        // Cuts the file's last character, expected to be the array's closing bracket, then appends
        // the four readings and closes the array again.
        Files.write(graph, (data.substring(0, data.length() - 1) + added + "\n]\n").getBytes("UTF-8"));
        mDataEdited = true;
        Bundle args = new Bundle();
        args.putInt(Constant.ID_PINTU_AIR, 5);
        args.putInt(Constant.TINGGI_PINTU_AIR, 130);
        args.putString(Constant.STATUS_PINTU_AIR, "Normal");
        // The fragment loads readings for the gate ID in its arguments, while the level and status
        // describe the gate's current state.
        final LineChart chart = host(new PintuAirGraphFragment(), args).findViewById(R.id.chart);
        Backend.await(() -> chart.getData() != null);
        List<String> points = new ArrayList<>();
        for (Entry e : chart.getData().getDataSetByIndex(0).getValues()) {
            points.add((int) e.getX() + ":" + (int) e.getY());
        }
        // Of the readings 100, 110, 120 and 130, every other one is kept from index 0 (100 and
        // 120), and the last (130) is added, giving x positions 0, 1 and 2.
        assertEquals(Arrays.asList("0:100", "1:120", "2:130"), points);
    }

    /**
     * Every row has ID 1 and the same coordinates and thresholds. The name is padded with spaces,
     * and TANGGAL is left out when tanggal is null.
     */
    private static String row(String nama, String lokasi, String status, int tinggi, int prev, String tanggal) {
        return "<SP_GET_LAST_STATUS_PINTU_AIR><ID_PINTU_AIR>1</ID_PINTU_AIR><NAMA_PINTU_AIR> " + nama
                + " </NAMA_PINTU_AIR><LOKASI>" + lokasi + "</LOKASI><LATITUDE>-6.2</LATITUDE><LONGITUDE>106.8</LONGITUDE>"
                + "<SIAGA1>400</SIAGA1><SIAGA2>300</SIAGA2><SIAGA3>200</SIAGA3><TINGGI_AIR>" + tinggi
                + "</TINGGI_AIR><TINGGI_AIR_SEBELUMNYA>" + prev + "</TINGGI_AIR_SEBELUMNYA><STATUS_SIAGA>Status : "
                + status + "</STATUS_SIAGA>" + (tanggal == null ? "" : "<TANGGAL>" + tanggal + "</TANGGAL>")
                + "</SP_GET_LAST_STATUS_PINTU_AIR>";
    }

    private static String xml(String... rows) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><NewDataSet>" + String.join("", rows) + "</NewDataSet>";
    }

    private static List<String> names(List<PintuAir> list) {
        List<String> names = new ArrayList<>();
        for (PintuAir p : list) {
            names.add(p.getName());
        }
        return names;
    }

    private View host(Fragment f, Bundle args) {
        // Each call adds one more fragment to content_layout, and commitNow attaches it at once,
        // so its view exists on return.
        f.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction().add(R.id.content_layout, f).commitNow();
        return f.getView();
    }

    private View page(String tag) {
        Bundle args = new Bundle();
        // The tag selects which location's gates the content fragment lists; "Semua" lists every
        // gate.
        args.putString(Constant.LOCATION_TAG, tag);
        return host(new PintuAirContentFragment(), args);
    }

    private static List<View> rows(View page) {
        return PintuAirTest.rows(page.findViewById(R.id.recyclerView));
    }

    private static List<String> texts(View page, int id) {
        return PintuAirTest.texts(page.findViewById(R.id.recyclerView), id);
    }

    private static int bg(View row) {
        // The row's background is expected to be a ColorDrawable on layoutContainer, and its
        // colour value is returned.
        return ((ColorDrawable) row.findViewById(R.id.layoutContainer).getBackground()).getColor();
    }

    /** The row colour resource with this value (bgList is white too). */
    private String name(int color) {
        // Colours are compared by value, and the first match wins. White is tried first, so a
        // bgList background reads as white. Unknown values fall back to hex.
        for (int res : new int[]{R.color.white, R.color.siaga3BgList, R.color.siaga2BgList, R.color.siaga1BgList,
                R.color.primaryText}) {
            if (mActivity.getResources().getColor(res) == color) {
                return mActivity.getResources().getResourceEntryName(res);
            }
        }
        return Integer.toHexString(color);
    }

    private String icon(View row, int id) {
        ImageView v = row.findViewById(id);
        // Gives the entry name of the resource that Robolectric recorded as the ImageView
        // drawable's source.
        return mActivity.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }
}
