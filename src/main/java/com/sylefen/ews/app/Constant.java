/*
 * String constants that serve as keys and labels shared across the app. Each key constant holds
 * its own name as its value. The STATE_ values match the status text that App.parseXmlPintuAir
 * takes from after " : ".
 */
package com.sylefen.ews.app;

public class Constant {
    public static String SHAREDPREF_SHOW_DEMO_GRAPH = "SHOW_DEMO_GRAPH";
    public static String SHAREDPREF_SHOW_DEMO_HOME = "SHOW_DEMO_HOME";
    public static String SHAREDPREF_SHOW_DEMO_PINTUAIR = "SHOW_DEMO_PINTUAIR";
    public static String SHAREDPREF_LAST_PA_SIAGA = "LAST_PA_SIAGA";

    public static String BC_UPDATE_NOTIF_BADGE = "BC_UPDATE_NOTIF_BADGE";

    public static String FLAG_CALL_FROM_NOTIF = "FLAG_CALL_FROM_NOTIF";
    public static String LOCATION_TAG = "LOCATION_TAG";

    public static String URL_CCTV = "URL_CCTV";
    public static String LAT_CCTV = "LAT_CCTV";
    public static String LONG_CCTV = "LONG_CCTV";
    public static String NAMA_CCTV = "NAMA_CCTV";
    public static String ID_CCTV = "ID_CCTV";

    public static String NAMA_PINTU_AIR = "NAMA_PINTU_AIR";
    public static String LOKASI_PINTU_AIR = "LOKASI_PINTU_AIR";
    public static String ID_PINTU_AIR = "ID_PINTU_AIR";
    public static String TINGGI_PINTU_AIR = "TINGGI_PINTU_AIR";
    public static String STATUS_PINTU_AIR = "STATUS_PINTU_AIR";
    public static String CCTV_URL_PINTU_AIR = "CCTV_URL_PINTU_AIR";
    public static String LAT_PINTU_AIR = "LAT_PINTU_AIR";
    public static String LONG_PINTU_AIR = "LONG_PINTU_AIR";

    public static String ID_DAERAH_TERDAMPAK = "ID_DAERAH_TERDAMPAK";

    public static String WAKTU_PRAKIRAAN_CUACA = "WAKTU_PRAKIRAAN_CUACA";
    /**
     * App's "Siaga" check matches all three STATE_SIAGA values but not STATE_NORMAL.
     */
    public static String STATE_NORMAL = "Normal";
    public static String STATE_SIAGA1 = "Siaga 1";
    public static String STATE_SIAGA2 = "Siaga 2";
    public static String STATE_SIAGA3 = "Siaga 3";
}
