package com.zenvitec.tools;

public final class MathTools {

    private MathTools() {}

    /**
     * Distance between two points on one axis, always positive or zero.
     */
    public static int getDistance(int a, int b) {
        return Math.abs(a - b);
    }
}
