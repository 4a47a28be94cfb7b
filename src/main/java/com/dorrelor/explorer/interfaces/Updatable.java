/*
 * Tells the implementer that an update has been requested.
 */
package com.dorrelor.explorer.interfaces;

public interface Updatable {
    void onCallUpdate();
}
