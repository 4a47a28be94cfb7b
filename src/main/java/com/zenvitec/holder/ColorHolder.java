package com.zenvitec.holder;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * A color given directly or as a color resource. The direct color wins over the resource.
 */
public class ColorHolder {
    public Integer color;
    public Integer colorRes;

    public static ColorHolder create() {
        return new ColorHolder();
    }

    public static ColorHolder withColorRes(int colorRes) {
        ColorHolder holder = new ColorHolder();
        holder.colorRes = colorRes;
        return holder;
    }

    /**
     * Null when neither a color nor a resource is set.
     */
    public Integer getColor(Context context) {
        if (color != null)
            return color;
        if (colorRes != null)
            return ContextCompat.getColor(context, colorRes);
        return null;
    }

    public void applyTo(ColorHolder dest) {
        dest.color = color;
        dest.colorRes = colorRes;
    }

    public void clear() {
        color = null;
        colorRes = null;
    }
}
