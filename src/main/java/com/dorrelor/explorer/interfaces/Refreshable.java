/*
 * Asks the implementer to refresh, with a flag to force it.
 */
package com.dorrelor.explorer.interfaces;

public interface Refreshable {
    void onRefresh(boolean force);
}
