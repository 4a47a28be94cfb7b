package com.zenvitec.interfaces;

import android.text.Spannable;

/**
 * Puts its spans on a range of a text.
 */
public interface SpanHolder {
    boolean applyTo(Spannable text, int start, int end);

    /**
     * Applies the holder to the whole text.
     */
    static boolean applyTo(SpanHolder holder, Spannable text) {
        return holder.applyTo(text, 0, text.length());
    }
}
