/*
 * Asks the implementer to reload, given an item of type T.
 */
package com.dorrelor.explorer.interfaces;

public interface Reloadable<T> {
    void onReload(T item);
}
