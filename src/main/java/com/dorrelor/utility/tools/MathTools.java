/*
 * Clamps an int into min..max; if min exceeds max, min wins.
 */
package com.dorrelor.utility.tools;

public final class MathTools {

    private MathTools() {}

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
