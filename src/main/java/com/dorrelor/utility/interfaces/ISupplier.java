/*
 * Supplies a value of type T on demand, taking no arguments.
 */
package com.dorrelor.utility.interfaces;

public interface ISupplier<T> {
    T get();
}
