/*
 * onCreate turns the coordinate strings from the arguments into floats. onCreateView uses those
 * floats to choose between the map and the error text. When the map is shown, a marker and a
 * camera position are set once the map is ready. The MapView needs the host's lifecycle events, so
 * the lifecycle methods below forward theirs to it.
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a camera's position as a titled marker on a map. If a coordinate is missing, zero or not a
 * number, it shows an error text instead.
 */
public class CctvMapFragment extends Fragment {

    Context mContext;
    Activity mContextActivity;
    String mName;
    /**
     * Zero stands for no coordinate. The map shows only when both values are non-zero, so a
     * coordinate of exactly 0 counts as missing.
     */
    float mLat = 0;
    float mLong = 0;

    private MapView mMapView;
    private GoogleMap mGoogleMap;
    TextView mTvError;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getContext();
        mContextActivity = (Activity) mContext;

        Bundle bundle = getArguments();
        // These empty defaults keep both values at 0 when there are no arguments.
        String lat = "";
        String lon = "";
        if (bundle != null) {
            lat = bundle.getString(Constant.LAT_CCTV);
            lon = bundle.getString(Constant.LONG_CCTV);
            // The name defaults to an empty string and becomes the marker title.
            mName = bundle.getString(Constant.NAMA_CCTV, "");
        }

        // A coordinate may contain more than one dot; in that case
        // the part from the last dot on is removed before parsing.
        if (lat != null && !lat.isEmpty()) {
            // Commas become dots first. For example, "-6,123.456" becomes "-6.123.456", has two
            // dots, is cut at the last one to "-6.123" and parses to -6.123.
            lat = lat.replace(",",".");
            int dotCount = 0;
            for (int i=0; i<lat.length(); i++) {
                if (lat.charAt(i) == '.') dotCount++;
            }
            if (dotCount > 1) {
                int lastIdx = lat.lastIndexOf(".");
                if (lastIdx != -1) {
                    lat = lat.substring(0, lastIdx);
                }
            }
            // Text that is still not a number after this cleanup leaves mLat at 0, so the error
            // text shows.
            try {
                mLat = Float.valueOf(lat);
            } catch (NumberFormatException e) {
                mLat = 0;
            }
        }

        // The longitude gets the same cleanup as the latitude above.
        if (lon != null && !lon.isEmpty()) {
            lon = lon.replace(",",".");
            int dotCount = 0;
            for (int i=0; i<lon.length(); i++) {
                if (lon.charAt(i) == '.') dotCount++;
            }
            if (dotCount > 1) {
                int lastIdx = lon.lastIndexOf(".");
                if (lastIdx != -1) {
                    lon = lon.substring(0, lastIdx);
                }
            }
            try {
                mLong = Float.valueOf(lon);
            } catch (NumberFormatException e) {
                mLong = 0;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pintu_air_map, container, false);

        mMapView = (MapView) rootView.findViewById(R.id.mapView);
        mTvError = (TextView) rootView.findViewById(R.id.tvError);

        // Both values must be non-zero, so a single zero coordinate also takes the error branch.
        if (mLat != 0 && mLong != 0) {
            mTvError.setVisibility(View.GONE);
            if (mMapView.getVisibility() == View.GONE) mMapView.setVisibility(View.VISIBLE);
            mMapView.onCreate(savedInstanceState);
            mMapView.onResume(); // needed to get the map to display immediately

            try {
                // A failure here is only printed, and getMapAsync still runs.
                MapsInitializer.initialize(mContextActivity.getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The callback runs later on the UI thread once the map is ready, and it reads mLat,
            // mLong and mName as they are at that moment.
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {

                    mGoogleMap = googleMap;
                    // Clearing first removes any marker left by an earlier callback, so only one
                    // marker remains.
                    mGoogleMap.clear();

                    LatLng loc = new LatLng(mLat, mLong);

                    // Create a marker for the station
                    MarkerOptions stationMarker = new MarkerOptions()
                            .position(loc)
                            .title(mName);
                    // showInfoWindow opens the title bubble at once, without a tap.
                    mGoogleMap.addMarker(stationMarker).showInfoWindow();

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(loc)      // Sets the center of the map to station location
                            .zoom(12)                   // Sets the zoom
                            .build();                   // Creates a CameraPosition from the builder
                    // moveCamera jumps to the position without animating.
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            });
        }
        else {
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
        // The map is paused before the fragment is. It is destroyed with the view rather than with
        // the fragment, because each new view inflates a new MapView.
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
}
