/*
 * Shows one gate as a marker on a Google map. onCreate parses the coordinates and texts from the
 * arguments. onCreateView shows an error text when either coordinate is 0, or else starts the
 * MapView and places a marker chosen by status once the map is ready. The fragment's resume,
 * pause, destroy-view and low-memory callbacks are passed on to the MapView by hand.
 */
package com.sylefen.ews.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylefen.ews.R;
import com.sylefen.ews.app.Constant;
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

public class PintuAirMapFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;

    /**
     * 0 means no coordinate; it stays 0 when the argument is an empty string.
     */
    float mLat = 0;
    float mLong = 0;
    String mName;
    String mLokasi;
    String mStatus;

    private GoogleMap mGoogleMap;
    private MapView mMapView;
    TextView mTvError;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) mContext;

        Bundle extras = getArguments();
        // Both coordinate arguments must be present, since length() is called on them below.
        String lat = extras.getString(Constant.LAT_PINTU_AIR, null);
        String lng = extras.getString(Constant.LONG_PINTU_AIR, null);
        mName = extras.getString(Constant.NAMA_PINTU_AIR, null);
        mLokasi = extras.getString(Constant.LOKASI_PINTU_AIR, null);
        mStatus = extras.getString(Constant.STATUS_PINTU_AIR, null);

        if (lat.length() > 0) {
            // Parses decimal text, e.g. "-6.2" gives -6.2f; text that is not a number throws
            // NumberFormatException.
            mLat = Float.valueOf(lat);
        }
        if (lng.length() > 0) {
            mLong = Float.valueOf(lng);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pintu_air_map, container, false);
        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mTvError = (TextView) rootView.findViewById(R.id.tvError);

        // A coordinate of exactly 0 on either axis counts as missing, and the error text is shown
        // instead of the map.
        if (mLat != 0 && mLong != 0) {
            mTvError.setVisibility(View.GONE);
            if (mMapView.getVisibility() == View.GONE) {
                mMapView.setVisibility(View.VISIBLE);
            }

            // MapView needs its lifecycle calls forwarded by hand. Here onCreate and the first
            // onResume are forwarded, the rest by this fragment's own lifecycle methods.
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume();

            try {
                // A failed initialization is only logged, and the map setup carries on.
                MapsInitializer.initialize(mContextActivity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mGoogleMap = googleMap;
                    // Clears earlier markers, so the map shows just this gate's marker.
                    mGoogleMap.clear();

                    LatLng location = new LatLng(mLat, mLong);

                    int icon = selectIconByStatus(mStatus);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(location)
                            .title(mName)
                            .snippet(mLokasi);
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));

                    Marker marker = mGoogleMap.addMarker(markerOptions);
                    // Opens the info window at once, showing the name as title and the location as
                    // snippet.
                    marker.showInfoWindow();

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(location)      // Sets the center of the map to the location
                            .zoom(12)                   // Sets the zoom
                            .build();                   // Creates a CameraPosition from the builder
                    // moveCamera jumps to the marker at zoom 12 without animation.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        } else {
            mTvError.setVisibility(View.VISIBLE);
            mMapView.setVisibility(View.GONE);
        }

        return rootView;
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

    @Override
    public void onDestroyView() {
        // Tied to the view, not the fragment, because onCreateView builds a new MapView each time
        // the view is recreated.
        mMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Matches the status ignoring case; a null, normal or unknown status gets the normal marker.
     */
    private int selectIconByStatus(@Nullable String status) {
        int marker = R.drawable.map_marker_normal;
        if (status != null) {
            if (!status.equalsIgnoreCase(Constant.STATE_NORMAL)) {
                if (status.equalsIgnoreCase(Constant.STATE_SIAGA3)) {
                    marker = R.drawable.map_marker_siaga3;
                } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA2)) {
                    marker = R.drawable.map_marker_siaga2;
                } else if (status.equalsIgnoreCase(Constant.STATE_SIAGA1)) {
                    marker = R.drawable.map_marker_siaga1;
                }
            }
        }
        return marker;
    }
}
