/*
 * Names a showcase and builds its sequence for a context and data; reuse is off by default.
 */
package com.dorrelor.showcase.interfaces;

import android.content.Context;

public interface TargetAdapter {
    String getId();
    TargetSequence getSequence(Context context, Object data);
    default boolean isReusable() { return false; }
}
