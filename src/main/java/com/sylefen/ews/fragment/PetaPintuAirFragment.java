/*
 * Shows water gate stations as markers on a Google Map, each coloured by its alert status. When
 * the map is ready, the stations cached in App are reused as a deep copy; if the cache is empty,
 * an XML feed is downloaded with OkHttp instead. The XML is parsed on the UI thread into PintuAir
 * objects, which are stored back into the App cache and drawn by updateMap. Tapping a marker's
 * info window opens a detail fragment whose arguments carry the station's fields. The embedded
 * MapView only works if it receives the fragment's lifecycle calls, which the overrides forward.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylefen.ews.MainActivity;
import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.model.PintuAir;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rits.cloning.Cloner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PetaPintuAirFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;
    PetaPintuAirFragment mThis;

    ProgressDialog mProgressDialog;
    /**
     * Counts parsed stations whose status text contains "Siaga"; it is reset at the start of each
     * download.
     */
    private int mJmlSiaga;

    private MapView mMapView;
    private GoogleMap mGoogleMap;

    /**
     * Source for the markers; it is replaced as a whole by either the cache clone or the parse
     * result, never merged.
     */
    List<PintuAir> mDataList = new ArrayList<>();

    private TextView mTvError;

    public PetaPintuAirFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) mContext;
        // One dialog per fragment instance, reused by every download.
        mProgressDialog = new ProgressDialog(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_peta_pintu_air, container, false);

        mTvError = (TextView) rootView.findViewById(R.id.tvError);

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        // MapView must receive the saved state in onCreate; onResume is called at once so the map
        // starts drawing before the fragment's own onResume.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();

        try {
            // Initializing the Maps SDK lets BitmapDescriptorFactory and CameraUpdateFactory be
            // used in updateMap; a failure here is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                mGoogleMap = googleMap;

                // An empty cache, including one left empty by an earlier failed parse, causes a
                // fresh download.
                if (App.getPintuAirList().isEmpty()) {
                    downloadData();
                } else {
                    Cloner cloner = new Cloner();
                    // The deep copy keeps later changes to mDataList from affecting the shared App
                    // list.
                    mDataList = cloner.deepClone(App.getPintuAirList());
                    updateMap();
                }

                mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {

                        // updateMap tags each marker with its PintuAir; any other tag is ignored.
                        if (!(marker.getTag() instanceof PintuAir)) return;

                        PintuAir pintuAir = (PintuAir) marker.getTag();
                        if (pintuAir == null) return;

                        if (mContext == null) return;

                        if (mContext instanceof MainActivity) {

                            // The detail screen receives the station as separate primitive and
                            // String arguments rather than as the object itself.
                            Bundle args = new Bundle();
                            args.putInt(Constant.ID_PINTU_AIR, pintuAir.getId());
                            args.putString(Constant.NAMA_PINTU_AIR, pintuAir.getName());
                            args.putString(Constant.LOKASI_PINTU_AIR, pintuAir.getLokasi());
                            args.putString(Constant.STATUS_PINTU_AIR, pintuAir.getStatus());
                            args.putInt(Constant.TINGGI_PINTU_AIR, pintuAir.getTinggiAir());
                            args.putString(Constant.LAT_PINTU_AIR, pintuAir.getLat());
                            args.putString(Constant.LONG_PINTU_AIR, pintuAir.getLong());
                            args.putString(Constant.CCTV_URL_PINTU_AIR, pintuAir.getCctvUrl());

                            Fragment fragment = new PintuAirDetailFragment();
                            fragment.setArguments(args);
                            if (mContext instanceof MainActivity) {
                                ((MainActivity) mContext).addBackStackFragment(fragment,
                                        pintuAir.getName(), mContext.getString(R.string.title_peta_pintu_air));
                            }

                        }

                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before super, and in onDestroyView it is destroyed before the view is
        // torn down, mirroring the forward order used on resume.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private void downloadData() {

        mJmlSiaga = 0;

        if (!App.isNetworkConnected(mContext)) {
            showError(getString(R.string.error_no_connection));
            return;
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder().url(App.XML_PINTU_AIR).build();
        final Call httpCall = okHttpClient.newCall(request);

        mProgressDialog.setMessage("Mengambil data...");
        // Because the dialog is not cancelable, the back key and outside touches do not close it;
        // the cancel listener below only fires if the dialog is cancelled from code.
        mProgressDialog.setCancelable(false);

        // close the http call when cancelled
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                httpCall.cancel();
            }
        });

        mProgressDialog.show();
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(getString(R.string.error_when_connecting));
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (response.isSuccessful() && response.code() == 200) {
                    // The body is read here on the worker thread; parsing and map drawing happen
                    // later on the UI thread.
                    final String responseStr = response.body().string();

                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvError.setVisibility(View.GONE);
                            mMapView.setVisibility(View.VISIBLE);

                            // A parse error shows its message and hides the map again.
                            mDataList = parseXML(responseStr);

                            // Storing the result lets the next instance of this fragment skip the
                            // download, unless the list came back empty.
                            App.setPintuAirList(mDataList);

                            updateMap();

                            // The dialog closes only after the markers are drawn; the error paths
                            // close it through showError.
                            mProgressDialog.dismiss();
                        }
                    });
                } else {
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            showError(response.message());

                        }
                    });
                }
            }
        });
    }

    /**
     * Needs mGoogleMap to be set, which holds because it is only called after onMapReady. It
     * removes all markers and adds one per station that has coordinates, then fits the camera
     * around them.
     */
    void updateMap() {

        mGoogleMap.clear();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasMarker = false;

        for (PintuAir pintuAir : mDataList) {

            String lat = pintuAir.getLat();
            String lng = pintuAir.getLong();
            String status = pintuAir.getStatus();

            // Stations with an empty latitude or longitude get no marker; the others are parsed as
            // floats, and non-numeric text would throw.
            if (lat.length() > 0 && lng.length() > 0) {
                LatLng pinLatLng = new LatLng(Float.valueOf(lat), Float.valueOf(lng));
                int resId = getResourceIconByKategori(status);

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(pinLatLng)
                        .title(pintuAir.getName() + " - " + pintuAir.getLokasi())
                        .snippet(pintuAir.getTinggiAir() + " cm (" + pintuAir.getStatus() + ")")
                        .icon(BitmapDescriptorFactory.fromResource(resId));
                mGoogleMap.addMarker(markerOptions).setTag(pintuAir);
                builder.include(pinLatLng);
                hasMarker = true;
            }
        }

        // bounds can only be built when at least one point was included
        if (!mDataList.isEmpty() && hasMarker) {
            // The 175 padding is in pixels around the bounds of all markers.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 175);
            mGoogleMap.moveCamera(cu);
        }
    }

    /**
     * Matches the status case-insensitively against the Constant states; any unrecognized text
     * keeps the normal marker icon.
     */
    private int getResourceIconByKategori(String kategori) {
        int resId = R.drawable.map_marker_normal;
        if (!kategori.equalsIgnoreCase(Constant.STATE_NORMAL)) {
            if (kategori.equalsIgnoreCase(Constant.STATE_SIAGA3)) {
                resId = R.drawable.map_marker_siaga3;
            } else if (kategori.equalsIgnoreCase(Constant.STATE_SIAGA2)) {
                resId = R.drawable.map_marker_siaga2;
            } else if (kategori.equalsIgnoreCase(Constant.STATE_SIAGA1)) {
                resId = R.drawable.map_marker_siaga1;
            }
        }
        return resId;
    }

    /**
     * Parses the whole string as UTF-8 into a DOM tree and turns each SP_GET_LAST_STATUS_PINTU_AIR
     * element into one PintuAir. Parser, SAX and I/O errors go to showError, and the items
     * gathered up to that point are still returned.
     */
    private List<PintuAir> parseXML(String xml) {
        List<PintuAir> dataList = new ArrayList<>();
        try {
            // Create a DocumentBuilderFactory object
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

            // Create the builder and parse the XML string
            Document doc = dbFactory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Element root = doc.getDocumentElement();

            // Get all <SP_GET_LAST_STATUS_PINTU_AIR>
            NodeList list = root.getElementsByTagName("SP_GET_LAST_STATUS_PINTU_AIR");

            if (list != null) {

                for (int i = 0; i < list.getLength(); i++) {
                    Element el = (Element) list.item(i);

                    String id = el.getElementsByTagName("ID_PINTU_AIR").item(0).getTextContent();
                    String nama = el.getElementsByTagName("NAMA_PINTU_AIR").item(0).getTextContent();
                    String lokasi = el.getElementsByTagName("LOKASI").item(0).getTextContent();
                    String statusSiaga = el.getElementsByTagName("STATUS_SIAGA").item(0).getTextContent();
                    String tinggiAir = el.getElementsByTagName("TINGGI_AIR").item(0).getTextContent();
                    String tinggiAirSebelumnya = el.getElementsByTagName("TINGGI_AIR_SEBELUMNYA").item(0).getTextContent();
                    String siaga1 = el.getElementsByTagName("SIAGA1").item(0).getTextContent();
                    String siaga2 = el.getElementsByTagName("SIAGA2").item(0).getTextContent();
                    String siaga3 = el.getElementsByTagName("SIAGA3").item(0).getTextContent();
                    String lat = el.getElementsByTagName("LATITUDE").item(0).getTextContent();
                    String lng = el.getElementsByTagName("LONGITUDE").item(0).getTextContent();
                    String cctv = "";

                    // CCTV_URL is optional and defaults to an empty string.
                    if (el.getElementsByTagName("CCTV_URL").item(0) != null)
                        cctv = el.getElementsByTagName("CCTV_URL").item(0).getTextContent();

                    // A station without TANGGAL is skipped, but only after its other tags have
                    // already been read.
                    if (el.getElementsByTagName("TANGGAL").getLength() == 0)
                        continue;

                    String tanggal = el.getElementsByTagName("TANGGAL").item(0).getTextContent();

                    PintuAir pintuAir = new PintuAir();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        // The timestamp is parsed in the default time zone and stored as epoch
                        // milliseconds in text; if parsing fails, the error is logged and the
                        // station is still added without a date.
                        pintuAir.setTanggal(String.valueOf(sdf.parse(tanggal).getTime()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    pintuAir.setId(Integer.parseInt(id));
                    pintuAir.setName(nama);
                    pintuAir.setLokasi(lokasi);

                    // The status is the text after " : ", so "Status : Siaga 3" becomes "Siaga 3".
                    String[] splitSiaga = statusSiaga.split(" : ");
                    pintuAir.setStatus(splitSiaga[1]);

                    pintuAir.setTinggiAir(Integer.parseInt(tinggiAir));
                    pintuAir.setTinggiAirPrev(Integer.parseInt(tinggiAirSebelumnya));
                    pintuAir.setSiaga1(Integer.parseInt(siaga1));
                    pintuAir.setSiaga2(Integer.parseInt(siaga2));
                    pintuAir.setSiaga3(Integer.parseInt(siaga3));
                    pintuAir.setLat(lat);
                    pintuAir.setLong(lng);
                    pintuAir.setCctvUrl(cctv);

                    dataList.add(pintuAir);

                    // The match is case-sensitive, so a status written in lower case is not
                    // counted.
                    if (splitSiaga[1].contains("Siaga")) {
                        mJmlSiaga++;
                    }
                }
            }

        } catch (ParserConfigurationException | SAXException | IOException e) {
            // This runs on the UI thread because parseXML is only called from the posted runnable.
            showError(e.getMessage());
        }

        return dataList;
    }

    /**
     * Dismisses the progress dialog if it is showing, then replaces the map with the error text.
     */
    private void showError(String errMsg) {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mTvError.setVisibility(View.VISIBLE);
        mTvError.setText(errMsg);
        mMapView.setVisibility(View.GONE);
    }
}
