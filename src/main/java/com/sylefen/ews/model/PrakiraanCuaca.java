package com.sylefen.ews.model;

/**
 * One row of the weather forecast: the area and its morning, noon and night forecasts.
 */
public class PrakiraanCuaca {
    private String wilayah;
    private String pagi;
    private String siang;
    private String malam;

    public String getWilayah() {
        return wilayah;
    }

    public void setWilayah(String wilayah) {
        this.wilayah = wilayah;
    }

    public String getPagi() {
        return pagi;
    }

    public void setPagi(String pagi) {
        this.pagi = pagi;
    }

    public String getSiang() {
        return siang;
    }

    public void setSiang(String siang) {
        this.siang = siang;
    }

    public String getMalam() {
        return malam;
    }

    public void setMalam(String malam) {
        this.malam = malam;
    }
}
