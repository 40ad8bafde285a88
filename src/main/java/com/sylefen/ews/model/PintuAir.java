/*
 * Plain bean for one water gate: its identity, name and place, status, current and previous water
 * heights, three alert thresholds, coordinates, CCTV URL and reading time. Every field has a
 * getter and a setter. The longitude field is lng, but its accessors are getLong and setLong.
 */
package com.sylefen.ews.model;

/**
 * One water gate from xmldata.xml. Plain fields and the default constructor, so Gson and Cloner
 * can copy it. tanggal holds epoch milliseconds as text.
 */
public class PintuAir {
    private int id;
    private String name;
    private String lokasi;
    private String status;
    private int tinggiAir;
    /**
     * Set independently of tinggiAir; nothing here copies the current height into it when a new
     * height arrives.
     */
    private int tinggiAirPrev;
    /**
     * siaga1 to siaga3 are plain ints with no order enforced here, so any relation between them is
     * up to whoever sets them.
     */
    private int siaga1;
    private int siaga2;
    private int siaga3;
    private String lat;
    private String lng;
    private String cctvUrl;
    /**
     * Kept as text, not a long, so a caller must parse it before using it as milliseconds.
     */
    private String tanggal;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLokasi() {
        return lokasi;
    }

    public void setLokasi(String lokasi) {
        this.lokasi = lokasi;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getTinggiAir() {
        return tinggiAir;
    }

    public void setTinggiAir(int tinggiAir) {
        this.tinggiAir = tinggiAir;
    }

    public int getTinggiAirPrev() {
        return tinggiAirPrev;
    }

    public void setTinggiAirPrev(int tinggiAirPrev) {
        this.tinggiAirPrev = tinggiAirPrev;
    }

    public int getSiaga1() {
        return siaga1;
    }

    public void setSiaga1(int siaga1) {
        this.siaga1 = siaga1;
    }

    public int getSiaga2() {
        return siaga2;
    }

    public void setSiaga2(int siaga2) {
        this.siaga2 = siaga2;
    }

    public int getSiaga3() {
        return siaga3;
    }

    public void setSiaga3(int siaga3) {
        this.siaga3 = siaga3;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLong() {
        return lng;
    }

    public void setLong(String lng) {
        this.lng = lng;
    }

    public String getCctvUrl() {
        return cctvUrl;
    }

    public void setCctvUrl(String cctvUrl) {
        this.cctvUrl = cctvUrl;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }
}
