/*
 * Plain stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), written
 * for this project because the real client only talks to Google Play services, which no machine here
 * has. No map tiles: markers are listed as plain views inside the MapView, the camera is only kept.
 */
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
