/*
 * Declares a minimal iterator contract with only hasNext and next, no removal.
 */
package com.dorrelor.utility.interfaces;

public interface SimpleIterator<E> {

    boolean hasNext();

    E next();

}
