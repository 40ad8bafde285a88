/*
 * Plain stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), written
 * for this project because the real client only talks to Google Play services, which no machine here
 * has. No map tiles: markers are listed as plain views inside the MapView, the camera is only kept.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Nothing to set up in the stand-in; returns 0 (success). */
    public static int initialize(Context context) {
        return 0;
    }
}
