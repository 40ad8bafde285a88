/*
 * Shows one water gate and the affected area it belongs to on a Google map. onCreate reads the
 * gate's name, status, location text and coordinates from the fragment arguments. onCreateView
 * sets up the MapView, places the gate marker with a status-based icon once the map is ready, and
 * starts an HTTP request for the area record. The response is parsed on the HTTP callback thread,
 * and a second marker for the area is placed on the UI thread. A progress dialog stays up while
 * the request runs, and the remaining lifecycle methods forward to the MapView.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.sylefen.ews.R;
import com.sylefen.ews.app.App;
import com.sylefen.ews.app.Constant;
import com.sylefen.ews.app.GlobalHttpClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DrhTerdampakMapFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    /**
     * Area id taken from the arguments (0 when absent); it selects the record that downloadData
     * fetches.
     */
    int mIdWilayah;
    String mName;
    String mLatStr;
    String mLongStr;
    String mNamaPintuAir;
    String mStatusPintuAir;
    String mLokasiPintuAir;
    String mLatPintuAirStr;
    String mLongPintuAirStr;
    /**
     * Boxed coordinates stay null until a non-empty string is parsed; a null or 0 value means no
     * marker is drawn for that point.
     */
    Float mLat;
    Float mLong;
    Float mLatPintuAir;
    Float mLongPintuAir;
    ProgressDialog mProgressDialog;
    GlobalHttpClient globalHttpClient;

    public DrhTerdampakMapFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();
        // The host context is cast to Activity so that HTTP callbacks can post UI work through
        // runOnUiThread.
        mContextActivity = (Activity) mContext;
        mProgressDialog = new ProgressDialog(mContext);
        Bundle bundle = this.getArguments();
        // Missing argument keys fall back to 0 or an empty string rather than null.
        if (bundle!=null) {
            mIdWilayah = bundle.getInt(Constant.ID_DAERAH_TERDAMPAK, 0);
            mNamaPintuAir = bundle.getString(Constant.NAMA_PINTU_AIR, "");
            mStatusPintuAir = bundle.getString(Constant.STATUS_PINTU_AIR, "");
            mLokasiPintuAir = bundle.getString(Constant.LOKASI_PINTU_AIR, "");
            mLatPintuAirStr = bundle.getString(Constant.LAT_PINTU_AIR, "");
            mLongPintuAirStr = bundle.getString(Constant.LONG_PINTU_AIR, "");
        }
        // An empty coordinate string leaves the Float null; non-numeric text makes Float.valueOf
        // throw NumberFormatException here.
        if (mLatPintuAirStr.length()>0) {
            mLatPintuAir = Float.valueOf(mLatPintuAirStr);
        }
        if (mLongPintuAirStr.length()>0) {
            mLongPintuAir = Float.valueOf(mLongPintuAirStr);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_daerah_terdampak_map, container, false);
        // gets the MapView from the XML layout and creates it
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded to it, so onCreate and onResume are
        // called here and the later lifecycle overrides do the same.
        mMapView.onCreate(savedInstanceState);
        mMapView.onResume();
        // gets GoogleMap from the MapView and does initialization stuff
        try {
            // A failure to initialise Maps is only logged, and setup carries on.
            MapsInitializer.initialize(mContextActivity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callback runs on the main thread once the map is available, and it stores the map in
        // mGoogleMap for the area marker added later.
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mGoogleMap = googleMap;
                // Removes any markers already on the map before the gate marker is placed.
                mGoogleMap.clear(); //clear old markers
                // A coordinate of exactly 0 counts as unknown, so a gate at latitude "0" gets no
                // marker and the camera is not moved.
                if(mLatPintuAir!=null && mLongPintuAir!=null && mLatPintuAir!=0 && mLongPintuAir!=0) {
                    LatLng latLng = new LatLng(mLatPintuAir, mLongPintuAir);
                    int icon = selectIconByStatus(mStatusPintuAir);
                    MarkerOptions options = new MarkerOptions()
                            .position(latLng)
                            .title(mNamaPintuAir)
                            .snippet(mLokasiPintuAir);
                    options.icon(BitmapDescriptorFactory.fromResource(icon));
                    Marker m = mGoogleMap.addMarker(options);
                    // Opens the info window at once so the gate name and location text show
                    // without a tap.
                    m.showInfoWindow();
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(latLng)      // Sets the center of the map to the marker
                            .zoom(12)           // Sets the zoom
                            .build();           // Creates a CameraPosition from the builder
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        });
        // Starts the request right after asking for the map; the UI runnable in the response
        // handler draws on the map that onMapReady stored in mGoogleMap.
        downloadData();
        return rootView;
    }

    /**
     * Picks a marker drawable by comparing the status case-insensitively with the known states.
     * For example, a status in any case that equals Constant.STATE_SIAGA2 gives map_marker_siaga2,
     * while null, the normal state or any unmatched text keeps map_marker_normal.
     */
    private int selectIconByStatus(@Nullable String status) {
        int icon = R.drawable.map_marker_normal;
        if (status!=null) {
            if (!status.equalsIgnoreCase(Constant.STATE_NORMAL)) {
                if (status.equalsIgnoreCase(Constant.STATE_SIAGA3)) {
                    icon = R.drawable.map_marker_siaga3;
                } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA2)) {
                    icon = R.drawable.map_marker_siaga2;
                } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA1)) {
                    icon = R.drawable.map_marker_siaga1;
                }
            }
        }
        return icon;
    }

    /**
     * Fetches one area record as JSON. With mIdWilayah 5 the URL is App.SERVICE_URL_3 +
     * "/M_WILAYAH(5)?$format=json". A new client is built for each call.
     */
    private void downloadData() {
        String url = App.SERVICE_URL_3 +
                "/M_WILAYAH(" + mIdWilayah + ")?$format=json";
        globalHttpClient = new GlobalHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();
        final Call httpCall = globalHttpClient.getHttpClient().build().newCall(request);
        mProgressDialog.setCancelable(false);
        // If the dialog is ever cancelled, the pending HTTP call is cancelled with it.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                httpCall.cancel();
            }
        });
        mProgressDialog.show();
        // OkHttp runs these callbacks off the main thread, so toasts, dialog dismissal and map
        // changes are posted with runOnUiThread.
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mContextActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(e.getMessage());
                        mProgressDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 response with a body is parsed; any other status is reported through
                // its HTTP message.
                if (response.isSuccessful() && response.code()==200 && response.body()!=null) {
                    String jsonResp = response.body().string();
                    try {
                        JSONObject object = new JSONObject(jsonResp);
                        // The value of "d" is read as text and parsed again as its own JSON object
                        // that holds the area fields.
                        String resp = object.getString("d");
                        if (resp!=null) {
                            object = new JSONObject(resp);
                            mName = object.getString("NAMA_WILAYAH");
                            mLatStr = object.getString("LATITUDE");
                            mLongStr = object.getString("LONGITUDE");
                            // Same rule as for the gate: an empty string leaves the coordinate
                            // null, and bad text throws NumberFormatException, which the catch
                            // below turns into a toast.
                            if (mLatStr.length()>0) {
                                mLat = Float.valueOf(mLatStr);
                            }
                            if (mLongStr.length()>0) {
                                mLong = Float.valueOf(mLongStr);
                            }
                            mContextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Null or 0 coordinates skip the area marker and show a toast
                                    // instead.
                                    if(mLat!=null && mLong!=null && mLat!=0 && mLong!=0) {
                                        LatLng latLng = new LatLng(mLat, mLong);
                                        MarkerOptions options = new MarkerOptions()
                                                .position(latLng)
                                                .title(mName);
                                        Marker m = mGoogleMap.addMarker(options);
                                        m.showInfoWindow();
                                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                                .target(latLng)      // Sets the center of the map to the marker
                                                .zoom(12)           // Sets the zoom
                                                .build();           // Creates a CameraPosition from the builder
                                        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                    } else {
                                        showToast("Lokasi pintu air tidak diketahui");
                                    }
                                    mProgressDialog.dismiss();
                                }
                            });
                        }
                    } catch (JSONException | NumberFormatException e) {
                        mContextActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(e.getMessage());
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // The body is closed on this path because it is never read.
                    response.close();
                    mContextActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showToast(response.message());
                            mProgressDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * All messages here use the long toast duration.
     */
    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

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
     * The MapView is destroyed with the fragment's view, not with the fragment, matching its
     * creation in onCreateView.
     */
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
}
