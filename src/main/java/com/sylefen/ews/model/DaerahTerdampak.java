/*
 * Plain bean for one affected area: its numeric ID, name and coordinates, with a getter and setter
 * for each field. Latitude and longitude are stored as strings and are neither parsed nor checked
 * here.
 */
package com.sylefen.ews.model;

/**
 * One area (M_WILAYAH) affected by a water gate.
 */
public class DaerahTerdampak {
    private int idWilayah;
    private String namaWilayah;
    private String latitude;
    private String longitude;

    public int getIdWilayah() {
        return idWilayah;
    }

    public void setIdWilayah(int idWilayah) {
        this.idWilayah = idWilayah;
    }

    public String getNamaWilayah() {
        return namaWilayah;
    }

    public void setNamaWilayah(String namaWilayah) {
        this.namaWilayah = namaWilayah;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
