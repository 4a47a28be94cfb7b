/*
 * Holds the data for one list entry: a main text, an optional subtext, an optional image and a
 * colorable flag. The image is given either as a resource id, where -1 means none, or as a Bitmap.
 * Because the class extends HashMap, it can also carry extra string key/value pairs. Equality is
 * its own field-by-field test rather than HashMap's entry comparison.
 */
package com.dorrelor.explorer.container;

import android.graphics.Bitmap;

import java.util.HashMap;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Box extends HashMap<String, String> {

    private String text;
    private String subtext;
    // The value -1 marks "no resource id". Every constructor sets it first, and hasImageId tests
    // against it.
    private int imageId;
    private Bitmap image;

    private boolean colorable;

    public Box(String text) {
        this.imageId = -1;
        this.image = null;
        this.text = text;
    }

    public Box(String text, String subtext) {
        this.imageId = -1;
        this.image = null;
        this.text = text;
        this.subtext = subtext;
    }

    // The resource id is assigned after the -1 default, so the caller's value wins. For example,
    // Box("a", 5) gives hasImageId() == true.
    public Box(String text, int imageId) {
        this.imageId = -1;
        this.image = null;
        this.text = text;
        this.imageId = imageId;
    }

    public Box(String text, String subtext, int imageId) {
        this.imageId = -1;
        this.image = null;
        this.text = text;
        this.subtext = subtext;
        this.imageId = imageId;
    }

    public Box(String text, Bitmap image) {
        this.imageId = -1;
        this.image = null;
        this.text = text;
        this.image = image;
    }

    public Box(String text, String subtext, Bitmap image) {
        this.imageId = -1;
        this.image = null;
        this.text = text;
        this.subtext = subtext;
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubtext() {
        return subtext;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }

    public boolean hasImageId() {
        return imageId != -1;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public boolean hasImage() {
        return image != null;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public boolean isColorable() {
        return colorable;
    }

    public void setColorable(boolean colorable) {
        this.colorable = colorable;
    }

    // Texts and subtexts must be null in the same places and equal where set. The image id is
    // compared numerically, and the Bitmap by reference, so two separate Bitmaps with identical
    // pixels are unequal. The colorable flag and any map entries are not compared.
    public boolean isEqualBox(Box box) {
        if (box == null)
            return false;
        if ((text == null && box.text != null) || (text != null && box.text == null))
            return false;
        if ((subtext == null && box.subtext != null) || (subtext != null && box.subtext == null))
            return false;
        if (box.text != null && !box.text.equals(text))
            return false;
        if (box.subtext != null && !box.subtext.equals(subtext))
            return false;
        if (imageId != box.imageId)
            return false;
        return image == box.image;
    }

    @Override
    public boolean equals(Object object) {
        // Any non-Box argument, including null, gives false.
        return object instanceof Box && isEqualBox((Box) object);
    }

}
