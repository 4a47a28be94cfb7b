package com.zenvitec.tools;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public final class ColorTools {

    private ColorTools() {}

    /**
     * HSL lightness from 0 (black) to 1 (white).
     */
    public static float getLightness(int color) {
        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);
        return hsl[2];
    }

    /**
     * Scales the red, green and blue channels by factor (below 1 darkens), keeping alpha.
     */
    public static int manipulateColor(int color, float factor) {
        return Color.argb(Color.alpha(color),
                Math.min(Math.round(Color.red(color) * factor), 255),
                Math.min(Math.round(Color.green(color) * factor), 255),
                Math.min(Math.round(Color.blue(color) * factor), 255));
    }

    /**
     * Scales the alpha channel by factor, keeping the color channels.
     */
    public static int manipulateAlphaChannel(int color, float factor) {
        return ColorUtils.setAlphaComponent(color, Math.min(Math.round(Color.alpha(color) * factor), 255));
    }
}
