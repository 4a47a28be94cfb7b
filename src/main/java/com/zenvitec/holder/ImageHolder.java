/*
 * Holds one image, as a drawable, a bitmap or a resource id, plus a tint kept in a ColorHolder,
 * and puts it into an ImageView. getIcon resolves the source, show applies it with its scale type
 * and color filter, and the static applyToOrSet methods either show it or blank the view and set
 * it GONE or INVISIBLE. applyTo and of copy every field into another holder, with the tint's
 * fields written into the destination's own tint.
 */
package com.zenvitec.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * An image given as drawable, bitmap or resource, with an optional tint. The drawable wins over
 * the bitmap, the bitmap over the resource.
 */
public class ImageHolder {
    public Drawable icon;
    public Integer iconRes;
    /**
     * Used only when no drawable is set; fitCenter picks its scale type in show.
     */
    private Bitmap bitmap;
    private boolean fitCenter;
    /**
     * Final, so copies write into the destination's tint instead of sharing this object.
     */
    public final ColorHolder tint = new ColorHolder();

    public static ImageHolder create() {
        return new ImageHolder();
    }

    public static ImageHolder withIconRes(int iconRes) {
        ImageHolder holder = new ImageHolder();
        holder.iconRes = iconRes;
        return holder;
    }

    /**
     * A copy of the source; a null source gives an empty holder.
     */
    public static ImageHolder of(ImageHolder src) {
        ImageHolder holder = new ImageHolder();
        if (src != null)
            src.applyTo(holder);
        return holder;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setIconRes(Integer iconRes) {
        this.iconRes = iconRes;
    }

    public void setBitmap(Bitmap bitmap, boolean fitCenter) {
        this.bitmap = bitmap;
        this.fitCenter = fitCenter;
    }

    public void setTint(Integer color) {
        tint.color = color;
    }

    public void setTintRes(Integer colorRes) {
        tint.colorRes = colorRes;
    }

    /**
     * The untinted image, or null when none is set.
     */
    public Drawable getIcon(Context context) {
        if (icon != null)
            return icon;
        if (bitmap != null)
            return new BitmapDrawable(context.getResources(), bitmap);
        if (iconRes != null)
            return ContextCompat.getDrawable(context, iconRes);
        return null;
    }

    public void applyTo(ImageHolder dest) {
        dest.icon = icon;
        dest.iconRes = iconRes;
        dest.bitmap = bitmap;
        dest.fitCenter = fitCenter;
        tint.applyTo(dest.tint);
    }

    /**
     * Shows the image with its tint. Returns false when there is nothing to show.
     */
    private boolean show(ImageView view) {
        Drawable drawable = getIcon(view.getContext());
        if (drawable == null)
            return false;
        view.setImageDrawable(drawable);
        // Scale type is set only when the bitmap is what getIcon returned; other sources keep the
        // view's current scale type.
        if (bitmap != null && icon == null)
            view.setScaleType(fitCenter ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        Integer color = tint.getColor(view.getContext());
        if (color != null)
            view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        else
            view.clearColorFilter();
        return true;
    }

    public static void applyToOrSetGone(ImageHolder holder, ImageView view) {
        applyToOrSet(holder, view, View.GONE);
    }

    public static void applyToOrSetInvisible(ImageHolder holder, ImageView view) {
        applyToOrSet(holder, view, View.INVISIBLE);
    }

    private static void applyToOrSet(ImageHolder holder, ImageView view, int visibility) {
        if (holder != null && holder.show(view)) {
            view.setVisibility(View.VISIBLE);
        } else {
            // Blanks the drawable too, so the hidden view does not keep an old image.
            view.setImageDrawable(null);
            view.setVisibility(visibility);
        }
    }

    public void clear() {
        icon = null;
        iconRes = null;
        bitmap = null;
        fitCenter = false;
        tint.clear();
    }
}
