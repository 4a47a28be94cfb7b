/*
 * Supplies one showcase view of type V each time provide is called.
 */
package com.dorrelor.showcase.interfaces;

public interface ShowcaseProvider<V> {
    V provide();
}
