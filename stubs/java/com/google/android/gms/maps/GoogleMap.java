/*
 * Plain stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), written
 * for this project because the real client only talks to Google Play services, which no machine here
 * has. No map tiles: markers are listed as plain views inside the MapView, the camera is only kept.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView. Each added marker becomes a row (icon, title, snippet) in the view; a
 * click on a row counts as a click on that marker's info window.
 */
public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView mMapView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private CameraPosition mCameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();

    GoogleMap(MapView mapView) {
        mMapView = mapView;
    }

    public Marker addMarker(MarkerOptions options) {
        Context context = mMapView.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(Color.WHITE));
        row.setBackground(background);

        ImageView icon = new ImageView(context);
        icon.setImageResource(options.getIcon() != null ? options.getIcon().getResourceId()
                : android.R.drawable.ic_menu_mylocation);
        row.addView(icon, new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density)));
        TextView text = new TextView(context);
        text.setText(options.getSnippet() == null ? options.getTitle()
                : options.getTitle() + "\n" + options.getSnippet());
        row.addView(text);

        final Marker marker = new Marker(options, row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker.showInfoWindow();
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mMapView.mMarkerList.addView(row);
        mMarkers.add(marker);
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mMapView.mMarkerList.removeAllViews();
    }

    /** The stand-in's own inspection point: the markers on the map, in the order added. */
    public List<Marker> getMarkers() {
        return mMarkers;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mPosition != null) {
            mCameraPosition = update.mPosition;
            return;
        }
        // Fit the bounds: the zoom at which their larger span fills the view less the padding,
        // taking a world 256 dp wide at zoom 0 (a 256 dp view when not laid out yet).
        LatLngBounds bounds = update.mBounds;
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        float density = mMapView.getResources().getDisplayMetrics().density;
        float width = (mMapView.getWidth() - 2 * update.mPadding) / density;
        if (width <= 0) {
            width = 256;
        }
        float zoom = 21;
        if (span > 0) {
            zoom = (float) Math.max(2, Math.min(21, Math.log(width * 360 / (256 * span)) / Math.log(2)));
        }
        mCameraPosition = new CameraPosition.Builder().target(bounds.getCenter()).zoom(zoom).build();
    }

    /** No animation in the stand-in: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }
}
