package com.dorrelor.utility.tools;

public final class ColorUtils {

    private ColorUtils() {}

    /**
     * @param alpha 0..1, replaces the alpha of color
     */
    public static int setAlphaF(int color, float alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, Math.round(alpha * 255));
    }

    /**
     * Draws top with the given opacity (times its own alpha) over bottom.
     */
    public static int layer(int bottom, int top, float alpha) {
        int topAlpha = Math.round(android.graphics.Color.alpha(top) * alpha);
        return androidx.core.graphics.ColorUtils.compositeColors(
                androidx.core.graphics.ColorUtils.setAlphaComponent(top, topAlpha), bottom);
    }
}
