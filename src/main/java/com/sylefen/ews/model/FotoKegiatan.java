/*
 * Serializable bean for one activity photo, so it can be put into a Bundle as a fragment argument.
 * Its ID can be set but has no getter in this class.
 */
package com.sylefen.ews.model;

/**
 * One activity photo of M_IMAGES_SLIDER_KEGIATAN. date is the raw "/Date(millis)/" text.
 */
public class FotoKegiatan implements java.io.Serializable {
    private int id;
    private String date;
    private String title;
    private String imageUrl;

    public void setId(int id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
