/*
 * Defines a one-argument callback that reports a boolean outcome.
 */
package com.dorrelor.utility.interfaces;

public interface Callable<V> {
    boolean call(V arg);
}
