package com.dorrelor.explorer.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Checkable row with an id, text and sub text (explicit or as resource id) and an image (bitmap,
 * drawable or resource id, in this order of precedence). Everything is set up front, so there is
 * nothing to load.
 */
public class CheckItem {

    private final String id;
    private boolean checked;

    private String text;
    private String subText;
    private int textId;
    private int subTextId;

    private Drawable image;
    private Bitmap bitmap;
    private int imageId;
    private int imageColor;

    private Object arg;

    public CheckItem() {
        this(null);
    }

    public CheckItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * @param force Report a change even when the state stays the same
     * @return If the state changed
     */
    public boolean setChecked(boolean checked, boolean force) {
        boolean changed = this.checked != checked;
        this.checked = checked;
        return changed || force;
    }

    public CheckItem setText(String text) {
        this.text = text;
        return this;
    }

    public CheckItem setTextId(int id) {
        this.textId = id;
        return this;
    }

    public CheckItem setSubText(String text) {
        this.subText = text;
        return this;
    }

    public CheckItem setSubTextId(int id) {
        this.subTextId = id;
        return this;
    }

    public CheckItem setImage(Drawable image) {
        this.image = image;
        return this;
    }

    public CheckItem setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public CheckItem setImageId(int id) {
        this.imageId = id;
        return this;
    }

    public CheckItem setImageColor(int color) {
        this.imageColor = color;
        return this;
    }

    public Object getArg() {
        return arg;
    }

    public void setArg(Object arg) {
        this.arg = arg;
    }

    public String getText(Context context) {
        return resolve(context, text, textId);
    }

    public String getSubText(Context context) {
        return resolve(context, subText, subTextId);
    }

    private static String resolve(Context context, String text, int id) {
        if (text != null || id == 0 || context == null) return text;
        return context.getString(id);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Drawable getImage(Context context) {
        if (image != null || imageId == 0 || context == null) return image;
        return ContextCompat.getDrawable(context, imageId);
    }

    /**
     * 0 means no tint
     */
    public int getImageColor() {
        return imageColor;
    }

    /** A check item has no sub image */
    public Bitmap getSubBitmap() {
        return null;
    }

    /** A check item has no sub image */
    public Drawable getSubImage(Context context) {
        return null;
    }

    /** A check item has no sub image */
    public int getSubImageColor() {
        return 0;
    }

    /**
     * @return True, as the content is complete once set; the callback is not run
     */
    public boolean load(Runnable callback) {
        return true;
    }

    /**
     * Keeps the content: it was set from outside and could not be loaded again.
     */
    public void unload() {}

    public static final class Inflater {

        private Inflater() {}

        public interface CheckItemAdapter {
            CheckItem asCheckItem();
        }

        /**
         * @return One item per constant of the enum, in declaration order
         */
        public static <E extends Enum<E> & CheckItemAdapter> CheckItem[] inflate(Class<E> enumClass) {
            E[] constants = enumClass.getEnumConstants();
            CheckItem[] items = new CheckItem[constants.length];
            for (int i = 0; i < constants.length; i++) items[i] = constants[i].asCheckItem();
            return items;
        }
    }
}
