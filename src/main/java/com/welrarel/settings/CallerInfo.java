/*
 * Holds the name, number and photo of the contact shown on the call screen as plain mutable fields
 * that callers set one at a time and read back.
 */
package com.welrarel.settings;

import android.graphics.Bitmap;

/**
 * The contact shown on the call screen.
 */
public class CallerInfo {
    private String name;
    private String number;
    /**
     * Null until setPhoto is called; getPhoto returns this same Bitmap reference.
     */
    private Bitmap photo;
    private boolean hasPhoto;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
}
