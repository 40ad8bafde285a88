/*
 * Plain bean for one CCTV camera: its ID, location name, description, coordinates and stream URL,
 * each set one field at a time. Latitude and longitude are kept as strings and are not parsed or
 * checked here. The description has a setter but no getter in this class.
 */
package com.sylefen.ews.model;

/**
 * One camera row of M_CCTV.
 */
public class Cctv {
    private int id;
    private String namaLokasi;
    private String deskripsi;
    private String latitude;
    private String longitude;
    private String urlCctv;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNamaLokasi() {
        return namaLokasi;
    }

    public void setNamaLokasi(String namaLokasi) {
        this.namaLokasi = namaLokasi;
    }

    public void setDeskripsi(String deskripsi) {
        this.deskripsi = deskripsi;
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

    public String getUrlCctv() {
        return urlCctv;
    }

    public void setUrlCctv(String urlCctv) {
        this.urlCctv = urlCctv;
    }
}
