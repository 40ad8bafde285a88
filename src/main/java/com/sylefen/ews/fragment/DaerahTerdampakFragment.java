/*
 * Shows one gate on a Google map and then plots the regions linked to it, which it fetches in two
 * stages from the same web service. onCreate reads the gate's id, coordinates, status, name and
 * location from the arguments. If both coordinates parse to non-zero numbers, onCreateView places
 * a status-coloured marker once the map is ready, and in every case it then starts downloadData.
 * downloadData fetches the region ids for the gate, stores one DaerahTerdampak per id in
 * mDaerahTerdampakList and calls getDataWilayah for each, whose reply fills in that row's name and
 * coordinates and hands it to updateMap. Network callbacks run off the main thread, so they post
 * every view change through runOnUiThread, and region markers appear only after the map callback
 * has set mGoogleMap.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.app.GlobalHttpClient;
import com.sylefen.ews.model.DaerahTerdampak;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaerahTerdampakFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;

    /**
     * Gate id from the arguments, 0 when absent; it is the filter value in the region query.
     */
    int mIdPintuAir;
    String mLatStr, mLongStr;
    /**
     * Parsed from mLatStr and mLongStr; each stays null when its argument is missing or empty, and
     * then the map is not set up.
     */
    Float mLat, mLong;
    String mStatus;
    String mName, mLokasi;
    /**
     * Null until onMapReady runs, and never set when the gate coordinates are unknown; updateMap
     * checks it before drawing.
     */
    private GoogleMap mGoogleMap;

    private MapView mMapView;

    RecyclerView mRecyclerView;
    ProgressBar mProgressBar;
    TextView mTvEmptyMsg;
    LinearLayout mLayoutMsg;
    TextView mTvErrorMsg;
    Button mBtnRetry;

    /**
     * One row per region id from downloadData, in reply order; getDataWilayah finds a row by its
     * position and fills in the remaining fields.
     */
    List<DaerahTerdampak> mDaerahTerdampakList;
    /**
     * Shared by both kinds of request: shown when the region query starts and dismissed by the
     * callbacks that finish it.
     */
    ProgressDialog mProgressDialog;


    /**
     * Created in downloadData and reused by getDataWilayah to build the client for each region
     * request, so downloadData must run first.
     */
    GlobalHttpClient globalHttpClient;

    /**
     * Reads the arguments before any view exists, so the coordinates are ready when onCreateView
     * decides whether to set up the map.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mContextActivity = (Activity) mContext;

        mDaerahTerdampakList = new ArrayList<DaerahTerdampak>();
        mProgressDialog = new ProgressDialog(mContext);

        Bundle b = getArguments();
        if (b != null) {
            mIdPintuAir = b.getInt(Constant.ID_PINTU_AIR, 0);
            mLatStr = b.getString(Constant.LAT_PINTU_AIR, null);
            mLongStr = b.getString(Constant.LONG_PINTU_AIR, null);
            mStatus = b.getString(Constant.STATUS_PINTU_AIR, null);
            mName = b.getString(Constant.NAMA_PINTU_AIR, null);
            mLokasi = b.getString(Constant.LOKASI_PINTU_AIR, null);
        }

        // The length check skips empty text; a value such as "-6.2" becomes -6.2f.
        if (mLatStr != null && mLatStr.length() > 0) {
            mLat = Float.valueOf(mLatStr);
        }
        if (mLongStr != null && mLongStr.length() > 0) {
            mLong = Float.valueOf(mLongStr);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daerah_terdampak, container, false);

        //setup MapView
        mMapView = (MapView) view.findViewById(R.id.mapView);

        // A missing coordinate or one of exactly 0 counts as unknown, so a gate on the equator
        // also gets only the toast and no map; the region download below still runs.
        if ((mLat == null || mLong == null || mLat == 0 || mLong == 0)) {
            showToast("Lokasi pintu air tidak diketahui");
        } else {
            // The MapView lives inside this fragment's view, so it needs its own onCreate and
            // onResume calls before it can draw.
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();

            try {
                // A failure here is only logged, and the fragment carries on.
                MapsInitializer.initialize(mContextActivity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The callback runs later; until then mGoogleMap stays null, and updateMap skips any
            // region that arrives first.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;
                    // Removes any earlier markers before the gate marker is added.
                    mGoogleMap.clear();

                    LatLng posisi = new LatLng(mLat, mLong);

                    // The status picks the marker colour; selectIconByStatus supplies the
                    // fallback.
                    final int iconResId = selectIconByStatus(mStatus);

                    MarkerOptions markerOptions = new MarkerOptions().position(posisi).title(mName).snippet(mLokasi);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(iconResId));

                    Marker marker = mGoogleMap.addMarker(markerOptions);
                    // Opens the name and location bubble without a tap.
                    marker.showInfoWindow();

                    // Zoom 12 frames the gate's surroundings; each region drawn later animates the
                    // camera closer, to zoom 16.
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(posisi)
                            .zoom(12).build();

                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }

        // Starts the region lookup whether or not the map was set up; without a map the results
        // are fetched but not drawn.
        downloadData();

        return view;
    }

    /**
     * Maps the status text to a marker drawable, ignoring case: a status matching
     * Constant.STATE_SIAGA1 in any letter case gives map_marker_siaga1, while null or text
     * matching none of the four states gives map_marker_normal.
     */
    private int selectIconByStatus(@Nullable String status){
        int iconResId = R.drawable.map_marker_normal;

        if(status != null){
            if (status.equalsIgnoreCase(Constant.STATE_NORMAL)) {
                iconResId = R.drawable.map_marker_normal;
            } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA3)) {
                iconResId = R.drawable.map_marker_siaga3;
            } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA2)) {
                iconResId = R.drawable.map_marker_siaga2;
            } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA1)) {
                iconResId = R.drawable.map_marker_siaga1;
            }
        }

        return iconResId;
    }


    /**
     * Asks the service for the region ids tied to the gate and, for each id, starts a second
     * request that fills in its details; the progress dialog stays up until the id reply has been
     * parsed or a request fails.
     */
    private void downloadData() {
        // Asks only for FK_ID_WILAYAH of the rows whose FK_ID_PINTU_AIR equals the gate id; for
        // gate 7 the query is ?$select=FK_ID_WILAYAH&$filter=FK_ID_PINTU_AIR eq 7&$format=json.
        String url = App.SERVICE_URL_3 + "/T_DAERAH_TERDAMPAK/?$select=FK_ID_WILAYAH&$filter=FK_ID_PINTU_AIR" +
                " eq " + mIdPintuAir + "&$format=json";

        //send data
        globalHttpClient = new GlobalHttpClient();

        Request request = new Request.Builder()
                .url(url)
                .build();

        // GlobalHttpClient hands back a builder, so a client is built from it for this call.
        OkHttpClient.Builder httpClientBuilder = globalHttpClient.getHttpClient();
        // Final so that the dialog's cancel listener can cancel this call.
        final Call httpCall = httpClientBuilder.build().newCall(request);

        mProgressDialog.setMessage("Mencari daerah terdampak...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                httpCall.cancel();
            }
        });
        mProgressDialog.show();

        // enqueue returns at once, and both callbacks run on an OkHttp worker thread, which is why
        // every view change is posted to the UI thread.
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops when the fragment is detached, because getString needs an attached
                        // fragment.
                        if(!isAdded()) return;
                        showToast(getString(R.string.error_when_connecting));
                        mProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response)
                    throws IOException {
                // Any status other than 200, or a missing body, ends here: the response is closed
                // to release its connection, and its status message is shown.
                if (!response.isSuccessful() || response.code() != 200 || response.body() == null) {
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(response.message());
                            mProgressDialog.dismiss();
                        }
                    });
                    return;
                }

                // The body can be read only once, so its whole text is kept for parsing.
                String data = response.body().string();

                try {
                    JSONObject jObject = new JSONObject(data);
                    // The rows sit under the "d" key; its value is read as text and then parsed
                    // again as an array.
                    String results = jObject.getString("d");

                    JSONArray jArray = new JSONArray(results);
                    if (jArray.length() > 0) {
                        // Extract data from json and store into ArrayList as class objects
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject resultObject = jArray.getJSONObject(i);

                            // A row without an integer FK_ID_WILAYAH throws JSONException and ends
                            // the loop, and the rows added so far stay in the list.
                            int idWilayah = resultObject.getInt("FK_ID_WILAYAH");

                            DaerahTerdampak terdampak = new DaerahTerdampak();
                            terdampak.setIdWilayah(idWilayah);
                            mDaerahTerdampakList.add(terdampak);

                            // Passes the loop position so the reply can find its row; with three
                            // ids, the detail requests carry positions 0, 1 and 2 and may finish
                            // in any order.
                            getDataWilayah(idWilayah,i);
                        }

                        // The dialog closes as soon as the detail requests are queued, not when
                        // they finish.
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                            }
                        });

                    } else {
                        // An empty array means the gate has no linked regions.
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Tidak ditemukan daerah terdampak");
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                } catch (final JSONException e) {
                    // Catches malformed JSON, a missing "d" key and bad rows, and shows the
                    // parser's message.
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(e.getMessage());
                            mProgressDialog.dismiss();
                        }
                    });
                }
            }
        });

    }

    /**
     * Fetches one region record by id, copies its name and coordinates into the row at index, and
     * then draws it. Errors only show a toast, so one failed region does not stop the others.
     */
    private void getDataWilayah(int idWilayah, final int index){
        // For region 12 the path is /M_WILAYAH(12)?$format=json.
        String url = App.SERVICE_URL_3 + "/M_WILAYAH(" + idWilayah
                + ")?$format=json";

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Builds a fresh client from the builder held by globalHttpClient.
        globalHttpClient.getHttpClient().build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same status and body check as in downloadData, but the dialog is left alone.
                if (!response.isSuccessful() || response.code() != 200 || response.body() == null) {
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(response.message());
                        }
                    });
                    return;
                }

                String data = response.body().string();

                try {
                    JSONObject jObject = new JSONObject(data);
                    // Here "d" holds a single object, which is read as text and parsed again.
                    String results = jObject.getString("d");

                    if (results != null) {
                        //parsing data
                        JSONObject jsonObject = new JSONObject(results);
                        // getString throws for a missing field; the coordinates stay as text until
                        // updateMap parses them.
                        String namaWilayah = jsonObject.getString("NAMA_WILAYAH");
                        String lat = jsonObject.getString("LATITUDE");
                        String lng = jsonObject.getString("LONGITUDE");

                        final DaerahTerdampak daerahTerdampak = mDaerahTerdampakList.get(index);
                        if(daerahTerdampak != null){
                            daerahTerdampak.setNamaWilayah(namaWilayah);
                            daerahTerdampak.setLatitude(lat);
                            daerahTerdampak.setLongitude(lng);

                            // updateMap works on the map, so it runs on the UI thread.
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateMap(daerahTerdampak);
                                    mProgressDialog.dismiss();
                                }
                            });
                        }
                    }
                } catch (final org.json.JSONException e) {
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds a titled marker for one region, stores the row on it and animates the camera to that
     * spot at zoom 16. When several regions arrive, the view ends on whichever was drawn last.
     * Does nothing while there is no map.
     */
    void updateMap(DaerahTerdampak daerahTerdampak){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // map is not available when the location is unknown or not ready yet
        if (mGoogleMap == null) {
            return;
        }

        String latStr = daerahTerdampak.getLatitude();
        String longStr = daerahTerdampak.getLongitude();

        // An empty coordinate string skips the marker, and so does a non-numeric one such as
        // "null".
        if(latStr.length() > 0 && longStr.length() > 0) {
            float lat, lng;
            try {
                lat = Float.valueOf(latStr);
                lng = Float.valueOf(longStr);
            } catch (NumberFormatException e) {
                return;
            }

            LatLng posisi = new LatLng(lat, lng);

            //tambah marker
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(posisi).title(daerahTerdampak.getNamaWilayah());
            Marker marker = mGoogleMap.addMarker(markerOptions);
            // Keeps the row on the marker, so getTag on the marker returns it.
            marker.setTag(daerahTerdampak);
            marker.showInfoWindow();

            //move kamera / zoom ke posisi daerah terdampak
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(posisi, 16.0f));
        }
    }

    /**
     * Swaps the list and spinner for the message layout that shows the given text.
     */
    private void showError(String error) {
        mTvErrorMsg.setText(error);
        mRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        mLayoutMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the context captured in onCreate and shows the text for the long duration.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * The MapView only tracks the lifecycle through these forwarded calls, which keep its drawing
     * in step with the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    /**
     * Releases the map along with the view; the next onCreateView inflates a new one.
     */
    @Override
    public void onDestroyView() {
        mMapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Passes the low-memory signal on to the map.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }
}
