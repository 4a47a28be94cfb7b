/*
 * Compile-time constants for the music player: switches for which surfaces get colored, their
 * default colors, animation timings and blur settings. Because they are static final primitives,
 * they are inlined into the code that uses them, so changing one needs a rebuild of that code.
 */
package com.dorrelor.viewer.music;

import android.graphics.Color;

public class MusicConfig {
    public static final boolean COLOR_STATUS_BAR = false;
    public static final boolean COLOR_NAVIGATION_BAR = false;
    public static final boolean COLOR_BACKGROUND = true;
    public static final boolean COLOR_TASK = true;

    public static final int DEFAULT_STATUS_BAR_COLOR = Color.TRANSPARENT;
    public static final int DEFAULT_NAVIGATION_BAR_COLOR = Color.BLACK;
    public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
    public static final int DEFAULT_TASK_COLOR = Color.BLACK;

    public static final long BACKGROUND_ANIMATION_DELAY = 500;
    public static final long BACKGROUND_ANIMATION_DURATION = 500;
    public static final long COLOR_ANIMATION_DURATION = 1000;

    public static final int BLUR_RADIUS = 25;
    public static final int BLUR_REPEAT_TIMES = 3;
    public static final float BLUR_MAX_IMAGE_SIZE = 400;
}
