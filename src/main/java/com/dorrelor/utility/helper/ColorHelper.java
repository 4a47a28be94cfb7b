package com.dorrelor.utility.helper;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import com.zenvitec.tools.ColorTools;

/**
 * Helper to calculate some colors depending on another color
 */
@SuppressWarnings("unused")
public class ColorHelper
{
    /**
     * Opaque ARGB white and black.
     */
    public static final int DEFAULT_LIGHT_COLOR = 0xFFFFFFFF;
    public static final int DEFAULT_DARK_COLOR = 0xFF000000;
    public static final float DEFAULT_MIN_COLOR_DISTANCE = 0.2f;
    public static final float DEFAULT_BRIGHTEST_COLOR_POINT = 0.88f;

    public float minColorDistance = DEFAULT_MIN_COLOR_DISTANCE;
    public float brightestColorPoint = DEFAULT_BRIGHTEST_COLOR_POINT;
    public int lightColor = DEFAULT_LIGHT_COLOR;
    public int darkColor = DEFAULT_DARK_COLOR;

    public int colorPrimary = DEFAULT_DARK_COLOR;
    public int colorPrimaryDark = DEFAULT_DARK_COLOR;
    public int colorAccent = DEFAULT_LIGHT_COLOR;

    /**
     * Runs the rules below on the default colors, so even a plain instance has adjusted
     * colorPrimary and colorAccent.
     */
    public ColorHelper()
    {
        calculateColors();
    }

    public ColorHelper(int lightColor, int darkColor)
    {
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        calculateColors();
    }

    /**
     * Calculates all colors from the given bitmap
     * @param bitmap Bitmap (image) to calculate colors from
     */
    public void calculateColors(Bitmap bitmap)
    {
        calculateColors(bitmap, darkColor);
    }

    /**
     * Calculates all colors from the given bitmap
     * @param bitmap Bitmap (image) to calculate values from
     * @param fallbackColor Fallback color if bitmap is invalid
     */
    public void calculateColors(Bitmap bitmap, int fallbackColor)
    {
        int colorPrimary = fallbackColor;
        int colorPrimaryDark = fallbackColor;

        if (bitmap != null)
        {
            Palette palette;
            try
            {
                palette = Palette.from(bitmap).generate();
                // Light muted is tried first. A missing swatch returns the default passed in, here
                // fallbackColor.
                colorPrimary = palette.getLightMutedColor(colorPrimary);
            }
            catch (Exception e)
            {
                // If the palette can't be built, both colors stay at fallbackColor.
                calculateColors(colorPrimary, colorPrimaryDark);
                return;
            }

            try
            {
                colorPrimaryDark = palette.getDominantColor(colorPrimaryDark);
                // A result equal to fallbackColor is read as "swatch missing" and the next swatch
                // is tried, even when the image really has that color.
                if (colorPrimary == fallbackColor) colorPrimary = palette.getVibrantColor(colorPrimary);

                if (colorPrimaryDark == fallbackColor) colorPrimaryDark = palette.getMutedColor(colorPrimaryDark);

                int vibrant = palette.getLightVibrantColor(fallbackColor);
                // Keeps the darker of light vibrant and the current primary. Without a light
                // vibrant swatch, fallbackColor itself is compared and can win.
                if (ColorTools.getLightness(vibrant) < ColorTools.getLightness(colorPrimary))
                    colorPrimary = vibrant;

                int dominant = palette.getDarkMutedColor(fallbackColor);
                if (ColorTools.getLightness(dominant) < ColorTools.getLightness(colorPrimaryDark))
                    colorPrimaryDark = dominant;
            } catch (Exception ignored) { }
        }

        calculateColors(colorPrimary, colorPrimaryDark);
    }

    /**
     * Calculates all colors from the current colors of this object
     */
    public void calculateColors()
    {
        calculateColors(colorPrimary, colorPrimaryDark);
    }

    /**
     * Calculates all colors from the given color
     * @param targetColor Color to calculate the other colors from
     */
    public void calculateColors(int targetColor)
    {
        calculateColors(targetColor, targetColor);
    }

    /**
     * Calculates all colors from the given main and secondary color
     * @param primaryColor Main color
     * @param primaryDarkColor Secondary dark color
     */
    public void calculateColors(int primaryColor, int primaryDarkColor)
    {
        // The accent starts as the dark color and is only replaced by the rules below.
        colorPrimary = primaryColor;
        colorPrimaryDark = primaryDarkColor;
        colorAccent = primaryDarkColor;

        float primary = ColorTools.getLightness(primaryColor);
        float primaryDark = ColorTools.getLightness(colorPrimaryDark);
        // Primary must be at least minColorDistance lighter than primaryDark. Example with
        // lightness 0.5 and 0.4: 0.5 - 0.2 = 0.3 < 0.4, so primary becomes lightColor, or
        // darkColor if primaryDark is at least 0.88.
        if (primary - minColorDistance < primaryDark)
        {
            if (primaryDark >= brightestColorPoint)
                colorPrimary = darkColor;
            else
                colorPrimary = lightColor;
        }

        // A primaryDark at or above brightestColorPoint forces the dark primary even when the
        // distance was already large enough.
        if (primaryDark >= brightestColorPoint)
            colorPrimary = darkColor;

        // Recomputed because colorPrimary may have been replaced above.
        primary = ColorTools.getLightness(colorPrimary);
        primaryDark = ColorTools.getLightness(colorPrimaryDark);

        // A primary below 0.88 gets lightColor as accent. A bright primary too close to
        // primaryDark gets darkColor. Otherwise the accent stays primaryDark.
        if (primary < brightestColorPoint)
            colorAccent = lightColor;
        else if (primary - minColorDistance < primaryDark)
            colorAccent = darkColor;
    }
}
