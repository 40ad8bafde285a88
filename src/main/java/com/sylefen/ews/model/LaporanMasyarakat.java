/*
 * Serializable bean for one public report, which lets LapMasyarakatDetailFragment carry it in its
 * arguments. Every field except the ID has a getter. Nothing is parsed or checked here, so a
 * missing photo can come through as null, as an empty string or as the text "null".
 */
package com.sylefen.ews.model;

/**
 * One public report of T_LAPORAN_MASYARAKAT. tglLapor is the raw "/Date(millis)/" text and photo
 * the file name under App.URL_PHOTO_LAP_MASY.
 */
public class LaporanMasyarakat implements java.io.Serializable {
    private int id;
    private String namaPelapor;
    private String laporan;
    private String photo;
    private String tglLapor;

    public void setId(int id) {
        this.id = id;
    }

    public String getNamaPelapor() {
        return namaPelapor;
    }

    public void setNamaPelapor(String namaPelapor) {
        this.namaPelapor = namaPelapor;
    }

    public String getLaporan() {
        return laporan;
    }

    public void setLaporan(String laporan) {
        this.laporan = laporan;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getTglLapor() {
        return tglLapor;
    }

    public void setTglLapor(String tglLapor) {
        this.tglLapor = tglLapor;
    }
}
