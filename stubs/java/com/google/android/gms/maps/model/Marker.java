/*
 * Plain stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), written
 * for this project because the real client only talks to Google Play services, which no machine here
 * has. No map tiles: markers are listed as plain views inside the MapView, the camera is only kept.
 */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * A marker on a GoogleMap, shown as a row view inside the MapView. Its info window counts as shown
 * while its row is selected; as on the real map, only one is shown at a time.
 */
public final class Marker {

    private final MarkerOptions mOptions;
    private final View mView;
    private Object mTag;

    public Marker(MarkerOptions options, View view) {
        mOptions = options;
        mView = view;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public String getSnippet() {
        return mOptions.getSnippet();
    }

    /** The icon it was made with, or null for the default one. */
    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public Object getTag() {
        return mTag;
    }

    public void showInfoWindow() {
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
        }
        mView.setSelected(true);
    }

    public boolean isInfoWindowShown() {
        return mView.isSelected();
    }

    /** The stand-in's own inspection point: the row view; a click on it clicks the info window. */
    public View getView() {
        return mView;
    }
}
