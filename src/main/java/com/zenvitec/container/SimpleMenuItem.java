/*
 * Value object for a menu entry: text, an optional image given either as a drawable or as a
 * resource id, an optional click action and a map of named arguments. Text and image are fixed at
 * construction; the click action and arguments can change later.
 */
package com.zenvitec.container;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * A menu entry: text, an image as drawable or resource id, a click action and named arguments.
 */
public class SimpleMenuItem {
    private final String text;
    private final Drawable imageDrawable;
    private final int imageId;
    private Runnable onClickListener;
    private final HashMap<String, Object> arguments = new HashMap<>();

    public SimpleMenuItem(String text) {
        this(text, null, 0, null);
    }

    public SimpleMenuItem(String text, int imageId) {
        this(text, null, imageId, null);
    }

    public SimpleMenuItem(String text, Drawable image) {
        this(text, image, 0, null);
    }

    public SimpleMenuItem(String text, Runnable onClickListener) {
        this(text, null, 0, onClickListener);
    }

    public SimpleMenuItem(String text, int imageId, Runnable onClickListener) {
        this(text, null, imageId, onClickListener);
    }

    /**
     * Every public constructor funnels here. An imageId of 0 means no resource image, and no
     * public constructor sets both a drawable and a click action.
     */
    private SimpleMenuItem(String text, Drawable imageDrawable, int imageId, Runnable onClickListener) {
        this.text = text;
        this.imageDrawable = imageDrawable;
        this.imageId = imageId;
        this.onClickListener = onClickListener;
    }

    public String getText() {
        return text;
    }

    /**
     * The bitmap behind a bitmap drawable, else null.
     */
    public Bitmap getImage() {
        return hasImage() ? ((BitmapDrawable) imageDrawable).getBitmap() : null;
    }

    /**
     * Only a BitmapDrawable holding a bitmap counts. Any other kind of drawable makes
     * hasImageDrawable true while this stays false, and getImage relies on this check to cast
     * without a ClassCastException.
     */
    public boolean hasImage() {
        return imageDrawable instanceof BitmapDrawable && ((BitmapDrawable) imageDrawable).getBitmap() != null;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public boolean hasImageDrawable() {
        return imageDrawable != null;
    }

    public int getImageId() {
        return imageId;
    }

    public boolean hasImageId() {
        return imageId != 0;
    }

    public void setOnClickListener(Runnable onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void click() {
        if (onClickListener != null)
            onClickListener.run();
    }

    public void putArgument(String key, Object value) {
        arguments.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key stored with null; containsArgument tells
     * the two apart.
     */
    public Object getArgument(String key) {
        return arguments.get(key);
    }

    public boolean containsArgument(String key) {
        return arguments.containsKey(key);
    }
}
