package com.zenvitec;

import android.util.Log;

/**
 * Log wrapper: tags are derived from the class that logs.
 */
public final class Logger {

    private Logger() {}

    /**
     * Log tags are limited to 23 characters on older Android versions, so longer names are cut.
     */
    public static String tagOf(Class<?> cls) {
        String tag = cls.getSimpleName();
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
