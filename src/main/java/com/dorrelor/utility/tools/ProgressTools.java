package com.dorrelor.utility.tools;

public final class ProgressTools {

    private ProgressTools() {}

    /**
     * Overall progress of count finished items plus the current one at progress (0..1), out of
     * expected items. Without expected items the progress is returned as is.
     */
    public static double calc(long count, long expected, float progress) {
        if (expected <= 0) return progress;
        return (count + (double) progress) / expected;
    }
}
