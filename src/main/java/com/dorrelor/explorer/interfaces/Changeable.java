package com.dorrelor.explorer.interfaces;

public interface Changeable<A, B> {
    /**
     * @return If the change had an effect
     */
    boolean onChange(A value, B item);
}
