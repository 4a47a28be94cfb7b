package com.zenvitec.tools;

import android.content.res.Resources;

import java.util.Collections;
import java.util.List;

public final class Tools {

    private Tools() {}

    /**
     * Converts with the system display density, so no Context is needed.
     */
    public static int dpToPx(int dp) {
        return Math.round(dpToPx((float) dp));
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static <T> void swap(List<T> list, int i, int j) {
        Collections.swap(list, i, j);
    }
}
