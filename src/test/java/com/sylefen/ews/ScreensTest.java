/*
 * Robolectric tests open screens from Home against the local Backend, one fresh MainActivity per
 * test, and check what each screen shows: the gate map with status icons, two days of weather
 * rows, the paged activity photos, and the CCTV list, detail and map. Several tests point a static
 * service URL at a Backend.Held server, answer its waiting calls by hand with bad data or leave
 * the screen before answering, and restore the URL in finally. The shared helpers open a screen,
 * lay out a RecyclerView until its rows exist, run a swipe layout's refresh listener through
 * reflection, and mount the CCTV map fragment with given coordinates.
 */
package com.sylefen.ews;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.fragment.CctvMapFragment;
import com.sylefen.ews.fragment.PintuAirDetailFragment;
import com.sylefen.ews.model.PintuAir;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Peta Pintu Air, Prakiraan Cuaca, Foto Kegiatan and CCTV, each started from Home. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        // Each test builds its activity after this, so the first requests find the server up.
        Backend.start();
    }

    @Test
    public void petaPintuAirShowsGatesByStatusAndOpensDetail() throws Exception {
        MainActivity a = open(R.id.btnPetaPintuAir);
        assertEquals(a.getString(R.string.title_peta_pintu_air), a.getTitle().toString());
        final GoogleMap map = ((MapView) a.findViewById(R.id.mapView)).getMap();
        Backend.await(() -> !map.getMarkers().isEmpty());
        // 14 gates in xmldata.xml; Bendung Katulampa has no TANGGAL and is left out
        assertEquals(13, map.getMarkers().size());
        Map<String, Marker> byName = new HashMap<>();
        for (Marker m : map.getMarkers()) {
            // Each marker's tag is its PintuAir, so markers can be looked up by gate name and the
            // status icon checked for each gate.
            byName.put(((PintuAir) m.getTag()).getName(), m);
        }
        assertEquals(R.drawable.map_marker_normal, byName.get("Pos Tanjungan").getIcon().getResourceId());
        assertEquals(R.drawable.map_marker_siaga3, byName.get("Pos Depok").getIcon().getResourceId());
        assertEquals(R.drawable.map_marker_siaga2, byName.get("PA Manggarai").getIcon().getResourceId());
        Marker karet = byName.get("PA Karet");
        assertEquals(R.drawable.map_marker_siaga1, karet.getIcon().getResourceId());
        assertEquals(-6.2045, karet.getPosition().latitude, 1e-4);
        assertEquals(106.8159, karet.getPosition().longitude, 1e-4);

        // Clicking the marker's view opens that gate's detail fragment, tagged and titled with the
        // gate name.
        karet.getView().performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("PA Karet", a.getTitle().toString());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("PA Karet") instanceof PintuAirDetailFragment);
    }

    @Test
    public void prakiraanCuacaListsRegionsWithIconsPerDay() throws Exception {
        MainActivity a = open(R.id.btnCuaca);
        assertEquals(a.getString(R.string.title_prakiraan_cuaca), a.getTitle().toString());
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Hari Ini", tabs.getTabAt(0).getText().toString());
        assertEquals("Besok", tabs.getTabAt(1).getText().toString());
        final ViewPager pager = a.findViewById(R.id.pager);
        // Each page's RecyclerView is tagged with its tab title; waiting for the second page means
        // both have been created.
        Backend.await(() -> pager.findViewWithTag("Besok") != null);
        RecyclerView today = pager.findViewWithTag("Hari Ini");

        // Row 0 of a six-region list; the icons for morning, midday and evening are checked one by
        // one against the drawable resource they were made from.
        View r = row(today, 6, 0);
        assertEquals("Jakarta Pusat", text(r, R.id.tvWilayah));
        assertEquals("Cerah", text(r, R.id.tvPagi));
        assertEquals(R.drawable.cuaca_cerah, icon(r, R.id.imgvPagi));
        assertEquals(R.drawable.cuaca_hujan_lebat, icon(r, R.id.imgvSiang));
        assertEquals(R.drawable.cuaca_hujan_ringan, icon(r, R.id.imgvMalam));
        r = row(today, 6, 1);
        assertEquals("Jakarta Utara", text(r, R.id.tvWilayah));
        assertEquals(R.drawable.cuaca_cerah_berawan, icon(r, R.id.imgvPagi));
        assertEquals(R.drawable.cuaca_berawan, icon(r, R.id.imgvMalam));
        assertEquals(R.drawable.cuaca_hujan_sedang, icon(row(today, 6, 2), R.id.imgvSiang));
        assertEquals("Kepulauan Seribu", text(row(today, 6, 5), R.id.tvWilayah));

        r = row((RecyclerView) pager.findViewWithTag("Besok"), 6, 0);
        assertEquals("Jakarta Pusat", text(r, R.id.tvWilayah));
        assertEquals("Berawan", text(r, R.id.tvPagi));
        assertEquals(R.drawable.cuaca_berawan, icon(r, R.id.imgvPagi));
        assertEquals(R.drawable.cuaca_hujan_ringan, icon(r, R.id.imgvSiang));

        // A second visit shows the pages again.
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // Leaving and clicking again must build the pager and fill it again, not show an empty
        // pager.
        a.findViewById(R.id.btnCuaca).performClick();
        shadowOf(getMainLooper()).idle();
        final ViewPager again = a.findViewById(R.id.pager);
        Backend.await(() -> again.findViewWithTag("Hari Ini") != null);
        assertEquals("Jakarta Pusat", text(row((RecyclerView) again.findViewWithTag("Hari Ini"), 6, 0), R.id.tvWilayah));
    }

    @Test
    public void fotoKegiatanPagesActivePhotosNewestFirstAndWraps() throws Exception {
        MainActivity a = open(R.id.btnFotoKegiatan);
        final TextView pos = a.findViewById(R.id.tvPosition);
        // 5 photos, 3 of them shown and active
        Backend.await(() -> "1 dari 3".equals(pos.getText().toString()));
        ViewPager pager = a.findViewById(R.id.imgPager);
        assertEquals("Pembersihan Saringan Sampah Pintu Air Manggarai", pageTitle(pager));
        final SimpleDraweeView photo = pager.findViewById(R.id.imgFoto);
        Backend.await(() -> photo.getHierarchy().hasImage());

        // Prev from the first photo wraps to the last (3 of 3), and Next from the last wraps back
        // to the first.
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals("3 dari 3", pos.getText().toString());
        assertEquals("Apel Siaga Banjir DKI Jakarta", pageTitle(pager));
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("1 dari 3", pos.getText().toString());
        a.findViewById(R.id.btnNext).performClick();
        assertEquals("2 dari 3", pos.getText().toString());
        assertEquals("Pengerukan Kali Ciliwung di Kampung Melayu", pageTitle(pager));
    }

    @Test
    public void prakiraanCuacaBadRowAndLeavingWhileLoading() throws Exception {
        String today = App.XML_CUACA_HARIINI, tomorrow = App.XML_CUACA_BESOK;
        try (Backend.Held held = new Backend.Held()) {
            // Both days share one held URL, so count 2 means each page has a request waiting.
            App.XML_CUACA_HARIINI = App.XML_CUACA_BESOK = held.url("/cuaca.xml");
            MainActivity a = open(R.id.btnCuaca);
            Backend.await(() -> held.count() == 2);
            RecyclerView rv = ((ViewPager) a.findViewById(R.id.pager)).findViewWithTag("Hari Ini");
            // Two levels up from the list is the page that holds the message layout and the retry
            // button.
            View page = (View) rv.getParent().getParent();
            // A row without Malam shows an error.
            held.release("<x><Isi><Row><Daerah>A</Daerah><Pagi>B</Pagi><Siang>C</Siang></Row></Isi></x>");
            Backend.await(() -> page.findViewById(R.id.messageLayout).isShown());
            // Leaving while the retry loads.
            page.findViewById(R.id.btnRetry).performClick();
            // After the release, a count of 1 shows that the retry's request is the only call
            // waiting.
            Backend.await(() -> held.count() == 1);
            a.onBackPressed();
            shadowOf(getMainLooper()).idle();
            // Answered only after leaving, so the retry's result arrives with the screen gone;
            // settle lets that finish before the URLs are restored.
            held.release(null);
            Backend.settle();
        } finally {
            App.XML_CUACA_HARIINI = today;
            App.XML_CUACA_BESOK = tomorrow;
        }
    }

    @Test
    public void fotoKegiatanRecreatedAndRetriedAfterBadRow() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.btnFotoKegiatan).performClick();
        Backend.await(() -> "1 dari 3".equals(((TextView) c.get().findViewById(R.id.tvPosition)).getText().toString()));
        // The system recreates the activity and with it the shown photo pages.
        c.recreate();
        shadowOf(getMainLooper()).idle();

        // A retry after a bad second row shows each photo once.
        String url = App.SERVICE_URL_3;
        try (Backend.Held held = new Backend.Held()) {
            App.SERVICE_URL_3 = held.url("");
            MainActivity a = open(R.id.btnFotoKegiatan);
            Backend.await(() -> held.count() == 1);
            String row = "{\"PK_M_IMAGES_ID\":1,\"DT_IMAGES\":\"/Date(0)/\",\"IMAGES_TITLE\":\"A\",\"IMAGES_URL\":\"a.jpg\"}";
            // The second row is an empty object, so this load must fail into the message layout.
            held.release("{\"d\":[" + row + ",{}]}");
            Backend.await(() -> a.findViewById(R.id.messageLayout).isShown());
            a.findViewById(R.id.btnRetry).performClick();
            Backend.await(() -> held.count() == 1);
            held.release("{\"d\":[" + row + "," + row + "]}");
            TextView pos = a.findViewById(R.id.tvPosition);
            // Waits for any "1 dari" text, then checks the total: 2 means the retry's two rows
            // replaced the failed load's parsed row instead of adding to it.
            Backend.await(() -> pos.getText().toString().startsWith("1 dari"));
            assertEquals("1 dari 2", pos.getText().toString());
        } finally {
            App.SERVICE_URL_3 = url;
        }
    }

    @Test
    public void cctvListOpensImageAndMapTabs() throws Exception {
        MainActivity a = open(R.id.btnCctv);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // Expected order of the five CCTV locations in the list.
        String[] names = {"Bundaran HI", "Grogol", "Kampung Melayu", "Pintu Air Manggarai", "Waduk Pluit"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(list, 5, i), R.id.tvNamaLokasi));
        }
        row(list, 5, 0).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(a.getString(R.string.title_cctv), a.getTitle().toString());
        View d = a.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
        assertEquals("Bundaran HI", text(d, R.id.tvNamaLokasi));

        // index.php?ip=bundaran-hi&width=640 -> cctv/bundaran-hi.jpg
        DraweeController jpg = Fresco.newDraweeControllerBuilder()
                .setUri("http://127.0.0.1:18080/cctv/bundaran-hi.jpg").build();
        final SimpleDraweeView img = d.findViewById(R.id.imgFoto);
        assertTrue(((PipelineDraweeController) img.getController()).isSameImageRequest(jpg));
        Backend.await(() -> img.getHierarchy().hasImage());
        View refresh = d.findViewById(R.id.btnRefresh);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // A refresh must reload the same image address and keep the refresh button shown.
        refresh.performClick();
        assertTrue(((PipelineDraweeController) img.getController()).isSameImageRequest(jpg));
        assertEquals(View.VISIBLE, refresh.getVisibility());

        TabLayout tabs = d.findViewById(R.id.tabs);
        // The second tab is the map; its single marker is placed at the location's coordinates.
        assertEquals("PETA", tabs.getTabAt(1).getText().toString());
        final GoogleMap map = ((MapView) d.findViewById(R.id.mapView)).getMap();
        Backend.await(() -> map.getMarkers().size() == 1);
        assertEquals("Bundaran HI", map.getMarkers().get(0).getTitle());
        assertEquals(-6.195, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(106.823, map.getMarkers().get(0).getPosition().longitude, 1e-4);

        // Waduk Pluit's URL has no "&width="
        a.onBackPressed();
        shadowOf(getMainLooper()).idle();
        row((RecyclerView) a.findViewById(R.id.recyclerView), 5, 4).performClick();
        shadowOf(getMainLooper()).idle();
        // A CCTV URL without "&width=" gives an error toast, and the detail hides its refresh
        // button.
        assertEquals(a.getString(R.string.error_cctv), ShadowToast.getTextOfLatestToast());
        d = a.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
        assertEquals(View.GONE, d.findViewById(R.id.btnRefresh).getVisibility());
    }

    @Test
    public void cctvListLeftBeforeCallFails() throws Exception {
        String url = App.SERVICE_URL_3;
        try (Backend.Held held = new Backend.Held()) {
            // Only the CCTV list's request goes to the held server; it is answered after the
            // screen was left, so the test checks that a late failure with no screen throws
            // nothing.
            App.SERVICE_URL_3 = held.url("/svc");
            MainActivity a = open(R.id.btnCctv);
            Backend.await(() -> held.count() == 1);
            a.onBackPressed();
            held.release(null);
            Backend.settle();
        } finally {
            App.SERVICE_URL_3 = url;
        }
    }

    @Test
    public void cctvMapCleansCoordinates() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // decimal comma; a second dot with its tail dropped; a tail that also occurs earlier
        String[][] ok = {{"-6,2", "106,8"}, {"-6.208.08", "106.844.75"}, {"-6.20808.2", "106.84475.8"}};
        double[][] at = {{-6.2, 106.8}, {-6.208, 106.844}, {-6.20808, 106.84475}};
        for (int i = 0; i < ok.length; i++) {
            View v = cctvMap(a, ok[i][0], ok[i][1]);
            Marker m = ((MapView) v.findViewById(R.id.mapView)).getMap().getMarkers().get(0);
            // The input string is the assertion message, so a failure names the case.
            assertEquals(ok[i][0], at[i][0], m.getPosition().latitude, 1e-4);
            assertEquals(ok[i][1], at[i][1], m.getPosition().longitude, 1e-4);
        }
        // missing or 0 counts as no position
        String[][] bad = {{null, "106.8"}, {"-6.2", ""}, {"0", "106.8"}, {"-6.2.0.8", "106.8"}, {"-6.2", "n/a"}};
        for (String[] c : bad) {
            View v = cctvMap(a, c[0], c[1]);
            assertEquals(View.VISIBLE, v.findViewById(R.id.tvError).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.mapView).getVisibility());
        }
    }

    /**
     * A fresh activity for each call, so screens opened by different tests do not share state.
     */
    private static MainActivity open(int button) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /** Pulls the list down: runs the swipe layout's refresh listener. */
    static void refresh(View swipe) throws Exception {
        // The listener lives in a private field of the support library's SwipeRefreshLayout, so
        // this reflection depends on that field's name; calling onRefresh directly stands in for a
        // pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Mounts the map fragment with a fixed name and the given coordinates; commitNow plus idle
     * make its view exist before it is returned.
     */
    private static View cctvMap(MainActivity a, String lat, String lng) {
        Bundle args = new Bundle();
        args.putString(Constant.NAMA_CCTV, "Kamera");
        args.putString(Constant.LAT_CCTV, lat);
        args.putString(Constant.LONG_CCTV, lng);
        Fragment f = new CctvMapFragment();
        f.setArguments(args);
        a.getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, f).commitNow();
        shadowOf(getMainLooper()).idle();
        return f.getView();
    }

    /** Row i once the list holds n items, laid out. */
    private static View row(final RecyclerView rv, final int n, int i) throws Exception {
        // Waits until the adapter holds exactly n items, so the wanted row belongs to the loaded
        // data.
        Backend.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
        // The test never lays the list out, and until it is laid out
        // findViewHolderForAdapterPosition finds no holder; a large fixed size lets the rows the
        // tests read be bound.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String pageTitle(ViewPager pager) throws Exception {
        // Takes the fragment the adapter returns for the current position and waits until it has a
        // view before reading its title.
        final Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        Backend.await(() -> page.getView() != null);
        return text(page.getView(), R.id.tvImgTitle);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // The shadow records which resource the drawable was loaded from, so icons can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
