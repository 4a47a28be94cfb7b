/*
 * Holds the constants for the details background and builds its colour array. generateColors feeds
 * loadAndShowBackground, and the range, fade duration and interval configure its cycle.
 */
package com.dorrelor.details;

import com.zenvitec.tools.ColorTools;

public class DetailsConfig
{
    public static final float backgroundColorOffset = .18f;
    public static final int backgroundColorPositiveOffsetRange = 0;
    public static final int backgroundColorNegativeOffsetRange = 3;

    public static final float darkenColors = .2f;

    public static final int backgroundRange = 10;
    public static final long backgroundUpdateDuration = 8000L;
    public static final long backgroundUpdateInterval = 15000L;

    /**
     * The array has 3 + 0 + 1 = 4 entries. The base colour is first passed through manipulateColor
     * with 0.8 and placed at index 3. Indices 2, 1 and 0 are then filled in turn, each from the
     * previous result with 0.82.
     */
    public static int[] generateColors(int baseColor)
    {
        baseColor = ColorTools.manipulateColor(baseColor, 0.8f);

        int negColor = baseColor;
        int[] colors = new int[backgroundColorNegativeOffsetRange + backgroundColorPositiveOffsetRange + 1];

        // each step towards the start of the array is darker than the previous one
        for(int i = backgroundColorNegativeOffsetRange - 1; i >= 0; i--)
        {
            negColor = ColorTools.manipulateColor(negColor, 0.82f);
            colors[i] = negColor;
        }

        colors[backgroundColorNegativeOffsetRange] = baseColor;

        return colors;
    }
}
