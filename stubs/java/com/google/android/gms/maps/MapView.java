/*
 * Plain stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), written
 * for this project because the real client only talks to Google Play services, which no machine here
 * has. No map tiles: markers are listed as plain views inside the MapView, the camera is only kept.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** A FrameLayout with a scrolling list of the map's markers, one row per marker. */
public class MapView extends FrameLayout {

    final LinearLayout mMarkerList;
    private GoogleMap mMap;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(0xFFE5E3DF);
        mMarkerList = new LinearLayout(context);
        mMarkerList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(mMarkerList);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    /** Calls back on the main thread, after the current message, with the map of this view. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    /** The stand-in's own inspection point: the one GoogleMap bound to this view. */
    public GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        return mMap;
    }
}
