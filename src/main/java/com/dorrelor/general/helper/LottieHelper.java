/*
 * Runs named Lottie animation routines through reflection, given only the view. call asks
 * getMethod for the target; getMethod picks AnimationChange for TYPE_CHANGE and AnimationSet for
 * any other type. getMethodByCls returns the first declared method whose lowercased name, minus a
 * leading "set", starts with the lowercased name. call puts the view in front of the extra
 * parameters and invokes the static method, returning false when lookup fails or invocation
 * throws.
 */
package com.dorrelor.general.helper;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;

import java.lang.reflect.Method;

/** Lottie helper class [supports simple lottie method calls without a defined 'LottieAnimationView' className aka. only with the 'LottieAnimationView' as a parameter]
 * <p> e.g.: call(LottieHelper.NETWORK_SCAN, LottieHelper.TYPE_SET, LottieAnimationView, ...) or getMethod(LottieHelper.NETWORK_SCAN, LottieHelper.TYPE_SET) */
public final class LottieHelper {
    public static final int TYPE_SET = 0;
    public static final int TYPE_CHANGE = 1;

    public static final String NETWORK_SCAN = "NetScan";

    /**
     * Extra parameters must match the target's remaining parameters in order: call(NETWORK_SCAN,
     * TYPE_CHANGE, view, dot, line) builds [view, dot, line] for setNetScan(v, int, int), and a
     * wrong count or type is caught and returns false.
     */
    public static boolean call(String methodName, int methodType, LottieAnimationView lottieAnimationView, Object... parameters) {
        try {
            Method method = getMethod(methodName, methodType);
            if(method == null)
                return false;

            // One slot longer than the varargs so the view fits at index 0; null varargs gives
            // just [view].
            Object[] parameters_ = new Object[(parameters != null ? parameters.length : 0) + 1];
            if(parameters != null)
                System.arraycopy(parameters, 0, parameters_, 1, parameters.length);

            parameters_[0] = lottieAnimationView;

            // A null receiver works because every method in both holder classes is static.
            method.invoke(null, parameters_);
        }catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }

        return true;
    }

    public static Method getMethod(String methodName, int methodType) {
        switch (methodType) {
            case TYPE_CHANGE: return getMethodByCls(AnimationChange.class, methodName);

            default:
            case TYPE_SET: return getMethodByCls(AnimationSet.class, methodName);
        }
    }
    private static Method getMethodByCls(Class<?> cls, String startsWithName) {
        if(startsWithName == null)
            return null;

        try {
            // Prefix matching means "Net" also finds setNetScan ("setnetscan" becomes "netscan");
            // with several matches the winner depends on getDeclaredMethods order, which is not
            // fixed.
            for (Method e : cls.getDeclaredMethods()) {
                String name = e.getName().toLowerCase();

                if(name.startsWith("set"))
                    name = name.substring(3);

                if(name.startsWith(startsWithName.toLowerCase())) {
                    // Needed because the holder classes and their methods are private.
                    e.setAccessible(true);
                    return e;
                }
            }
        }catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return null;
    }

    private static final class AnimationChange {
        private static void setNetScan(LottieAnimationView v, int dotColor, int lineColor) {
            // Wildcard key paths recolour every matching layer: the Dot Shape fill and Front Shape
            // stroke take dotColor, and the Back Shape stroke takes lineColor.
            v.addValueCallback(new KeyPath("*", "Dot Shape", "*"), LottieProperty.COLOR, new LottieValueCallback<>(dotColor));
            v.addValueCallback(new KeyPath("*", "Front Shape", "*"), LottieProperty.STROKE_COLOR, new LottieValueCallback<>(dotColor));
            v.addValueCallback(new KeyPath("*", "Back Shape", "*"), LottieProperty.STROKE_COLOR, new LottieValueCallback<>(lineColor));
        }
    }
    private static final class AnimationSet {
        private static void setNetScan(LottieAnimationView v) {
            // Lottie loads this path from the app's assets.
            v.setAnimation("anim/connection-scan.json");
        }
    }
}
