/*
 * Delivers a single result of type T to the implementer.
 */
package com.dorrelor.explorer.interfaces;

public interface Result<T> {
    void onResult(T res);
}
